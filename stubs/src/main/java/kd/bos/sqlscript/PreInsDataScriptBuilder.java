/*
 * Stand-in for the host platform's pre-insert data script builder: selects the rows of a table in the stand-in's H2
 * database and writes them as INSERT statements, one a row, under a comment naming the script (route and table).
 * Text values of 1000 characters and more are not inlined (the statement holds NULL there): each goes to an XML file
 * of its own, "<table>_<column>_<primary key value>.xml", holding table, key and column with the value.
 * genInsertSQLScript answers "sql" (the script, empty when no row matches) and "xml" (file name -> StringWriter).
 */
package kd.bos.sqlscript;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Store;

public class PreInsDataScriptBuilder {

    /** 达到该长度的文本另存为 XML 文件 */
    private static final int LONG_TEXT = 1000;

    /**
     * @param route        数据库路由
     * @param tableName    物理表名
     * @param selectFields 导出的列，逗号分隔
     * @param where        筛选条件（SQL 文本），空为全部行
     * @param orderBy      排序（SQL 文本），空时按主键
     * @param description  脚本说明，写在脚本开头的注释中
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String selectFields, String where,
                                                  String orderBy, String description) {
        List<String> keys = DB.getPrimaryKeys(route, tableName);
        String order = orderBy != null && !orderBy.trim().isEmpty() ? orderBy : keys.isEmpty() ? null : keys.get(0);
        String sql = "SELECT " + selectFields + " FROM " + tableName
                + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where)
                + (order == null ? "" : " ORDER BY " + order);
        HashMap<String, StringWriter> xml = new HashMap<>();
        List<String> columns = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        synchronized (Store.class) {
            try (PreparedStatement statement = Store.connection().prepareStatement(sql);
                 ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.add(meta.getColumnName(i));
                }
                int pkIndex = keys.isEmpty() ? -1 : columns.indexOf(keys.get(0).toUpperCase());
                while (rs.next()) {
                    String pkValue = pkIndex < 0 ? String.valueOf(rows.size() + 1) : rs.getString(pkIndex + 1);
                    List<String> values = new ArrayList<>();
                    for (int i = 1; i <= columns.size(); i++) {
                        Object value = rs.getObject(i);
                        if (value instanceof Clob) {
                            value = rs.getString(i);
                        }
                        if (value instanceof String && ((String) value).length() >= LONG_TEXT) {
                            String column = columns.get(i - 1);
                            String key = pkIndex < 0 ? null : columns.get(pkIndex);
                            xml.put(tableName + "_" + column + "_" + pkValue + ".xml", xmlFile(tableName, key, pkValue, column, (String) value));
                            value = null;
                        }
                        values.add(literal(value));
                    }
                    rows.add(String.join(", ", values));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("sql", rows.isEmpty() ? "" : "/* " + description + " */\r\n" + statements(tableName, String.join(", ", columns), rows));
        result.put("xml", xml);
        return result;
    }

    /** 每行一条 INSERT 语句 */
    protected String statements(String tableName, String columns, List<String> rows) {
        StringBuilder sql = new StringBuilder();
        for (String row : rows) {
            sql.append("INSERT INTO ").append(tableName).append(" (").append(columns).append(") VALUES (").append(row).append(");\r\n");
        }
        return sql.toString();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof BigDecimal) {
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            return (number.scale() < 0 ? number.setScale(0) : number).toPlainString();
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof java.util.Date) {
            return "{ts '" + DynamicProperty.format((java.util.Date) value) + "'}";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    private static StringWriter xmlFile(String table, String key, String pkValue, String column, String value) {
        StringWriter out = new StringWriter();
        try {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("data");
            writer.writeAttribute("table", table);
            if (key != null) {
                writer.writeAttribute("pk", key);
            }
            writer.writeAttribute("pkValue", pkValue);
            writer.writeStartElement("field");
            writer.writeAttribute("name", column);
            writer.writeCharacters(value);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return out;
    }
}
