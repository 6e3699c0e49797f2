/*
 * Covers changing a plan order's quantity in two ways: through /msplan/modifyPlanOrder, keyed by
 * bill number, and through PlanOrderModifyQtyServiceImpl, keyed by id. setUp reuses the
 * auto-generate test's saveMaterial and endpoint to create one order of 10 for POM-M1, and keeps
 * its id and bill number in static fields. Every test works on that one order, so a quantity
 * written by one test is still there for the next.
 */
package kd.mpscmm.msplan.mservice.openapi.planorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.planorder.PlanOrderModifyQtyServiceImpl;
import standin.Api;

class PlanOrderModifyOpenApiServiceTest {

    private static long orderId;
    private static String billno;

    @BeforeAll
    static void setUp() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "POM-ORG");
        org.set("name", "计划订单修改测试组织");
        SaveServiceHelper.save(new DynamicObject[]{org});
        PlanOrderAutoGenerateOpenApiServiceTest.saveMaterial("POM-M1", "C", org);
        JSONObject r = Api.post("/msplan/autoGeneratePlanOrder", "[{\"material\":\"POM-M1\",\"proorpurorg\":\"POM-ORG\",\"orderqty\":10}]");
        orderId = r.getJSONObject("data").getJSONArray("successPkIds").getLongValue(0);
        billno = BusinessDataServiceHelper.loadSingle(orderId, "mrp_planorder").getString("billno");
    }

    /**
     * Reloads the order on each call, so the value read reflects the latest save.
     */
    private static BigDecimal orderQty() {
        return BusinessDataServiceHelper.loadSingle(orderId, "mrp_planorder").getBigDecimal("orderqty");
    }

    @Test
    void modifiesQuantityByBillNo() {
        // Three entries: a valid change to 25, an unknown bill number and one with no bill number;
        // only the first should succeed.
        JSONObject r = Api.post("/msplan/modifyPlanOrder",
                "[{\"billno\":\"" + billno + "\",\"orderqty\":25},{\"billno\":\"NOPE\"},{\"orderqty\":3}]");
        assertTrue(r.getBooleanValue("status"));
        JSONObject data = r.getJSONObject("data");
        assertEquals(List.of(orderId), data.getJSONArray("successPkIds").toJavaList(Long.class));
        assertEquals(2, data.getJSONArray("failed").size());
        assertEquals(0, new BigDecimal("25").compareTo(orderQty()));
    }

    @Test
    void refusesBadQuantityAndLeavesOrderAlone() {
        // Reads the current quantity rather than assuming 10 or 25, because the other test may
        // already have changed it.
        BigDecimal before = orderQty();
        // Negative, zero, non-numeric and missing quantities, all for the real bill number, so
        // each failure should still carry the order's id.
        JSONObject r = Api.post("/msplan/modifyPlanOrder", "[{\"billno\":\"" + billno + "\",\"orderqty\":-2},"
                + "{\"billno\":\"" + billno + "\",\"orderqty\":0},{\"billno\":\"" + billno + "\",\"orderqty\":\"abc\"},"
                + "{\"billno\":\"" + billno + "\"}]");
        JSONArray failed = r.getJSONObject("data").getJSONArray("failed");
        assertEquals(4, failed.size());
        for (int i = 0; i < failed.size(); i++) {
            assertEquals(orderId, failed.getJSONObject(i).getLongValue("id"));
        }
        assertTrue(r.getJSONObject("data").getJSONArray("successPkIds").isEmpty());
        assertEquals(0, before.compareTo(orderQty()));
    }

    @Test
    void serviceRefusesMissingOrGoneOrder() {
        // The service takes maps keyed by id. The test expects no order with id 1, and the second
        // map has no id at all, so both land in failed.
        Map<String, Object> result = new PlanOrderModifyQtyServiceImpl().modifyPlanOrderQty(List.of(
                Map.of("id", 1L, "orderqty", 5), Map.of("orderqty", 5)));
        assertTrue(((List<?>) result.get("success")).isEmpty());
        assertEquals(2, ((List<?>) result.get("failed")).size());
    }

    @Test
    void emptyArrayIsRefused() {
        JSONObject r = Api.post("/msplan/modifyPlanOrder", "[]");
        assertFalse(r.getBooleanValue("status"));
        assertEquals("msplan.300001", r.getString("errorCode"));
    }
}
