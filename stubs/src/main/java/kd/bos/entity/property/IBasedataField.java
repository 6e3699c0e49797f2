/* Stand-in for the host platform: a field referencing a basedata entity. */
package kd.bos.entity.property;

public interface IBasedataField {

    String getBaseEntityId();
}
