/* Stand-in for the host platform: the kinds of design-time metadata; the callers only read entity metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
