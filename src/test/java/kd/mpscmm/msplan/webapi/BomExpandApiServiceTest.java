/*
 * Builds a small BOM tree with the service helpers and checks the BOM expansion endpoints against
 * it. data() saves BX-ORG, the materials BX-M100 to BX-M600 and the configuration codes BX-CC1 and
 * BX-CC2. It then saves the BOMs: BX-M100 uses 2 of BX-M200 and 1 of BX-M300, those two use
 * BX-M400 at 3 and 5 per unit, and BX-M600's BOM, bound to BX-CC1, uses 1 of BX-M200. rows turns
 * result rows into short strings so a whole expansion compares as one list.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Api;

class BomExpandApiServiceTest {

    private static DynamicObject org;

    @BeforeAll
    static void data() {
        org = save("bos_org", "BX-ORG");
        for (String m : new String[]{"BX-M100", "BX-M200", "BX-M300", "BX-M400", "BX-M500", "BX-M600"}) {
            DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
            material.set("number", m);
            material.set("name", m);
            material.set("createorg", org);
            SaveServiceHelper.save(new DynamicObject[]{material});
        }
        DynamicObject cc1 = save("bd_configuredcode", "BX-CC1");
        save("bd_configuredcode", "BX-CC2");
        bom("BX-M100", null, "BX-M200", 2, "BX-M300", 1);
        bom("BX-M200", null, "BX-M400", 3);
        bom("BX-M300", null, "BX-M400", 5);
        bom("BX-M600", cc1, "BX-M200", 1);
    }

    /**
     * Saves a record with only number and name, both set to the given code.
     */
    private static DynamicObject save(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", number);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * components alternates material number and quantity per unit; a null configuredCode leaves
     * the BOM bound to no configuration code.
     */
    private static void bom(String material, DynamicObject configuredCode, Object... components) {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        bom.set("number", "BOM-" + material);
        bom.set("org", org);
        // Loads only the id of the material by number and takes the first match, so the material
        // must already be saved.
        bom.set("materialid", BusinessDataServiceHelper.load("bd_material", "id", new QFilter("number", "=", material).toArray())[0]);
        bom.set("configuredcode", configuredCode);
        for (int i = 0; i < components.length; i += 2) {
            DynamicObject entry = bom.getDynamicObjectCollection("entryentity").addNew();
            entry.set("entrymaterial", BusinessDataServiceHelper.load("bd_material", "id",
                    new QFilter("number", "=", components[i]).toArray())[0]);
            entry.set("entryqtynumerator", components[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bom});
    }

    private static JSONObject expand(String body) {
        return Api.post("/msplan/expandBom", body);
    }

    /** 每行 "物料编码 层级 数量" */
    private static List<String> rows(JSONArray data) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            JSONObject row = data.getJSONObject(i);
            // Trailing zeros are stripped from quantities, so 4.0000 prints as 4; a missing level
            // prints as null.
            rows.add(row.getString("materialnumber") + " " + row.getString("level") + " " + row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    @Test
    void expandBomGoesLevelByLevelScaledByNumAndConsumesTheCacheKey() {
        // num 2 scales the tree: BX-M200 2x2=4 at level 1, its BX-M400 4x3=12 at level 2, then
        // BX-M300 1x2=2 and its BX-M400 2x5=10; each parent is followed by its own children.
        JSONObject r = expand("{\"materialid\":\"BX-M100\",\"org\":\"BX-ORG\",\"num\":2}");
        assertTrue(r.getBooleanValue("status"), r.toJSONString());
        JSONObject result = r.getJSONObject("data").getJSONArray("results").getJSONObject(0);
        assertTrue(result.getBooleanValue("success"));
        assertEquals(List.of("BX-M200 1 4", "BX-M400 2 12", "BX-M300 1 2", "BX-M400 2 10"), rows(result.getJSONArray("data")));
        assertEquals(4, result.getIntValue("count"));
        // The dataKey no longer holds anything in the mmc-fmm-bomsearch cache, so the endpoint is
        // expected to remove the entry after using it.
        assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").get(result.getString("dataKey")));
    }

    @Test
    void summedExpansionGivesOneRowAComponent() {
        // showtype B sums per component and drops levels, so BX-M400 gets 12+10=22.
        JSONObject result = expand("{\"materialid\":\"BX-M100\",\"org\":\"BX-ORG\",\"num\":2,\"showtype\":\"B\"}")
                .getJSONObject("data").getJSONArray("results").getJSONObject(0);
        assertEquals(List.of("BX-M200 null 4", "BX-M400 null 22", "BX-M300 null 2"), rows(result.getJSONArray("data")));
    }

    @Test
    void expandBomRefusesBadInput() {
        // An unknown material is refused up front with 400 and a message naming the code.
        JSONObject unknown = expand("{\"materialid\":\"BX-NOPE\",\"org\":\"BX-ORG\"}");
        assertEquals("400", unknown.getString("errorCode"));
        assertTrue(unknown.getString("message").contains("未找到物料编码[BX-NOPE]"));
        // A blank or unknown org, showtype C and an unknown version are all refused with 400.
        assertEquals("400", expand("{\"materialid\":\"BX-M100\",\"org\":\"  \"}").getString("errorCode"));
        assertEquals("400", expand("{\"materialid\":\"BX-M100\",\"org\":\"BX-NOORG\"}").getString("errorCode"));
        assertEquals("400", expand("{\"materialid\":\"BX-M100\",\"org\":\"BX-ORG\",\"showtype\":\"C\"}").getString("errorCode"));
        assertEquals("400", expand("{\"materialid\":\"BX-M100\",\"org\":\"BX-ORG\",\"version\":\"BX-V9\"}").getString("errorCode"));
        // 未找到的其余编码：文本编码与数字样的编码都不送往展开服务
        assertEquals("400", expand("{\"materialid\":\"BX-M100\",\"org\":\"BX-ORG\",\"expandConfig\":\"BX-NOPE\"}").getString("errorCode"));
        assertEquals("400", expand("{\"materialid\":\"BX-M100\",\"org\":\"BX-ORG\",\"wbs\":\"123\"}").getString("errorCode"));
    }

    @Test
    void materialWithoutBomGivesTheFailedResultWithItsReason() {
        // BX-M600 只有绑定配置号的BOM，不带配置号展开时找不到BOM
        JSONObject r = expand("{\"materialid\":\"BX-M600\",\"org\":\"BX-ORG\"}");
        // The call itself succeeds; the failure is reported in the result entry, with the material
        // in msg and no data or dataKey.
        assertTrue(r.getBooleanValue("status"));
        JSONObject result = r.getJSONObject("data").getJSONArray("results").getJSONObject(0);
        assertFalse(result.getBooleanValue("success"));
        assertTrue(result.getString("msg").contains("BX-M600"));
        assertNull(result.get("data"));
        assertNull(result.get("dataKey"));
    }

    @Test
    void expandConfigBomBatchExpandsTheBoundBomAndClearsItsKeys() {
        // configCodeList is a JSON array written as a string; with num 3 the bound BOM gives
        // BX-M200 1x3=3 and BX-M400 3x3=9.
        JSONObject r = Api.post("/msplan/expandConfigBomBatch", "{\"configCodeList\":\"[\\\"BX-CC1\\\",\\\"BX-CC2\\\"]\",\"org\":\"BX-ORG\",\"num\":3}");
        assertTrue(r.getBooleanValue("status"), r.toJSONString());
        JSONArray results = r.getJSONObject("data").getJSONArray("configCodeResults");
        // The test expects results in request order, so index 0 is BX-CC1.
        JSONObject bound = results.getJSONObject(0);
        assertTrue(bound.getBooleanValue("success"));
        assertEquals("BX-M600", bound.getJSONObject("data").getString("materialnumber"));
        assertEquals(List.of("BX-M200 1 3", "BX-M400 2 9"), rows(bound.getJSONObject("data").getJSONArray("entries")));
        // BX-CC2 没有绑定BOM
        assertFalse(results.getJSONObject(1).getBooleanValue("success"));
        // Each result's cacheKey is expected to be gone from mmc-pdm-configbomsearch, whether or
        // not its code had a BOM.
        for (int i = 0; i < results.size(); i++) {
            assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-pdm-configbomsearch")
                    .get(results.getJSONObject(i).getString("cacheKey")));
        }
    }

    @Test
    void expandConfigBomBatchRefusesBadInput() {
        // 400 for an unknown code, a value that is not a JSON array, an empty array and an unknown
        // org.
        assertEquals("400", Api.post("/msplan/expandConfigBomBatch", "{\"configCodeList\":\"[\\\"BX-NOPE\\\"]\"}").getString("errorCode"));
        assertEquals("400", Api.post("/msplan/expandConfigBomBatch", "{\"configCodeList\":\"BX-CC1\"}").getString("errorCode"));
        assertEquals("400", Api.post("/msplan/expandConfigBomBatch", "{\"configCodeList\":\"[]\"}").getString("errorCode"));
        assertEquals("400", Api.post("/msplan/expandConfigBomBatch", "{\"configCodeList\":\"[\\\"BX-CC1\\\"]\",\"org\":\"BX-NOORG\"}").getString("errorCode"));
    }
}
