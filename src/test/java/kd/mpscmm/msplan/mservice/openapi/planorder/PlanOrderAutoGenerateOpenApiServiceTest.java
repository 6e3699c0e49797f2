/*
 * Posts JSON arrays of plan order entries to /msplan/autoGeneratePlanOrder and checks which
 * entries become orders and which come back refused. setUp saves the organisation PO-ORG and two
 * materials: PO-M1 with status C and PO-M2 with status A. The id of PO-M1 is kept in materialId
 * because refused entries report the resolved material id. saveMaterial is static and
 * package-visible, so the modify test reuses it to build its own data.
 */
package kd.mpscmm.msplan.mservice.openapi.planorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Api;

class PlanOrderAutoGenerateOpenApiServiceTest {

    private static long materialId;

    @BeforeAll
    static void setUp() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "PO-ORG");
        org.set("name", "计划订单测试组织");
        SaveServiceHelper.save(new DynamicObject[]{org});
        materialId = saveMaterial("PO-M1", "C", org);
        // PO-M2 keeps status A, which the second test expects to be refused, unlike the status-C
        // PO-M1.
        saveMaterial("PO-M2", "A", org);
    }

    static long saveMaterial(String number, String status, DynamicObject org) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("number", number);
        material.set("name", number);
        material.set("createorg", org);
        material.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{material});
        return material.getLong("id");
    }

    @Test
    void generatesOrderAndReportsRefusedEntries() {
        // Four entries: a valid PO-M1 order of 10, an unknown material, a zero quantity and one
        // with no material; only the first should be saved.
        JSONObject r = Api.post("/msplan/autoGeneratePlanOrder", "[{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":10},"
                + "{\"material\":\"NOPE\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":1},"
                + "{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":0},{\"proorpurorg\":\"PO-ORG\"}]");
        // status is true although three entries fail, so per-entry refusals go to data.failed
        // rather than failing the whole call.
        assertTrue(r.getBooleanValue("status"));
        JSONObject data = r.getJSONObject("data");
        assertEquals(1, data.getJSONArray("successPkIds").size());
        assertEquals(3, data.getJSONArray("failed").size());
        // Only the zero-quantity entry names a material that resolves, so this expects that entry
        // first in failed, even though the unknown-material entry came before it.
        assertEquals(materialId, data.getJSONArray("failed").getJSONObject(0).getLongValue("material"));

        DynamicObject order = BusinessDataServiceHelper.loadSingle(data.getJSONArray("successPkIds").get(0), "mrp_planorder");
        assertEquals("PO-M1", order.getString("material.number"));
        assertEquals("PO-ORG", order.getString("proorpurorg.number"));
        // compareTo is used because BigDecimal.equals also compares scale, so 10 and 10.00 would
        // differ.
        assertEquals(0, new BigDecimal("10").compareTo(order.getBigDecimal("orderqty")));
        assertTrue(order.getString("billno").startsWith("MPO"));
    }

    @Test
    void refusesBadQuantityAndDatesAndGivesEachOrderItsOwnBillNo() {
        // The first seven entries should fail: no quantity, a non-numeric one, a negative one, an
        // impossible date, a start date after the available date, the status-A material PO-M2 and
        // an unknown configuration code. The last two should succeed, the final one with its
        // quantity given as the string 3.5.
        JSONObject r = Api.post("/msplan/autoGeneratePlanOrder", "["
                + "{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\"},"
                + "{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":\"abc\"},"
                + "{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":-1},"
                + "{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":1,\"startdate\":\"2025-02-30\"},"
                + "{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":1,\"startdate\":\"2025-03-10\",\"availabledate\":\"2025-03-01\"},"
                + "{\"material\":\"PO-M2\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":1},"
                + "{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":1,\"configuredcode\":\"PO-CC-NOPE\"},"
                + "{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":2,\"startdate\":\"2025-03-01\",\"availabledate\":\"2025-03-10\"},"
                + "{\"material\":\"PO-M1\",\"proorpurorg\":\"PO-ORG\",\"orderqty\":\"3.5\"}]");
        JSONObject data = r.getJSONObject("data");
        JSONArray failed = data.getJSONArray("failed");
        assertEquals(7, failed.size(), failed.toJSONString());
        // Only the first five failures are checked, each expected to carry PO-M1's id and a
        // non-empty reason.
        for (int i = 0; i < 5; i++) {
            assertEquals(materialId, failed.getJSONObject(i).getLongValue("material"));
            assertFalse(failed.getJSONObject(i).getString("reason").isEmpty());
        }
        JSONArray ids = data.getJSONArray("successPkIds");
        assertEquals(2, ids.size());
        DynamicObject first = BusinessDataServiceHelper.loadSingle(ids.get(0), "mrp_planorder");
        DynamicObject second = BusinessDataServiceHelper.loadSingle(ids.get(1), "mrp_planorder");
        assertNotEquals(first.getString("billno"), second.getString("billno"));
        // The first success is the entry with both dates in valid order; its date-only
        // availabledate comes back with a midnight time part.
        assertEquals("2025-03-10 00:00:00", first.getString("availabledate"));
        assertEquals(0, new BigDecimal("3.5").compareTo(second.getBigDecimal("orderqty")));
    }

    @Test
    void emptyArrayIsRefused() {
        JSONObject r = Api.post("/msplan/autoGeneratePlanOrder", "[]");
        assertFalse(r.getBooleanValue("status"));
        assertEquals("msplan.200001", r.getString("errorCode"));
    }
}
