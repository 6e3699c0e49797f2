/*
 * Reads the target table and the optional column list from the start of an INSERT statement with
 * one regex, passes each name through IndexSqlParser.unquote, and returns them in an InsertInfo,
 * or null for null text or text that does not start with INSERT.
 */
package kd.mpscmm.msplan.webapi.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 插入语句解析：INSERT [INTO] 表 [(字段, ...)] ...
 */
public class InsertParser {

    /**
     * Without MULTILINE, ^ anchors at the start of the whole text, so leading whitespace is
     * allowed but a leading comment fails the match; the column group ends at the first ')'.
     */
    private static final Pattern INSERT = Pattern.compile("^\\s*INSERT\\s+(?:INTO\\s+)?([\\w.`\"\\[\\]]+)\\s*(?:\\(([^)]*)\\))?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private InsertParser() {
    }

    /**
     * 解析插入语句的表名和字段列表（未列字段时为空列表）；不是插入语句时返回 null
     */
    public static InsertInfo parseInsertStatement(String sql) {
        if (sql == null) {
            return null;
        }
        Matcher matcher = INSERT.matcher(sql);
        if (!matcher.find()) {
            return null;
        }
        List<String> columns = new ArrayList<>(8);
        if (matcher.group(2) != null) {
            // Entries that are empty after trimming and unquoting, such as the one after a
            // trailing comma, are dropped.
            for (String column : matcher.group(2).split(",")) {
                column = IndexSqlParser.unquote(column.trim());
                if (!column.isEmpty()) {
                    columns.add(column);
                }
            }
        }
        return new InsertInfo(IndexSqlParser.unquote(matcher.group(1)), columns);
    }

    /**
     * 插入语句信息：表名及字段列表
     */
    public static class InsertInfo {
        private final String tableName;
        /**
         * The list passed in is kept as is, not copied.
         */
        private final List<String> columns;

        public InsertInfo(String tableName, List<String> columns) {
            this.tableName = tableName;
            this.columns = columns;
        }

        public String getTableName() {
            return tableName;
        }

        public List<String> getColumns() {
            return columns;
        }
    }
}
