/*
 * Checks three metadata APIs that take comma-separated entity keys. queryFields gives each
 * entity's fields with type names, combo items, referenced entity and main org field.
 * generateConst turns each entity's fields into a constants class. queryOrgFields keeps only org
 * reference fields and flags the main one. Entities may also be named by display name, and a blank
 * key list gives INVALID_PARAM.
 */
package kd.mpscmm.msplan.webapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Api;

class MetaFieldApiServletTest {

    /**
     * Finds a field by its owner (the entity or an entry) together with its field id, because the
     * same id such as id can appear in both the header and an entry. Returns null when there is no
     * such field.
     */
    private static JSONObject field(JSONArray fields, String parent, String fieldId) {
        for (Object f : fields) {
            JSONObject field = (JSONObject) f;
            if (parent.equals(field.getString("parent")) && fieldId.equals(field.getString("fieldId"))) {
                return field;
            }
        }
        return null;
    }

    @Test
    void queryFieldsGivesTypesComboItemsAndMainOrg() {
        // data is keyed by entity number, with one key for each requested entity.
        JSONObject data = Api.post("/metaField/meta-field/queryFields", "{\"entityKeys\":\"bd_material,pdm_mftbom\"}").getJSONObject("data");
        assertEquals(2, data.size());
        JSONObject material = data.getJSONObject("bd_material");
        assertEquals("createorg", material.getString("mainOrgFieldKey"));
        assertEquals("创建组织", material.getString("mainOrgFieldName"));
        JSONObject status = field(material.getJSONArray("fields"), "bd_material", "status");
        assertEquals("下拉列表", status.getString("fieldType"));
        // Combo items keep their order, so the second one is B with the label 已提交.
        assertEquals("B", status.getJSONArray("comboItems").getJSONObject(1).getString("key"));
        assertEquals("已提交", status.getJSONArray("comboItems").getJSONObject(1).getString("value"));
        // A field that is not a combo carries no comboItems.
        assertNull(field(material.getJSONArray("fields"), "bd_material", "number").get("comboItems"));

        JSONObject bom = data.getJSONObject("pdm_mftbom");
        assertEquals("org", bom.getString("mainOrgFieldKey"));
        JSONObject entryMaterial = field(bom.getJSONArray("fields"), "entryentity", "entrymaterial");
        assertEquals("基础资料", entryMaterial.getString("fieldType"));
        // parentName gives the display name of the entry that owns the field.
        assertEquals("bd_material", entryMaterial.getString("refEntityId"));
        assertEquals("组件", entryMaterial.getString("parentName"));

        // 按实体名称也能找到实体
        JSONObject byName = Api.post("/metaField/meta-field/queryFields", "{\"entityKeys\":\"生产BOM\"}").getJSONObject("data");
        assertTrue(byName.containsKey("pdm_mftbom"));
        assertEquals("INVALID_PARAM", Api.post("/metaField/meta-field/queryFields", "{\"entityKeys\":\" \"}").getString("errorCode"));
    }

    @Test
    void generateConstWritesOneConstantAField() {
        JSONArray data = Api.post("/metaField/meta-field/generateConst", "{\"entityKeys\":\"bd_material,pdm_mftbom\"}").getJSONArray("data");
        assertEquals(2, data.size());
        JSONObject material = data.getJSONObject(0);
        // The class name comes from the entity number: bd_material becomes BdMaterialConst.
        assertEquals("BdMaterialConst", material.getString("className"));
        String code = material.getString("code");
        assertTrue(code.contains("public class BdMaterialConst {"));
        assertTrue(code.contains("/** 创建组织 */\n  public static final String CREATEORG = \"createorg\";"));
        assertTrue(code.contains("public static final String MODELNUM = \"modelnum\";"));
        String bomCode = data.getJSONObject(1).getString("code");
        // An entry field's constant is named ENTRY_FIELD in upper case, and its comment joins the
        // entry and field display names with an underscore. The value stays the bare field id.
        assertTrue(bomCode.contains("/** 组件_组件物料 */\n  public static final String ENTRYENTITY_ENTRYMATERIAL = \"entrymaterial\";"));
        assertTrue(bomCode.contains("public static final String ENTRYENTITY = \"entryentity\";"));
        // 表头与分录同标识的字段各有常量
        assertTrue(bomCode.contains("public static final String ID = \"id\";"));
        assertTrue(bomCode.contains("public static final String ENTRYENTITY_ID = \"id\";"));
    }

    @Test
    void queryOrgFieldsKeepsOnlyOrgReferences() {
        JSONObject data = Api.post("/metaField/meta-field/queryOrgFields", "{\"entityKeys\":\"bd_material,pdm_mftbom\"}").getJSONObject("data");
        JSONArray material = data.getJSONArray("bd_material");
        assertEquals(1, material.size());
        assertEquals("createorg", material.getJSONObject(0).getString("fieldId"));
        assertTrue(material.getJSONObject(0).getBoolean("mainOrgField"));
        JSONArray bom = data.getJSONArray("pdm_mftbom");
        // The BOM has two org fields, listed in this order: org, which is flagged as main, then
        // createorg, which is not.
        assertEquals(2, bom.size());
        assertEquals("org", bom.getJSONObject(0).getString("fieldId"));
        assertTrue(bom.getJSONObject(0).getBoolean("mainOrgField"));
        assertEquals("createorg", bom.getJSONObject(1).getString("fieldId"));
        assertFalse(bom.getJSONObject(1).getBoolean("mainOrgField"));
    }
}
