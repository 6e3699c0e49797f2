/* Stand-in for the host platform: a property holding a collection of rows (entries, multi-basedata). */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
