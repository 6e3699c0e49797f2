/* Stand-in for the host platform: a split table of an entity, "<table>_<suffix>", the suffix being a field's tableGroup. */
package kd.bos.metadata.entity;

public class SplitTable {

    private final String suffix;

    public SplitTable(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
