/*
 * Tests the resource-check plan API. Plans are saved either from raw SQL (sqlPlan) or from a UI
 * filter and check-logic setup (uiPlan), audited through submitBill then auditBill, run with
 * execCheck, and read back with queryCheckResultEntries. Setup saves two orgs and four materials:
 * RCT-M001 to M003 under RCT-ORG1 and M004 under RCT-ORG2. Only M003 is audited, so the fixed SQL,
 * which lists unaudited RCT materials, returns M001, M002 and M004. The static helpers post, ok,
 * fails, audit, plan and sqlPlan are also imported by the scheduled-job tests, so changing them
 * affects both classes.
 */
package kd.mpscmm.msplan.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Api;

/**
 * 资源检查方案：保存、详情、执行检查、检查结果分页
 */
class ResourceCheckApiServiceTest {

    /** 列出 RCT 物料中未审核者的检查SQL */
    private static final String SQL = "SELECT FID AS id, FNUMBER AS number, FCREATEORGID AS createorg\n"
            + "  FROM T_BD_MATERIAL\n WHERE FSTATUS <> 'C' AND FNUMBER LIKE 'RCT-M%'";

    /**
     * Runs once for the class and the saved data stays for every test, so each test uses its own
     * plan numbers to avoid the 409 duplicate-number refusal.
     */
    @BeforeAll
    static void materials() {
        ok(post("saveBill", "{`entityNumber`:`bos_org`,`data`:{`number`:`RCT-ORG1`,`name`:`检查一`}}"));
        ok(post("saveBill", "{`entityNumber`:`bos_org`,`data`:{`number`:`RCT-ORG2`,`name`:`检查二`}}"));
        // Each entry is a material number and its creating org number separated by a colon.
        for (String m : new String[]{"RCT-M001:RCT-ORG1", "RCT-M002:RCT-ORG1", "RCT-M003:RCT-ORG1", "RCT-M004:RCT-ORG2"}) {
            String[] p = m.split(":");
            ok(post("saveBill", "{`entityNumber`:`bd_material`,`data`:{`number`:`" + p[0] + "`,`name`:`物料" + p[0]
                    + "`,`createorg`:{`number`:`" + p[1] + "`}}}"));
        }
        // Auditing M003 makes it the one material the SQL excludes and the one that passes the
        // status = C logic.
        audit("bd_material", "RCT-M003");
    }

    static JSONObject post(String api, String body) {
        // Backticks are turned into double quotes so JSON bodies can be written without escaping;
        // a value therefore cannot contain a backtick.
        return Api.post("/msplan/" + api, body.replace('`', '"'));
    }

    /**
     * Fails the test with the server's message when status is false; otherwise returns the reply's
     * data object.
     */
    static JSONObject ok(JSONObject r) {
        assertTrue(r.getBoolean("status"), r.getString("message"));
        return r.getJSONObject("data");
    }

    /**
     * Checks both a false status and the exact errorCode, showing the server message on mismatch.
     */
    static void fails(String code, JSONObject r) {
        assertFalse(r.getBoolean("status"));
        assertEquals(code, r.getString("errorCode"), r.getString("message"));
    }

    static void audit(String entity, String number) {
        // Submit must come before audit, and both take the same single number.
        String body = "{`entityNumber`:`" + entity + "`,`numbers`:`" + number + "`}";
        ok(post("submitBill", body));
        ok(post("auditBill", body));
    }

    static String materialId(String number) {
        // The id is returned as a string so it can be joined into a comma-separated bizIds value.
        return BusinessDataServiceHelper.loadSingle("bd_material", new QFilter[]{new QFilter("number", "=", number)}).getString("id");
    }

    static DynamicObject plan(String number) {
        return BusinessDataServiceHelper.loadSingle("msplan_resourcecheck", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * The body is built with JSONObject instead of backtick text because the SQL holds quotes and
     * newlines; checktype B is the SQL kind, while UI-configured plans end up with A.
     */
    static String sqlPlan(String number, String sql, String entryInfo) {
        JSONObject base = new JSONObject();
        base.put("number", number);
        base.put("name", "未审核物料" + number);
        base.put("checktype", "B");
        base.put("mainentity", "bd_material");
        base.put("resultentitynumber", "msplan_checkresult");
        base.put("txtsql_tag", sql);
        JSONObject body = new JSONObject();
        body.put("baseInfo", base);
        body.put("entryInfo", entryInfo == null ? null : JSONObject.parseObject(entryInfo.replace('`', '"')));
        return ok(Api.post("/msplan/saveResourceCheck", body.toJSONString())).getString("id");
    }

    /** 界面配置方案：检查逻辑行由调用方给出，过滤条件只取 RCT 物料 */
    static void uiPlan(String number, String logicRows) {
        // The filter keeps RCT-M% numbers in either RCT org, so all four materials are in scope
        // and only the logic rows decide pass or fail; createorg is declared as a check parameter
        // of type H so runs can be narrowed by it.
        ok(post("saveUIConfigCheck", "{`baseInfo`:{`number`:`" + number + "`,`name`:`须已审核`,`mainentity`:`bd_material`,"
                + "`resultentitynumber`:`msplan_checkresult`},`entryInfo`:{`filterentry`:[{`filterentity`:`bd_material`,"
                + "`filterrulevalue_tag`:{`filterRow`:[{`fieldName`:`number`,`compareType`:`like`,`value`:[`RCT-M%`],"
                + "`leftBracket`:`(`,`rightBracket`:`)`,`logic`:`and`},{`fieldName`:`createorg.number`,`compareType`:`in`,"
                + "`value`:[`RCT-ORG1`,`RCT-ORG2`]}]}}],`checklogicentry`:" + logicRows + ",`checkparaentry`:[{"
                + "`checkparentrytargetentity`:`bd_material`,`checkparafieldnumber`:`createorg`,`checkparafieldtype`:`H`}]}}"));
        audit("msplan_resourcecheck", number);
    }

    /** 执行检查，返回检查结果的全部分录：物料编码 -> 分录 */
    static Map<String, JSONObject> exec(String body) {
        // execCheck answers a tagId and a checkResultId, and the check log found by tagId must
        // point at that same result.
        JSONObject data = ok(post("execCheck", body));
        DynamicObject checkLog = BusinessDataServiceHelper.loadSingle("msplan_resourcechecklog",
                new QFilter[]{new QFilter("tagid", "=", data.getLong("tagId"))});
        assertEquals(data.getLong("checkResultId"), checkLog.getLong("checkresultid"));
        // A TreeMap keys entries by material number in sorted order, so keySet().toString() gives
        // a stable text such as [RCT-M001, RCT-M003].
        Map<String, JSONObject> entries = new TreeMap<>();
        // Relies on the default page holding every entry, as the tests here produce at most four.
        JSONArray list = ok(post("queryCheckResultEntries", "{`resultId`:`" + data.getString("checkResultId") + "`}")).getJSONArray("list");
        for (int i = 0; i < list.size(); i++) {
            entries.put(list.getJSONObject(i).getString("bizbillno"), list.getJSONObject(i));
        }
        return entries;
    }

    @Test
    void saveResourceCheckKeepsShortSqlAndFillsResultFields() {
        // With no entryInfo, the result fields must still be derived from the column aliases of
        // the SQL.
        String id = sqlPlan("RCT01", SQL, null);
        DynamicObject plan = plan("RCT01");
        assertEquals(id, plan.getString("id"));
        // txtsql_tag keeps the SQL as given, newlines included, while txtsql holds it with each
        // newline and its indentation collapsed to one space.
        assertEquals(SQL, plan.getString("txtsql_tag"));
        assertEquals("SELECT FID AS id, FNUMBER AS number, FCREATEORGID AS createorg FROM T_BD_MATERIAL WHERE FSTATUS <> 'C' "
                + "AND FNUMBER LIKE 'RCT-M%'", plan.getString("txtsql"));
        Map<String, String> fields = new TreeMap<>();
        for (DynamicObject row : plan.getDynamicObjectCollection("resultfieldentry")) {
            // Each result field is recorded as flag -> data type:source alias:display name.
            fields.put(row.getString("resultfieldflag"), row.getString("resultdatatype") + ":" + row.getString("resultsrcfieldflag")
                    + ":" + row.getString("resultfieldname"));
        }
        // The aliases id, number and createorg map to bizbillid with type C, bizbillno with B and
        // bizorg with H; bizmaterial has type H and no source, and seven fields exist in all.
        assertEquals("C:id:业务单据ID", fields.get("bizbillid"));
        assertEquals("B:number:业务单据编号", fields.get("bizbillno"));
        assertEquals("H:createorg:业务组织", fields.get("bizorg"));
        assertEquals("H:null:物料", fields.get("bizmaterial"));
        assertEquals(7, fields.size());

        // Reusing RCT01 gives 409, while a missing name or an entryInfo that is not JSON gives
        // 400.
        fails("409", post("saveResourceCheck", "{`baseInfo`:{`number`:`RCT01`,`name`:`x`,`checktype`:`B`}}"));
        fails("400", post("saveResourceCheck", "{`baseInfo`:{`number`:`RCT09`,`checktype`:`B`}}"));
        fails("400", post("saveResourceCheck", "{`baseInfo`:{`number`:`RCT09`,`name`:`x`},`entryInfo`:`not json`}"));
    }

    @Test
    void saveUIConfigCheckTranslatesTheFilterAndNeedsItsEntities() {
        // One logic row: the main entity's (type A) status field must equal C.
        uiPlan("RCT02", "[{`entryleftentitytype`:`A`,`entryleftfieldnumber`:`status`,`condition`:`=`,`entryfiltervalue`:`C`}]");
        DynamicObject plan = plan("RCT02");
        assertEquals("A", plan.getString("checktype"));
        DynamicObject filter = plan.getDynamicObjectCollection("filterentry").get(0);
        // filterrule is a readable rendering of filterRow: the first row's brackets and its
        // and-link are kept, and field names and operators become their display texts.
        assertEquals("(编码 匹配 RCT-M%) 并且 创建组织.编码 属于 RCT-ORG1,RCT-ORG2", filter.getString("filterrule"));
        // The display name for status is filled in from the entity's metadata, not from the
        // request.
        assertEquals("数据状态", plan.getDynamicObjectCollection("checklogicentry").get(0).getString("entryleftfieldname"));

        // A UI save without mainentity is refused, as is one naming srcentity pdm_mftbom with an
        // empty logic list.
        fails("400", post("saveUIConfigCheck", "{`baseInfo`:{`number`:`RCT09`,`name`:`x`}}"));
        fails("400", post("saveUIConfigCheck", "{`baseInfo`:{`number`:`RCT09`,`name`:`x`,`mainentity`:`bd_material`,"
                + "`srcentity`:`pdm_mftbom`},`entryInfo`:{`checklogicentry`:[]}}"));
    }

    @Test
    void getResourceCheckDetailAnswersThePlanOr404() {
        String id = sqlPlan("RCT03", SQL, null);
        JSONObject detail = ok(post("getResourceCheckDetail", "{`id`:`" + id + "`}"));
        assertEquals("RCT03", detail.getString("number"));
        assertEquals("bd_material", detail.getString("mainentity"));
        assertEquals("msplan_checkresult", detail.getString("resultentitynumber"));
        assertEquals("B", detail.getString("checktype"));
        // A newly saved plan is unaudited (status A) yet enabled.
        assertEquals("A", detail.getString("status"));
        assertTrue(detail.getBoolean("enable"));
        // An id that matches no plan gives 404.
        fails("404", post("getResourceCheckDetail", "{`id`:`12345`}"));
    }

    @Test
    void execCheckRunsTheSqlPlanAndResultsPage() {
        sqlPlan("RCT04", SQL, null);
        // An unaudited plan cannot run.
        fails("400", post("execCheck", "{`number`:`RCT04`}"));
        audit("msplan_resourcecheck", "RCT04");

        JSONObject data = ok(post("execCheck", "{`number`:`RCT04`}"));
        assertNotNull(data.getString("tagId"));
        String resultId = data.getString("checkResultId");
        JSONObject page = ok(post("queryCheckResultEntries", "{`resultId`:`" + resultId + "`}"));
        // Three entries, M001, M002 and M004; every row the SQL returns counts as an error, so
        // errorcount equals totalCount and checkstatus is B.
        assertEquals(3, page.getIntValue("totalCount"));
        assertEquals(3, page.getIntValue("errorcount"));
        assertEquals("B", page.getString("checkstatus"));
        JSONObject first = page.getJSONArray("list").getJSONObject(0);
        assertEquals("RCT-M001", first.getString("bizbillno"));
        assertEquals("B", first.getString("datastatus"));
        assertEquals("RCT-ORG1", first.getJSONObject("bizorg").getString("number"));
        // For SQL plans the exception text names the plan by its saved name.
        assertEquals("不满足检查方案[未审核物料RCT04]", first.getString("bizexceinfo"));

        // Page 2 with size 2 over three failing rows leaves only M004, and hasMore is false.
        JSONObject second = ok(post("queryCheckResultEntries", "{`resultId`:`" + resultId + "`,`page`:`2`,`pageSize`:`2`,`dataStatus`:`B`}"));
        assertEquals(1, second.getIntValue("count"));
        assertEquals("RCT-M004", second.getJSONArray("list").getJSONObject(0).getString("bizbillno"));
        assertFalse(second.getBoolean("hasMore"));
        // No rows passed, so filtering on status A gives zero, and an unknown status X is refused
        // with 400.
        assertEquals(0, ok(post("queryCheckResultEntries", "{`resultId`:`" + resultId + "`,`dataStatus`:`A`}")).getIntValue("totalCount"));
        fails("400", post("queryCheckResultEntries", "{`resultId`:`" + resultId + "`,`dataStatus`:`X`}"));
    }

    @Test
    void execCheckOfUIConfigPlanByIdsAndParams() {
        uiPlan("RCT05", "[{`entryleftentitytype`:`A`,`entryleftfieldnumber`:`status`,`condition`:`=`,`entryfiltervalue`:`C`}]");
        // All four materials are listed because UI plans record passing rows too: M003 gets A and
        // the others B.
        Map<String, JSONObject> all = exec("{`number`:`RCT05`}");
        assertEquals("[RCT-M001, RCT-M002, RCT-M003, RCT-M004]", all.keySet().toString());
        assertEquals("A", all.get("RCT-M003").getString("datastatus"));
        assertEquals("B", all.get("RCT-M001").getString("datastatus"));
        assertEquals("不满足检查逻辑：数据状态 = C", all.get("RCT-M001").getString("bizexceinfo"));

        // bizIds may list material numbers; the next call shows that ids select the same rows.
        assertEquals("[RCT-M001, RCT-M003]", exec("{`number`:`RCT05`,`bizIds`:`RCT-M001,RCT-M003`}").keySet().toString());
        String ids = materialId("RCT-M001") + "," + materialId("RCT-M003");
        assertEquals("[RCT-M001, RCT-M003]", exec("{`number`:`RCT05`,`bizIds`:`" + ids + "`}").keySet().toString());
        // Both createorg and useorg params narrow the run to M004, the only material under
        // RCT-ORG2.
        assertEquals("[RCT-M004]", exec("{`number`:`RCT05`,`params`:[{`key`:`createorg`,`value`:`RCT-ORG2`}]}").keySet().toString());
        assertEquals("[RCT-M004]", exec("{`number`:`RCT05`,`params`:[{`key`:`useorg`,`value`:`RCT-ORG2`}]}").keySet().toString());
        // bizIds and params together in one call are refused.
        fails("400", post("execCheck", "{`number`:`RCT05`,`bizIds`:`RCT-M001`,`params`:[{`key`:`createorg`,`value`:`RCT-ORG2`}]}"));
        JSONObject unknown = post("execCheck", "{`number`:`RCT-NONE`}");
        fails("400", unknown);
        // An unknown plan gives 400, not 404, with a message naming the number.
        assertEquals("检查方案[RCT-NONE]不存在、未审核或已禁用", unknown.getString("message"));
    }

    @Test
    void checkLogicJoinsRowsWithAndBeforeOrAndBrackets() {
        // 数据状态=C 或 编码=X 且 名称=Y：且优先，只有已审核的 M003 通过
        String rows = "[{`entryleftentitytype`:`A`,`entryleftfieldnumber`:`status`,`condition`:`=`,`entryfiltervalue`:`C`,"
                + "`orand`:`or`,`leftchar`:`%s`},{`entryleftentitytype`:`A`,`entryleftfieldnumber`:`number`,`condition`:`=`,"
                + "`entryfiltervalue`:`X`,`orand`:`and`,`rightchar`:`%s`},{`entryleftentitytype`:`A`,`entryleftfieldnumber`:`name`,"
                + "`condition`:`=`,`entryrightentitytype`:`A`,`entryrightfieldnumber`:`number`}]";
        // The format fills leftchar of the first row and rightchar of the second; empty strings
        // mean no brackets, so M003 passes on status = C although number = X and name = number
        // both fail.
        uiPlan("RCT06", String.format(rows, "", ""));
        Map<String, JSONObject> plain = exec("{`number`:`RCT06`}");
        assertEquals("A", plain.get("RCT-M003").getString("datastatus"));
        assertEquals("B", plain.get("RCT-M001").getString("datastatus"));
        // (数据状态=C 或 编码=X) 且 名称=编码：名称与编码不同，全部不通过
        uiPlan("RCT07", String.format(rows, "(", ")"));
        Map<String, JSONObject> bracketed = exec("{`number`:`RCT07`}");
        assertEquals("B", bracketed.get("RCT-M003").getString("datastatus"));
        // The message rebuilds the bracketed expression from the rows, using the display names on
        // both sides of the last comparison.
        assertEquals("不满足检查逻辑：(数据状态 = C 或者 编码 = X) 并且 名称 = 编码", bracketed.get("RCT-M003").getString("bizexceinfo"));
        // 括号不配对：执行失败
        uiPlan("RCT08", String.format(rows, "(", ""));
        // The unbalanced bracket survives save and audit and is only refused when the check runs.
        fails("400", post("execCheck", "{`number`:`RCT08`}"));
    }

    @Test
    void sqlPlanBindsItsParametersAndReportsFailures() {
        // #{createorg} is bound from the params value, declared in sqlcheckparaentry with type H;
        // the org number RCT-ORG2 must match the FCREATEORGID column so that only M004 remains.
        sqlPlan("RCT10", SQL + " AND FCREATEORGID = #{createorg}",
                "{`sqlcheckparaentry`:[{`checkparasqlentity`:`bd_material`,`checkparafieldsqlnumber`:`createorg`,`checkparasqlfieldtype`:`H`}]}");
        audit("msplan_resourcecheck", "RCT10");
        assertEquals("[RCT-M004]", exec("{`number`:`RCT10`,`params`:[{`key`:`createorg`,`value`:`RCT-ORG2`}]}").keySet().toString());

        sqlPlan("RCT11", "SELECT FID AS id FROM T_NO_SUCH_TABLE", null);
        audit("msplan_resourcecheck", "RCT11");
        JSONObject bad = post("execCheck", "{`number`:`RCT11`}");
        fails("400", bad);
        // A database error comes back as 400 with its message, which names the missing table.
        assertTrue(bad.getString("message").contains("T_NO_SUCH_TABLE"), bad.getString("message"));

        // A checktype C plan with no SQL saves and audits but cannot run.
        ok(post("saveResourceCheck", "{`baseInfo`:{`number`:`RCT12`,`name`:`插件`,`checktype`:`C`,`mainentity`:`bd_material`}}"));
        audit("msplan_resourcecheck", "RCT12");
        fails("400", post("execCheck", "{`number`:`RCT12`}"));
    }
}
