/*
 * Checks two SQL script parsers. The index parser must read table, index and column names from a
 * plain or IF NOT EXISTS guarded CREATE INDEX, and give null for any other statement. The insert
 * parser must read the table and its listed columns from an INSERT, and give null otherwise.
 */
package kd.mpscmm.msplan.webapi.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 建索引语句与插入语句的解析规则
 */
public class ScriptParserTest {

    @Test
    void createIndexWithOrWithoutGuard() {
        // The quoted 'IDX_A' and the bracketed condition in the guard must not be read as the
        // index. DESC is dropped and the columns keep their written order, FB then FA.
        IndexSqlParser.IndexInfo guarded = IndexSqlParser.parseConditionalCreateIndexSql(
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_A' AND (1 = 1))\n"
                        + "CREATE UNIQUE INDEX IDX_A ON T_A (FB DESC, FA)");
        assertEquals("T_A", guarded.getTableName());
        assertEquals("IDX_A", guarded.getIndexName());
        assertEquals(List.of("FB", "FA"), guarded.getFields());

        // Backquotes are stripped, letter case is kept, and the column list may follow the table
        // name with no space.
        IndexSqlParser.IndexInfo plain = IndexSqlParser.parseConditionalCreateIndexSql("create index `idx_b` on t_b(fa)");
        assertEquals("t_b", plain.getTableName());
        assertEquals("idx_b", plain.getIndexName());
        assertEquals(List.of("fa"), plain.getFields());

        assertNull(IndexSqlParser.parseConditionalCreateIndexSql("CREATE TABLE T_A (FID BIGINT NOT NULL)"));
        assertNull(IndexSqlParser.parseConditionalCreateIndexSql("DROP INDEX IDX_A ON T_A"));
    }

    @Test
    void insertTableAndColumns() {
        InsertParser.InsertInfo listed = InsertParser.parseInsertStatement(
                "INSERT INTO T_BD_UNIT(FID, \"FCTRLSTRATEGY\" , FCREATEORGID) VALUES (1, '5', 100)");
        assertEquals("T_BD_UNIT", listed.getTableName());
        assertEquals(List.of("FID", "FCTRLSTRATEGY", "FCREATEORGID"), listed.getColumns());

        // Without a column list the columns come back as an empty list, not null.
        InsertParser.InsertInfo unlisted = InsertParser.parseInsertStatement("INSERT INTO T_BD_UNIT VALUES (1, '5')");
        assertEquals("T_BD_UNIT", unlisted.getTableName());
        assertEquals(List.of(), unlisted.getColumns());

        // The insert text here sits inside a string literal of an UPDATE, so it must not be
        // matched.
        assertNull(InsertParser.parseInsertStatement("UPDATE T_BD_UNIT SET FNAME = 'INSERT INTO T_X (FID)'"));
        assertNull(InsertParser.parseInsertStatement("DELETE FROM T_BD_UNIT"));
    }
}
