package kd.mpscmm.msplan.webapi.helper;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.stat.TableStat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SecurityUtils;
import kd.mpscmm.msplan.webapi.enums.SQLErrorTypeEnum;
import kd.mpscmm.msplan.webapi.extpoint.IScriptCheckExtPlugin;
import kd.mpscmm.msplan.webapi.extpoint.ScriptCheckExtFactory;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SQLScriptScanHelper {
    private static final Log log = LogFactory.getLog(SQLScriptScanHelper.class);
    private static final String dbSchema = "dbschema";
    private static final String preInsData = "preinsdata";
    private static final String metadata = "metadata";
    private static final String KSQL_PRE = "KSQL_";
    private static final Set<String> ignoreFields = new HashSet<>(4);
    private static final Set<String> ignoreApps = new HashSet<>(4);
    private static final Set<String> ignoreDbFields = new HashSet<>(4);
    private static final Set<String> ignoreDbApps = new HashSet<>(2);
    private static final Set<String> ignorePreInsertTables = new HashSet<>(16);
    private static final String customDirPrefix = "mmc_sql_script_temp_";
    private static final String BOS_DEVP_TABLEDICTION = "bos_devp_tablediction";

    static {
        ignoreFields.add("sourcedata");
        ignoreFields.add("bitindex");
        ignoreFields.add("srcindex");
        ignoreFields.add("srccreateorg");
        ignoreDbFields.add("fsourcedataid");
        ignoreDbFields.add("fbitindex");
        ignoreDbFields.add("fsourcebitindex");
        ignoreDbFields.add("fsrccreateorgid");
        ignoreApps.add("pcb_");
        ignoreDbApps.add("f_pcb");

        //预置数据检查时忽略的表前缀
        ignorePreInsertTables.add("T_BOS");
        ignorePreInsertTables.add("T_META_");
        ignorePreInsertTables.add("T_BAS_");
        ignorePreInsertTables.add("T_PERM_");
        ignorePreInsertTables.add("T_BD_DEFAULTCTRL");
        ignorePreInsertTables.add("T_CR_CODERULE");
        ignorePreInsertTables.add("T_EVT_");
        ignorePreInsertTables.add("T_SCH_");
        ignorePreInsertTables.add("T_OPEN_");
        ignorePreInsertTables.add("T_BOTP_");
        ignorePreInsertTables.add("T_ORG_");
        ignorePreInsertTables.add("T_BD_IGNOREREFCHECK");
        ignorePreInsertTables.add("T_SBD_BIZTYPE");
        ignorePreInsertTables.add("T_BD_BIZTYPE");
        ignorePreInsertTables.add("T_BAL_");
        ignorePreInsertTables.add("T_WF_");
        ignorePreInsertTables.add("T_PRIVACY_");
        ignorePreInsertTables.add("T_WARN_");
        ignorePreInsertTables.add("T_BD_LINETYPEENTRY");
        ignorePreInsertTables.add("T_SVC_");
        ignorePreInsertTables.add("T_OPENAPI_");
        ignorePreInsertTables.add("T_CBS_");
        ignorePreInsertTables.add("T_BPM_");

    }

    public static void main(String[] args) {
        SQLScriptScanHelper.metadataAndSqlCheck4GitBranch("", "patch");
    }

    public static String metadataAndSqlCheck4GitBranch(String buildId, String gitBranch) {
        return metadataAndSqlCheck4GitBranch(buildId, gitBranch, null);
    }

    public static String metadataAndSqlCheck4GitBranch(String buildId, String gitBranch, String appName) {
        log.info(String.format("metadataAndSqlCheck4GitBranch-begin-------> branch:%s", gitBranch));
        long startTime = System.currentTimeMillis();
        Map<String, List<String>> cloud2apps = initCheckApps(appName);
        StringBuilder error = new StringBuilder();
        Path path = null;
        try {
            path = Files.createTempDirectory(customDirPrefix);
            long endCreateTempDir = System.currentTimeMillis();
            log.info(String.format("metadataAndSqlCheck4GitBranch-tempDirectory:%s-------> timecost: %s(MS)", path, endCreateTempDir - startTime));
            downloadMetadataZip(gitBranch, cloud2apps, path);
            long endDownLoad = System.currentTimeMillis();
            log.info(String.format("metadataAndSqlCheck4GitBranch-downloadMetadataZip-------> timecost: %s(MS)", endDownLoad - endCreateTempDir));
            File dir = path.toFile();
            if (dir.listFiles() != null) {
                for (File f : Objects.requireNonNull(dir.listFiles())) {
                    dealZip(f, path);
                }
            }
            long endDealZip = System.currentTimeMillis();
            log.info(String.format("metadataAndSqlCheck4GitBranch-dealZip-------> timecost: %s(MS)", endDealZip - endDownLoad));
            for (Map.Entry<String, List<String>> entry : cloud2apps.entrySet()) {
                for (String app : entry.getValue()) {
                    log.info(String.format("metadataAndSqlCheck4GitBranch-check-------> appId:%s", app));
                    try {
                        if (error.length() > 0) {
                            error.append("\r\n");
                        }
                        error.append(SQLScriptScanHelper.scanMetadataAndSqlFile(path, buildId, gitBranch, app));
                    } catch (Exception e) {
                        log.error(String.format("metadataAndSqlCheck4GitBranch-check-error,appId:%s.", app), e);
                        error.append(ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
            }
            log.info("metadataAndSqlCheck4GitBranch-end------->");
        } catch (IOException e) {
            log.error("metadataAndSqlCheck4GitBranch-error.", e);
            error.append(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            if (path != null) {
                deleteFile(path.toFile());
            }
        }
        return error.toString();
    }

    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        File[] files = file.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFile(f);
                } else {
                    deleteF(f);
                }
            }
        }
        deleteF(file);
    }

    private static void deleteF(File file) {
        boolean isDelete = file.delete();
        int count = 1;
        while (!isDelete && count < 10) {
            isDelete = file.delete();
            count++;
        }
        if (!isDelete) {
            file.deleteOnExit();
        }
    }

    private static void downloadMetadataZip(String gitBranch, Map<String, List<String>> cloud2apps, Path path) {
        for (Map.Entry<String, List<String>> entry : cloud2apps.entrySet()) {
            String cloud = entry.getKey();
            for (String app : entry.getValue()) {
                HttpURLConnection httpURLConnection = null;
                try {
                    String urlPath = getArtifactsUrlPath(gitBranch, cloud, app);
                    URL url = new URL(urlPath);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    httpURLConnection.connect();
                    try (InputStream inputStream = httpURLConnection.getInputStream();
                         BufferedInputStream bin = new BufferedInputStream(inputStream)
                    ) {
                        String fileName = String.format("%s-%s-dm-1.x.zip", cloud, app);
                        File file = new File(path.toFile(), FilenameUtils.getName(fileName));

                        try (OutputStream out = new FileOutputStream(file)) {
                            int size = 0;
                            byte[] buf = new byte[2048];
                            while ((size = bin.read(buf)) != -1) {
                                out.write(buf, 0, size);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("metadataAndSqlCheck4GitBranch-error.", e);
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }

    }

    private static String getArtifactsUrlPath(String gitBranch, String cloud, String app) {
        String artifactsPath = "http://203.0.113.10:31085/artifactory/cosmic-cd/patchscm/smoke/prepare/runtime/datamodel";
        switch (gitBranch) {
            case "feature_sit":
                artifactsPath = "http://203.0.113.10:31085/artifactory/cosmic-cd/feature_sit_scm/smoke/prepare/runtime/datamodel";
                break;
            case "release":
                artifactsPath = "http://203.0.113.20:88/baseline/test/prepare/runtime/datamodel";
                break;
        }
        return String.format("%s/%s-%s-dm-1.x.zip", System.getProperty("msplan.datamodel.baseUrl", artifactsPath), cloud, app);
    }

    private static void dealZip(File zipSourceFile, Path targetZipPath) {
        File pathFile = targetZipPath.toFile();
        try (ZipFile zipFile = new ZipFile(zipSourceFile, StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    String outpath = zipEntryName.replace("/", File.separator);
                    File file = new File(pathFile, SecurityUtils.normalize(outpath.substring(0, Math.max(0, outpath.lastIndexOf(File.separator)))));
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File outPathFile = new File(pathFile, SecurityUtils.normalize(outpath));
                    if (outPathFile.isDirectory()) {
                        continue;
                    }
                    try (OutputStream out = new FileOutputStream(outPathFile)) {
                        byte[] bf = new byte[2048];
                        int len;
                        while ((len = in.read(bf)) > 0) {
                            out.write(bf, 0, len);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("metadataAndSqlCheck4GitBranch-error.", e);
        }
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    private static Map<String, List<String>> initCheckApps(String appName) {
        Map<String, List<String>> cloud2apps = new HashMap<>(2);
        if (StringUtils.isBlank(appName)) {
            List<String> mmc = cloud2apps.computeIfAbsent("mmc", k -> new ArrayList<>(13));
            mmc.add("fmm");
            mmc.add("mds");
            mmc.add("mps");
            mmc.add("mrp");
            mmc.add("om");
            mmc.add("opm");
            mmc.add("pdm");
            mmc.add("pmqm");
            mmc.add("pmtm");
            mmc.add("pmts");
            mmc.add("pmpd");
            mmc.add("pom");
            mmc.add("sfc");
            List<String> mpscmm = cloud2apps.computeIfAbsent("mpscmm", k -> new ArrayList<>(13));
            mpscmm.add("msplan");
            List<String> bd = cloud2apps.computeIfAbsent("bd", k -> new ArrayList<>(13));
            bd.add("mpdm");
            List<String> qmc = cloud2apps.computeIfAbsent("qmc", k -> new ArrayList<>(13));
            qmc.add("qcp");
            qmc.add("qcpp");
            qmc.add("qcas");
            qmc.add("qcnp");
            qmc.add("qcqi");
            qmc.add("qcqs");
            qmc.add("qcsp");
            qmc.add("qcbd");
            qmc.add("mobqc");
        } else {
            String[] appParts = appName.split("-");
            List<String> appIds = cloud2apps.computeIfAbsent(appParts[0], k -> new ArrayList<>(1));
            appIds.add(appParts[1]);
        }
        return cloud2apps;
    }

    private static DynamicObject writeCheckLog(CheckLogEntity checkLogEntity, StringBuilder error, Map<String, Set<String>> errorType2WhiteList) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("msplan_metasql_checklog");
        data.set("buildId", checkLogEntity.buildId);
        data.set("gitbranch", checkLogEntity.gitBranch);
        data.set("appid", checkLogEntity.appId);
        data.set("exceptioninfo", checkLogEntity.exceptionInfo.length() > 2000 ? checkLogEntity.exceptionInfo.substring(0, 2000) : checkLogEntity.exceptionInfo);
        data.set("sqlname", checkLogEntity.sqlName);
        data.set("sqlrow", checkLogEntity.sqlRow);
        data.set("id", ORM.create().genLongId("msplan_metasql_checklog"));
        data.set("level", checkLogEntity.level);
        data.set("metadatakey", checkLogEntity.metadataKey);
        data.set("tablename", checkLogEntity.tableName);
        data.set("errortype", checkLogEntity.errorType);
        data.set("sql", checkLogEntity.sql.length() > 1000 ? checkLogEntity.sql.substring(0, 1000) : checkLogEntity.sql);
        Set<String> whiteList = errorType2WhiteList.get(checkLogEntity.errorType);
        String key = getKeyBySqlErrorType(checkLogEntity.errorType, new CheckToolParam.OnlyGetMap(data));
        boolean isWhiteList = false;
        if (whiteList != null && key != null) {
            String[] keyParts = key.split("\u0001");
            for (String whiteKey : whiteList) {
                String[] whiteKeyParts = whiteKey.split("\u0001");
                if (keyParts[0].equalsIgnoreCase(whiteKeyParts[0])) {
                    for (int i = 1; i < keyParts.length && i < whiteKeyParts.length; i++) {
                        if (keyParts[i].equalsIgnoreCase(whiteKeyParts[i]) && StringUtils.isNotBlank(whiteKeyParts[i])) {
                            isWhiteList = true;
                            break;
                        }
                    }
                    if (isWhiteList) {
                        break;
                    }
                }
            }
        }
        data.set("iswhitelist", isWhiteList);
        if (StringUtils.isNotBlank(checkLogEntity.level) && !"A".equals(checkLogEntity.level) && !isWhiteList) {
            if (error.length() > 0) {
                error.append("\r\n");
            }
            error.append(checkLogEntity.exceptionInfo);
        }
        return data;
    }

    public static class CheckLogEntity {
        private final String buildId;
        private final String gitBranch;
        private final String appId;
        private String exceptionInfo = "";
        private String sqlName = "";
        private int sqlRow = 0;
        private String level = "C";
        private String metadataKey = "";
        private String tableName = "";
        private String errorType = "0";
        private String sql = "";

        public CheckLogEntity(String buildId, String gitBranch, String appId) {
            this.buildId = buildId;
            this.gitBranch = gitBranch;
            this.appId = appId;
        }

        public CheckLogEntity origClone(CheckLogEntity checkLogEntity) {
            return new CheckLogEntity(checkLogEntity.buildId, checkLogEntity.gitBranch, checkLogEntity.appId);
        }

        public void setExceptionInfo(String exceptionInfo) {
            this.exceptionInfo = exceptionInfo;
        }

        public void setSqlName(String sqlName) {
            this.sqlName = sqlName;
        }

        public void setSqlRow(int sqlRow) {
            this.sqlRow = sqlRow;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public void setMetadataKey(String metadataKey) {
            this.metadataKey = metadataKey;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public void setErrorType(String errorType) {
            this.errorType = errorType;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }
    }

    public static String scanMetadataAndSqlFile(Path rootPath, String buildId, String gitBranch, String appId) {
        return scanMetadataAndSqlFile(rootPath, buildId, gitBranch, appId, false, true);
    }

    public static String scanMetadataAndSqlFile(Path rootPath, String buildId, String gitBranch, String appId, boolean is_ignore_null, boolean is_ignore_comp_field) {
        String childPath = String.format("datamodel/1.5/main/%s", appId);
        File rootDir = new File(rootPath.toFile(), childPath);
        StringBuilder error = new StringBuilder();
        SQLScriptScanHelper.CheckLogEntity checkLogEntity = new SQLScriptScanHelper.CheckLogEntity(buildId, gitBranch, appId);
        List<DynamicObject> checkLogs = new ArrayList<>(16);
        if (Objects.requireNonNull(rootDir.listFiles()).length > 0) {
            String xmlName = appId + ".xml";
            File appXmlFile = null;
            File dbSchemaDir = null;
            File preInsDataDir = null;
            File metadataDir = null;
            for (File file : Objects.requireNonNull(rootDir.listFiles())) {
                String fileName = file.getName();
                if (dbSchema.equalsIgnoreCase(fileName)) {
                    dbSchemaDir = file;
                } else if (preInsData.equalsIgnoreCase(fileName)) {
                    preInsDataDir = file;
                } else if (metadata.equalsIgnoreCase(fileName)) {
                    metadataDir = file;
                } else if (xmlName.equalsIgnoreCase(fileName)) {
                    appXmlFile = file;
                }
            }

            if (appXmlFile == null || appXmlFile.isDirectory()) {
                String msg = String.format(ResManager.loadKDString("%1$s文件路径下不存在%2$s应用脚本注册的xml文件。", "SQLScriptScanHelper_1", "mpscmm-msplan-webapi"), rootPath, appId);
                checkLogEntity.setExceptionInfo(msg);
                checkLogs.add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, error, new HashMap<>(0)));
            } else if (metadataDir == null || !metadataDir.isDirectory()) {
                String msg = String.format(ResManager.loadKDString("%1$s文件路径下不存在%2$s元数据目录。", "SQLScriptScanHelper_2", "mpscmm-msplan-webapi"), rootPath, metadata);
                checkLogEntity.setExceptionInfo(msg);
                checkLogs.add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, error, new HashMap<>(0)));
            } else {
                long startTime = System.currentTimeMillis();
                Map<String, Map<String, List<List<String>>>> metaInfoMap = initMetadataFile(metadataDir);
                log.info(String.format("metadataAndSqlCheck4GitBranch-initMetadataFile-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
                Set<String> entityKeys = metaInfoMap.keySet();
                // map [filename->pluginName]
                Map<String, String> file2dbPlugin = new HashMap<>(8);
                Map<String, LinkedHashSet<String>> sqlMap = readAppXmlFile(appXmlFile, file2dbPlugin);
                log.info(String.format("metadataAndSqlCheck4GitBranch-readAppXmlFile-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
                LinkedHashSet<String> dbSchemaSql = sqlMap.get(dbSchema);
                LinkedHashSet<String> preInsDataSql = sqlMap.get(preInsData);

                LinkedHashMap<String, Set<String>> dbCheckTables = new LinkedHashMap<>();
                LinkedHashMap<String, Set<String>> preCheckTables = new LinkedHashMap<>();
                Map<String, List<Map<String, Object>>> file2NotUpperInfo = new HashMap<>(16);
                CheckToolParam checkToolParam = new CheckToolParam(error, checkLogs, checkLogEntity);
                checkToolParam.setFile2NotUpperInfo(file2NotUpperInfo);
                checkToolParam.setFile2dbPlugin(file2dbPlugin);
                initWhiteList(checkToolParam);
                Map<String, Map<String, String>> table2Columns = SQLScriptScanHelper.getCheckFiles(dbSchemaSql, dbSchemaDir, dbCheckTables, true, checkToolParam);
                SQLScriptScanHelper.getCheckFiles(preInsDataSql, preInsDataDir, preCheckTables, false, checkToolParam);

                SQLScriptScanHelper.addSqlLossErrorMsg(dbSchemaSql, checkToolParam);
                SQLScriptScanHelper.addSqlLossErrorMsg(preInsDataSql, checkToolParam);
                log.info(String.format("metadataAndSqlCheck4GitBranch-checkSQLFile-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
                Map<String, String> havCheckTables = new HashMap<>();
                SQLScriptScanHelper.check(entityKeys, dbCheckTables, dbSchema, havCheckTables, is_ignore_null, checkToolParam);
                SQLScriptScanHelper.check(entityKeys, preCheckTables, preInsData, havCheckTables, is_ignore_null, checkToolParam);
                log.info(String.format("metadataAndSqlCheck4GitBranch-checkMetaData-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
                checkTableFields(metaInfoMap, table2Columns, is_ignore_comp_field, checkToolParam);
                log.info(String.format("metadataAndSqlCheck4GitBranch-checkMetaDataField-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
                checkDuplicateIndex(checkToolParam, false);
                log.info(String.format("metadataAndSqlCheck4GitBranch-checkDuplicateIndex-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
            }
        }
        long startTime = System.currentTimeMillis();
        QFilter qFilterGitBranch = new QFilter("gitbranch", "=", gitBranch);
        QFilter qFilterApp = new QFilter("appid", "=", appId);
        DeleteServiceHelper.delete("msplan_metasql_checklog", new QFilter[]{qFilterGitBranch, qFilterApp});
        log.info(String.format("metadataAndSqlCheck4GitBranch-deleteCheckLog-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        if (!checkLogs.isEmpty()) {
            SaveServiceHelper.save(checkLogs.toArray(new DynamicObject[0]));
        }
        log.info(String.format("metadataAndSqlCheck4GitBranch-saveCheckLog-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
        return error.toString();
    }

    private static void initWhiteList(CheckToolParam checkToolParam) {
        QFilter qFilter = new QFilter("gitbranch", "=", checkToolParam.getCheckLogEntity().gitBranch);
        if (StringUtils.isNotBlank(checkToolParam.getCheckLogEntity().appId)) {
            qFilter.and("appid", "=", checkToolParam.getCheckLogEntity().appId);
        }
        Map<String, Set<String>> errorType2WhiteList = new HashMap<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("initWhiteList", "msplan_metasql_whitelist",
                "gitbranch,appid,errortype,sqlname,metadatakey,tablename", new QFilter[]{qFilter}, null);) {
            for (Row row : dataSet) {
                String errorType = row.getString("errortype");
                CheckToolParam.OnlyGetMap onlyGetMap = new CheckToolParam.OnlyGetMap(row);
                String key = SQLScriptScanHelper.getKeyBySqlErrorType(errorType, onlyGetMap);
                if (StringUtils.isNotBlank(key)) {
                    Set<String> keys = errorType2WhiteList.computeIfAbsent(errorType, k -> new HashSet<>(8));
                    keys.add(key);
                }
            }
        }
        checkToolParam.setErrorType2WhiteList(errorType2WhiteList);
    }

    private static String getKeyBySqlErrorType(String sqlErrorType, CheckToolParam.OnlyGetMap onlyGetMap) {
        SQLErrorTypeEnum sqlErrorTypeEnum = SQLErrorTypeEnum.getByValue(sqlErrorType);
        String key = null;
        switch (sqlErrorTypeEnum) {
            case TABLE_MISS_ERROR:
            case FIELD_TYPE_INCONSISTENT:
            case APPLICATION_INCONSISTENT:
            case BIZ_CREATE_BOS_TABLE:
                key = onlyGetMap.getString("appid") + "\u0001" + onlyGetMap.getString("metadatakey") + "\u0001" + onlyGetMap.getString("tablename");
                break;
            case TABLE_NOT_BOUND_META:
                key = onlyGetMap.getString("appid") + "\u0001" + onlyGetMap.getString("tablename");
                break;
            case SQL_EXCEPTION:
            case TABLE_FIELD_NOT_UPPER:
            case SQL_FILE_ENCODING_ERROR:
            case SQL_VIOLATION_NOTNULL:
            case TABLE_FIELD_MODIFY_ERROR:
            case DUPLICATE_INDEX_ERROR:
            case CONTROL_BASEDATA_PREDATA_UPGRADE_SERVICE_NOT_BOUND:
                key = onlyGetMap.getString("appid") + "\u0001" + onlyGetMap.getString("sqlname");
                break;
            // default: key = null
        }
        if (StringUtils.isBlank(key)) {
            IScriptCheckExtPlugin scriptCheckExtPlugin = ScriptCheckExtFactory.getScriptCheckExtPlugin(sqlErrorType);
            if (scriptCheckExtPlugin != null) {
                key = scriptCheckExtPlugin.getWhiteListUniqueKey(onlyGetMap);
            }
        }
        return key;
    }

    private static void checkTableFields(Map<String, Map<String, List<List<String>>>> metaInfoMap, Map<String, Map<String, String>> table2Columns, boolean is_ignore_comp_field, CheckToolParam checkToolParam) {
        for (Map.Entry<String, Map<String, List<List<String>>>> entry : metaInfoMap.entrySet()) {
            String entity = entry.getKey();
            for (Map.Entry<String, List<List<String>>> info : entry.getValue().entrySet()) {
                String table = info.getKey();
                Map<String, String> columnFields = table2Columns.get(table);
                if (SQLScriptScanHelper.sqlIsNull(columnFields, entity, table, checkToolParam)) {
                    continue;
                }
                for (List<String> field : info.getValue()) {
                    String displayName = field.get(0);
                    String name = field.get(1);
                    String type = field.get(2);
                    Set<String> toDataType = toDataType(type, is_ignore_comp_field, field);
                    String fd = field.get(3).toUpperCase(Locale.ENGLISH);

                    String isGl = field.size() >= 5 ? field.get(4) : "0";
                    if ("ILocaleString".equalsIgnoreCase(type)) {
                        String localStrTable = String.format("%s_L", table);
                        Map<String, String> cLocalFields = table2Columns.get(localStrTable);
                        if (SQLScriptScanHelper.sqlIsNull(cLocalFields, entity, localStrTable, checkToolParam)) {
                            continue;
                        }
                        SQLScriptScanHelper.sqlTypeMismatch(cLocalFields, entity, localStrTable, fd, toDataType, displayName, name, type, checkToolParam);
                        if ("1".equals(isGl)) {
                            SQLScriptScanHelper.sqlTypeMismatch(columnFields, entity, table, fd, toDataType, displayName, name, type, checkToolParam);
                        }
                    } else {
                        SQLScriptScanHelper.sqlTypeMismatch(columnFields, entity, table, fd, toDataType, displayName, name, type, checkToolParam);
                    }
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : table2Columns.entrySet()) {
            if (!entry.getValue().containsKey("P_ALTERPK")) {
                String metaEntityKey = getMetadataByTable(metaInfoMap.keySet(), entry.getKey());
                String msg = String.format(ResManager.loadKDString("元数据“%1$s”，数据表“%2$s”，不存在创建主键脚本。", "SQLScriptScanHelper_3", "mpscmm-msplan-webapi"), metaEntityKey, entry.getKey());
                SQLScriptScanHelper.CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                checkLogEntity.setExceptionInfo(msg);
                checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_MISS_ERROR.getValue());
                checkLogEntity.setMetadataKey(metaEntityKey == null ? "" : metaEntityKey);
                checkLogEntity.setTableName(entry.getKey());
                checkToolParam.getCheckLogs().add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : checkToolParam.getFile2NotUpperInfo().entrySet()) {
            String fileName = entry.getKey();
            for (Map<String, Object> map : entry.getValue()) {
                String sql = (String) map.get("sql");
                String fileDir = (String) map.get("fileDir");
                Set<String> table = (Set<String>) map.get("table");
                Set<String> field = (Set<String>) map.get("field");
                String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，数据表名%3$s，字段名%4$s未大写。", "SQLScriptScanHelper_18", "mpscmm-msplan-webapi"),
                        fileDir, fileName, table.toString(), field.toString());
                SQLScriptScanHelper.writeSqlScriptCheckResult(fileName, sql, msg, checkToolParam, SQLErrorTypeEnum.TABLE_FIELD_NOT_UPPER.getValue());
            }
        }
    }

    private static boolean sqlIsNull(Map<String, String> columnFields, String entity, String table, CheckToolParam checkToolParam) {
        if (columnFields == null) {
            if (!table.endsWith("_LK")) {// _LK表不要求建表脚本
                String msg = String.format(ResManager.loadKDString("元数据“%1$s”，数据表“%2$s”，不存在建表脚本。", "SQLScriptScanHelper_4", "mpscmm-msplan-webapi"), entity, table);
                SQLScriptScanHelper.CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                checkLogEntity.setExceptionInfo(msg);
                checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_MISS_ERROR.getValue());
                checkLogEntity.setMetadataKey(entity);
                checkLogEntity.setTableName(table);
                checkToolParam.getCheckLogs().add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
            }
            return true;
        } else {
            return false;
        }
    }

    private static void sqlTypeMismatch(Map<String, String> columnFields, String entity, String table, String fd, Set<String> toDataType, String displayName, String name, String type, CheckToolParam checkToolParam) {
        String dataType = columnFields.getOrDefault(fd, "");
        String[] strs = dataType.split("\u0001");
        if (strs.length < 2) {
            String msg = String.format(ResManager.loadKDString("元数据“%1$s“，数据表“%2$s“，脚本缺字段：%3$s“%4$s-%5$s”。", "SQLScriptScanHelper_5", "mpscmm-msplan-webapi"), entity, table, displayName, name, fd);
            SQLScriptScanHelper.CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
            checkLogEntity.setExceptionInfo(msg);
            checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_MISS_ERROR.getValue());
            checkLogEntity.setMetadataKey(entity);
            checkLogEntity.setTableName(table);
            checkToolParam.getCheckLogs().add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
        } else if (!toDataType.contains(strs[1])) {
            String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，元数据[%3$s]，数据表[%4$s]，字段：%5$s[%6$s-%7$s]元数据和脚本字段类型不一致，元数据字段类型：%8$s，脚本字段类型：%9$s。", "SQLScriptScanHelper_6", "mpscmm-msplan-webapi"), dbSchema,
                    strs[0], entity, table, displayName, name, fd, type, strs[1]);
            SQLScriptScanHelper.CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
            checkLogEntity.setExceptionInfo(msg);
            checkLogEntity.setErrorType(SQLErrorTypeEnum.FIELD_TYPE_INCONSISTENT.getValue());
            checkLogEntity.setSqlName(strs[0]);
            checkLogEntity.setLevel("B");
            checkLogEntity.setMetadataKey(entity);
            checkLogEntity.setTableName(table);
            checkToolParam.getCheckLogs().add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
        }
    }

    private static void check(Set<String> entityKeys, LinkedHashMap<String, Set<String>> checkTables, String scriptDir, Map<String, String> havCheckTables, boolean is_ignore_null, CheckToolParam checkToolParam) {
        Set<String> allTables = new HashSet<>(16);
        for (Set<String> ts : checkTables.values()) {
            allTables.addAll(ts);
        }
        SQLScriptScanHelper.batchGetMetadataByTable(entityKeys, havCheckTables, allTables);
        for (Map.Entry<String, Set<String>> entry : checkTables.entrySet()) {
            String scriptName = entry.getKey();
            Set<String> tables = entry.getValue();
            for (String table : tables) {
                String entity;
                if (havCheckTables.containsKey(table)) {
                    entity = havCheckTables.get(table);
                } else {
                    entity = SQLScriptScanHelper.getMetadataByTable(entityKeys, table);
                    havCheckTables.put(table, entity);
                }
                if (entity == null && (table.endsWith("_BIT") || table.endsWith("_R3")
                        || table.endsWith("_U") || table.endsWith("EXC") || table.endsWith("USEREG"))) {
                    String newTable;
                    if (table.endsWith("_BIT")) {
                        newTable = table.substring(0, table.length() - 4);
                    } else if (table.endsWith("_R3") || table.endsWith("EXC")) {
                        newTable = table.substring(0, table.length() - 3);
                    } else if (table.endsWith("_U")) {
                        newTable = table.substring(0, table.length() - 2);
                    } else {
                        newTable = table.substring(0, table.length() - 6);
                    }
                    if (havCheckTables.containsKey(newTable)) {
                        entity = havCheckTables.get(newTable);
                    } else {
                        entity = SQLScriptScanHelper.getMetadataByTable(entityKeys, newTable);
                        havCheckTables.put(newTable, entity);
                    }
                    if (entity != null) {
                        String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，元数据[%3$s]，数据表[%4$s]--业务部门禁止创建平台控制策略相关数据表。", "SQLScriptScanHelper_12", "mpscmm-msplan-webapi"), scriptDir, scriptName, entity, table);
                        SQLScriptScanHelper.CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                        checkLogEntity.setExceptionInfo(msg);
                        checkLogEntity.setErrorType(SQLErrorTypeEnum.BIZ_CREATE_BOS_TABLE.getValue());
                        checkLogEntity.setSqlName(scriptName);
                        checkLogEntity.setLevel("B");
                        checkLogEntity.setMetadataKey(entity);
                        checkLogEntity.setTableName(table);
                        checkToolParam.getCheckLogs().add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
                    }
                }
                if ((!is_ignore_null || entity != null) && (entity == null || !entityKeys.contains(entity)) &&
                        (!preInsData.equals(scriptDir) || !isIgnoreApp(table, SQLScriptScanHelper.ignorePreInsertTables))) {
                    String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，表“%3$s”所绑定的元数据“%4$s”在元数据目录中未找到。", "SQLScriptScanHelper_7", "mpscmm-msplan-webapi"), scriptDir, scriptName, table, entity);
                    SQLScriptScanHelper.CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                    checkLogEntity.setExceptionInfo(msg);
                    checkLogEntity.setErrorType(entity == null ? SQLErrorTypeEnum.TABLE_NOT_BOUND_META.getValue() : SQLErrorTypeEnum.APPLICATION_INCONSISTENT.getValue());
                    checkLogEntity.setSqlName(scriptName);
                    checkLogEntity.setLevel(entity == null ? "A" : "C");
                    checkLogEntity.setMetadataKey(entity == null ? "" : entity);
                    checkLogEntity.setTableName(table);
                    checkToolParam.getCheckLogs().add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
                }
            }
        }
    }

    private static String getMetadataByTable(Set<String> entityKeys, String table) {
        String key = null;
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append("select fmainentityid from t_meta_tablediction where upper(ftablename) = ?", table);
        List<String> mainEntityIds = new ArrayList<>(2);
        try (DataSet dataSet = DB.queryDataSet("SQLScriptScanHelper", DBRoute.meta, selectSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                mainEntityIds.add(row.getString("fmainentityid"));
            }
        }
        if (!mainEntityIds.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fentitykey from t_meta_entityinfo where ");
            sqlBuilder.appendIn("fentityid", mainEntityIds.toArray());
            try (DataSet data = DB.queryDataSet("SQLScriptScanHelper", DBRoute.meta, sqlBuilder)) {
                while (data.hasNext()) {
                    Row row = data.next();
                    key = row.getString("fentitykey");
                    if (entityKeys.contains(key)) {
                        break;
                    }
                }
            }
        }
        return key;
    }

    private static void batchGetMetadataByTable(Set<String> entityKeys, Map<String, String> table2entityKey, Set<String> tables) {
        if (tables.isEmpty()) {
            return;
        }
        tables = new HashSet<>(tables);
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append("select upper(ftablename) as ftablename,fmainentityid from t_meta_tablediction where ");
        selectSql.appendIn("upper(ftablename)", tables.toArray());
        Map<String, Set<String>> table2mainEntityId = new HashMap<>(tables.size());
        Set<String> allMainEntityIds = new HashSet<>(16);
        try (DataSet dataSet = DB.queryDataSet("SQLScriptScanHelper", DBRoute.meta, selectSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fmainentityid = row.getString("fmainentityid");
                String ftablename = row.getString("ftablename");
                Set<String> mainEntityIds = table2mainEntityId.computeIfAbsent(ftablename, k -> new LinkedHashSet<>(2));
                mainEntityIds.add(fmainentityid);
                allMainEntityIds.add(fmainentityid);
                tables.remove(ftablename);
            }
        }
        selectSql = new SqlBuilder();
        selectSql.append("select fentityid,fentitykey from t_meta_entityinfo where ");
        selectSql.appendIn("fentityid", allMainEntityIds.toArray());
        Map<String, String> entityId2entityKey = new HashMap<>(allMainEntityIds.size());
        Map<String, String> notContainEntityId2entityKey = new HashMap<>(4);
        try (DataSet data = DB.queryDataSet("SQLScriptScanHelper", DBRoute.meta, selectSql)) {
            while (data.hasNext()) {
                Row row = data.next();
                String key = row.getString("fentitykey");
                String fentityid = row.getString("fentityid");
                if (entityKeys.contains(key)) {
                    entityId2entityKey.put(fentityid, key);
                } else {
                    notContainEntityId2entityKey.put(fentityid, key);
                }
            }
        }
        for (Map.Entry<String, Set<String>> entry : table2mainEntityId.entrySet()) {
            String table = entry.getKey();
            SQLScriptScanHelper.putTable2Entity(entityId2entityKey, entry.getValue(), table, table2entityKey);
            if (table2entityKey.get(table) == null) {
                SQLScriptScanHelper.putTable2Entity(notContainEntityId2entityKey, entry.getValue(), table, table2entityKey);
            }
        }
        for (String table : tables) {
            table2entityKey.put(table, null);
        }
    }

    private static void putTable2Entity(Map<String, String> entityId2entityKey, Set<String> entityIds, String table, Map<String, String> table2entityKey) {
        for (String entityId : entityIds) {
            String entityKey = entityId2entityKey.get(entityId);
            if (entityKey != null) {
                table2entityKey.put(table, entityKey);
                break;
            }
        }
    }

    private static Map<String, Map<String, List<List<String>>>> initMetadataFile(File file) {
        Map<String, Map<String, List<List<String>>>> metaInfoMap = new HashMap<>();
        for (File entity : Objects.requireNonNull(file.listFiles())) {
            String entityName = entity.getName();
            if (entityName.endsWith(".dym")) {
                String entityobjNumber = entityName.replace(".dym", "");
                if (StringUtils.isBlank(entityobjNumber)) {
                    continue;
                }
                MainEntityType mainEntityType = null;
                int waitCount = 0;
                while (mainEntityType == null) {
                    try {
                        mainEntityType = EntityMetadataCache.getDataEntityType(entityobjNumber);
                    } catch (KDException e) {
                        break;
                    } catch (Exception exception) {
                        log.error(String.format("metadataAndSqlCheck4GitBranch-initMetadataFile-getDataEntityType-error, entityNumber: %s.", entityobjNumber), exception);
                        if (++waitCount > 10) {
                            break;
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
                if (mainEntityType != null && StringUtils.isNotBlank(mainEntityType.getAlias())) {
                    if (!metaInfoMap.containsKey(entityobjNumber)) {
                        Map<String, List<List<String>>> resultMap = metaInfoMap.computeIfAbsent(entityobjNumber, k -> new HashMap<>(2));
                        SQLScriptScanHelper.buildDataEntityData(mainEntityType.getProperties(), resultMap, mainEntityType.getAlias(), mainEntityType.getPrimaryKey());
                    }
                } else if (!metaInfoMap.containsKey(entityobjNumber)) {
                    metaInfoMap.put(entityobjNumber, Collections.emptyMap());
                }
            }
        }
        return metaInfoMap;
    }

    // [数据包]-[主实体]-[子实体]相关数据表映射
    //
    // 物理表表名　　　　　　　　　　字段 displayName
    //              字段 name
    //              字段 类型
    //              字段 alias
    //
    private static void buildDataEntityData(DataEntityPropertyCollection propertyCollection, Map<String, List<List<String>>> resultMap, String tableName, ISimpleProperty primaryKey) {
        tableName = tableName.toUpperCase(Locale.ENGLISH);
        List<List<String>> resultList = resultMap.computeIfAbsent(tableName, k -> new ArrayList<>(16));
        List<EntryProp> entryPropList = new LinkedList<>();
        List<MulBasedataProp> mulBasedataPropList = new LinkedList<>();
        Map<String, Integer> name2Index = new HashMap<>(16);
        Set<String> largeTextPro = new HashSet<>(4);
        for (IDataEntityProperty pro : propertyCollection) {
            if (pro instanceof EntryProp) {
                entryPropList.add((EntryProp) pro);
            } else {
                String name = pro.getName();
                String alias = pro.getAlias();
                if (!StringUtils.isBlank(name) && !StringUtils.isBlank(alias)
                        && !(ignoreFields.contains(name) && ignoreDbFields.contains(alias))
                        && !isIgnoreApp(name, SQLScriptScanHelper.ignoreApps) && !isIgnoreApp(alias, SQLScriptScanHelper.ignoreDbApps)) {
                    if (pro instanceof MulBasedataProp) {
                        mulBasedataPropList.add((MulBasedataProp) pro);
                    } else {
                        String type = pro.getPropertyType() != null ? pro.getPropertyType().getSimpleName() : "";
                        String displayName = pro.getDisplayName() != null ? pro.getDisplayName().toString() : "";
                        int tagIdx = name.lastIndexOf("_tag");
                        if (tagIdx >= 0 && largeTextPro.contains(name.substring(0, tagIdx))) {
                            type = "largeText";
                        }
                        if (pro instanceof LargeTextProp) {
                            largeTextPro.add(name);
                        }
                        List<String> propertyList = new ArrayList<>(16);
                        propertyList.add(displayName);
                        propertyList.add(name);
                        propertyList.add(type);
                        propertyList.add(alias);
                        if (pro instanceof MuliLangTextProp) {
                            propertyList.add(((MuliLangTextProp) pro).isGL() ? "1" : "0");
                        } else {
                            propertyList.add("0");
                        }
                        //是否为分录的seq字段
                        propertyList.add("seq".equalsIgnoreCase(name) && pro.getParent() instanceof EntryType ? "1" : "0");
                        boolean isF7Id = StringUtils.isBlank(displayName) && name.endsWith("_id");
                        Integer idx = null;
                        if (isF7Id) {
                            idx = name2Index.get(name.substring(0, name.lastIndexOf("_id")));
                            if (idx == null) {
                                continue;
                            }
                        }
                        if (StringUtils.isNotBlank(pro.getTableGroup())) {
                            String table_ext = String.format("%s_%s", tableName, pro.getTableGroup().toUpperCase(Locale.ENGLISH));
                            // 一物多表
                            List<List<String>> newRes = resultMap.computeIfAbsent(table_ext, k -> new ArrayList<>(16));
                            if (isF7Id && idx < newRes.size()) {
                                newRes.get(idx).set(2, type);
                            } else {
                                newRes.add(propertyList);
                                name2Index.put(name, newRes.size() - 1);
                            }
                        } else {
                            if (isF7Id && idx < resultList.size()) {
                                resultList.get(idx).set(2, type);
                            } else {
                                resultList.add(propertyList);
                                name2Index.put(name, resultList.size() - 1);
                            }
                        }
                    }
                }
            }
        }
        for (EntryProp entryProp : entryPropList) {
            DataEntityPropertyCollection entryProperties = entryProp._collectionItemPropertyType.getProperties();
            // 普通子实体
            if (StringUtils.isNotBlank(entryProp._collectionItemPropertyType.getAlias())) {
                SQLScriptScanHelper.buildDataEntityData(entryProperties, resultMap, entryProp._collectionItemPropertyType.getAlias(), entryProp._collectionItemPropertyType.getPrimaryKey());
            }
        }
        for (MulBasedataProp prop : mulBasedataPropList) {
            DataEntityPropertyCollection entryProperties = new DataEntityPropertyCollection(prop._collectionItemPropertyType.getProperties(), prop.getParent(), true);
            entryProperties.add(primaryKey);
            // 多基础资料
            if (StringUtils.isNotBlank(prop._collectionItemPropertyType.getAlias())) {
                SQLScriptScanHelper.buildDataEntityData(entryProperties, resultMap, prop._collectionItemPropertyType.getAlias(), prop._collectionItemPropertyType.getPrimaryKey());
            }
        }
    }

    private static boolean isIgnoreApp(String name, Set<String> ignoreapps) {
        boolean isIgnoreApp = false;
        for (String ignoreApp : ignoreapps) {
            if (name.startsWith(ignoreApp)) {
                isIgnoreApp = true;
                break;
            }
        }
        return isIgnoreApp;
    }

    private static Map<String, Map<String, String>> getCheckFiles(LinkedHashSet<String> sqlFiles, File sqlDir, LinkedHashMap<String, Set<String>> checkTables, boolean checkTableField, CheckToolParam checkToolParam) {
        Map<String, Map<String, String>> table2Columns = new HashMap<>(16);
        if (sqlFiles != null && sqlDir != null) {
            // 使用相对路径作为key
            List<FileEntry> allFiles = new ArrayList<>();
            collectSqlFiles(sqlDir, "", allFiles);
            if (allFiles.isEmpty()) {
                return table2Columns;
            }
            Map<String, Integer> sqlFile2Priority = new HashMap<>(sqlFiles.size());
            int priority = 1;
            for (String sqlFile : sqlFiles) {
                sqlFile2Priority.put(sqlFile, priority++);
            }
            allFiles.sort((o1, o2) -> {
                Integer p1 = sqlFile2Priority.getOrDefault(o1.relativePath, 0);
                Integer p2 = sqlFile2Priority.getOrDefault(o2.relativePath, 0);
                return p1.compareTo(p2);
            });
            for (FileEntry fileEntry : allFiles) {
                String fileName = fileEntry.relativePath;
                File file = fileEntry.file;
                if (sqlFiles.contains(fileName)) {
                    String detectEncode = SQLScriptScanHelper.detectEncoding(file.getPath());
                    if (StandardCharsets.UTF_8.name().equals(detectEncode)) {
                        List<String> sqlList = SQLScriptScanHelper.loadSql(file, checkToolParam);
                        for (String sql : sqlList) {
                            Set<String> allTableName = checkTables.computeIfAbsent(fileName, k -> new HashSet<>(16));
                            boolean isMultipleSql = SQLScriptScanHelper.isMultipleSql(sql);
                            try {
                                allTableName.addAll(SQLScriptScanHelper.getAllTableNameBySQL(fileName, sql, checkTableField, table2Columns, checkToolParam));
                                if (isMultipleSql) {
                                    String msg = String.format(ResManager.loadKDString("脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。", "SQLScriptScanHelper_11", "mpscmm-msplan-webapi"), fileName);
                                    SQLScriptScanHelper.writeSqlScriptCheckResult(fileName, sql, msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
                                } else {
                                    SQLScriptScanHelper.sqlScriptCheckExtPoint(fileName, sql, checkToolParam);
                                }
                            } catch (Exception exception) {
                                String msg = isMultipleSql ?
                                        String.format(ResManager.loadKDString("脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。", "SQLScriptScanHelper_11", "mpscmm-msplan-webapi"), fileName) :
                                        String.format(ResManager.loadKDString("脚本%1$s，解析异常：%2$s，请检查脚本的正确性。", "SQLScriptScanHelper_8", "mpscmm-msplan-webapi"), fileName, exception.getMessage());
                                SQLScriptScanHelper.writeSqlScriptCheckResult(fileName, sql, msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
                            }
                        }
                        SQLScriptScanHelper.scriptFileCheckExtPoint(file, checkToolParam);
                    } else {
                        String msg = String.format(ResManager.loadKDString("脚本“%1$s”，文件编码格式为“%2$s”，请修改为标准的文件编码格式“UTF_8”。", "SQLScriptScanHelper_10", "mpscmm-msplan-webapi"), fileName, detectEncode);
                        SQLScriptScanHelper.CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                        checkLogEntity.setExceptionInfo(msg);
                        checkLogEntity.setErrorType(SQLErrorTypeEnum.SQL_FILE_ENCODING_ERROR.getValue());
                        checkLogEntity.setSqlName(fileName);
                        checkToolParam.getCheckLogs().add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
                    }
                    sqlFiles.remove(fileName);
                }
            }
        }
        return table2Columns;
    }

    /**
     * 递归收集目录下所有文件
     * @param currentDir 当前目录
     * @param relativePath 相对路径（相对于初始目录）
     * @param result 结果集
     */
    private static void collectSqlFiles(File currentDir, String relativePath, List<FileEntry> result) {
        File[] files = currentDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String childPath = relativePath.isEmpty() ? file.getName() : relativePath + "/" + file.getName();
            if (file.isDirectory()) {
                collectSqlFiles(file, childPath, result);
            } else {
                result.add(new FileEntry(childPath, file));
            }
        }
    }

    private static class FileEntry {
        final String relativePath;
        final File file;

        FileEntry(String relativePath, File file) {
            this.relativePath = relativePath;
            this.file = file;
        }
    }

    private static void scriptFileCheckExtPoint(File sqlFile, CheckToolParam checkToolParam) {
        for (IScriptCheckExtPlugin scriptCheckExtPlugin : ScriptCheckExtFactory.getAllScriptCheckExtPlugin()) {
            scriptCheckExtPlugin.scriptFileCheckExtPoint(sqlFile, checkToolParam);
        }
    }

    private static void sqlScriptCheckExtPoint(String fileName, String sql, CheckToolParam checkToolParam) {
        Map<String, String> notNullCheckResultMap = checkSQLViolatNotNull(sql);
        writeNotNullCheckResult(fileName, sql, checkToolParam, notNullCheckResultMap);
        for (IScriptCheckExtPlugin scriptCheckExtPlugin : ScriptCheckExtFactory.getAllScriptCheckExtPlugin()) {
            scriptCheckExtPlugin.sqlScriptCheckExtPoint(fileName, sql, checkToolParam);
        }
    }

    public static void writeSqlScriptCheckResult(String fileName, String sql, String exceptionInfo, CheckToolParam checkToolParam, String sqlErrorType) {
        writeSqlScriptCheckResult(fileName, sql, exceptionInfo, checkToolParam, sqlErrorType, null, null);
    }

    public static void writeSqlScriptCheckResult(String fileName, String sql, String exceptionInfo, CheckToolParam checkToolParam, String sqlErrorType, String metadataKey, String tableName) {
        SQLScriptScanHelper.CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
        checkLogEntity.setExceptionInfo(exceptionInfo == null ? "" : exceptionInfo);
        checkLogEntity.setErrorType(sqlErrorType);
        checkLogEntity.setSql(sql == null ? "" : sql);
        checkLogEntity.setSqlName(fileName == null ? "" : fileName);
        checkLogEntity.setMetadataKey(metadataKey == null ? "" : metadataKey);
        checkLogEntity.setTableName(tableName == null ? "" : tableName);
        checkToolParam.getCheckLogs().add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
    }

    private static void writeNotNullCheckResult(String fileName, String sql, CheckToolParam checkToolParam, Map<String, String> notNullCheckResultMap) {
        if (MapUtils.isNotEmpty(notNullCheckResultMap) && "TRUE".equals(notNullCheckResultMap.get("foundError"))) {
            String errorMsg = notNullCheckResultMap.getOrDefault("msg", "");
            String msg = String.format(ResManager.loadKDString("脚本%1$s，%2$s", "SQLScriptScanHelper_20", "mpscmm-msplan-webapi"), fileName, errorMsg);
            SQLScriptScanHelper.writeSqlScriptCheckResult(fileName, sql, msg, checkToolParam, SQLErrorTypeEnum.SQL_VIOLATION_NOTNULL.getValue());
        }
    }

    private static Map<String, String> checkSQLViolatNotNull(String sqlScript) {
        Map<String, String> result = new HashMap<>(2);
        String alterTableRegex = "IF NOT EXISTS \\(SELECT 1 FROM [^)]*\\)\\s*ALTER TABLE (\\w+) ADD \\(([^;]+)\\)";
        String createTableRegex = "(IF NOT EXISTS \\(SELECT 1 FROM [^)]*\\)\\s*)?CREATE TABLE (\\w+) \\(([^;]+)\\)";
        Pattern alterTablePattern = Pattern.compile(alterTableRegex, Pattern.CASE_INSENSITIVE);
        Pattern createTablePattern = Pattern.compile(createTableRegex, Pattern.CASE_INSENSITIVE);
        Matcher alterTableMatcher = alterTablePattern.matcher(sqlScript);
        Matcher createTableMatcher = createTablePattern.matcher(sqlScript);
        boolean foundError = false;
        // Loop through matches of the ALTER TABLE statements
        while (alterTableMatcher.find()) {
            String tableName = alterTableMatcher.group(1);  // Table name
            String columns = alterTableMatcher.group(2);  // Column definitions
            // Check if any column with NOT NULL has a default value of ''
            foundError = checkColumns(tableName, columns, result) || foundError;
        }
        // Loop through matches of CREATE TABLE statements
        while (createTableMatcher.find()) {
            String tableName = createTableMatcher.group(2);  // Table name
            String columns = createTableMatcher.group(3);  // Column definitions
            // Check if any column with NOT NULL has a default value of ''
            foundError = checkColumns(tableName, columns, result) || foundError;
        }
        return foundError ? result : Collections.EMPTY_MAP;
    }

    // Helper function to check columns for NOT NULL and '' default value
    private static boolean checkColumns(String tableName, String columns, Map<String, String> result) {
        String columnRegex = "(\\w+)\\s+(\\w+\\(?\\d*\\)?)\\s+DEFAULT\\s+('')\\s+NOT NULL"; // Regex to match columns with NOT NULL and DEFAULT ''
        Pattern columnPattern = Pattern.compile(columnRegex, Pattern.CASE_INSENSITIVE);
        Matcher columnMatcher = columnPattern.matcher(columns);
        boolean foundError = false;
        // Loop through all columns and check for the requirement
        while (columnMatcher.find()) {
            String columnName = columnMatcher.group(1);  // Column name
            String defaultValue = columnMatcher.group(3);  // Default value
            // If default value is '' and NOT NULL is specified, it violates NOT NULL constraint
            if ("''".equals(defaultValue)) {
                foundError = true;
                result.put("foundError", "TRUE");
                result.put("msg", String.format(ResManager.loadKDString("表“%1$s”的字段“%2$s”设置了NOT NULL，但默认值为空字符串。", "SQLScriptScanHelper_19", "mpscmm-msplan-webapi"), tableName, columnName));
            }
        }
        return foundError;
    }


    private static String detectEncoding(String filePath) {
        // Create a Path object from the file path
        Path path = Paths.get(filePath);

        // 尝试使用默认编码
        String defaultEncode = SQLScriptScanHelper.detectDefaultEncoding(path);
        if ("Unsupported charset".equals(defaultEncode)) {
            // 遍历所有支持的字符集
            Map<String, Charset> charsets = Charset.availableCharsets();
            defaultEncode = SQLScriptScanHelper.detectEncoding(path, charsets, Charset.defaultCharset().name());
        }
        return defaultEncode;
    }

    private static String detectDefaultEncoding(Path path) {
        Map<String, Charset> charsets = new LinkedHashMap<>(2);
        charsets.put(StandardCharsets.UTF_8.name(), StandardCharsets.UTF_8);
        charsets.put("GBK", Charset.forName("GBK"));
        // 可以根据需要添加更多编码
        return detectEncoding(path, charsets, "Unsupported charset");
    }

    private static String detectEncoding(Path path, Map<String, Charset> charsets, String defaultEncode) {
        for (Map.Entry<String, Charset> entry : charsets.entrySet()) {
            Charset charset = entry.getValue();
            try {
                // Read the file line by line using the specified charset
                try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
                    String line = reader.readLine();
                    if (line != null) {
                        // If a line can be read, assume the encoding is correct
                        return charset.name();
                    }
                }
            } catch (IOException e) {
                // Continue trying with the next encoding
            }
        }
        return defaultEncode;
    }

    private static void addSqlLossErrorMsg(LinkedHashSet<String> sqls, CheckToolParam checkToolParam) {
        if (sqls != null) {
            for (String sql : sqls) {
                String msg = String.format(ResManager.loadKDString("脚本“%s”在xml文件中已注册，但在脚本目录下未找到。", "SQLScriptScanHelper_9", "mpscmm-msplan-webapi"), sql);
                SQLScriptScanHelper.CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                checkLogEntity.setExceptionInfo(msg);
                checkLogEntity.setSqlName(sql);
                checkToolParam.getCheckLogs().add(SQLScriptScanHelper.writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
            }
        }
    }


    private static Map<String, LinkedHashSet<String>> readAppXmlFile(File file, Map<String, String> file2dbPlugin) {
        Map<String, LinkedHashSet<String>> sqlMap = new HashMap<>();
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(file);
            Element store = document.getRootElement();
            Iterator<Element> it = store.elementIterator();
            while (it.hasNext()) {
                Element element = it.next();
                String data = String.valueOf(element.getData());
                Attribute plugin = element.attribute("Plugin");
                if (data.contains(dbSchema)) {
                    data = data.replaceAll(dbSchema + "/", "");
                    Set<String> sqls = sqlMap.computeIfAbsent(dbSchema, k -> new LinkedHashSet<>());
                    sqls.add(data);
                } else if (data.contains(preInsData)) {
                    data = data.replaceAll(preInsData + "/", "");
                    LinkedHashSet<String> sqls = sqlMap.computeIfAbsent(preInsData, k -> new LinkedHashSet<>());
                    sqls.add(data);
                }
                if (plugin != null) {
                    String pluginName = plugin.getValue();
                    if (pluginName != null && !pluginName.isEmpty()) {
                        file2dbPlugin.put(data, pluginName);
                    }
                }
            }
        } catch (Exception e) {
            log.error("metadataAndSqlCheck4GitBranch-readAppXmlFile-error.", e);
        }
        return sqlMap;
    }

    private static List<String> loadSql(File sqlFile, CheckToolParam checkToolParam) {
        List<String> sqlList = new ArrayList<>();
        StringBuilder sqlSb = new StringBuilder();
        try (InputStream sqlFileIn = new FileInputStream(sqlFile)) {
            ByteArrayOutputStream sqlBytes = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int byteRead = 0;
            while ((byteRead = sqlFileIn.read(buff)) != -1) {
                sqlBytes.write(buff, 0, byteRead);
            }
            sqlSb.append(new String(sqlBytes.toByteArray(), StandardCharsets.UTF_8));
            String oriSQL = SQLScriptScanHelper.removeAllNote(sqlSb.toString());
            String[] sqlArr = oriSQL.split(";\\s*[\\r\\n]+");
            for (String sql : sqlArr) {
                if (!sql.replaceAll("\\s*|\r|\n|\t", "").replace("\u200b", "").trim().equals("")) {
                    sqlList.add(sql);
                    if (sqlArr.length == 1 && !oriSQL.contains(";")) {
                        String msg = String.format(ResManager.loadKDString("脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。", "SQLScriptScanHelper_11", "mpscmm-msplan-webapi"), sqlFile.getName());
                        SQLScriptScanHelper.writeSqlScriptCheckResult(sqlFile.getName(), sql, msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
                    }
                }
            }
        } catch (Exception ex) {
            log.error("metadataAndSqlCheck4GitBranch-loadSql-error.", ex);
            String msg = String.format(ResManager.loadKDString("脚本%1$s，解析异常：%2$s，请检查脚本的正确性。", "SQLScriptScanHelper_8", "mpscmm-msplan-webapi"), sqlFile.getName(), ex.getMessage());
            SQLScriptScanHelper.writeSqlScriptCheckResult(sqlFile.getName(), sqlSb.toString(), msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
        }
        return sqlList;
    }

    private static String removeAllNote(String sql) {
        // 多行注释
        sql = SQLScriptScanHelper.removeMultilineNote(sql);
        // 行尾注释
        sql = sql.replaceAll("--.*", "").trim();
        return sql.replace("\uFEFF", "").replace("\t", " ");
    }

    private static String removeMultilineNote(String sql) {
        int leftIdx = sql.indexOf("/*");
        int rightIdx = sql.indexOf("*/") + 1;
        while (leftIdx >= 0 && rightIdx > leftIdx) {
            String start;
            if (leftIdx > 0) {
                start = sql.substring(0, leftIdx);
            } else {
                start = "";
            }
            String end;
            if (rightIdx + 1 >= sql.length()) {
                end = "";
            } else {
                end = sql.substring(rightIdx + 1);
            }
            sql = start + end;
            leftIdx = sql.indexOf("/*");
            rightIdx = sql.indexOf("*/") + 1;
        }
        return sql;
    }

    private static Set<String> getAllTableNameBySQL(String fileName, String sql, boolean checkTableField, Map<String, Map<String, String>> table2Columns, CheckToolParam checkToolParam) {
        Set<String> allTableName = new HashSet<>();
        if (!sql.trim().isEmpty() && !sql.replaceAll("\\s*|\r|\n|\t", "").replace("\u200b", "").trim().isEmpty()) {
            String oriSql = sql;
            Set<String> notUpperTables = new HashSet<>(2);
            Set<String> notUpperFields = new HashSet<>(4);
            SQLStatementParser parser = new MySqlStatementParser(sql);
            SQLStatement sqlStatement = parser.parseStatement();
            MySqlSchemaStatVisitor visitor = new MySqlSchemaStatVisitor();
            sqlStatement.accept(visitor);
            Map<TableStat.Name, TableStat> tables = visitor.getTables();
            Set<String> tableNames = new HashSet<>(tables.size());
            Map<String, Boolean> table2Created = new HashMap<>(tables.size());
            for (Map.Entry<TableStat.Name, TableStat> entry : tables.entrySet()) {
                String tableName = entry.getKey().getName().toUpperCase(Locale.ENGLISH);
                //忽略KSQL_临时表
                if (!tableName.startsWith(SQLScriptScanHelper.KSQL_PRE)) {
                    tableNames.add(tableName);
                    if (entry.getValue().getCreateCount() > 0) {
                        table2Created.put(tableName, Boolean.TRUE);
                    }
                    if (!isUpperCase(entry.getKey().getName())) {
                        notUpperTables.add(entry.getKey().getName());//表名未大写
                    }
                }
            }
            allTableName.addAll(tableNames);
            String notUpperSql = sql;
            sql = sql.toUpperCase(Locale.ENGLISH);
            int idx = sql.indexOf("ALTER ");
            String sqlType = table2Created.isEmpty() ? "" : ResManager.loadKDString("创建数据表", "SQLScriptScanHelper_14", "mpscmm-msplan-webapi");
            Collection<TableStat.Column> columns;
            if (sql.contains(" P_ALTERCOLUMN ")) {//修改字段
                columns = new ArrayList<>(1);
                idx = sql.indexOf(" P_ALTERCOLUMN ") + " P_ALTERCOLUMN ".length();
                sql = sql.substring(idx);
                notUpperSql = notUpperSql.substring(idx);
                String[] strs = notUpperSql.split(",");
                String tableName = strs[0].replaceAll("'", "").trim();
                String columnName = strs[1].replaceAll("'", "").trim();
                String dataType = strs[2].replaceAll("'", "").trim();
                String flag = strs[strs.length - 2].replaceAll("'", "").trim();
                idx = dataType.indexOf("(");//去除括号内容
                if (idx >= 0) {
                    dataType = dataType.substring(0, idx);
                }
                Map<String, Object> attributes = new HashMap<>(2);
                attributes.put("flag", flag);
                TableStat.Column column = new TableStat.Column(tableName, columnName);
                column.setDataType(dataType);
                column.setAttributes(attributes);
                columns.add(column);
                sqlType = ResManager.loadKDString("修改字段", "SQLScriptScanHelper_15", "mpscmm-msplan-webapi");
            } else if (idx >= 0 && !sql.contains(" INDEX ") && sql.contains(" TABLE ") && (sql.contains(" ADD ") || sql.contains(" ADD("))) {
                columns = new ArrayList<>(1);
                sql = sql.substring(idx);
                notUpperSql = notUpperSql.substring(idx);
                int start = sql.indexOf(" TABLE ");
                int end = sql.indexOf(" ADD ");
                if (end < 0) {
                    end = sql.indexOf(" ADD(");
                }
                String tableName = notUpperSql.substring(start + " TABLE ".length(), end).trim();
                Object[] typeInfo = SQLScriptScanHelper.getDataType(sql);
                String dataType = (String) typeInfo[0];
                String columnName = notUpperSql.substring(end + " ADD ".length(), (Integer) typeInfo[1]).replace("(", "").trim();
                TableStat.Column column = new TableStat.Column(tableName, columnName);
                column.setDataType(dataType);
                columns.add(column);
                sqlType = ResManager.loadKDString("新增字段", "SQLScriptScanHelper_16", "mpscmm-msplan-webapi");
            } else if (sql.contains(" P_ALTERPK ")) {
                columns = new ArrayList<>(1);
                idx = sql.indexOf(" P_ALTERPK ") + " P_ALTERPK ".length();
                sql = sql.substring(idx);
                notUpperSql = notUpperSql.substring(idx);
                String[] strs = notUpperSql.split(",");
                String tableName = strs[1].replaceAll("'", "").trim();
                String dataType = strs[2].replaceAll("'", "").trim();
                TableStat.Column column = new TableStat.Column(tableName, "P_ALTERPK");
                column.setDataType(dataType);
                columns.add(column);
                sqlType = ResManager.loadKDString("创建主键索引", "SQLScriptScanHelper_17", "mpscmm-msplan-webapi");
            } else {
                columns = visitor.getColumns();
                // 检查表索引
                SQLScriptScanHelper.addTableIndex(fileName, oriSql, sql, checkToolParam);
                // 检查基础资料预置数据是否绑定升级服务
                SQLScriptScanHelper.checkBaseDataPreInsertData(fileName, oriSql, sql, checkToolParam);
            }
            if (!checkTableField && StringUtils.isNotBlank(sqlType)) {
                String msg = String.format(ResManager.loadKDString("脚本preinsdata/%1$s，不允许预置脚本文件夹（preinsdata）存在%2$s的脚本，请调整脚本文件位置。", "SQLScriptScanHelper_13", "mpscmm-msplan-webapi"), fileName, sqlType);
                SQLScriptScanHelper.writeSqlScriptCheckResult(fileName, oriSql, msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
            }
            for (TableStat.Column column : columns) {
                if (column.getName() == null || column.getTable() == null || column.getDataType() == null) {
                    continue;
                }
                String columnName = column.getName().toUpperCase(Locale.ENGLISH);
                String tableName = column.getTable().toUpperCase(Locale.ENGLISH);
                String dataType = column.getDataType().toUpperCase(Locale.ENGLISH);
                Map<String, Object> attributes = column.getAttributes();
                if (tableNames.contains(tableName)) {
                    if (!isUpperCase(column.getName())) {// 字段名未大写
                        notUpperFields.add(column.getName());
                    }
                    if (!isUpperCase(column.getTable())) {// 表名未大写
                        notUpperTables.add(column.getTable());
                    }
                    if (checkTableField) {
                        Map<String, String> fields = table2Columns.computeIfAbsent(tableName, k -> new HashMap<>(16));
                        String oldType = fields.put(columnName, String.format("%s\u0001%s", fileName, dataType));
                        if (column.isPrimaryKey()) {
                            fields.put("P_ALTERPK", columnName);
                        }
                        if (oldType != null && attributes != null && attributes.get("flag") != null) {
                            //修改字段
                            String flag = (String) attributes.get("flag");
                            String[] oldTypes = oldType.split("\u0001");
                            String oldDataType = oldTypes[1];
                            String oldFileName = oldTypes[0];
                            // 字段数据类型改变则检查标志位是否为 1
                            if (!Objects.equals(dataType, oldDataType) && flag.charAt(0) != '1') {
                                String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，数据表%3$s，字段%4$s修改前后数据类型不一致（原字段脚本：%5$s，原数据类型：%6$s，新数据类型：%7$s），且修改数据类型的标志位不等于1。", "SQLScriptScanHelper_21", "mpscmm-msplan-webapi"), dbSchema, fileName, tableName, columnName, oldFileName, oldDataType, dataType);
                                SQLScriptScanHelper.writeSqlScriptCheckResult(fileName, oriSql, msg, checkToolParam, SQLErrorTypeEnum.TABLE_FIELD_MODIFY_ERROR.getValue(), null, tableName);
                            }
                        }
                        if (table2Created.getOrDefault(tableName, Boolean.FALSE) && !fields.containsKey("P_ALTERPK")) {
                            // 获取主键索引
                            if (sql.contains("CONSTRAINT ") && sql.contains(" PRIMARY ") && (sql.contains(" KEY ") || sql.contains(" KEY("))) {
                                String str = sql.substring(sql.indexOf("KEY") + "KEY".length());
                                str = str.replaceAll("CLUSTERED ", "");
                                int i = str.indexOf(")");
                                if (i >= 0) {
                                    str = str.substring(0, i);
                                }
                                str = str.replaceAll("\\(", "");
                                str = str.replaceAll("\\)", "").trim();
                                fields.put("P_ALTERPK", str);
                            }
                        }
                    }
                }
            }
            if ((checkTableField || StringUtils.isNotBlank(sqlType)) && (!notUpperFields.isEmpty() || !notUpperTables.isEmpty())) {
                Map<String, Object> notUpperInfo = new HashMap<>(4);
                notUpperInfo.put("sql", oriSql);
                notUpperInfo.put("table", notUpperTables);
                notUpperInfo.put("field", notUpperFields);
                notUpperInfo.put("fileDir", checkTableField ? dbSchema : preInsData);
                checkToolParam.getFile2NotUpperInfo().computeIfAbsent(fileName, k -> new ArrayList<>(7)).add(notUpperInfo);
            }
        }
        return allTableName;
    }

    private static void addTableIndex(String fileName, String oriSql, String sql, CheckToolParam checkToolParam) {
        IndexSqlParser.IndexInfo indexInfo = IndexSqlParser.parseConditionalCreateIndexSql(sql);
        if (indexInfo == null) {
            return;
        }
        Map<String, List<IndexSqlParser.IndexInfo>> table2IndexInfo = checkToolParam.getTable2IndexInfo();
        if (table2IndexInfo == null) {
            table2IndexInfo = new HashMap<>(32);
            checkToolParam.setTable2IndexInfo(table2IndexInfo);
        }
        List<IndexSqlParser.IndexInfo> indexInfoList = table2IndexInfo.computeIfAbsent(indexInfo.getTableName(), k -> new ArrayList<>(4));
        indexInfoList.add(indexInfo);
        indexInfo.setSql(oriSql);
        indexInfo.setFileName(fileName);
    }

    private static void checkDuplicateIndex(CheckToolParam checkToolParam, boolean strictMode) {
        Map<String, List<IndexSqlParser.IndexInfo>> table2IndexInfo = checkToolParam.getTable2IndexInfo();
        if (table2IndexInfo == null) {
            return;
        }
        for (Map.Entry<String, List<IndexSqlParser.IndexInfo>> entry : table2IndexInfo.entrySet()) {
            List<IndexSqlParser.IndexInfo> indexes = entry.getValue();
            for (int i = 0; i < indexes.size(); i++) {
                IndexSqlParser.IndexInfo current = indexes.get(i);
                for (int j = 0; j < i; j++) {
                    IndexSqlParser.IndexInfo previous = indexes.get(j);
                    if (current.getIndexName().equalsIgnoreCase(previous.getIndexName())) {
                        continue;
                    }
                    if (strictMode) {
                        if (current.getFields().equals(previous.getFields())) {
                            writeDuplicateIndexCheckResult(checkToolParam, current, previous);
                        }
                    } else {
                        if (SQLScriptScanHelper.isDuplicateWith(current, previous)) {
                            writeDuplicateIndexCheckResult(checkToolParam, current, previous);
                        }
                    }
                }
            }
        }
    }

    private static void checkBaseDataPreInsertData(String fileName, String oriSql, String sql, CheckToolParam checkToolParam) {
        InsertParser.InsertInfo insertInfo = InsertParser.parseInsertStatement(sql);
        if (insertInfo == null) {
            return;
        }
        if (SQLScriptScanHelper.isIgnoreApp(insertInfo.getTableName(), SQLScriptScanHelper.ignorePreInsertTables)) {
            return;
        }
        Map<String, String> file2dbPlugin = checkToolParam.getFile2dbPlugin();
        if (file2dbPlugin == null) {
            file2dbPlugin = new HashMap<>(2);
        }
        boolean hasUpgrade = file2dbPlugin.containsKey(fileName);
        List<String> columns = insertInfo.getColumns();
        boolean hasCtrlStrategy = false;
        boolean hasCreateOrg = false;
        if (columns != null && !columns.isEmpty()) {
            for (String column : columns) {
                if (column.equalsIgnoreCase("FCTRLSTRATEGY")) {
                    hasCtrlStrategy = true;
                } else if (column.equalsIgnoreCase("FCREATEORGID")) {
                    hasCreateOrg = true;
                }
                if (hasCtrlStrategy && hasCreateOrg) {
                    break;
                }
            }
        }
        if (hasCtrlStrategy && hasCreateOrg && !hasUpgrade) {
            String msg = ResManager.loadKDString("脚本%1$s，数据表%2$s，预置受控基础资料数据未绑定升级服务，SQL：%3$s。", "SQLScriptScanHelper_23", "mpscmm-msplan-webapi");
            msg = String.format(msg, fileName, insertInfo.getTableName(), oriSql);
            SQLScriptScanHelper.writeSqlScriptCheckResult(fileName, oriSql, msg, checkToolParam, SQLErrorTypeEnum.CONTROL_BASEDATA_PREDATA_UPGRADE_SERVICE_NOT_BOUND.getValue(), null, insertInfo.getTableName());
        }
    }

    private static void writeDuplicateIndexCheckResult(CheckToolParam checkToolParam, IndexSqlParser.IndexInfo current, IndexSqlParser.IndexInfo previous) {
        String msg = ResManager.loadKDString("脚本%1$s，数据表%2$s，索引%3$s，字段%4$s重复（原索引脚本：%5$s，原索引标识：%6$s，原索引字段：%7$s）。", "SQLScriptScanHelper_22", "mpscmm-msplan-webapi");
        msg = String.format(msg, current.getFileName(), current.getTableName(), current.getIndexName(), current.getFields(), previous.getFileName(), previous.getIndexName(), previous.getFields());
        SQLScriptScanHelper.writeSqlScriptCheckResult(current.getFileName(), current.getSql(), msg, checkToolParam, SQLErrorTypeEnum.DUPLICATE_INDEX_ERROR.getValue(), null, current.getTableName());
    }

    private static boolean isDuplicateWith(IndexSqlParser.IndexInfo current, IndexSqlParser.IndexInfo previous) {
        if (current.getFields().size() != previous.getFields().size()) {
            return false;
        }
        Set<String> currentFields = new HashSet<>(current.getFields());
        Set<String> previousFields = new HashSet<>(previous.getFields());
        return currentFields.equals(previousFields);
    }

    private static boolean isUpperCase(String str) {
        return StringUtils.isBlank(str) || str.equals(str.toUpperCase(Locale.ENGLISH));
    }

    private static boolean isMultipleSql(String sql) {
        sql = sql.toUpperCase(Locale.ENGLISH);
        //匹配分号sql语句末的情况  insert into t_id1 ... delete from ....
        int count = 0;
        Set<String> keyWords = new HashSet<>(4);
        keyWords.add(" P_ALTERPK ");
        keyWords.add(" INDEX ");
        keyWords.add(" TABLE ");
        keyWords.add(" P_ALTERCOLUMN ");
        keyWords.add("DELETE ");
        keyWords.add("INSERT ");
        keyWords.add("UPDATE ");
        for (String key : keyWords) {
            count += SQLScriptScanHelper.countSubstringOccurrences(sql, key);
            if (count > 1) {
                break;
            }
        }
        return count > 1;
    }

    private static int countSubstringOccurrences(String str, String subStr) {
        int count = 0;
        int index = 0;
        boolean blankStart = subStr.startsWith(" ");

        while ((index = str.indexOf(subStr, index)) != -1) {
            if (blankStart || index <= 0 || !Character.isLetter(str.charAt(index - 1))) {
                count++;
            }
            index += subStr.length();
        }
        return count;
    }

    private static Object[] getDataType(String s) {
        Object[] result = new Object[2];
        if (s.contains(" NVARCHAR(")) {
            result[0] = "NVARCHAR";
            result[1] = s.indexOf(" NVARCHAR(");
        } else if (s.contains(" VARCHAR(")) {
            result[0] = "VARCHAR";
            result[1] = s.indexOf(" VARCHAR(");
        } else if (s.contains(" BIGINT")) {
            result[0] = "BIGINT";
            result[1] = s.indexOf(" BIGINT");
        } else if (s.contains(" INT")) {
            result[0] = "INT";
            result[1] = s.indexOf(" INT");
        } else if (s.contains(" NCLOB")) {
            result[0] = "NCLOB";
            result[1] = s.indexOf(" NCLOB");
        } else if (s.contains(" BLOB ")) {
            result[0] = "BLOB";
            result[1] = s.indexOf(" BLOB");
        } else if (s.contains(" DECIMAL(")) {
            result[0] = "DECIMAL";
            result[1] = s.indexOf(" DECIMAL(");
        } else if (s.contains(" CHAR(")) {
            result[0] = "CHAR";
            result[1] = s.indexOf(" CHAR(");
        } else if (s.contains(" DATETIME")) {
            result[0] = "DATETIME";
            result[1] = s.indexOf(" DATETIME");
        } else {
            throw new RuntimeException(String.format("unimplement data type:%s.", s));
        }
        return result;
    }

    private static Set<String> toDataType(String type, boolean is_ignore_comp_field, List<String> field) {
        Set<String> types = new HashSet<>(2);
        boolean isSeq = "1".equals(field.get(5));
        if (StringUtils.equalsIgnoreCase("long", type) || StringUtils.equalsIgnoreCase("DynamicObject", type)) {
            types.add("BIGINT");
        } else if (StringUtils.equalsIgnoreCase("int", type) || StringUtils.equalsIgnoreCase("Integer", type)) {
            types.add("INT");
            if (is_ignore_comp_field && !isSeq) {
                types.add("BIGINT");
                types.add("DECIMAL");
            }
        } else if (StringUtils.equalsIgnoreCase("BigDecimal", type) || StringUtils.equalsIgnoreCase("Double", type)) {
            types.add("DECIMAL");
        } else if (StringUtils.equalsIgnoreCase("largeText", type)) {
            types.add("NCLOB");
        } else if (StringUtils.equalsIgnoreCase("String", type) || StringUtils.equalsIgnoreCase("ILocaleString", type)) {
            types.add("NVARCHAR");
            types.add("VARCHAR");
            if (is_ignore_comp_field) {
                types.add("NCLOB");
                types.add("CHAR");
            }
        } else if (StringUtils.equalsIgnoreCase("Date", type) || StringUtils.equalsIgnoreCase("Timestamp", type)) {
            types.add("DATETIME");
        } else if (StringUtils.equalsIgnoreCase("Boolean", type)) {
            types.add("CHAR");
            if (is_ignore_comp_field) {
                types.add("NVARCHAR");
                types.add("VARCHAR");
            }
        }
        return types;
    }
}
