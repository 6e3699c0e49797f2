/* Stand-in for the host platform: a property held in one column. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    /** java.sql.Types 中的类型 */
    int getDbType();
}
