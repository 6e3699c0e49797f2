/*
 * Checks the KSQL export APIs end to end through standin.Api, using data saved once before all
 * tests: an org, two materials, a BOM with two entry rows and two permission items. generate must
 * write an INSERT per table for each bill, double single quotes, and give entry rows their
 * sequence. In batch form it groups rows per table in batchSize chunks and moves long text into
 * XML files. permitem-generate must write a DELETE before each INSERT, for both the main and the
 * language table. Empty ids, unknown codes and a blank entity number must give INVALID_PARAM.
 */
package kd.mpscmm.msplan.webapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Api;

class KSQLExpApiServletTest {

    private static final String GENERATE = "/ksqlExp/ksql-exp/generate";
    /**
     * Four hundred repeats of a three-character text make 1200 characters. That is long enough for
     * batch export to move it into an XML file instead of the SQL.
     */
    private static final String LONG_TEXT = "长文本".repeat(400);
    private static String m1;
    private static String m2;
    private static String bom;
    private static String permItem;

    /**
     * Saves one bill through saveBill and fails the test with the response text when status is
     * false. It returns the new primary key as text so tests can splice it into the expected SQL.
     */
    private static String save(String entity, String data) {
        JSONObject r = Api.post("/msplan/saveBill", "{\"entityNumber\":\"" + entity + "\",\"data\":" + data + "}");
        assertTrue(r.getBoolean("status"), r.toJSONString());
        return r.getJSONObject("data").getString("id");
    }

    @BeforeAll
    static void data() {
        save("bos_org", "{\"number\":\"KX-ORG\",\"name\":\"Plant KX\"}");
        // The name Bolt's carries a single quote, so the exported 'Bolt''s' shows the quote
        // doubling. modelnum is stored in the split table.
        m1 = save("bd_material", "{\"number\":\"KX-M001\",\"name\":\"Bolt's\",\"createorg\":{\"number\":\"KX-ORG\"},\"modelnum\":\"M8x20\"}");
        m2 = save("bd_material", "{\"number\":\"KX-M002\",\"name\":\"Nut\",\"createorg\":{\"number\":\"KX-ORG\"},\"description\":\"" + LONG_TEXT + "\"}");
        // The entry rows are in this order: KX-M002 with quantity 3, then KX-M001 with 2.5. The
        // export must number them FSEQ 1 and 2 in that order.
        bom = save("pdm_mftbom", "{\"number\":\"KX-BOM\",\"org\":{\"number\":\"KX-ORG\"},\"materialid\":{\"number\":\"KX-M001\"},"
                + "\"entryentity\":[{\"entrymaterial\":{\"number\":\"KX-M002\"},\"entryqtynumerator\":3},"
                + "{\"entrymaterial\":{\"number\":\"KX-M001\"},\"entryqtynumerator\":2.5}]}");
        permItem = save("perm_permitem", "{\"number\":\"KX-P001\",\"name\":\"查看'明细\",\"inheritmode\":\"1\",\"group\":\"KX\","
                + "\"description2\":\"查看明细数据\",\"bizapp\":{\"number\":\"bd\"}}");
        save("perm_permitem", "{\"number\":\"KX-P002\",\"name\":\"新增\"}");
    }

    /**
     * Counts the occurrences of part. The limit -1 keeps trailing empty pieces, so "x;y;" split on
     * ";" gives 3 pieces and a count of 2. Pattern.quote makes regex characters in part match
     * literally.
     */
    private static long count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1L;
    }

    @Test
    void generateWritesInsertsOfMainAndSplitTables() {
        // Ids may be bill numbers: KX-M001 resolves to the key m1.
        JSONObject r = Api.post(GENERATE, "{\"entityNumber\":\"bd_material\",\"ids\":[\"KX-M001\"]}");
        assertTrue(r.getBoolean("status"), r.toJSONString());
        String sql = r.getJSONObject("data").getString("sql");
        assertTrue(sql.contains("INSERT INTO T_BD_MATERIAL (FID, FNUMBER, FNAME, FSTATUS, FENABLE, FCREATEORGID,"));
        assertTrue(sql.contains("VALUES (" + m1 + ", 'KX-M001', 'Bolt''s', 'A', '1', "));
        assertTrue(sql.contains("INSERT INTO T_BD_MATERIAL_A (FID, FMODELNUM) VALUES (" + m1 + ", 'M8x20');"));
        // Exactly two statements are written, one for T_BD_MATERIAL and one for T_BD_MATERIAL_A.
        // Outside batch form no xmlFiles key is returned.
        assertEquals(2, count(sql, "INSERT INTO"));
        assertFalse(r.getJSONObject("data").containsKey("xmlFiles"));
    }

    @Test
    void generateWritesEntryRowsUnderTheirBill() {
        // The entity is given here by its display name and the id by its primary key.
        String sql = Api.post(GENERATE, "{\"entityNumber\":\"生产BOM\",\"ids\":[\"" + bom + "\"]}").getJSONObject("data").getString("sql");
        assertEquals(1, count(sql, "INSERT INTO T_PDM_MFTBOM ("));
        assertEquals(2, count(sql, "INSERT INTO T_PDM_MFTBOMENTRY (FENTRYID, FID, FSEQ, FENTRYMATERIALID, FQTYNUMERATOR)"));
        assertTrue(sql.contains(", " + bom + ", 1, " + m2 + ", 3);"));
        assertTrue(sql.contains(", " + bom + ", 2, " + m1 + ", 2.5);"));
    }

    @Test
    void batchFormAndLongTextFiles() {
        JSONObject data = Api.post(GENERATE, "{\"entityNumber\":\"bd_material\",\"ids\":[\"KX-M001\",\"KX-M002\"],\"genBatchSql\":true}").getJSONObject("data");
        String sql = data.getString("sql");
        assertEquals(2, count(sql, "INSERT INTO"));
        // In batch form each table gets one INSERT with rows joined by CRLF. m2 has no modelnum,
        // so NULL is written for it.
        assertTrue(sql.contains("(FID, FMODELNUM) VALUES\r\n(" + m1 + ", 'M8x20'),\r\n(" + m2 + ", NULL);"));
        // The long description must not appear inline in the SQL.
        assertFalse(sql.contains(LONG_TEXT));
        JSONArray files = data.getJSONArray("xmlFiles");
        assertEquals(1, files.size());
        // The file name is built as table_column_key.xml.
        assertEquals("T_BD_MATERIAL_FDESCRIPTION_" + m2 + ".xml", files.getJSONObject(0).getString("fileName"));
        assertTrue(files.getJSONObject(0).getString("content").contains(LONG_TEXT));

        // batchSize 1 splits each table's two rows into separate statements: 2 tables times 2 rows
        // gives 4 INSERTs.
        String small = Api.post(GENERATE, "{\"entityNumber\":\"bd_material\",\"ids\":[\"KX-M001\",\"KX-M002\"],\"genBatchSql\":true,\"batchSize\":1}")
                .getJSONObject("data").getString("sql");
        assertEquals(4, count(small, "INSERT INTO"));
    }

    @Test
    void generateRefusesEmptyIdsAndUnknownCodes() {
        assertEquals("INVALID_PARAM", Api.post(GENERATE, "{\"entityNumber\":\"bd_material\",\"ids\":[]}").getString("errorCode"));
        // An id that matches no bill is refused rather than skipped.
        assertEquals("INVALID_PARAM", Api.post(GENERATE, "{\"entityNumber\":\"bd_material\",\"ids\":[\"KX-NONE\"]}").getString("errorCode"));
        assertEquals("INVALID_PARAM", Api.post(GENERATE, "{\"entityNumber\":\" \",\"ids\":[\"KX-M001\"]}").getString("errorCode"));
    }

    @Test
    void permitemGenerateDeletesThenInserts() {
        JSONObject r = Api.post("/ksqlExp/ksql-exp/permitem-generate", "{\"params\":[\"KX-P001\"]}");
        assertTrue(r.getBoolean("status"), r.toJSONString());
        String sql = r.getJSONObject("data").getString("sql");
        // Here the key is written as quoted text in the WHERE clause, unlike generate, which
        // writes it unquoted.
        assertTrue(sql.contains("DELETE FROM T_PERM_PERMITEM WHERE FID = '" + permItem + "';"));
        assertTrue(sql.contains("VALUES ('" + permItem + "', 'KX-P001', '1', 'KX', '', '查看明细数据', '"));
        assertTrue(sql.contains("', '查看''明细');"));
        assertTrue(sql.contains("DELETE FROM T_PERM_PERMITEM_L WHERE FID = '" + permItem + "';"));
        // The language row is written for zh_CN and doubles the quote in the name as well.
        assertTrue(sql.contains("', '" + permItem + "', 'zh_CN', '查看''明细', '查看明细数据');"));
        // 未填继承方式与分组：写空文本
        assertTrue(Api.post("/ksqlExp/ksql-exp/permitem-generate", "{\"params\":[\"KX-P002\"]}").getJSONObject("data")
                .getString("sql").contains("', 'KX-P002', '', '', '', ' ', ' ', '新增');"));
        // 按主键也能导出
        assertTrue(Api.post("/ksqlExp/ksql-exp/permitem-generate", "{\"params\":[\"" + permItem + "\"]}").getJSONObject("data")
                .getString("sql").contains("'KX-P001'"));

        // For an unknown code the response carries an error and no data.
        JSONObject unknown = Api.post("/ksqlExp/ksql-exp/permitem-generate", "{\"params\":[\"KX-NONE\"]}");
        assertEquals("INVALID_PARAM", unknown.getString("errorCode"));
        assertNull(unknown.get("data"));
    }
}
