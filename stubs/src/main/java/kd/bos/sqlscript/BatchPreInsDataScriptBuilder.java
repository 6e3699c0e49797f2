/*
 * Stand-in for the host platform's batch pre-insert data script builder: as PreInsDataScriptBuilder, but writes the
 * rows as multi-row INSERT statements of at most batchSize rows each.
 */
package kd.bos.sqlscript;

import java.util.List;

public class BatchPreInsDataScriptBuilder extends PreInsDataScriptBuilder {

    private final int batchSize;

    public BatchPreInsDataScriptBuilder(int batchSize) {
        this.batchSize = batchSize;
    }

    /** 每 batchSize 行一条多行 INSERT 语句 */
    @Override
    protected String statements(String tableName, String columns, List<String> rows) {
        StringBuilder sql = new StringBuilder();
        for (int start = 0; start < rows.size(); start += batchSize) {
            sql.append("INSERT INTO ").append(tableName).append(" (").append(columns).append(") VALUES\r\n");
            List<String> batch = rows.subList(start, Math.min(start + batchSize, rows.size()));
            for (int i = 0; i < batch.size(); i++) {
                sql.append("(").append(batch.get(i)).append(i < batch.size() - 1 ? "),\r\n" : ");\r\n");
            }
        }
        return sql.toString();
    }
}
