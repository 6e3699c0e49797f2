/*
 * Loads the metadata of a bill or basedata entity and can narrow it to one nested entry type,
 * found by a parent name and a property key. Two types are kept. The main type supplies the
 * database route and is used to load records. The current type, which is either the main type or
 * the narrowed entry, supplies the table alias, the column list and the IN filter. getBaseDataIds
 * loads main records by key and walks every row and entry row recursively. It groups each
 * non-empty basedata reference under the basedata entity it points to.
 */
package kd.mpscmm.msplan.webapi.model;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;

public class KSQLExpTable {

    /**
     * Always copied from the main entity type, even after narrowing to an entry, so that entry
     * tables are read through the main entity's route.
     */
    private String dbRouteKey;
    private final IDataEntityType mainEntityType;
    /**
     * Starts as the main type. The three-argument constructor may replace it with an entry item
     * type, or with null when its search finds no match.
     */
    private IDataEntityType dataEntityType;

    /**
     * When entityPropKey equals mainEntityId, the main entity itself is the target and no
     * narrowing happens. Otherwise entityPropKey must name a collection property that sits on a
     * type whose name equals parentEntityId.
     */
    public KSQLExpTable(String mainEntityId, String parentEntityId, String entityPropKey) {
        this(mainEntityId);
        if (!mainEntityId.equals(entityPropKey)) {
            this.dataEntityType = getDataEntityType(this.dataEntityType, parentEntityId, entityPropKey);
        }
    }

    public KSQLExpTable(String mainEntityId) {
        this.dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        // Rejects any entity that is neither a bill nor basedata, with a localized message
        // carrying the id.
        if (!(dataEntityType instanceof BasedataEntityType) && !(dataEntityType instanceof BillEntityType)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("仅支持单据和基础资料类型。entityId=%s", "KSQLExpTable_0", "mpscmm-msplan-webapi"), mainEntityId));
        }
        // Captured before the other constructor may narrow dataEntityType, so record loading keeps
        // using the main entity.
        this.mainEntityType = dataEntityType;
        this.dbRouteKey = dataEntityType.getDBRouteKey();
    }

    /**
     * Depth-first search. It first checks whether entityPropKey exists on the given type and that
     * type's name equals parentEntityID. If not, it recurses into the item type of each collection
     * property in declaration order and returns the first non-null hit. For example, with main
     * type B holding entry E, and E holding S, the call (B, "E", "S") misses at B, descends into
     * E's item type, and returns S's item type when that type's name is E.
     */
    private IDataEntityType getDataEntityType(IDataEntityType dataEntityType, String parentEntityID, String entityPropKey) {
        IDataEntityProperty property = dataEntityType.getProperties().get(entityPropKey);
        if (property != null && dataEntityType.getName().equals(parentEntityID)) {
            // The matched property is cast to a collection, so a matching key that names a plain
            // field throws ClassCastException.
            return ((ICollectionProperty) property).getItemType();
        }
        for (IDataEntityProperty prop : dataEntityType.getProperties()) {
            if (prop instanceof ICollectionProperty) {
                IDataEntityType type = this.getDataEntityType(((ICollectionProperty) prop).getItemType(), parentEntityID, entityPropKey);
                if (type != null) {
                    return type;
                }
            }
        }

        return null;
    }

    public String getDbRouteKey() {
        return this.dbRouteKey;
    }

    public String tableName() {
        return this.dataEntityType.getAlias();
    }

    /**
     * Collects the distinct table groups of the current type's properties; a HashSet collapses
     * duplicates. Each group maps to one physical table, whose columns are read from the database
     * and tagged with that group. The order of groups, and so of fields, follows HashSet
     * iteration.
     */
    public List<Field> getFields() {
        Set<String> tableGroupSet = new HashSet<>();
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            tableGroupSet.add(property.getTableGroup());
        }

        List<Field> list = new ArrayList<>(16);
        for (String tableGroup : tableGroupSet) {
            List<FieldInfo> fieldInfoList = DB.getFieldInfo(DBRoute.of(this.dbRouteKey), this.getTableName(dataEntityType.getAlias(), tableGroup));
            for (FieldInfo fieldInfo : fieldInfoList) {
                list.add(new Field(fieldInfo.getFieldComment(), fieldInfo.getFieldName(), fieldInfo.getDataType(), tableGroup));
            }
        }

        return list;
    }

    /**
     * For example, alias t_ab_bill with group ext gives t_ab_bill_ext, and a blank group gives
     * t_ab_bill.
     */
    private String getTableName(String tableName, String tableGroup) {
        return StringUtils.isBlank(tableGroup) ? tableName : tableName + "_" + tableGroup;
    }

    /**
     * Keys arrive as strings. They are converted to Long unless the main primary key column is
     * VARCHAR, NVARCHAR or CHAR. For example, "1001" becomes 1001L. A non-numeric key for a
     * numeric column throws NumberFormatException.
     */
    public Map<String, Set<Object>> getBaseDataIds(String[] pks) {
        int dbType = this.mainEntityType.getPrimaryKey().getDbType();
        Object[] oPks;
        if (dbType != Types.VARCHAR && dbType != Types.NVARCHAR && dbType != Types.CHAR) {
            oPks = new Object[pks.length];

            for (int i = 0; i < pks.length; ++i) {
                oPks[i] = Long.valueOf(pks[i]);
            }
        } else {
            oPks = pks;
        }

        return this.getBaseDataIds(oPks);
    }

    private Map<String, Set<Object>> getBaseDataIds(Object[] pks) {
        // Always loads through the main type, so rows are whole records even when this object is
        // narrowed to an entry.
        DynamicObject[] data = BusinessDataReader.load(pks, this.mainEntityType);
        Map<String, Set<Object>> mapBaseData = new HashMap<>(16);
        for (DynamicObject row : data) {
            this.computeBaseData(row, mapBaseData);
        }

        return mapBaseData;
    }

    /**
     * Adds to mapBaseData in place. The key is the target basedata entity id and the value is the
     * set of referenced ids, so a repeated id is stored once. For example, two rows that both
     * point to id 5 of entity X leave X mapped to {5}.
     */
    private void computeBaseData(DynamicObject row, Map<String, Set<Object>> mapBaseData) {
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String baseEntityId;
            if (property instanceof BasedataProp) {
                // The id column is read under the property's string form followed by _id.
                Object baseValue = row.get(property + "_id");
                // Null, "0" and empty values are treated as no reference and skipped.
                if (baseValue != null && !"0".equals(baseValue.toString()) && !"".equals(baseValue.toString())) {
                    if (property instanceof ItemClassProp) {
                        String itemClassTypeProp = ((ItemClassProp) property).getTypePropName();
                        // For item-class fields, the target entity is not fixed. It is read from
                        // the companion type property on the same row.
                        baseEntityId = (String) row.getDynamicObjectType().getProperty(itemClassTypeProp).getValueFast(row);
                    } else {
                        baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    }

                    mapBaseData.compute(baseEntityId, (k, v) -> {
                        Set<Object> set = v == null ? new HashSet<>() : v;
                        set.add(baseValue);
                        return set;
                    });
                }
            }

            // Entry collections are walked recursively, so entry and sub-entry rows feed the same
            // map.
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(property);
                for (DynamicObject entryRow : rows) {
                    this.computeBaseData(entryRow, mapBaseData);
                }
            }
        }
    }

    /**
     * selectIds is inserted verbatim as the body of the IN list, for example 1,2.
     */
    public String getWhere(String selectIds) {
        return this.getWhere0(this.dataEntityType, selectIds);
    }

    /**
     * A type with a grandparent, such as a sub-entry, is filtered by its parent's key through a
     * subquery on the parent table, and the recursion continues upward. The recursion stops at a
     * top-level type, which uses its own key, or at a first-level entry, which uses its parent's
     * key. For example, sub-entry S under entry E under bill B yields: E key in (select E key from
     * E table where B key in (1,2)).
     */
    private String getWhere0(IDataEntityType type, String selectIds) {
        if (type.getParent() != null && type.getParent().getParent() != null) {
            return type.getParent().getPrimaryKey().getAlias() + " in (select " + type.getParent().getPrimaryKey().getAlias() + " from " + type.getParent().getAlias() + " where " + this.getWhere0(type.getParent(), selectIds) + ")";
        } else {
            String primaryKey = type.getParent() == null ? type.getPrimaryKey().getAlias() : type.getParent().getPrimaryKey().getAlias();
            return primaryKey + " in (" + selectIds + ")";
        }
    }

    public static class Field {
        private String fieldComment;
        private String fieldName;
        private String type;
        private String tableGroup;

        public Field(String fieldComment, String fieldName, String type, String tableGroup) {
            // A blank database comment falls back to the column name, so the label is never blank
            // when the name is not.
            this.fieldComment = StringUtils.isBlank(fieldComment) ? fieldName : fieldComment;
            this.fieldName = fieldName;
            this.type = type;
            this.tableGroup = tableGroup;
        }

        public String getFieldComment() {
            return this.fieldComment;
        }

        public void setFieldComment(String fieldComment) {
            this.fieldComment = fieldComment;
        }

        public String getFieldName() {
            return this.fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getType() {
            return this.type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTableGroup() {
            return this.tableGroup;
        }

        public void setTableGroup(String tableGroup) {
            this.tableGroup = tableGroup;
        }
    }
}
