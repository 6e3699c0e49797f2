/*
 * Exercises the generic bill endpoints, which address any entity through its entityNumber, for
 * saving, viewing, querying, submitting, copying, reading field metadata and enabling or disabling
 * records. data() saves the organisation BC-ORG and the material BC-M1 once, with references
 * written as {number: ...} objects. Failures are checked through the string errorCode: 400 for bad
 * input, 404 for a record that is not found and 500 for a save or operation the business rules
 * refuse. BC-M1 is shared by the copy and enable tests, and both change it.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Api;

class BillCrudApiServiceTest {

    @BeforeAll
    static void data() {
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"bos_org\",\"data\":{\"number\":\"BC-ORG\",\"name\":\"Plant BC\"}}");
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"BC-M1\",\"name\":\"Bolt\",\"createorg\":{\"number\":\"BC-ORG\"}}}");
    }

    /**
     * Looks a record up by its number; data holds the record, with reference fields as nested
     * objects.
     */
    private static JSONObject view(String entity, String number) {
        return Api.post("/msplan/viewBill", "{\"entityNumber\":\"" + entity + "\",\"number\":\"" + number + "\"}");
    }

    @Test
    void saveBillCreatesThenUpdatesByNumber() {
        JSONObject created = Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"BC-M2\",\"name\":\"Nut\",\"createorg\":{\"number\":\"BC-ORG\"}}}");
        assertTrue(created.getJSONObject("data").getBoolean("isNew"));
        // The second save sends only number and name, so the record is found by number and
        // updated, and the later view shows that createorg was kept.
        JSONObject updated = Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"BC-M2\",\"name\":\"Hex nut\"}}");
        assertFalse(updated.getJSONObject("data").getBoolean("isNew"));
        assertEquals("修改成功", updated.getJSONObject("data").getString("message"));
        assertEquals(created.getJSONObject("data").getString("id"), updated.getJSONObject("data").getString("id"));
        JSONObject viewed = view("bd_material", "BC-M2").getJSONObject("data");
        assertEquals("Hex nut", viewed.getString("name"));
        assertEquals("BC-ORG", viewed.getJSONObject("createorg").getString("number"));
        // 无 number 字段的实体
        JSONObject noNumber = Api.post("/msplan/saveBill", "{\"entityNumber\":\"msplan_metasql_whitelist\",\"data\":{\"gitbranch\":\"BC-b1\"}}");
        assertEquals("新增成功", noNumber.getJSONObject("data").getString("message"));
        String id = noNumber.getJSONObject("data").getString("id");
        // Without a number field the record can only be matched through its id, which turns this
        // second save into an update.
        JSONObject changed = Api.post("/msplan/saveBill", "{\"entityNumber\":\"msplan_metasql_whitelist\",\"data\":{\"id\":\"" + id + "\",\"gitbranch\":\"BC-b2\"}}");
        assertEquals("修改成功", changed.getJSONObject("data").getString("message"));
        // Reads the change back with a filter on the id and gitbranch as the only field key; query
        // rows sit in data.data.
        assertEquals("BC-b2", Api.post("/msplan/queryBill", "{\"entityNumber\":\"msplan_metasql_whitelist\",\"filterString\":\"id = " + id + "\","
                + "\"fieldKeys\":\"gitbranch\"}").getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("gitbranch"));
    }

    @Test
    void saveBillRefusesBadInput() {
        // A blank entityNumber and a missing data object are both refused before any save, with
        // 400.
        assertEquals("400", Api.post("/msplan/saveBill", "{\"entityNumber\":\" \",\"data\":{\"number\":\"X\"}}").getString("errorCode"));
        assertEquals("400", Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\"}").getString("errorCode"));
        // An unknown referenced organisation fails during the save with 500, and the message names
        // the createorg field.
        JSONObject badRef = Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"BC-M9\",\"name\":\"N\",\"createorg\":{\"number\":\"NOPE\"}}}");
        assertEquals("500", badRef.getString("errorCode"));
        assertTrue(badRef.getString("message").contains("createorg"));
        JSONObject noName = Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"BC-M8\",\"createorg\":{\"number\":\"BC-ORG\"}}}");
        assertEquals("500", noName.getString("errorCode"));
        assertTrue(noName.getString("message").contains("名称"));
        // The refused BC-M8 save leaves no record behind, so viewing it gives 404.
        assertEquals("404", view("bd_material", "BC-M8").getString("errorCode"));
    }

    @Test
    void saveBillKeepsEntryRowsAndViewBillShowsThem() {
        // Entry rows are given as a JSON array under the entry key, each row with its own
        // reference and quantity.
        JSONObject saved = Api.post("/msplan/saveBill", "{\"entityNumber\":\"pdm_mftbom\",\"data\":{\"number\":\"BC-BOM\",\"org\":{\"number\":\"BC-ORG\"},"
                + "\"materialid\":{\"number\":\"BC-M1\"},\"entryentity\":[{\"entrymaterial\":{\"number\":\"BC-M1\"},\"entryqtynumerator\":3}]}}");
        assertTrue(saved.getBoolean("status"));
        // Views by id instead of number; rows come back with entrymaterial as a nested object that
        // carries its number.
        JSONObject byId = Api.post("/msplan/viewBill", "{\"entityNumber\":\"pdm_mftbom\",\"id\":\"" + saved.getJSONObject("data").getString("id") + "\"}");
        JSONArray rows = byId.getJSONObject("data").getJSONArray("entryentity");
        assertEquals(1, rows.size());
        assertEquals("BC-M1", rows.getJSONObject(0).getJSONObject("entrymaterial").getString("number"));
        assertEquals(3, rows.getJSONObject(0).getIntValue("entryqtynumerator"));
        assertEquals("404", view("pdm_mftbom", "NOPE").getString("errorCode"));
    }

    @Test
    void queryBillAppliesTheFilterString() {
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"BC-Q1\",\"name\":\"Q\",\"createorg\":{\"number\":\"BC-ORG\"}}}");
        Api.post("/msplan/saveBill", "{\"entityNumber\":\"bd_material\",\"data\":{\"number\":\"BC-Q2\",\"name\":\"Q\",\"createorg\":{\"number\":\"BC-ORG\"}}}");
        // Submitting BC-Q2 moves its status off A, so the status filter below should keep only
        // BC-Q1.
        Api.post("/msplan/submitBill", "{\"entityNumber\":\"bd_material\",\"numbers\":\"BC-Q2\"}");
        JSONObject result = Api.post("/msplan/queryBill", "{\"entityNumber\":\"bd_material\",\"filterString\":\"number like 'BC-Q%' AND status = 'A'\","
                + "\"fieldKeys\":\"number,createorg.number\"}").getJSONObject("data");
        assertEquals(1, result.getIntValue("count"));
        assertEquals("BC-Q1", result.getJSONArray("data").getJSONObject(0).getString("number"));
        // A dotted field key comes back as a flat key named createorg.number, unlike viewBill,
        // which nests references.
        assertEquals("BC-ORG", result.getJSONArray("data").getJSONObject(0).getString("createorg.number"));
    }

    @Test
    void getFormFieldMetaFollowsTheMetadata() {
        JSONObject meta = Api.post("/msplan/getFormFieldMeta", "{\"entityNumber\":\"pdm_mftbom\"}").getJSONObject("data");
        String mustInput = meta.getJSONArray("mustInputFields").toJSONString();
        // Entry fields are listed with the entry key as a prefix, as in entryentity.entrymaterial;
        // name is not required on a BOM, while number is listed as not copyable.
        assertTrue(mustInput.contains("\"key\":\"materialid\"") && mustInput.contains("\"key\":\"entryentity.entrymaterial\""));
        assertFalse(mustInput.contains("\"key\":\"name\""));
        assertTrue(meta.getJSONArray("notCopyableFields").toJSONString().contains("\"key\":\"number\""));
    }

    @Test
    void copyBillSavesANewRecordWithOverrides() {
        // The source is submitted first, so the test can show that the copy is reset to status A
        // and enable 1 while the source stays at B.
        Api.post("/msplan/submitBill", "{\"entityNumber\":\"bd_material\",\"numbers\":\"BC-M1\"}");
        JSONObject copy = Api.post("/msplan/copyBill", "{\"entityNumber\":\"bd_material\",\"number\":\"BC-M1\",\"overrideData\":{\"description\":\"copied\"}}")
                .getJSONObject("data");
        assertNotEquals(copy.getString("sourceId"), copy.getString("id"));
        // The copy gets a new number made of the source number, an underscore and digits.
        assertTrue(copy.getString("number").matches("BC-M1_\\d+"));
        JSONObject viewed = view("bd_material", copy.getString("number")).getJSONObject("data");
        assertEquals("A", viewed.getString("status"));
        assertEquals("1", viewed.getString("enable"));
        assertEquals("copied", viewed.getString("description"));
        assertEquals("B", view("bd_material", "BC-M1").getJSONObject("data").getString("status"));
        // An overrideData string that is not valid JSON is refused with 400.
        assertEquals("400", Api.post("/msplan/copyBill", "{\"entityNumber\":\"bd_material\",\"number\":\"BC-M1\",\"overrideData\":\"{description:\"}")
                .getString("errorCode"));
    }

    @Test
    void disableAndEnableBill() {
        String body = "{\"entityNumber\":\"bd_material\",\"number\":\"BC-M1\"}";
        assertTrue(Api.post("/msplan/disableBill", body).getBoolean("status"));
        assertEquals("0", view("bd_material", "BC-M1").getJSONObject("data").getString("enable"));
        assertTrue(Api.post("/msplan/enableBill", body).getBoolean("status"));
        assertEquals("1", view("bd_material", "BC-M1").getJSONObject("data").getString("enable"));
        // Enabling a record that is already enabled still succeeds, with a message saying there is
        // no need to enable it again.
        assertTrue(Api.post("/msplan/enableBill", body).getJSONObject("data").getString("message").contains("无需重复启用"));
        // bos_org cannot be enabled through this endpoint and answers 400.
        assertEquals("400", Api.post("/msplan/enableBill", "{\"entityNumber\":\"bos_org\",\"number\":\"BC-ORG\"}").getString("errorCode"));
    }
}
