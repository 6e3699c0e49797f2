/* Stand-in for the host platform: SQL on a route, and the database's own catalogue (H2, the stand-in's one database). */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import standin.Store;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * The algoKey and route are not used in this stub, which runs every statement on its single H2
     * connection; on the platform the route selects the database the SQL runs on.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        synchronized (Store.class) {
            try (PreparedStatement statement = Store.connection().prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    return DataSet.of(rs);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /**
     * The route is not used in this stub either: the columns come from the H2 catalogue of its
     * single connection, looked up under the upper-cased table name.
     */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        List<FieldInfo> fields = new ArrayList<>();
        synchronized (Store.class) {
            try (ResultSet rs = catalogue().getColumns(null, null, tableName.toUpperCase(), null)) {
                while (rs.next()) {
                    fields.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getString("REMARKS"), rs.getString("TYPE_NAME")));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return fields;
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        List<String> names = new ArrayList<>();
        for (FieldInfo field : getFieldInfo(route, tableName)) {
            names.add(field.getFieldName());
        }
        return names;
    }

    public static List<String> getPrimaryKeys(DBRoute route, String tableName) {
        List<String> keys = new ArrayList<>();
        synchronized (Store.class) {
            try (ResultSet rs = catalogue().getPrimaryKeys(null, null, tableName.toUpperCase())) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME"));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return keys;
    }

    private static DatabaseMetaData catalogue() throws SQLException {
        Connection connection = Store.connection();
        return connection.getMetaData();
    }
}
