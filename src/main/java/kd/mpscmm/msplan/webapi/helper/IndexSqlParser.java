/*
 * Extracts the table, index name and column list from a CREATE INDEX statement with a regular
 * expression. parseConditionalCreateIndexSql matches CREATE_INDEX, splits the column group, strips
 * quoting with unquote and returns an IndexInfo. Callers set sql and fileName on that object
 * afterwards.
 */
package kd.mpscmm.msplan.webapi.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 建索引语句解析：CREATE [UNIQUE] [CLUSTERED|NONCLUSTERED] INDEX 索引 ON 表 (字段, ...)，
 * 语句前可带 IF NOT EXISTS (...) 条件
 */
public class IndexSqlParser {

    /**
     * A name may contain word characters, dots, backticks, double quotes and square brackets, so
     * "[dbo].[t_a]" matches as one name.
     */
    private static final String NAME = "([\\w.`\"\\[\\]]+)";
    /**
     * Group 1 is the index name, group 2 the table, and group 3 the text inside the first
     * parentheses after the table. Without MULTILINE, the ^ anchors to the start of the whole
     * input.
     */
    private static final Pattern CREATE_INDEX = Pattern.compile("^\\s*(?:IF\\s+NOT\\s+EXISTS\\s*\\(.*\\)\\s*)?"
            + "CREATE\\s+(?:UNIQUE\\s+)?(?:(?:NON)?CLUSTERED\\s+)?INDEX\\s+" + NAME + "\\s+ON\\s+" + NAME + "\\s*\\(([^)]*)\\)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private IndexSqlParser() {
    }

    /**
     * 解析建索引语句（可带 IF NOT EXISTS 条件）；不是建索引语句时返回 null
     */
    public static IndexInfo parseConditionalCreateIndexSql(String sql) {
        if (sql == null) {
            return null;
        }
        Matcher matcher = CREATE_INDEX.matcher(sql);
        if (!matcher.find()) {
            return null;
        }
        List<String> fields = new ArrayList<>(4);
        // "CREATE UNIQUE INDEX [idx_a] ON t_a ([fid] ASC, fname)" gives table t_a, index idx_a and
        // fields fid and fname.
        for (String item : matcher.group(3).split(",")) {
            // 只取字段名，去掉 ASC/DESC 等排序说明
            String field = unquote(item.trim().split("\\s+")[0]);
            if (!field.isEmpty()) {
                fields.add(field);
            }
        }
        // The constructor takes the table first, so group 2 is passed before group 1.
        return new IndexInfo(unquote(matcher.group(2)), unquote(matcher.group(1)), fields);
    }

    /**
     * 去掉标识符的引号、反引号和方括号
     */
    static String unquote(String name) {
        // "[dbo].[t_a]" becomes "dbo.t_a"; dots are kept.
        return name.replaceAll("[`\"\\[\\]]", "");
    }

    /**
     * 索引信息：表、索引名、字段（按定义顺序），以及所在脚本和原语句
     */
    public static class IndexInfo {
        private final String tableName;
        private final String indexName;
        private final List<String> fields;
        private String sql;
        private String fileName;

        public IndexInfo(String tableName, String indexName, List<String> fields) {
            this.tableName = tableName;
            this.indexName = indexName;
            this.fields = fields;
        }

        public String getTableName() {
            return tableName;
        }

        public String getIndexName() {
            return indexName;
        }

        public List<String> getFields() {
            return fields;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }
}
