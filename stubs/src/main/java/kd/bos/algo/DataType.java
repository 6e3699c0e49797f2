/* Stand-in for the host platform: data types of the algo engine, with value conversion. */
package kd.bos.algo;

public class DataType {

    public static final DataType StringType = new DataType();

    public static Object convertValue(DataType type, Object value) {
        return value == null ? null : value.toString();
    }
}
