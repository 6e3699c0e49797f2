/*
 * Checks /msplan/filterBill, which combines a name match, a use organisation, a material and extra
 * field filters with paging. data() saves BQ-M1 to BQ-M3 under BQ-ORG1 and BQ-M4 under BQ-ORG2. It
 * then submits BQ-M3 so its status leaves A, and saves one BOM each for BQ-M1 and BQ-M2.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Api;

class BillQueryApiServiceTest {

    @BeforeAll
    static void data() {
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"bos_org\",\"data\":{\"number\":\"BQ-ORG1\",\"name\":\"Plant 1\"}}");
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"bos_org\",\"data\":{\"number\":\"BQ-ORG2\",\"name\":\"Plant 2\"}}");
        // Each row is number, name and creating organisation.
        String[][] materials = {{"BQ-M1", "Gear A", "BQ-ORG1"}, {"BQ-M2", "Gear B", "BQ-ORG1"}, {"BQ-M3", "Gear C", "BQ-ORG1"},
                {"BQ-M4", "Gear D", "BQ-ORG2"}};
        for (String[] m : materials) {
            Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"" + m[0] + "\",\"name\":\"" + m[1]
                    + "\",\"createorg\":{\"number\":\"" + m[2] + "\"}}}");
        }
        Api.post("/msplan/submitBill", "{\"entityNumber\":\"bd_material\",\"numbers\":\"BQ-M3\"}");
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"pdm_mftbom\",\"data\":{\"number\":\"BQ-BOM1\",\"org\":{\"number\":\"BQ-ORG1\"},\"materialid\":{\"number\":\"BQ-M1\"}}}");
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"pdm_mftbom\",\"data\":{\"number\":\"BQ-BOM2\",\"org\":{\"number\":\"BQ-ORG1\"},\"materialid\":{\"number\":\"BQ-M2\"}}}");
    }

    private static JSONObject filter(String body) {
        return Api.post("/msplan/filterBill", body);
    }

    @Test
    void filterBillPagesTheMatchingRecords() {
        // Gear matches all four names, BQ-ORG1 keeps three, and status in A,C drops the submitted
        // BQ-M3, giving totalCount 2; with a page size of 1, hasMore is true.
        JSONObject data = filter("{\"entityNumber\":\"bd_material\",\"name\":\"Gear\",\"useOrg\":\"BQ-ORG1\","
                + "\"extraFilters\":[{\"field\":\"status\",\"op\":\"in\",\"value\":\"A,C\"}],\"page\":\"1\",\"pageSize\":\"1\"}").getJSONObject("data");
        assertEquals(2, data.getIntValue("totalCount"));
        assertTrue(data.getBoolean("hasMore"));
        JSONObject first = data.getJSONArray("list").getJSONObject(0);
        assertEquals("BQ-ORG1", first.getJSONObject("createorg").getString("number"));
        JSONObject second = filter("{\"entityNumber\":\"bd_material\",\"name\":\"Gear\",\"useOrg\":\"BQ-ORG1\","
                + "\"extraFilters\":[{\"field\":\"status\",\"op\":\"in\",\"value\":\"A,C\"}],\"page\":\"2\",\"pageSize\":\"1\"}").getJSONObject("data");
        // Page 2 must return the other of the two matches.
        assertFalse(first.getString("number").equals(second.getJSONArray("list").getJSONObject(0).getString("number")));
    }

    @Test
    void filterBillByMaterialOnlyWhereTheEntityHasOne() {
        // The material filter keeps only the BOM whose materialid is BQ-M2; this result is read
        // through count rather than totalCount.
        JSONObject data = filter("{\"entityNumber\":\"pdm_mftbom\",\"material\":\"BQ-M2\"}").getJSONObject("data");
        assertEquals(1, data.getIntValue("count"));
        assertEquals("BQ-BOM2", data.getJSONArray("list").getJSONObject(0).getString("number"));
        // 400 when the entity has no material field, when the material number is unknown and when
        // the use organisation is unknown.
        assertEquals("400", filter("{\"entityNumber\":\"bos_org\",\"material\":\"BQ-M2\"}").getString("errorCode"));
        assertEquals("400", filter("{\"entityNumber\":\"pdm_mftbom\",\"material\":\"NOPE\"}").getString("errorCode"));
        assertEquals("400", filter("{\"entityNumber\":\"bd_material\",\"useOrg\":\"NOPE\"}").getString("errorCode"));
    }
}
