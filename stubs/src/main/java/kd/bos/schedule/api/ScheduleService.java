/*
 * Stand-in for the host platform's schedule centre (a server that starts jobs on other machines): in-process, jobs
 * and plans kept in memory and fired by a timer thread in this JVM. A plan fires its job once at its start time
 * (at once when that time has passed), then at each time of its cron expression: six fields
 * "second minute hour day-of-month month day-of-week" with *, ?, numbers, a-b, lists and /step; day-of-week 1-7 is
 * Monday-Sunday. Disabling or deleting a job cancels its pending runs.
 */
package kd.bos.schedule.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;

public final class ScheduleService {

    private static final Log LOG = LogFactory.getLog(ScheduleService.class);
    private static final Map<String, JobInfo> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, PlanInfo> PLANS = new ConcurrentHashMap<>();
    /** 计划 -> 下一次执行 */
    private static final Map<String, ScheduledFuture<?>> PENDING = new ConcurrentHashMap<>();
    /**
     * The timer thread is a daemon, so a pending run never keeps this JVM alive and is lost when
     * it exits, unlike the platform's schedule server, which runs apart from this process.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "schedule-centre");
        thread.setDaemon(true);
        return thread;
    });

    private ScheduleService() {
    }

    /** 新增或修改作业（启用），返回作业ID */
    public static synchronized String saveJob(JobInfo job) {
        if (job.getId() == null || job.getId().isEmpty()) {
            job.setId(DBServiceHelper.genStringId());
        }
        job.setEnable(true);
        JOBS.put(job.getId(), job);
        return job.getId();
    }

    /** 新增或修改计划并按它排定下一次执行，返回计划ID */
    public static synchronized String savePlan(PlanInfo plan) {
        if (plan.getId() == null || plan.getId().isEmpty()) {
            plan.setId(DBServiceHelper.genStringId());
        }
        PLANS.put(plan.getId(), plan);
        arm(plan, null);
        return plan.getId();
    }

    public static PlanInfo getPlan(String planId) {
        return PLANS.get(planId);
    }

    /** 禁用作业，取消它待执行的计划；作业不存在时为 false */
    public static synchronized boolean disableJob(String jobId) {
        JobInfo job = JOBS.get(jobId);
        if (job == null) {
            return false;
        }
        job.setEnable(false);
        for (PlanInfo plan : PLANS.values()) {
            if (jobId.equals(plan.getJobId())) {
                cancel(plan.getId());
            }
        }
        return true;
    }

    public static synchronized void deletePlan(String planId) {
        cancel(planId);
        PLANS.remove(planId);
    }

    public static synchronized void deleteJob(String jobId) {
        disableJob(jobId);
        JOBS.remove(jobId);
    }

    private static void cancel(String planId) {
        ScheduledFuture<?> pending = PENDING.remove(planId);
        if (pending != null) {
            pending.cancel(false);
        }
    }

    /** 排定计划在 lastRun（首次为 null）之后的下一次执行 */
    private static void arm(PlanInfo plan, Date lastRun) {
        cancel(plan.getId());
        JobInfo job = JOBS.get(plan.getJobId());
        if (job == null || !job.isEnable()) {
            return;
        }
        Date next = null;
        if (lastRun == null && plan.getStartTime() != null) {
            next = plan.getStartTime();
        } else if (plan.getCronExpression() != null && !plan.getCronExpression().trim().isEmpty()) {
            Date from = lastRun != null ? lastRun : new Date();
            next = nextTime(plan.getCronExpression(), plan.getStartTime() != null && plan.getStartTime().after(from)
                    ? plan.getStartTime() : from);
        }
        if (next == null) {
            return;
        }
        Date runAt = next;
        long delay = Math.max(0L, runAt.getTime() - System.currentTimeMillis());
        PENDING.put(plan.getId(), TIMER.schedule(() -> fire(plan, runAt), delay, TimeUnit.MILLISECONDS));
    }

    private static void fire(PlanInfo plan, Date runAt) {
        JobInfo job;
        synchronized (ScheduleService.class) {
            PENDING.remove(plan.getId());
            job = JOBS.get(plan.getJobId());
            if (job == null || !job.isEnable() || PLANS.get(plan.getId()) != plan) {
                return;
            }
        }
        try {
            Task task = (Task) Class.forName(job.getTaskClassName()).getDeclaredConstructor().newInstance();
            task.execute(job.getParams());
        } catch (Exception e) {
            LOG.error("schedule job {} failed: {}", job.getId(), e.getMessage(), e);
        }
        synchronized (ScheduleService.class) {
            if (PLANS.get(plan.getId()) == plan) {
                arm(plan, runAt);
            }
        }
    }

    /** cron 表达式在 after 之后的第一个时间（五年内没有时为 null） */
    static Date nextTime(String cron, Date after) {
        String[] fields = cron.trim().split("\\s+");
        if (fields.length != 6) {
            throw new IllegalArgumentException("cron expression needs 6 fields (second minute hour day month week): " + cron);
        }
        BitSet seconds = parse(fields[0], 0, 59);
        BitSet minutes = parse(fields[1], 0, 59);
        BitSet hours = parse(fields[2], 0, 23);
        BitSet days = parse(fields[3], 1, 31);
        BitSet months = parse(fields[4], 1, 12);
        BitSet weekdays = parse(fields[5], 1, 7);
        boolean anyDay = isAny(fields[3]);
        boolean anyWeekday = isAny(fields[5]);
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime from = LocalDateTime.ofInstant(after.toInstant(), zone).truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
        LocalDate day = from.toLocalDate();
        for (int i = 0; i < 366 * 5; i++, day = day.plusDays(1)) {
            boolean dayOk = days.get(day.getDayOfMonth());
            boolean weekdayOk = weekdays.get(day.getDayOfWeek().getValue());
            boolean matched = anyDay ? weekdayOk : anyWeekday ? dayOk : dayOk || weekdayOk;
            if (!months.get(day.getMonthValue()) || !matched) {
                continue;
            }
            LocalTime start = day.equals(from.toLocalDate()) ? from.toLocalTime() : LocalTime.MIDNIGHT;
            for (int h = hours.nextSetBit(start.getHour()); h >= 0; h = hours.nextSetBit(h + 1)) {
                for (int m = minutes.nextSetBit(0); m >= 0; m = minutes.nextSetBit(m + 1)) {
                    for (int s = seconds.nextSetBit(0); s >= 0; s = seconds.nextSetBit(s + 1)) {
                        LocalDateTime time = day.atTime(h, m, s);
                        if (!time.isBefore(from)) {
                            return Date.from(time.atZone(zone).toInstant());
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isAny(String field) {
        return "*".equals(field) || "?".equals(field);
    }

    private static BitSet parse(String field, int min, int max) {
        BitSet bits = new BitSet(max + 1);
        for (String part : field.split(",")) {
            String range = part;
            int step = 1;
            int slash = part.indexOf('/');
            if (slash >= 0) {
                range = part.substring(0, slash);
                step = Integer.parseInt(part.substring(slash + 1));
            }
            int from = min;
            int to = max;
            if (!isAny(range)) {
                int dash = range.indexOf('-');
                from = Integer.parseInt(dash >= 0 ? range.substring(0, dash) : range);
                to = dash >= 0 ? Integer.parseInt(range.substring(dash + 1)) : slash >= 0 ? max : from;
            }
            if (from < min || to > max || step < 1) {
                throw new IllegalArgumentException("cron field out of range: " + field);
            }
            for (int v = from; v <= to; v += step) {
                bits.set(v);
            }
        }
        return bits;
    }
}
