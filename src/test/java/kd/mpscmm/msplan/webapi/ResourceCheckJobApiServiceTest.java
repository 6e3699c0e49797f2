/*
 * Tests scheduled resource checks. An audited SQL plan is published with publishScheduleCheck,
 * read with getScheduleCheckStatus, stopped with stopExecCheck and withdrawn with
 * unpublishScheduleCheck, and its schedule is looked up in ScheduleService by plan id. Run state
 * is read from the plan's checklog: A after a reserved publish, B after a run, D after a stop.
 * Helpers come from ResourceCheckApiServiceTest. Setup adds one unaudited material, RCJ-M001, so
 * every run finds exactly one failing row.
 */
package kd.mpscmm.msplan.webapi;

import static kd.mpscmm.msplan.webapi.ResourceCheckApiServiceTest.audit;
import static kd.mpscmm.msplan.webapi.ResourceCheckApiServiceTest.fails;
import static kd.mpscmm.msplan.webapi.ResourceCheckApiServiceTest.ok;
import static kd.mpscmm.msplan.webapi.ResourceCheckApiServiceTest.plan;
import static kd.mpscmm.msplan.webapi.ResourceCheckApiServiceTest.post;
import static kd.mpscmm.msplan.webapi.ResourceCheckApiServiceTest.sqlPlan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资源检查定时任务：发布、查询、终止、取消发布
 */
class ResourceCheckJobApiServiceTest {

    /**
     * RCJ-M001 is never audited, which keeps it in every plan's result.
     */
    @BeforeAll
    static void material() {
        ok(post("saveBill", "{`entityNumber`:`bos_org`,`data`:{`number`:`RCJ-ORG`,`name`:`定时检查`}}"));
        ok(post("saveBill", "{`entityNumber`:`bd_material`,`data`:{`number`:`RCJ-M001`,`name`:`定时物料`,`createorg`:{`number`:`RCJ-ORG`}}}"));
    }

    /** 已审核的SQL方案：列出未审核的 RCJ 物料 */
    private static void auditedPlan(String number) {
        // Only RCJ-M% materials are selected, keeping these runs apart from the RCT materials
        // saved by the other test class.
        sqlPlan(number, "SELECT FID AS id, FNUMBER AS number FROM T_BD_MATERIAL WHERE FSTATUS <> 'C' AND FNUMBER LIKE 'RCJ-M%'", null);
        audit("msplan_resourcecheck", number);
    }

    private static String publish(String number, String settings) {
        // settings is a JSON fragment spliced after the number, such as runningtype and predtime;
        // the plan must come back published, and the schedule's id is read from the status call.
        JSONObject data = ok(post("publishScheduleCheck", "{`number`:`" + number + "`," + settings + "}"));
        assertTrue(data.getBoolean("ispublished"));
        return ok(post("getScheduleCheckStatus", "{`number`:`" + number + "`}")).getString("planid");
    }

    private static int now() {
        // predtime is whole seconds since the epoch, so milliseconds are divided down.
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static int results(String number) {
        // Counts check results linked to a plan, which shows whether a scheduled run happened.
        return BusinessDataServiceHelper.load("msplan_checkresult", "id",
                new QFilter[]{new QFilter("resourcecheck.number", "=", number)}).length;
    }

    @Test
    void publishAtOnceRunsTheCheckAndStatusShowsTheSchedule() {
        auditedPlan("RCJ01");
        // runningtype 0 runs at once, so the log already shows B and one error row right after
        // publish returns.
        String planId = publish("RCJ01", "`runningtype`:`0`");
        JSONObject status = ok(post("getScheduleCheckStatus", "{`number`:`RCJ01`}"));
        assertEquals("0", status.getString("runningtype"));
        assertNotNull(status.getString("jobid"));
        assertNotNull(ScheduleService.getPlan(planId));

        DynamicObject checkLog = plan("RCJ01").getDynamicObject("checklog");
        assertEquals("B", checkLog.getString("resourcecheckstatus"));
        DynamicObject result = BusinessDataServiceHelper.loadSingle(checkLog.getLong("checkresultid"), "msplan_checkresult");
        assertEquals(1, result.getInt("errorcount"));
        assertEquals("RCJ-M001", result.getDynamicObjectCollection("entryentity").get(0).getString("bizbillno"));
    }

    @Test
    void reservedRunIsPendingUntilStoppedAndUnpublished() {
        auditedPlan("RCJ02");
        // One hour ahead keeps the reserved run from firing during the test.
        int at = now() + 3600;
        // A weekly repeat on days 1 and 3 yields a cron plan ending in those days, and the
        // schedule's start time equals predtime in milliseconds.
        String planId = publish("RCJ02", "`runningtype`:`1`,`predtime`:" + at + ",`repeat`:true,`repeattype`:`w`,`daysofweek`:`1,3`");
        JSONObject status = ok(post("getScheduleCheckStatus", "{`number`:`RCJ02`}"));
        assertEquals("1", status.getString("runningtype"));
        assertEquals(at, status.getIntValue("predtime"));
        assertTrue(status.getString("cronplan").endsWith(" ? * 1,3"), status.getString("cronplan"));
        PlanInfo schedule = ScheduleService.getPlan(planId);
        assertEquals(at * 1000L, schedule.getStartTime().getTime());
        assertEquals("A", plan("RCJ02").getDynamicObject("checklog").getString("resourcecheckstatus"));

        // Stopping marks the log D without error; unpublishing then removes the schedule and
        // clears planid.
        JSONObject stopped = ok(post("stopExecCheck", "{`numbers`:`RCJ02`}"));
        assertFalse(stopped.getBoolean("hasError"));
        assertEquals("D", plan("RCJ02").getDynamicObject("checklog").getString("resourcecheckstatus"));

        JSONObject unpublished = ok(post("unpublishScheduleCheck", "{`number`:`RCJ02`}"));
        assertFalse(unpublished.getBoolean("ispublished"));
        assertNull(ScheduleService.getPlan(planId));
        assertNull(ok(post("getScheduleCheckStatus", "{`number`:`RCJ02`}")).getString("planid"));
    }

    @Test
    void reservedRunFiresAtItsTimeUnlessStopped() throws InterruptedException {
        auditedPlan("RCJ03");
        auditedPlan("RCJ04");
        // Both plans get the same fire time three seconds ahead, but RCJ04 is stopped before it
        // can run.
        int at = now() + 3;
        publish("RCJ04", "`runningtype`:`1`,`predtime`:" + at);
        // numbers also accepts a JSON array, besides the comma-separated string used elsewhere.
        ok(post("stopExecCheck", "{`numbers`:[`RCJ04`]}"));
        publish("RCJ03", "`runningtype`:`1`,`predtime`:" + at);
        // Polls up to 100 times at 100 ms, about ten seconds, until RCJ03 has a result; the extra
        // half second gives the log update and any RCJ04 run time to appear.
        for (int i = 0; i < 100 && results("RCJ03") == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        DynamicObject checkLog = plan("RCJ03").getDynamicObject("checklog");
        assertEquals("B", checkLog.getString("resourcecheckstatus"));
        assertEquals(1, results("RCJ03"));
        assertEquals(0, results("RCJ04"));
        assertEquals("D", plan("RCJ04").getDynamicObject("checklog").getString("resourcecheckstatus"));
    }

    @Test
    void unknownPlansAndBadSettingsAreRefused() {
        // Unknown numbers give 404 on every endpoint, including a stop that lists only unknown
        // plans.
        fails("404", post("publishScheduleCheck", "{`number`:`RCJ-NONE`,`runningtype`:`0`}"));
        fails("404", post("getScheduleCheckStatus", "{`number`:`RCJ-NONE`}"));
        fails("404", post("unpublishScheduleCheck", "{`number`:`RCJ-NONE`}"));
        fails("404", post("stopExecCheck", "{`numbers`:`RCJ-NONE,RCJ-NONE2`}"));
        auditedPlan("RCJ05");
        // A blank runningtype is refused with 400, and stopping a plan that was never published
        // gives 500 with the plan number in the message.
        fails("400", post("publishScheduleCheck", "{`number`:`RCJ05`,`runningtype`:` `}"));
        JSONObject notPublished = post("stopExecCheck", "{`numbers`:`RCJ05`}");
        fails("500", notPublished);
        assertTrue(notPublished.getString("message").contains("RCJ05"), notPublished.getString("message"));
    }
}
