/* Stand-in for the host platform: a column of a physical table, as the database's catalogue describes it. */
package kd.bos.db;

public class FieldInfo {

    private final String fieldName;
    private final String fieldComment;
    private final String dataType;

    public FieldInfo(String fieldName, String fieldComment, String dataType) {
        this.fieldName = fieldName;
        this.fieldComment = fieldComment;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public String getDataType() {
        return dataType;
    }
}
