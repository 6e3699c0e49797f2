/*
 * Carries the shared state of one SQL script check run between the analysis and checking steps.
 * The error buffer, the log list and the log entity come in through the constructor. The lookup
 * maps stay null until their setters are called, so readers must handle null. The nested
 * OnlyGetMap reads fields through one API whether the source is a DynamicObject or a query Row.
 */
package kd.mpscmm.msplan.webapi.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在语句分析及检查过程中需要保存一些额外信息，使用该类统一传递
 */
public class CheckToolParam {

    /**
     * Stored by reference, so text appended or logs added by any step are visible to the caller
     * that supplied these objects.
     */
    private StringBuilder error;
    private List<DynamicObject> checkLogs;
    private SQLScriptScanHelper.CheckLogEntity checkLogEntity;

    // 一个文件名，对应一系列存在未大写不合规范的内容
    private Map<String, List<Map<String, Object>>> file2NotUpperInfo;

    // 错误类型：白名单
    private Map<String, Set<String>> errorType2WhiteList;

    // 每个表所含索引的索引信息
    private Map<String, List<IndexSqlParser.IndexInfo>> table2IndexInfo;

    // 脚本文件与数据库插件对应关系
    private Map<String, String> file2dbPlugin;

    public CheckToolParam(StringBuilder error,List<DynamicObject> checkLogs, SQLScriptScanHelper.CheckLogEntity checkLogEntity) {
        this.error = error;
        this.checkLogs = checkLogs;
        this.checkLogEntity = checkLogEntity;
    }

    public StringBuilder getError() {
        return error;
    }

    public List<DynamicObject> getCheckLogs() {
        return checkLogs;
    }

    public SQLScriptScanHelper.CheckLogEntity getCheckLogEntity() {
        return checkLogEntity;
    }

    public Map<String, List<Map<String, Object>>> getFile2NotUpperInfo() {
        return file2NotUpperInfo;
    }

    public void setFile2NotUpperInfo(Map<String, List<Map<String, Object>>> file2NotUpperInfo) {
        this.file2NotUpperInfo = file2NotUpperInfo;
    }

    public Map<String, Set<String>> getErrorType2WhiteList() {
        return errorType2WhiteList;
    }

    public void setErrorType2WhiteList(Map<String, Set<String>> errorType2WhiteList) {
        this.errorType2WhiteList = errorType2WhiteList;
    }

    public Map<String, List<IndexSqlParser.IndexInfo>> getTable2IndexInfo() {
        return table2IndexInfo;
    }

    public void setTable2IndexInfo(Map<String, List<IndexSqlParser.IndexInfo>> table2IndexInfo) {
        this.table2IndexInfo = table2IndexInfo;
    }

    public Map<String, String> getFile2dbPlugin() {
        return file2dbPlugin;
    }

    public void setFile2dbPlugin(Map<String, String> file2dbPlugin) {
        this.file2dbPlugin = file2dbPlugin;
    }

    /**
     * Only one of the two sources is set, depending on which constructor was used; getValue checks
     * the DynamicObject first and returns null when neither is present.
     */
    public static class OnlyGetMap{
        private DynamicObject dynObject;
        private Row row;

        public OnlyGetMap(DynamicObject dynObject) {
            this.dynObject = dynObject;
        }

        public OnlyGetMap(Row row) {
            this.row = row;
        }

        public Object getValue(String field) {
            if (dynObject != null) {
                return dynObject.get(field);
            }
            if (row != null) {
                return row.get(field);
            }
            return null;
        }

        /**
         * Converts whatever getValue returns, a number or null for example, through the platform's
         * DataType string conversion instead of a direct cast.
         */
        public String getString(String field) {
            return (String) DataType.convertValue(DataType.StringType, getValue(field));
        }

    }
}
