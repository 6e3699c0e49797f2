package kd.mpscmm.msplan.webapi.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

    private String dbRouteKey;
    private final IDataEntityType mainEntityType;
    private IDataEntityType dataEntityType;

    public KSQLExpTable(String mainEntityId, String parentEntityId, String entityPropKey) {
        this(mainEntityId);
        if (!mainEntityId.equals(entityPropKey)) {
            this.dataEntityType = getDataEntityType(this.dataEntityType, parentEntityId, entityPropKey);
        }
    }

    public KSQLExpTable(String mainEntityId) {
        this.dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        if (!(dataEntityType instanceof BasedataEntityType) && !(dataEntityType instanceof BillEntityType)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("仅支持单据和基础资料类型。entityId=%s", "KSQLExpTable_0", "mpscmm-msplan-webapi"), mainEntityId));
        }
        this.mainEntityType = dataEntityType;
        this.dbRouteKey = dataEntityType.getDBRouteKey();
    }

    private IDataEntityType getDataEntityType(IDataEntityType dataEntityType, String parentEntityID, String entityPropKey) {
        IDataEntityProperty property = (IDataEntityProperty) dataEntityType.getProperties().get(entityPropKey);
        if (property != null && dataEntityType.getName().equals(parentEntityID)) {
            return ((ICollectionProperty) property).getItemType();
        }
        Iterator propertyIterator = dataEntityType.getProperties().iterator();

        while (propertyIterator.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) propertyIterator.next();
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

    public List<Field> getFields() {
        Set<String> tableGroupSet = new HashSet();
        Iterator propertyIterator = dataEntityType.getProperties().iterator();

        while (propertyIterator.hasNext()) {
            IDataEntityProperty property = (IDataEntityProperty) propertyIterator.next();
            tableGroupSet.add(property.getTableGroup());
        }

        List<Field> list = new ArrayList(16);
        Iterator groupIterator = tableGroupSet.iterator();

        while (groupIterator.hasNext()) {
            String s = (String) groupIterator.next();
            List<FieldInfo> fieldInfoList = DB.getFieldInfo(DBRoute.of(this.dbRouteKey), this.getTableName(dataEntityType.getAlias(), s));
            Iterator fieldIterator = fieldInfoList.iterator();

            while (fieldIterator.hasNext()) {
                FieldInfo fieldInfo = (FieldInfo) fieldIterator.next();
                list.add(new Field(fieldInfo.getFieldComment(), fieldInfo.getFieldName(), fieldInfo.getDataType(), s));
            }
        }

        return list;
    }

    private String getTableName(String tableName, String tableGroup) {
        return StringUtils.isBlank(tableGroup) ? tableName : tableName + "_" + tableGroup;
    }

    public Map<String, Set<Object>> getBaseDataIds(String[] pks) {
        int dbType = this.mainEntityType.getPrimaryKey().getDbType();
        Object[] oPks;
        if (12 != dbType && -9 != dbType && 1 != dbType) {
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
        Object[] data = BusinessDataReader.load(pks, this.mainEntityType);
        Map<String, Set<Object>> mapBaseData = new HashMap(16);
        Object[] rows = data;
        int rowCount = data.length;

        for (int i = 0; i < rowCount; ++i) {
            Object row = rows[i];
            this.computeBaseData((DynamicObject) row, mapBaseData);
        }

        return mapBaseData;
    }

    private void computeBaseData(DynamicObject row, Map<String, Set<Object>> mapCount) {
        Iterator propertyIterator = row.getDynamicObjectType().getProperties().iterator();

        while (true) {
            while (propertyIterator.hasNext()) {
                IDataEntityProperty property = (IDataEntityProperty) propertyIterator.next();
                String baseEntityId;
                if (property instanceof BasedataProp) {
                    Object baseValue = row.get(property + "_id");
                    if (baseValue != null && !"0".equals(baseValue.toString()) && !"".equals(baseValue.toString())) {
                        if (property instanceof ItemClassProp) {
                            String itemClassTypeProp = ((ItemClassProp) property).getTypePropName();
                            baseEntityId = (String) row.getDynamicObjectType().getProperty(itemClassTypeProp).getValueFast(row);
                        } else {
                            baseEntityId = ((BasedataProp) property).getBaseEntityId();
                        }

                        mapCount.compute(baseEntityId, (k, v) -> {
                            Set<Object> set = v == null ? new HashSet() : v;
                            set.add(baseValue);
                            return set;
                        });
                    }
                }

                if (property instanceof ICollectionProperty) {
                    DynamicObjectCollection rows = row.getDynamicObjectCollection(property);
                    Iterator entryIterator = rows.iterator();

                    while (entryIterator.hasNext()) {
                        DynamicObject entryRow = (DynamicObject) entryIterator.next();
                        this.computeBaseData(entryRow, mapCount);
                    }
                }
            }
            return;
        }
    }

    public String getWhere(String selectIds) {
        return this.getWhere0(this.dataEntityType, selectIds);
    }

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
