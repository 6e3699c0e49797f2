/*
 * Calls the queryByEntity open API through standin.Api and checks the table layout it reports for
 * an entity. The main table comes first, then its split or entry tables, each with its key, app,
 * cloud, route key and per-column display names. An unknown entity gives success with an empty
 * list, and a blank entity number gives INVALID_PARAM.
 */
package kd.mpscmm.msplan.webapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Api;

class EntityTableApiServletTest {

    private static final String PATH = "/entityTable/entity-table/queryByEntity";

    /**
     * Gives the display name of the named column in a table's columns array, or null when that
     * table does not list the column. A null can therefore show that a column belongs to another
     * table.
     */
    private static String displayName(JSONObject table, String column) {
        for (Object c : table.getJSONArray("columns")) {
            if (column.equals(((JSONObject) c).getString("columnName"))) {
                return ((JSONObject) c).getString("displayName");
            }
        }
        return null;
    }

    @Test
    void queryByEntityListsMainAndSplitTables() {
        JSONObject r = Api.post(PATH, "{\"entityNumber\":\"bd_material\"}");
        assertTrue(r.getBoolean("status"));
        JSONArray tables = r.getJSONArray("data");
        assertEquals(2, tables.size());
        JSONObject main = tables.getJSONObject(0);
        assertEquals("T_BD_MATERIAL", main.getString("tableName"));
        assertEquals("FID", main.getString("primaryKey"));
        assertEquals("bd", main.getString("appNumber"));
        assertEquals("基础资料", main.getString("appName"));
        assertEquals("bos", main.getString("cloudNumber"));
        assertEquals("basedata", main.getString("dbRouteKey"));
        assertNull(main.getString("parentTable"));
        assertEquals("编码", displayName(main, "FNUMBER"));
        assertEquals("创建组织", displayName(main, "FCREATEORGID"));
        // FMODELNUM lies in the split table T_BD_MATERIAL_A, so the main table must not list it.
        assertNull(displayName(main, "FMODELNUM"));
        JSONObject split = tables.getJSONObject(1);
        assertEquals("T_BD_MATERIAL_A", split.getString("tableName"));
        // A split table names its main table as parent and shares its FID key.
        assertEquals("T_BD_MATERIAL", split.getString("parentTable"));
        assertEquals("FID", split.getString("primaryKey"));
        assertEquals("规格型号", displayName(split, "FMODELNUM"));
    }

    @Test
    void entryTablesKeepTheirOwnKeyAndUnknownOrBlankEntities() {
        JSONArray tables = Api.post(PATH, "{\"entityNumber\":\"pdm_mftbom\"}").getJSONArray("data");
        assertEquals(2, tables.size());
        JSONObject entry = tables.getJSONObject(1);
        assertEquals("T_PDM_MFTBOMENTRY", entry.getString("tableName"));
        // An entry table keeps its own key, FENTRYID. It still lists FID as a column but reports
        // no parentTable, unlike a split table.
        assertEquals("FENTRYID", entry.getString("primaryKey"));
        assertEquals("组件物料", displayName(entry, "FENTRYMATERIALID"));
        assertNotNull(displayName(entry, "FID"));
        assertNull(entry.getString("parentTable"));

        JSONObject unknown = Api.post(PATH, "{\"entityNumber\":\"kx_no_such_entity\"}");
        // An entity number that matches nothing is not an error: status is true and data is empty.
        assertTrue(unknown.getBoolean("status"));
        assertEquals(0, unknown.getJSONArray("data").size());
        assertEquals("INVALID_PARAM", Api.post(PATH, "{\"entityNumber\":\"  \"}").getString("errorCode"));
    }
}
