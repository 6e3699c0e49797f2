package kd.mpscmm.msplan.webapi.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.webapi.extpoint.IScriptCheckExtPlugin;

/**
 * 元数据与SQL脚本检查：从本机HTTP服务下载测试自建的数据模型包，检查后写检查日志
 */
public class SQLScriptScanHelperTest {

    private static final String BRANCH = "t10scan";
    private static final String TABLE = "T_MSPLAN_METASQLCHECKLOG";
    private static HttpServer server;

    @BeforeAll
    static void serveZip() throws IOException {
        String dir = "datamodel/1.5/main/msplan/";
        byte[] zip = zip("README.txt", "顶层文件\n",
                dir + "msplan.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<scripts>\n"
                        + "<script>dbschema/1_table.sql</script>\n<script>dbschema/2_index.sql</script>\n"
                        + "<script>dbschema/3_missing.sql</script>\n<script>preinsdata/1_data.sql</script>\n"
                        + "<script Plugin=\"kd.test.UpgradePlugin\">preinsdata/2_data.sql</script>\n</scripts>\n",
                dir + "metadata/msplan_metasql_checklog.dym", "<dym/>\n",
                // 缺 FSQL 字段；FLEVEL 类型不符；FBUILDID 非空但默认空串；fgitbranch 未大写
                dir + "dbschema/1_table.sql", "CREATE TABLE " + TABLE + " (FID BIGINT NOT NULL,\n"
                        + "FBUILDID NVARCHAR(50) DEFAULT '' NOT NULL, fgitbranch NVARCHAR(50) DEFAULT ' ' NOT NULL,\n"
                        + "FAPPID VARCHAR(50), FEXCEPTIONINFO NVARCHAR(2000), FSQLNAME NVARCHAR(200), FSQLROW INT,\n"
                        + "FLEVEL INT, FMETADATAKEY VARCHAR(50), FTABLENAME VARCHAR(50), FERRORTYPE VARCHAR(10),\n"
                        + "FISWHITELIST CHAR(1), CONSTRAINT PK_METASQLCHECKLOG PRIMARY KEY (FID));\n",
                dir + "dbschema/2_index.sql", "-- 索引\nCREATE INDEX IDX_CHECKLOG_BRANCH ON " + TABLE + " (FGITBRANCH, FAPPID);\n"
                        + "CREATE INDEX IDX_CHECKLOG_APP ON " + TABLE + " (FAPPID, FGITBRANCH);\n"
                        + "CREATE INDEX IDX_CHECKLOG_TYPE ON " + TABLE + " (FAPPID, FERRORTYPE);\n",
                dir + "preinsdata/1_data.sql", "DELETE FROM T_BD_MATERIAL WHERE FID = 1001;\n"
                        + "INSERT INTO T_BD_MATERIAL (FID, FNUMBER, FCTRLSTRATEGY, FCREATEORGID) VALUES (1001, 'M1', '5', 100000);\n",
                dir + "preinsdata/2_data.sql",
                "INSERT INTO T_BD_MATERIAL (FID, FNUMBER, FCTRLSTRATEGY, FCREATEORGID) VALUES (1002, 'M2', '5', 100000);\n");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/mpscmm-msplan-dm-1.x.zip");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? zip.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(zip);
                }
            }
        });
        server.start();
        System.setProperty("msplan.datamodel.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        System.clearProperty("msplan.datamodel.baseUrl");
        server.stop(0);
    }

    private static byte[] zip(String... nameAndText) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** 检查日志：异常类型|脚本|数据表|白名单 */
    private static List<String> logs() {
        List<String> logs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("msplan_metasql_checklog", "errortype,sqlname,tablename,iswhitelist,buildId",
                new QFilter[]{new QFilter("gitbranch", "=", BRANCH), new QFilter("appid", "=", "msplan")})) {
            assertEquals("b1", row.getString("buildId"));
            logs.add(row.getString("errortype") + "|" + row.getString("sqlname") + "|" + row.getString("tablename")
                    + (row.getBoolean("iswhitelist") ? "|white" : ""));
        }
        Collections.sort(logs);
        return logs;
    }

    @Test
    void scanWritesCheckLogsAndHonoursWhiteList() {
        String answer = SQLScriptScanHelper.metadataAndSqlCheck4GitBranch("b1", BRANCH, "mpscmm-msplan");
        assertTrue(answer.contains("脚本“3_missing.sql”在xml文件中已注册，但在脚本目录下未找到。"), answer);
        assertTrue(answer.contains("脚本dbschema/1_table.sql，数据表名[]，字段名[fgitbranch]未大写。"), answer);
        assertTrue(answer.contains("表“" + TABLE + "”的字段“FBUILDID”设置了NOT NULL，但默认值为空字符串。"), answer);
        assertTrue(answer.contains("索引IDX_CHECKLOG_APP，字段[FAPPID, FGITBRANCH]重复（原索引脚本：2_index.sql，原索引标识：IDX_CHECKLOG_BRANCH"), answer);
        assertTrue(answer.contains("脚本1_data.sql，数据表T_BD_MATERIAL，预置受控基础资料数据未绑定升级服务"), answer);
        assertTrue(answer.contains("脚本缺字段：SQL“sql-FSQL”"), answer);
        assertTrue(answer.contains("字段：级别[level-FLEVEL]元数据和脚本字段类型不一致，元数据字段类型：String，脚本字段类型：INT"), answer);
        assertTrue(answer.contains("脚本preinsdata/2_data.sql，表“T_BD_MATERIAL”所绑定的元数据“bd_material”在元数据目录中未找到。"), answer);
        assertTrue(answer.contains("DELETE语句（扩展插件）"), answer);
        assertFalse(answer.contains("IDX_CHECKLOG_TYPE"), answer);
        assertFalse(answer.contains("脚本2_data.sql，数据表T_BD_MATERIAL，预置受控"), answer);
        assertEquals(List.of("0|3_missing.sql|", "11|2_index.sql|" + TABLE, "12|1_data.sql|T_BD_MATERIAL", "1||" + TABLE,
                "3|1_table.sql|" + TABLE, "4|1_data.sql|T_BD_MATERIAL", "4|2_data.sql|T_BD_MATERIAL", "7|1_table.sql|",
                "9|1_table.sql|", "T10|1_data.sql|"), logs());

        // 白名单按异常类型生效：非空默认值（内置类型）和扩展插件的类型被白名单，同脚本的未大写仍报
        saveWhiteList("9", "1_table.sql");
        saveWhiteList("T10", "1_data.sql");
        answer = SQLScriptScanHelper.metadataAndSqlCheck4GitBranch("b1", BRANCH, "mpscmm-msplan");
        assertFalse(answer.contains("默认值为空字符串"), answer);
        assertFalse(answer.contains("DELETE语句"), answer);
        assertTrue(answer.contains("字段名[fgitbranch]未大写"), answer);
        List<String> logs = logs();
        assertEquals(10, logs.size(), logs.toString());
        assertTrue(logs.contains("9|1_table.sql||white") && logs.contains("T10|1_data.sql||white")
                && logs.contains("7|1_table.sql|"), logs.toString());
    }

    private static void saveWhiteList(String errorType, String sqlName) {
        DynamicObject white = BusinessDataServiceHelper.newDynamicObject("msplan_metasql_whitelist");
        white.set("gitbranch", BRANCH);
        white.set("appid", "msplan");
        white.set("errortype", errorType);
        white.set("sqlname", sqlName);
        SaveServiceHelper.save(new DynamicObject[]{white});
    }

    /** 测试用扩展插件（经 META-INF/services 注册）：DELETE 语句记为 T10 类型，白名单按应用+脚本 */
    public static class DeleteCheckPlugin implements IScriptCheckExtPlugin {

        public Set<String> getErrorTypes() {
            return Set.of("T10");
        }

        public String getWhiteListUniqueKey(CheckToolParam.OnlyGetMap onlyGetMap) {
            return onlyGetMap.getString("appid") + "\u0001" + onlyGetMap.getString("sqlname");
        }

        public void scriptFileCheckExtPoint(File sqlFile, CheckToolParam checkToolParam) {
        }

        public void sqlScriptCheckExtPoint(String fileName, String sql, CheckToolParam checkToolParam) {
            if (sql.trim().startsWith("DELETE")) {
                SQLScriptScanHelper.writeSqlScriptCheckResult(fileName, sql, fileName + "：DELETE语句（扩展插件）", checkToolParam, "T10");
            }
        }
    }
}
