/*
 * Withdraws a resource check plan from the schedule center by deleting its schedule plan and job,
 * then clearing both IDs on the plan object.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.api.ScheduleService;

/**
 * 资源检查方案的调度计划工具类
 */
public class CalSetingJobUtils {

    private CalSetingJobUtils() {
    }

    /**
     * 取消发布：从调度中心删除方案的计划和作业，并清空方案上的计划ID、作业ID（由调用方保存方案）
     *
     * @param plan 资源检查方案
     */
    public static void unrelease(DynamicObject plan) {
        String planId = plan.getString("planid");
        if (StringUtils.isNotBlank(planId)) {
            ScheduleService.deletePlan(planId);
        }
        String jobId = plan.getString("jobid");
        if (StringUtils.isNotBlank(jobId)) {
            ScheduleService.deleteJob(jobId);
        }
        // Both IDs are cleared even when they were already blank. Nothing is saved here, so the
        // caller must persist the plan.
        plan.set("planid", null);
        plan.set("jobid", null);
    }
}
