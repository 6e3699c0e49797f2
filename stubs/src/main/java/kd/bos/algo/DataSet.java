/* Stand-in for the host platform: rows read at once from a query or from SQL, walked with hasNext/next or a for loop. */
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int next;

    private DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public static DataSet of(List<DynamicObject> objs) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : objs) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
                values.put(property.getName(), obj.get(property.getName()));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static DataSet of(ResultSet rs) throws SQLException {
        List<Row> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                values.put(meta.getColumnLabel(i), meta.getColumnType(i) == java.sql.Types.CLOB ? rs.getString(i) : rs.getObject(i));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Only moves the cursor past the last row, so hasNext then answers false; the platform's
     * DataSet releases the query resources behind it when closed.
     */
    public void close() {
        next = rows.size();
    }
}
