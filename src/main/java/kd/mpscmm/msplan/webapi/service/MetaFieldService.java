/*
 * Looks up entity metadata by identifier or name, flattens each entity's property tree into
 * FieldInfo records, and serves three public queries over them. Each public method resolves every
 * key through resolveEntities, then walks each matching MainEntityType through extractFields and
 * collectFields, which recurse into entry properties and build dotted parent paths. queryFields
 * returns all fields plus the main-organisation field, and queryOrgFields keeps only fields whose
 * referenced entity is the organisation entity. generateConst turns the same flattened list into
 * the source text of a Java class of String constants. The only shared state is the static
 * type-label map, written once at class load, and the logger.
 */
package kd.mpscmm.msplan.webapi.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 元数据字段查询与常量代码生成服务
 */
public class MetaFieldService {

    /**
     * Used only by fillComboItems, which logs a failure while reading combo items and then carries
     * on without them.
     */
    private static final Logger LOG = Logger.getLogger(MetaFieldService.class.getName());

    // 字段类型 → 中文标识
    private static final Map<Class<?>, String> FIELD_TYPE_MAP = new LinkedHashMap<Class<?>, String>();
    static {
        // Insertion order matters: safePropertyTypeName returns the label of the first class here
        // that the property is an instance of, so a property matching several entries gets the
        // earliest one. Properties matching none fall back to their simple class name.
        FIELD_TYPE_MAP.put(ComboProp.class,      ResManager.loadKDString("下拉列表", "MetaFieldService_0", "mpscmm-msplan-webapi"));
        FIELD_TYPE_MAP.put(MulComboProp.class,   ResManager.loadKDString("多选下拉列表", "MetaFieldService_1", "mpscmm-msplan-webapi"));
        FIELD_TYPE_MAP.put(BasedataProp.class,   ResManager.loadKDString("基础资料", "MetaFieldService_2", "mpscmm-msplan-webapi"));
        FIELD_TYPE_MAP.put(RefBillProp.class,    ResManager.loadKDString("关联单据", "MetaFieldService_3", "mpscmm-msplan-webapi"));
        FIELD_TYPE_MAP.put(EntryProp.class,      ResManager.loadKDString("分录", "MetaFieldService_4", "mpscmm-msplan-webapi"));
    }

    // =================================================================
    // 内部数据类：字段信息
    // =================================================================

    public static class FieldInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String fieldType;           // 字段类型
        /**
         * Stays null unless fillComboItems found a non-empty item list; each map has the keys
         * "key" (stored value) and "value" (localized caption).
         */
        private List<Map<String, String>> comboItems; // 枚举项（下拉/多选下拉字段）
        /**
         * Set by collectFields when either the field's dotted path or its bare name equals the
         * entity's main organisation key, so more than one field can be flagged.
         */
        private boolean mainOrgField;       // 是否主业务组织字段

        public String getEntityNumber() { return entityNumber; }
        public void setEntityNumber(String v) { this.entityNumber = v; }
        public String getEntityName() { return entityName; }
        public void setEntityName(String v) { this.entityName = v; }
        public String getParent() { return parent; }
        public void setParent(String v) { this.parent = v; }
        public String getParentName() { return parentName; }
        public void setParentName(String v) { this.parentName = v; }
        public String getFieldId() { return fieldId; }
        public void setFieldId(String v) { this.fieldId = v; }
        public String getFieldName() { return fieldName; }
        public void setFieldName(String v) { this.fieldName = v; }
        public String getFieldType() { return fieldType; }
        public void setFieldType(String v) { this.fieldType = v; }
        public String getRefEntityId() { return refEntityId; }
        public void setRefEntityId(String v) { this.refEntityId = v; }
        public List<Map<String, String>> getComboItems() { return comboItems; }
        public void setComboItems(List<Map<String, String>> v) { this.comboItems = v; }
        public boolean isMainOrgField() { return mainOrgField; }
        public void setMainOrgField(boolean v) { this.mainOrgField = v; }
        private String entityNumber;    // 实体标识
        private String entityName;      // 实体名称
        /**
         * Holds the entity number itself for top-level fields, the entry key for first-level entry
         * fields, and a path such as "entry.sub" for deeper ones; buildConstCode relies on the
         * entity-number case to tell top-level fields apart.
         */
        private String parent;          // 父节点（"." 分隔，如 "entry.a"）
        private String parentName;      // 父节点中文名
        private String fieldId;         // 字段标识
        private String fieldName;       // 字段中文名
        /**
         * Filled only for basedata and referenced-bill properties and read by isOrgField; every
         * other field keeps null.
         */
        private String refEntityId;     // 关联实体标识（用于识别组织字段）
    }

    /**
     * Per-entity result of queryFields. The main-org key and name stay null when the entity
     * declares no main organisation, and the name alone stays null when no extracted field was
     * flagged.
     */
    public static class EntityFieldResult implements Serializable {
        private static final long serialVersionUID = 1L;
        private String mainOrgFieldKey;
        private String mainOrgFieldName;
        private List<FieldInfo> fields;
        public String getMainOrgFieldKey() { return mainOrgFieldKey; }
        public void setMainOrgFieldKey(String v) { this.mainOrgFieldKey = v; }
        public String getMainOrgFieldName() { return mainOrgFieldName; }
        public void setMainOrgFieldName(String v) { this.mainOrgFieldName = v; }
        public List<FieldInfo> getFields() { return fields; }
        public void setFields(List<FieldInfo> v) { this.fields = v; }
    }

    // 常量代码结果
    public static class ConstResult implements Serializable {
        private static final long serialVersionUID = 1L;
        private String entityNumber;
        private String entityName;
        private String className;
        private String code;
        public String getEntityNumber() { return entityNumber; }
        public void setEntityNumber(String v) { this.entityNumber = v; }
        public String getEntityName() { return entityName; }
        public void setEntityName(String v) { this.entityName = v; }
        public String getClassName() { return className; }
        public void setClassName(String v) { this.className = v; }
        public String getCode() { return code; }
        public void setCode(String v) { this.code = v; }
    }

    // =================================================================
    // 公开方法
    // =================================================================

    /**
     * 查询实体字段列表（含主业务组织字段识别）
     *
     * @param entityKeys 实体关键词列表（标识或名称）
     * @return key=实体标识, value=字段结果
     */
    public Map<String, EntityFieldResult> queryFields(List<String> entityKeys) {
        // Throws IllegalArgumentException for a null or empty list. Each key is trimmed and
        // resolved to zero or more entities, so a key that matches nothing adds nothing to the
        // result.
        if (entityKeys == null || entityKeys.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("entityKeys 不能为空", "MetaFieldService_5", "mpscmm-msplan-webapi"));
        }

        Map<String, EntityFieldResult> result = new LinkedHashMap<String, EntityFieldResult>();

        for (String key : entityKeys) {
            List<MainEntityType> entities = resolveEntities(key.trim());
            for (MainEntityType et : entities) {
                List<FieldInfo> fields = extractFields(et);
                EntityFieldResult efr = new EntityFieldResult();
                efr.setFields(fields);

                // 识别主业务组织字段：取第一个标记为主组织的字段名
                String mainOrgKey = et.getMainOrg();
                // The key comes from the metadata even when no extracted field matches it, for
                // example when its name contains "_id" and was skipped; then only the name stays
                // null. The first flagged field in traversal order supplies the name.
                if (mainOrgKey != null && !mainOrgKey.isEmpty()) {
                    efr.setMainOrgFieldKey(mainOrgKey);
                    for (FieldInfo fi : fields) {
                        if (fi.isMainOrgField()) {
                            efr.setMainOrgFieldName(fi.getFieldName());
                            break;
                        }
                    }
                }

                // Keyed by entity number in a LinkedHashMap: if two keys resolve to the same
                // entity, the later result replaces the earlier value but keeps the first
                // insertion position.
                result.put(et.getName(), efr);
            }
        }

        return result;
    }

    /**
     * 查询组织字段（关联基础资料中基础资料类型为组织的字段）
     *
     * @param entityKeys 实体关键词列表（标识或名称）
     * @return key=实体标识, value=组织字段列表（仅关联组织实体的字段）
     */
    public Map<String, List<FieldInfo>> queryOrgFields(List<String> entityKeys) {
        // Same validation and resolution as queryFields. An entity with no organisation fields
        // still gets an entry, holding an empty list.
        if (entityKeys == null || entityKeys.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("entityKeys 不能为空", "MetaFieldService_5", "mpscmm-msplan-webapi"));
        }

        Map<String, List<FieldInfo>> result = new LinkedHashMap<String, List<FieldInfo>>();

        for (String key : entityKeys) {
            List<MainEntityType> entities = resolveEntities(key.trim());
            for (MainEntityType et : entities) {
                List<FieldInfo> orgFields = new ArrayList<FieldInfo>();
                for (FieldInfo fi : extractFields(et)) {
                    if (isOrgField(fi)) {
                        orgFields.add(fi);
                    }
                }
                result.put(et.getName(), orgFields);
            }
        }

        return result;
    }

    /**
     * 判断字段是否为组织字段（关联基础资料中基础资料类型为组织）
     * 兼容两种标识：组织实体ID 和 formid "bos_org"
     */
    private boolean isOrgField(FieldInfo fi) {
        // Only basedata and referenced-bill fields carry refEntityId, so plain fields return false
        // here. The fixed id is compared exactly and the form id case-insensitively.
        String refId = fi.getRefEntityId();
        if (refId == null) return false;
        if ("73f9bf0200001dac".equals(refId)) return true;  // 组织实体 ID
        if ("bos_org".equalsIgnoreCase(refId)) return true; // formid = bos_org
        return false;
    }

    /**
     * 生成元数据字段常量代码（Java String 常量类）
     *
     * @param entityKeys 实体关键词列表
     * @return 每个实体一个 ConstResult，含生成的 Java 代码
     */
    public List<ConstResult> generateConst(List<String> entityKeys) {
        // Unlike the map-returning queries, this list keeps one ConstResult per resolution, so an
        // entity matched by two keys appears twice.
        if (entityKeys == null || entityKeys.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("entityKeys 不能为空", "MetaFieldService_5", "mpscmm-msplan-webapi"));
        }

        List<ConstResult> result = new ArrayList<ConstResult>();

        for (String key : entityKeys) {
            List<MainEntityType> entities = resolveEntities(key.trim());
            for (MainEntityType et : entities) {
                result.add(buildConstCode(et));
            }
        }

        return result;
    }

    // =================================================================
    // 私有方法
    // =================================================================

    /**
     * 解析实体（先按标识精确匹配，无结果再按名称匹配）
     */
    private List<MainEntityType> resolveEntities(String key) {
        // Two stages: an exact match on number wins outright, and the name search runs only when
        // no row has that number. Rows whose id yields no metadata from EntityMetadataCache are
        // dropped, so an exact match can still return an empty list without falling back to the
        // name search.
        List<MainEntityType> result = new ArrayList<MainEntityType>();

        // 先按 number 精确匹配
        DynamicObjectCollection byNumber = QueryServiceHelper.query(
                "bos_entityobject",
                "id,number,name",
                new QFilter("number", "=", key).toArray(),
                ""
        );

        if (!byNumber.isEmpty()) {
            for (DynamicObject obj : byNumber) {
                MainEntityType et = EntityMetadataCache.getDataEntityType(obj.getString("id"));
                if (et != null) result.add(et);
            }
            return result;
        }

        // 按名称 like 匹配
        DynamicObjectCollection byName = QueryServiceHelper.query(
                "bos_entityobject",
                "id,number,name",
                new QFilter("name", "like", "%" + key + "%").toArray(),
                ""
        );

        // The name filter wraps the key in % wildcards, so "plan" matches any entity whose name
        // contains it, and one key may resolve to many entities in query order.
        for (DynamicObject obj : byName) {
            MainEntityType et = EntityMetadataCache.getDataEntityType(obj.getString("id"));
            if (et != null) result.add(et);
        }

        return result;
    }

    /**
     * 递归提取实体字段列表
     */
    private List<FieldInfo> extractFields(MainEntityType entityType) {
        List<FieldInfo> fields = new ArrayList<FieldInfo>();
        String entityNumber = entityType.getName();
        // Falls back to the entity number when no display name is set. Both values are then passed
        // twice because top-level fields use the entity itself as their parent.
        String entityDisplayName = entityType.getDisplayName() != null
                ? entityType.getDisplayName().getLocaleValue()
                : entityNumber;

        String mainOrgKey = entityType.getMainOrg();
        collectFields(entityNumber, entityDisplayName, entityNumber, entityDisplayName,
                entityType.getProperties(), mainOrgKey, fields);

        return fields;
    }

    /**
     * Depth-first walk that appends to the shared fields list in property order, so entry fields
     * appear where their entry property sits. Entry properties produce no FieldInfo of their own;
     * they only recurse with a new parent path. Example: in entity ab_bill, entry "entry" gets
     * path "entry", and a nested entry "sub" inside it gets "entry.sub".
     */
    private void collectFields(String entityNumber, String entityName, String parent, String parentName,
                               DataEntityPropertyCollection props, String mainOrgKey, List<FieldInfo> fields) {
        for (IDataEntityProperty property : props) {
            if (property instanceof EntryProp) {
                EntryProp ep = (EntryProp) property;
                String entryKey = ep.getName();
                String entryDisplayName = safeDisplayName(ep.getDisplayName());
                // 分录子字段的父节点使用点分路径
                String entryPath = parent.equals(entityNumber) ? entryKey : parent + "." + entryKey;
                // Recurse into the entry row's properties; entity number and name stay fixed so
                // every nested field still reports its owning entity.
                DataEntityPropertyCollection subProps =
                        ep.getDynamicCollectionItemPropertyType().getProperties();
                collectFields(entityNumber, entityName, entryPath, entryDisplayName, subProps, mainOrgKey, fields);
                continue;
            }

            // 跳过名称含 _id 的内部字段
            if (property instanceof BasedataProp) {
                BasedataProp prop = (BasedataProp) property;
                // Any property whose name contains "_id" anywhere is skipped, in all three
                // branches, so such fields never reach the output or the main-org check.
                if (prop.getName().contains("_id")) continue;
                FieldInfo fi = buildFI(entityNumber, entityName, parent, parentName,
                        prop.getName(),
                        safeDisplayName(prop.getDisplayName()),
                        safePropertyTypeName(prop),
                        prop.getBaseEntityId());
                // 主组织字段匹配：支持顶层和点路径两种 mainOrgKey 格式
                String orgMatchPath = parent.equals(entityNumber) ? prop.getName() : parent + "." + prop.getName();
                // Matches either the full path or the bare name. Example: with main org key "org",
                // a field "org" under entry "entry" has path "entry.org" but still matches by bare
                // name.
                fi.setMainOrgField(orgMatchPath.equals(mainOrgKey) || prop.getName().equals(mainOrgKey));
                fillComboItems(fi, prop);
                fields.add(fi);
            } else if (property instanceof RefBillProp) {
                // Same handling as basedata, except the referenced id comes from getBillEntityId.
                RefBillProp prop = (RefBillProp) property;
                if (prop.getName().contains("_id")) continue;
                FieldInfo fi = buildFI(entityNumber, entityName, parent, parentName,
                        prop.getName(),
                        safeDisplayName(prop.getDisplayName()),
                        safePropertyTypeName(prop),
                        prop.getBillEntityId());
                // 主组织字段匹配：支持顶层和点路径两种 mainOrgKey 格式
                String orgMatchPath = parent.equals(entityNumber) ? prop.getName() : parent + "." + prop.getName();
                fi.setMainOrgField(orgMatchPath.equals(mainOrgKey) || prop.getName().equals(mainOrgKey));
                fillComboItems(fi, prop);
                fields.add(fi);
            } else {
                // 普通字段（含 ComboProp、MulComboProp、TextProp 等）
                if (property.getName().contains("_id")) continue;
                // Non-reference fields get a null refEntityId, which keeps them out of
                // queryOrgFields.
                FieldInfo fi = buildFI(entityNumber, entityName, parent, parentName,
                        property.getName(),
                        safeDisplayName(property.getDisplayName()),
                        safePropertyTypeName(property),
                        null);
                // 主组织字段匹配：支持顶层和点路径两种 mainOrgKey 格式
                String orgMatchPath = parent.equals(entityNumber) ? property.getName() : parent + "." + property.getName();
                fi.setMainOrgField(orgMatchPath.equals(mainOrgKey) || property.getName().equals(mainOrgKey));
                // Combo items are probed in every branch; fillComboItems leaves the list null when
                // the property offers none.
                fillComboItems(fi, property);
                fields.add(fi);
            }
        }
    }

    /**
     * Example: a TextProp, which matches no map entry, becomes "Text". A class name without the
     * "Prop" suffix is returned unchanged, and any exception yields an empty string.
     */
    private String safePropertyTypeName(IDataEntityProperty prop) {
        if (prop == null) return "";
        for (Map.Entry<Class<?>, String> entry : FIELD_TYPE_MAP.entrySet()) {
            if (entry.getKey().isInstance(prop)) return entry.getValue();
        }
        try {
            String simpleName = prop.getClass().getSimpleName();
            if (simpleName == null || simpleName.isEmpty()) return "";
            if (!simpleName.endsWith("Prop")) return simpleName;
            return simpleName.substring(0, simpleName.length() - 4);
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    private void fillComboItems(FieldInfo fi, IDataEntityProperty prop) {
        try {
            List<ValueMapItem> items = null;
            // ComboProp and MulComboProp are read directly. Any other type is probed by reflection
            // for a public getComboItems, and a missing method simply leaves items null.
            if (prop instanceof ComboProp) {
                items = ((ComboProp) prop).getComboItems();
            } else if (prop instanceof MulComboProp) {
                items = ((MulComboProp) prop).getComboItems();
            } else {
                // 尝试通过反射调用 getComboItems()
                try {
                    java.lang.reflect.Method getter = prop.getClass().getMethod("getComboItems");
                    // The cast is unchecked. If the list holds other element types, the
                    // ClassCastException appears in the loop below and is caught by the outer
                    // handler, which logs a warning and leaves comboItems null.
                    items = (List<ValueMapItem>) getter.invoke(prop);
                } catch (NoSuchMethodException ignored) { }
            }
            // An empty list is treated like null, so comboItems is never set to an empty list.
            if (items != null && !items.isEmpty()) {
                List<Map<String, String>> comboList = new ArrayList<Map<String, String>>(items.size());
                for (ValueMapItem item : items) {
                    Map<String, String> itemMap = new LinkedHashMap<String, String>();
                    itemMap.put("key", item.getValue());
                    // Items without a caption map to an empty string rather than null.
                    itemMap.put("value", item.getName() != null ? item.getName().getLocaleValue() : "");
                    comboList.add(itemMap);
                }
                fi.setComboItems(comboList);
            }
        } catch (Exception e) {
            LOG.warning("fillComboItems error for field " + fi.getFieldId() + ": " + e.getMessage());
        }
    }

    /**
     * Copies the values as given; the caller sets mainOrgField and comboItems afterwards.
     */
    private FieldInfo buildFI(String entityNumber, String entityName, String parent, String parentName,
                              String fieldId, String fieldName, String fieldType, String refEntityId) {
        FieldInfo fi = new FieldInfo();
        fi.setEntityNumber(entityNumber);
        fi.setEntityName(entityName);
        fi.setParent(parent);
        fi.setParentName(parentName);
        fi.setFieldId(fieldId);
        fi.setFieldName(fieldName);
        fi.setFieldType(fieldType);
        fi.setRefEntityId(refEntityId);
        return fi;
    }

    /**
     * 生成 Java String 常量类代码
     */
    private ConstResult buildConstCode(MainEntityType entityType) {
        // Example: entity number "ab_plan_bill" yields class name "AbPlanBillConst".
        String entityNumber = entityType.getName();
        String entityDisplayName = entityType.getDisplayName() != null
                ? entityType.getDisplayName().getLocaleValue()
                : entityNumber;

        // 类名 = 实体标识按下划线转驼峰 + "Const"
        String className = toCamelCase(entityNumber) + "Const";

        // 构建字段中文名 Map（desMap）与常量名→字段标识 Map（tagMap），均以常量名为键，
        // 不同分录下同标识的字段（如 seq）各得一个常量
        Map<String, String> desMap = new LinkedHashMap<String, String>();
        // Both maps are keyed by the upper-cased constant name and filled in step, so they hold
        // the same keys. tagMap drives output order, which is the order in which each name was
        // first inserted.
        Map<String, String> tagMap = new LinkedHashMap<String, String>();

        List<FieldInfo> fieldList = extractFields(entityType);
        for (FieldInfo fi : fieldList) {
            String fid = fi.getFieldId();
            String fname = fi.getFieldName();
            String parent = fi.getParent();
            String parentName = fi.getParentName();

            // A top-level field "qty" becomes QTY = "qty". An entry field "qty" under parent
            // "entry.sub" becomes ENTRY_SUB_QTY = "qty" with the comment "<entry name>_<field
            // name>"; the value is the bare field id, not the path.
            if (parent.equals(entityNumber)) {
                desMap.put(fid.toUpperCase(), fname);
                tagMap.put(fid.toUpperCase(), fid);
            } else {
                // 分录字段
                String parentForConst = parent.replace(".", "_");
                String entryConstName = (parentForConst + "_" + fid).toUpperCase();
                desMap.put(entryConstName, parentName + "_" + fname);
                tagMap.put(entryConstName, fid);
            }

            // For every field, a constant for its parent is written again. Top-level fields add
            // one named after the entity number with the entity number as value; entry fields add
            // one named after the underscored path with the dotted path as value. Re-putting keeps
            // the first position, so each parent constant sits right after the first field that
            // introduced it, while a later colliding name replaces the earlier value.
            String parentConstName = parent.equals(entityNumber) ? parent : parent.replace(".", "_");
            desMap.put(parentConstName.toUpperCase(), parentName);
            tagMap.put(parentConstName.toUpperCase(), parent);
        }

        // 生成代码
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n/* ").append(entityDisplayName).append(" */\n\n");
        // The generated class has no package or imports; each constant is preceded by a doc
        // comment taken from desMap.
        sb.append("public class ").append(className).append(" {\n");

        for (Map.Entry<String, String> entry : tagMap.entrySet()) {
            String constName = entry.getKey();
            String fid = entry.getValue();
            String comment = desMap.getOrDefault(constName, ResManager.loadKDString("无注释", "MetaFieldService_6", "mpscmm-msplan-webapi"));
            sb.append("\n  /** ").append(comment).append(" */\n");
            sb.append("  public static final String ").append(constName).append(" = \"").append(fid).append("\";\n");
        }

        sb.append("}\n");

        ConstResult cr = new ConstResult();
        cr.setEntityNumber(entityNumber);
        cr.setEntityName(entityDisplayName);
        cr.setClassName(className);
        cr.setCode(sb.toString());
        return cr;
    }

    /**
     * 安全取中/英文 displayName（兼容 LocaleString 和 String）
     */
    private String safeDisplayName(Object displayName) {
        // A String is returned unchanged. Any other object is asked for getLocaleValue by
        // reflection, and a null result becomes an empty string; an object lacking the method, or
        // failing in it, falls back to its toString.
        if (displayName == null) return "";
        try {
            if (displayName instanceof String) {
                return (String) displayName;
            }
            // 通过反射调用 getLocaleValue()，LocaleString 类型
            java.lang.reflect.Method m = displayName.getClass().getMethod("getLocaleValue");
            Object val = m.invoke(displayName);
            return val != null ? val.toString() : "";
        } catch (Exception e) {
            return displayName.toString();
        }
    }

    /**
     * 下划线转驼峰（每段首字母大写，其余小写）
     */
    private String toCamelCase(String input) {
        // Null or empty input is returned as is. Example: "ab__plan_Bill" splits into "ab", "",
        // "plan", "Bill"; the empty part is skipped and the result is "AbPlanBill". Digits pass
        // through unchanged.
        if (input == null || input.isEmpty()) return input;
        StringBuilder result = new StringBuilder();
        String[] parts = input.split("_");
        for (String part : parts) {
            if (part.isEmpty()) continue;
            char first = Character.toUpperCase(part.charAt(0));
            String rest = part.substring(1).toLowerCase();
            result.append(first).append(rest);
        }
        return result.toString();
    }
}
