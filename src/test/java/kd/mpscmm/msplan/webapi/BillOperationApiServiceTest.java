/*
 * Runs the status operations of the bill endpoints on the materials BO-M1 to BO-M3, which data()
 * saves under BO-ORG, and checks each step through viewBill. operate posts one operation with a
 * comma-separated list of numbers, and status reads a material's status field back.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Api;

class BillOperationApiServiceTest {

    @BeforeAll
    static void data() {
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"bos_org\",\"data\":{\"number\":\"BO-ORG\",\"name\":\"Plant BO\"}}");
        for (String number : new String[]{"BO-M1", "BO-M2", "BO-M3"}) {
            Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"" + number
                    + "\",\"name\":\"N\",\"createorg\":{\"number\":\"BO-ORG\"}}}");
        }
    }

    private static JSONObject operate(String operation, String numbers) {
        return Api.post("/msplan/" + operation, "{\"entityNumber\":\"bd_material\",\"numbers\":\"" + numbers + "\"}");
    }

    private static String status(String number) {
        return Api.post("/msplan/viewBill", "{\"entityNumber\":\"bd_material\",\"number\":\"" + number + "\"}")
                .getJSONObject("data").getString("status");
    }

    @Test
    void statusMovesThroughSubmitAuditUnauditUnsubmit() {
        // The space after the comma is tolerated, and count gives the number of records operated
        // on.
        assertEquals(2, operate("submitBill", "BO-M1, BO-M2").getJSONObject("data").getIntValue("count"));
        assertEquals("B", status("BO-M2"));
        assertTrue(operate("auditBill", "BO-M1,BO-M2").getBoolean("status"));
        assertEquals("C", status("BO-M1"));
        // Unaudit takes an audited record straight back to A, not to B.
        assertTrue(operate("unauditBill", "BO-M1,BO-M2").getBoolean("status"));
        assertEquals("A", status("BO-M1"));
        operate("submitBill", "BO-M2");
        assertTrue(operate("unsubmitBill", "BO-M2").getBoolean("status"));
        assertEquals("A", status("BO-M2"));
    }

    @Test
    void refusedOperationAnswersTheReason() {
        // BO-M3 was never submitted, so the audit is refused with 500, the message names BO-M3 and
        // its status stays A.
        JSONObject refused = operate("auditBill", "BO-M3");
        assertEquals("500", refused.getString("errorCode"));
        assertTrue(refused.getString("message").contains("BO-M3"));
        assertEquals("A", status("BO-M3"));
        // When no number matches, the answer is 404; a list of only blanks and commas gives 400.
        assertEquals("404", operate("submitBill", "NOPE1,NOPE2").getString("errorCode"));
        assertEquals("400", operate("submitBill", " , ").getString("errorCode"));
    }

    @Test
    void deleteBillRemovesTheRecord() {
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"BO-D1\",\"name\":\"N\",\"createorg\":{\"number\":\"BO-ORG\"}}}");
        assertTrue(operate("deleteBill", "BO-D1").getBoolean("status"));
        assertEquals("404", Api.post("/msplan/viewBill", "{\"entityNumber\":\"bd_material\",\"number\":\"BO-D1\"}").getString("errorCode"));
    }
}
