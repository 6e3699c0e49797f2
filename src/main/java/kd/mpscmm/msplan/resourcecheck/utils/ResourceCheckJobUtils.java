/*
 * Turns a resource check plan's schedule settings into a schedule-center job and plan, persists
 * them, and runs checks. saveAndRun writes the settings and the cron from buildCron onto the plan
 * and saves the job before the schedule plan that points at it. It then either records a pending
 * log for a timed run or calls runCheck at once. CheckTask is the job the schedule center fires:
 * it reloads the plan by number and calls runCheck. Both entry points lock on the
 * ResourceCheckJobUtils class, so saves and runs in one JVM never overlap.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleService;
import kd.bos.schedule.api.Task;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资源检查定时任务工具类
 */
public class ResourceCheckJobUtils {

    private static final Log log = LogFactory.getLog(ResourceCheckJobUtils.class);

    /**
     * Entity codes for the resource check plan, which is loaded by number, and for its check log
     * records.
     */
    private static final String PLAN_ENTITY = "msplan_resourcecheck";
    private static final String LOG_ENTITY = "msplan_resourcechecklog";

    private ResourceCheckJobUtils() {
    }

    /**
     * 把日程设置写到方案上，在调度中心新增或更新方案的作业和计划（ID 记在 jobid/planid），保存方案并启动：
     * runningtype 0 立即执行一次检查，1 在 predtime（Unix 时间戳，秒）执行；repeat 时此后按重复方式执行
     *
     * @param plan      资源检查方案
     * @param csettings 日程设置：runningtype, predtime, repeat, repeattype, daysofweek, daysofmon, cronplan
     */
    @SuppressWarnings("unchecked")
    public static synchronized void saveAndRun(DynamicObject plan, Map<String, Object> csettings) {
        String runningType = (String) csettings.get("runningtype");
        int predTime = ((Number) csettings.get("predtime")).intValue();
        boolean repeat = Boolean.TRUE.equals(csettings.get("repeat"));
        String repeatType = (String) csettings.get("repeattype");
        List<String> daysOfWeek = (List<String>) csettings.get("daysofweek");
        List<String> daysOfMon = (List<String>) csettings.get("daysofmon");
        String cronPlan = (String) csettings.get("cronplan");

        // With runningtype "1", predtime is read as seconds, so 60 becomes new Date(60000); any
        // other type uses the current time. Only the second, minute, hour and day of this start
        // time feed the cron.
        Date startTime = "1".equals(runningType) ? new Date(predTime * 1000L) : new Date();
        String cron = repeat ? buildCron(startTime, repeatType, daysOfWeek, daysOfMon, cronPlan) : null;

        plan.set("runningtype", runningType);
        plan.set("predtime", predTime);
        plan.set("repeat", repeat);
        plan.set("repeattype", repeatType);
        plan.set("daysofweek", String.join(",", daysOfWeek));
        plan.set("daysofmon", String.join(",", daysOfMon));
        // When a repeat rule yields a cron, it replaces the stored cronplan; otherwise the
        // caller's cronplan text is stored as given.
        plan.set("cronplan", cron != null ? cron : cronPlan);

        String number = plan.getString("number");
        // Reusing the stored jobid lets the schedule center update the existing job instead of
        // adding another. The job carries only the plan number, which CheckTask uses to reload the
        // plan.
        JobInfo job = new JobInfo();
        job.setId(plan.getString("jobid"));
        job.setName(String.format(ResManager.loadKDString("资源检查[%s]", "ResourceCheckJobUtils_0", "mpscmm-msplan-webapi"), number));
        job.setTaskClassName(CheckTask.class.getName());
        Map<String, Object> params = new HashMap<>(2);
        params.put("number", number);
        job.setParams(params);
        // The job is saved first because the schedule plan needs the returned job ID.
        String jobId = ScheduleService.saveJob(job);

        PlanInfo schedule = new PlanInfo();
        schedule.setId(plan.getString("planid"));
        schedule.setJobId(jobId);
        schedule.setName(job.getName());
        // Immediate runs get no start time, and without repeat the cron is null as well.
        schedule.setStartTime("1".equals(runningType) ? startTime : null);
        schedule.setCronExpression(cron);
        plan.set("planid", ScheduleService.savePlan(schedule));
        plan.set("jobid", jobId);

        if ("1".equals(runningType)) {
            // 预约执行：先记一条待执行的日志
            plan.set("checklog", newCheckLog(plan));
        }
        // The plan is saved with its new IDs before runCheck, which saves it again after swapping
        // in the run's log.
        SaveServiceHelper.update(plan);

        if ("0".equals(runningType)) {
            runCheck(plan);
        }
    }

    /** 由重复方式得到 cron 表达式（秒 分 时 日 月 周，周 1-7 为周一至周日），时分秒取开始时间 */
    private static String buildCron(Date startTime, String repeatType, List<String> daysOfWeek, List<String> daysOfMon, String cronPlan) {
        Calendar start = Calendar.getInstance();
        start.setTime(startTime);
        String time = start.get(Calendar.SECOND) + " " + start.get(Calendar.MINUTE) + " ";
        String hour = String.valueOf(start.get(Calendar.HOUR_OF_DAY));
        // For a start at 08:30:15, "d" gives "15 30 8 * * ?" and "h" gives "15 30 * * * ?". A null
        // or unknown type falls back to the trimmed cronplan, or to null when that is blank.
        switch (repeatType == null ? "" : repeatType) {
            case "h":
                return time + "* * * ?";
            case "d":
                return time + hour + " * * ?";
            case "w":
                // DAY_OF_WEEK counts Sunday as 1, so (d + 5) % 7 + 1 maps Monday (2) to 1 and
                // Sunday (1) to 7. Chosen weekdays or month days override the start's own day.
                int weekday = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
                return time + hour + " ? * " + (daysOfWeek.isEmpty() ? String.valueOf(weekday) : String.join(",", daysOfWeek));
            case "m":
                String day = daysOfMon.isEmpty() ? String.valueOf(start.get(Calendar.DAY_OF_MONTH)) : String.join(",", daysOfMon);
                return time + hour + " " + day + " * ?";
            default:
                return StringUtils.isBlank(cronPlan) ? null : cronPlan.trim();
        }
    }

    /**
     * Creates and saves a log in status "A" with a freshly generated tagid. tagid is also the key
     * runCheck uses to find the log that the check service reports.
     */
    private static DynamicObject newCheckLog(DynamicObject plan) {
        DynamicObject checkLog = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        checkLog.set("tagid", ORM.create().genLongId(LOG_ENTITY));
        checkLog.set("resourcecheck", plan);
        checkLog.set("resourcecheckstatus", "A");
        checkLog.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{checkLog});
        return checkLog;
    }

    /** 通过资源检查服务执行方案，本次的检查日志记到方案上（替换待执行的日志） */
    private static void runCheck(DynamicObject plan) {
        String number = plan.getString("number");
        DynamicObject pendingLog = plan.getDynamicObject("checklog");
        // A log counts as pending only while it is still in status "A". Only such a log is marked
        // "C" on failure or deleted on success.
        boolean pending = pendingLog != null && "A".equals(pendingLog.getString("resourcecheckstatus"));
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "mpscmm", "msplan", "ResourceCheckOpService", "start", number, null);
        // Any result other than Boolean.TRUE raises a KDException carrying the service's msg,
        // after the pending log is marked "C".
        if (!Boolean.TRUE.equals(result.get("result"))) {
            if (pending) {
                pendingLog.set("resourcecheckstatus", "C");
                SaveServiceHelper.save(new DynamicObject[]{pendingLog});
            }
            throw new KDException(String.format(ResManager.loadKDString("执行检查失败：%s", "ResourceCheckJobUtils_1", "mpscmm-msplan-webapi"), result.get("msg")));
        }
        // The service returns logid as a string holding the tagid of the log it wrote, so "123" is
        // looked up as tagid 123.
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(LOG_ENTITY,
                new QFilter[]{new QFilter("tagid", "=", Long.parseLong((String) result.get("logid")))});
        if (pending) {
            DeleteServiceHelper.delete(LOG_ENTITY, new QFilter[]{new QFilter("id", "=", pendingLog.getPkValue())});
        }
        plan.set("checklog", runLog);
        SaveServiceHelper.update(plan);
    }

    /**
     * 调度中心按计划执行的任务：执行参数 number 的资源检查方案
     */
    public static class CheckTask implements Task {

        @Override
        public void execute(Map<String, Object> params) {
            // Locks the same class monitor as saveAndRun, so a scheduled run waits for a save in
            // progress.
            synchronized (ResourceCheckJobUtils.class) {
                DynamicObject plan = BusinessDataServiceHelper.loadSingle(PLAN_ENTITY,
                        new QFilter[]{new QFilter("number", "=", params.get("number"))});
                // If the plan was deleted after its job was published, the run only logs a warning
                // and ends without error.
                if (plan == null) {
                    log.warn("资源检查方案[{}]不存在，定时任务不执行", params.get("number"));
                    return;
                }
                runCheck(plan);
            }
        }
    }
}
