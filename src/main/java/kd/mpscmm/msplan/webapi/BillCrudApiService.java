/*
 * Exposes HTTP POST endpoints under the msplan controller that save, view, query, copy, enable and
 * disable records of whatever BOS entity the caller names in entityNumber, plus one that reports
 * required and non-copyable fields from entity metadata. Each endpoint checks its arguments, finds
 * the record by id first and by number second, and answers with CustomApiResult.fail and a code of
 * 400, 404 or 500 instead of throwing; any exception is caught and returned as a 500. Incoming
 * JSON passes through parseJsonParam and then setFieldsFromJson, which sends arrays to entry rows
 * and objects to basedata references loaded by loadRefObject. Writes go through
 * OperationServiceHelper.executeOperate. On failure, the operation message is merged with the
 * ResourceCheckUtils detail and cleaned before it is returned.
 */
package kd.mpscmm.msplan.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 通用单据增删改API服务
 * <p>
 * 提供对BOS任意实体的通用CRUD操作：
 * 1. saveBill — 新增/修改单据（传入entityNumber和data，有id则修改，无id则新增）
 * 2. viewBill — 根据id/number查询单据，原样输出BOS实体结构
 * 3. queryBill — 根据自定义语句查询单据，只输出直接实体字段
 * 4. enableBill — 根据id/number启用单据
 * 5. disableBill — 根据id/number禁用单据
 */
@ApiController(value = "msplan", desc = "Bill CRUD Operations")
public class BillCrudApiService implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Log log = LogFactory.getLog(BillCrudApiService.class);

    /**
     * 保存单据（新增/修改）
     * <p>
     * 有id → 修改已有单据
     * 无id有number → 按number查找，找到则修改，否则新增
     * 都没有 → 新增单据
     */
    @ApiPostMapping("saveBill")
    public CustomApiResult<Map<String, Object>> saveBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("data") String data) {
        // Every failure below ends in the catch at the end and becomes a 500 carrying the
        // exception message, including the RuntimeException that setBasedataField or
        // setEntryFields throw for an unresolved reference or an unknown entry.
        try {
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillCrudApiService_0", "mpscmm-msplan-webapi"));
            }
            if (StringUtils.isBlank(data)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("数据(data)不能为空", "BillCrudApiService_1", "mpscmm-msplan-webapi"));
            }

            // parseJsonParam returns null both for malformed text and for valid JSON that is not
            // an object, such as an array, so both cases get this 400.
            JSONObject dataJson = parseJsonParam(data);
            if (dataJson == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString("data格式错误，请传入合法的JSON", "BillCrudApiService_2", "mpscmm-msplan-webapi"));
            }

            // The metadata lookup checks that entityNumber is valid and also supplies the property
            // map that setFieldsFromJson uses to tell basedata fields and entries apart.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString("无效的实体编码: %s", "BillCrudApiService_3", "mpscmm-msplan-webapi"), entityNumber));
            }

            // id is used only to find the record, because setFieldsFromJson skips it. number is
            // also written back onto the bill by setFieldsFromJson as an ordinary field.
            String id = dataJson.getString("id");
            String number = dataJson.getString("number");
            DynamicObject bill;
            boolean isNew;

            // A non-blank id must match an existing record or the call fails with 404. Otherwise a
            // non-blank number acts as an upsert key: a match is updated, and no match creates a
            // new record with that number. With neither, a new record is created. number is not
            // trimmed here, so " A01" is searched for and stored with its leading space.
            if (StringUtils.isNotBlank(id)) {
                bill = BusinessDataServiceHelper.loadSingle(id, entityNumber);
                if (bill == null) {
                    return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到ID对应的单据: %s", "BillCrudApiService_4", "mpscmm-msplan-webapi"), id));
                }
                isNew = false;
            } else if (StringUtils.isNotBlank(number)) {
                bill = BusinessDataServiceHelper.loadSingle(entityNumber,
                        new QFilter[]{new QFilter("number", "=", number)});
                if (bill != null) {
                    isNew = false;
                } else {
                    // The new record exists only in memory until the save operation below runs.
                    bill = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                    bill.set("number", number);
                    isNew = true;
                }
            } else {
                bill = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                isNew = true;
            }

            // Caller fields are applied after the record is loaded or created, so they overwrite
            // stored values. A non-empty entry array in the JSON replaces the whole entry
            // collection rather than merging rows.
            setFieldsFromJson(bill, dataJson, entityType);

            // Rejections from the save operation come back through opResult.isSuccess() and are
            // handled in the branch below.
            OperationResult opResult = OperationServiceHelper.executeOperate(
                    "save", entityNumber, new DynamicObject[]{bill});

            Map<String, Object> result = new HashMap<>(8);
            // The id is read after the save attempt. String.valueOf turns a missing id into the
            // text "null" rather than a JSON null.
            result.put("id", String.valueOf(bill.get("id")));
            result.put("number", safeGetString(bill, "number"));
            result.put("isNew", isNew);

            if (opResult.isSuccess()) {
                result.put("message", isNew ? ResManager.loadKDString("新增成功", "BillCrudApiService_5", "mpscmm-msplan-webapi") : ResManager.loadKDString("修改成功", "BillCrudApiService_6", "mpscmm-msplan-webapi"));
                return CustomApiResult.success(result);
            } else {
                // Message merge example: getMessage "Save failed" with detail "Name is required"
                // gives "Save failed | Name is required". A blank detail, or one identical to the
                // message, leaves the message unchanged, and a blank message is replaced by the
                // detail alone.
                String errMsg = opResult.getMessage();
                // 从操作结果中提取更详细的错误信息
                String detailMsg = ResourceCheckUtils.getErrorMsg(opResult);
                if (StringUtils.isNotBlank(detailMsg) && !detailMsg.equals(errMsg)) {
                    errMsg = StringUtils.isBlank(errMsg) ? detailMsg : errMsg + " | " + detailMsg;
                }
                log.error("saveBill [{}] failed: {}", entityNumber, errMsg);
                // The raw merged text goes to the log; only the cleaned text is returned to the
                // caller.
                String cleanedMsg = cleanErrorMsg(errMsg);
                result.put("message", String.format(ResManager.loadKDString("保存失败: %s", "BillCrudApiService_7", "mpscmm-msplan-webapi"), cleanedMsg));
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString("保存失败: %s", "BillCrudApiService_7", "mpscmm-msplan-webapi"), cleanedMsg));
            }

        } catch (Exception e) {
            log.error("saveBill [" + entityNumber + "] error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("保存失败: %s", "BillCrudApiService_7", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 查看单据（原样输出BOS实体结构）
     */
    @ApiPostMapping("viewBill")
    public CustomApiResult<Map<String, Object>> viewBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("id") String id,
            @ApiParam("number") String number) {
        try {
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillCrudApiService_0", "mpscmm-msplan-webapi"));
            }
            // Either identifier is enough.
            if (StringUtils.isBlank(id) && StringUtils.isBlank(number)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("id或number至少提供一个", "BillCrudApiService_8", "mpscmm-msplan-webapi"));
            }

            DynamicObject bill;
            // A non-blank id wins even when number is also sent. number is trimmed before the
            // equality filter.
            if (StringUtils.isNotBlank(id)) {
                bill = BusinessDataServiceHelper.loadSingle(id, entityNumber);
            } else {
                bill = BusinessDataServiceHelper.loadSingle(entityNumber,
                        new QFilter[]{new QFilter("number", "=", number.trim())});
            }

            if (bill == null) {
                return CustomApiResult.fail("404", ResManager.loadKDString("未找到对应的单据", "BillCrudApiService_9", "mpscmm-msplan-webapi"));
            }

            // The record is serialized with the platform serializer and then reparsed by fastjson,
            // so the response is a generic JSON tree that keeps the BOS structure of entries and
            // references.
            String jsonStr = SerializationUtils.toJsonString(bill);
            return CustomApiResult.success(JSON.parseObject(jsonStr));

        } catch (Exception e) {
            log.error("viewBill [" + entityNumber + "] error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("查看单据失败: %s", "BillCrudApiService_10", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 查询单据列表（输出直接实体字段）
     */
    @ApiPostMapping("queryBill")
    public CustomApiResult<Map<String, Object>> queryBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("filterString") String filterString,
            @ApiParam("fieldKeys") String fieldKeys,
            @ApiParam("top") String top) {
        try {
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillCrudApiService_0", "mpscmm-msplan-webapi"));
            }

            // Without fieldKeys the query asks for id, number, name and status.
            if (StringUtils.isBlank(fieldKeys)) {
                fieldKeys = "id,number,name,status";
            }

            // top defaults to 100, a non-numeric top silently keeps 100, and anything above 2000
            // is cut to 2000. For example, top="5000" returns at most 2000 rows and top="abc" at
            // most 100. Only the upper bound is enforced here.
            int limit = 100;
            if (StringUtils.isNotBlank(top)) {
                try {
                    limit = Integer.parseInt(top.trim());
                } catch (NumberFormatException ignored) {
                }
            }
            if (limit > 2000) {
                limit = 2000;
            }

            // Conditions the parser cannot read are dropped, and a parse exception yields no
            // filters at all. The query then runs with whatever filters remain, possibly none, up
            // to the limit.
            QFilter[] filters = parseFilterString(filterString);

            DynamicObjectCollection results = QueryServiceHelper.query(
                    entityNumber, fieldKeys, filters, null, limit);

            List<Map<String, Object>> dataList = new ArrayList<>(results.size());
            // The comma list is split again to read each column back. Keys are trimmed for lookup
            // and output, while the untrimmed string was passed to the query. Each value is
            // returned as its toString text; nulls stay null.
            String[] keys = fieldKeys.split(",");
            for (DynamicObject row : results) {
                Map<String, Object> map = new LinkedHashMap<>(keys.length);
                for (String key : keys) {
                    String k = key.trim();
                    Object val = row.get(k);
                    map.put(k, val != null ? val.toString() : null);
                }
                dataList.add(map);
            }

            Map<String, Object> result = new HashMap<>(4);
            result.put("data", dataList);
            // count is the number of rows returned after the limit, not the total number of
            // matching records.
            result.put("count", dataList.size());
            return CustomApiResult.success(result);

        } catch (Exception e) {
            log.error("queryBill [" + entityNumber + "] error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("查询失败: %s", "BillCrudApiService_11", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 获取单据表单必填字段及不可复制字段信息（元数据查询）
     */
    @ApiPostMapping("getFormFieldMeta")
    public CustomApiResult<Map<String, Object>> getFormFieldMeta(
            @ApiParam("entityNumber") String entityNumber) {
        try {
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillCrudApiService_0", "mpscmm-msplan-webapi"));
            }

            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString("无效的实体编码: %s", "BillCrudApiService_3", "mpscmm-msplan-webapi"), entityNumber));
            }

            List<Map<String, String>> mustInputFields = new ArrayList<>();
            List<Map<String, String>> notCopyableFields = new ArrayList<>();

            // 遍历主实体字段
            collectFieldMeta(entityType.getProperties(), null, mustInputFields, notCopyableFields);

            // 遍历所有子实体
            Map<String, EntityType> allEntities = entityType.getAllEntities();
            // The key equal to the main entity's own name is skipped, because the main fields were
            // already collected above without a prefix. Fields of every other entity are reported
            // with the entity key as a prefix, for example entryentity.qty.
            if (allEntities != null) {
                for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                    // 跳过主实体本身
                    String entryKey = entry.getKey();
                    EntityType entryType = entry.getValue();
                    if (entryKey.equals(entityType.getName())) {
                        continue;
                    }
                    collectFieldMeta(entryType.getProperties(), entryKey, mustInputFields, notCopyableFields);
                }
            }

            // A field can appear in both lists, because required and copyable are checked
            // independently.
            Map<String, Object> result = new HashMap<>(4);
            result.put("mustInputFields", mustInputFields);
            result.put("notCopyableFields", notCopyableFields);
            return CustomApiResult.success(result);

        } catch (Exception e) {
            log.error("getFormFieldMeta [" + entityNumber + "] error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("查询元数据失败: %1$s", "BillCrudApiService_15", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 复制单据（深度复制后保存，返回新单据id）
     */
    @ApiPostMapping(value = "copyBill", methodParamNames = {"entityNumber", "id", "number", "overrideData"})
    public CustomApiResult<Map<String, Object>> copyBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("id") String id,
            @ApiParam("number") String number,
            @ApiParam("overrideData") String overrideData) {
        try {
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillCrudApiService_0", "mpscmm-msplan-webapi"));
            }
            if (StringUtils.isBlank(id) && StringUtils.isBlank(number)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("id或number至少提供一个", "BillCrudApiService_8", "mpscmm-msplan-webapi"));
            }

            // 获取实体类型
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString("无效的实体编码: %s", "BillCrudApiService_3", "mpscmm-msplan-webapi"), entityNumber));
            }

            // 查找源单据
            DynamicObject source;
            // Same lookup rule as viewBill: id first, otherwise the trimmed number.
            if (StringUtils.isNotBlank(id)) {
                source = BusinessDataServiceHelper.loadSingle(id, entityNumber);
            } else {
                source = BusinessDataServiceHelper.loadSingle(entityNumber,
                        new QFilter[]{new QFilter("number", "=", number.trim())});
            }
            if (source == null) {
                return CustomApiResult.fail("404", ResManager.loadKDString("未找到对应的单据", "BillCrudApiService_9", "mpscmm-msplan-webapi"));
            }

            // 深度克隆源单据
            CloneUtils cloneUtils = new CloneUtils(true, true);
            // The copy is made from a clone, so the loaded source object stays unchanged and can
            // still supply sourceId and sourceNumber at the end.
            DynamicObject newBill = (DynamicObject) cloneUtils.clone(source);

            // 清除不可复制字段值
            Set<String> notCopyableMainKeys = collectNotCopyableKeys(entityType.getProperties());
            // Only top-level fields flagged non-copyable are cleared; flags on entry fields are
            // not consulted here. Keys ending in _id are skipped. A set that fails is logged at
            // debug and ignored, so one field cannot abort the copy.
            for (String fieldKey : notCopyableMainKeys) {
                if (!fieldKey.endsWith("_id")) {
                    try {
                        newBill.set(fieldKey, null);
                    } catch (Exception ex) {
                        log.debug("clearNotCopyable skip [{}]: {}", fieldKey, ex.getMessage());
                    }
                }
            }

            // 编号自动生成：源编号（为空时用COPY）+ "_" + 当前时间戳
            String srcNumber = safeGetString(source, "number");
            // Example: source number PO001 gives PO001_ followed by the current epoch
            // milliseconds. A blank or missing source number gives COPY_ followed by the
            // milliseconds.
            String newNumber = (StringUtils.isBlank(srcNumber) ? "COPY" : srcNumber) + "_" + System.currentTimeMillis();
            // safeSet ignores a failed set, so the copy still goes ahead for entities where number
            // cannot be set.
            safeSet(newBill, "number", newNumber);
            // 名称：只在为空时才设置
            String curName = safeGetString(newBill, "name");
            // The cloned name is kept unless it is blank, either because it was non-copyable and
            // cleared above or because it was empty in the source. In that case the source name
            // gets a _copy suffix (Steel becomes Steel_copy), or the new number is used when the
            // source name is blank too.
            if (StringUtils.isBlank(curName)) {
                String srcName = safeGetString(source, "name");
                safeSet(newBill, "name", StringUtils.isBlank(srcName) ? newNumber : srcName + "_copy");
            }

            // 重置状态相关字段
            safeSet(newBill, "enable", 1);
            // The copy always starts with enable 1 and status A, whatever the source held.
            // Entities where these fields cannot be set are left alone by safeSet.
            safeSet(newBill, "status", "A");

            // 重置创建人（实体若有creator字段则取当前登录用户）
            long currUserId = RequestContext.getOrCreate().getCurrUserId();
            // A user id that is zero or negative leaves the cloned creator value in place.
            if (currUserId > 0) {
                safeSet(newBill, "creator", currUserId);
            }

            // 合并调用方传入的 overrideData
            JSONObject overrideJson = null;
            // overrideData is applied after the generated number, name and state, so the caller
            // can replace any of them. creator and id cannot be overridden because
            // setFieldsFromJson skips them, and a non-empty entry array replaces the cloned entry
            // rows entirely. Bad overrideData fails before anything is saved.
            if (StringUtils.isNotBlank(overrideData)) {
                overrideJson = parseJsonParam(overrideData);
                if (overrideJson == null) {
                    return CustomApiResult.fail("400", ResManager.loadKDString("overrideData格式错误，请传入合法的JSON", "BillCrudApiService_27", "mpscmm-msplan-webapi"));
                }
                setFieldsFromJson(newBill, overrideJson, entityType);
            }

            // 清除分录行的entryreplacegroup
            clearEntryReplaceGroup(newBill, entityType);

            // 保存新单据
            OperationResult opResult = OperationServiceHelper.executeOperate(
                    "save", entityNumber, new DynamicObject[]{newBill});

            Map<String, Object> result = new HashMap<>(8);
            result.put("sourceId", String.valueOf(source.get("id")));
            result.put("sourceNumber", safeGetString(source, "number"));
            result.put("id", String.valueOf(newBill.get("id")));
            result.put("number", safeGetString(newBill, "number"));

            if (opResult.isSuccess()) {
                result.put("message", ResManager.loadKDString("复制并保存成功", "BillCrudApiService_17", "mpscmm-msplan-webapi"));
                return CustomApiResult.success(result);
            } else {
                // Same message merge as in saveBill.
                String errMsg = opResult.getMessage();
                String detailMsg = ResourceCheckUtils.getErrorMsg(opResult);
                if (StringUtils.isNotBlank(detailMsg) && !detailMsg.equals(errMsg)) {
                    errMsg = StringUtils.isBlank(errMsg) ? detailMsg : errMsg + " | " + detailMsg;
                }
                log.error("copyBill save [{}] failed: {}", entityNumber, errMsg);
                String cleanedMsg = cleanErrorMsg(errMsg);
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString("复制保存失败: %s", "BillCrudApiService_18", "mpscmm-msplan-webapi"), cleanedMsg));
            }

        } catch (Exception e) {
            log.error("copyBill [" + entityNumber + "] error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("复制失败: %1$s", "BillCrudApiService_16", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 启用单据
     */
    @ApiPostMapping("enableBill")
    public CustomApiResult<Map<String, Object>> enableBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("id") String id,
            @ApiParam("number") String number) {
        try {
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillCrudApiService_0", "mpscmm-msplan-webapi"));
            }
            if (StringUtils.isBlank(id) && StringUtils.isBlank(number)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("id或number至少提供一个", "BillCrudApiService_8", "mpscmm-msplan-webapi"));
            }

            // 检查实体是否有enable字段
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString("无效的实体编码: %s", "BillCrudApiService_3", "mpscmm-msplan-webapi"), entityNumber));
            }
            // Only a top-level property named enable qualifies. The check runs before any record
            // is loaded.
            if (!entityType.getProperties().containsKey("enable")) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString("实体[%1$s]不支持启用操作(无enable字段)", "BillCrudApiService_19", "mpscmm-msplan-webapi"), entityNumber));
            }

            DynamicObject bill;
            if (StringUtils.isNotBlank(id)) {
                bill = BusinessDataServiceHelper.loadSingle(id, entityNumber);
            } else {
                bill = BusinessDataServiceHelper.loadSingle(entityNumber,
                        new QFilter[]{new QFilter("number", "=", number.trim())});
            }
            if (bill == null) {
                return CustomApiResult.fail("404", ResManager.loadKDString("未找到对应的单据", "BillCrudApiService_9", "mpscmm-msplan-webapi"));
            }

            // 幂等性检查：已处于启用状态则直接返回成功
            Object enableVal = bill.get("enable");
            // The value is compared as text, so a stored "1" or a numeric 1 both count as already
            // enabled and return success without running the operation. Null or any other value
            // goes on to the enable operation.
            if (enableVal != null && "1".equals(String.valueOf(enableVal))) {
                Map<String, Object> result = new HashMap<>(8);
                result.put("id", String.valueOf(bill.get("id")));
                result.put("number", bill.getString("number"));
                result.put("message", ResManager.loadKDString("单据已处于可用状态，无需重复启用", "BillCrudApiService_20", "mpscmm-msplan-webapi"));
                return CustomApiResult.success(result);
            }

            OperationResult opResult = OperationServiceHelper.executeOperate(
                    "enable", entityNumber, new DynamicObject[]{bill});

            Map<String, Object> result = new HashMap<>(8);
            result.put("id", String.valueOf(bill.get("id")));
            result.put("number", bill.getString("number"));

            if (opResult.isSuccess()) {
                result.put("message", ResManager.loadKDString("启用成功", "BillCrudApiService_25", "mpscmm-msplan-webapi"));
                return CustomApiResult.success(result);
            } else {
                // Same message merge as in saveBill.
                String errMsg = opResult.getMessage();
                String detailMsg = ResourceCheckUtils.getErrorMsg(opResult);
                if (StringUtils.isNotBlank(detailMsg) && !detailMsg.equals(errMsg)) {
                    errMsg = StringUtils.isBlank(errMsg) ? detailMsg : errMsg + " | " + detailMsg;
                }
                log.error("enableBill [{}] failed: {}", entityNumber, errMsg);
                String cleanedMsg = cleanErrorMsg(errMsg);
                result.put("message", String.format(ResManager.loadKDString("启用失败: %1$s", "BillCrudApiService_26", "mpscmm-msplan-webapi"), cleanedMsg));
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString("启用失败: %1$s", "BillCrudApiService_26", "mpscmm-msplan-webapi"), cleanedMsg));
            }

        } catch (Exception e) {
            log.error("enableBill [" + entityNumber + "] error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("启用失败: %1$s", "BillCrudApiService_26", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 禁用单据
     */
    @ApiPostMapping("disableBill")
    public CustomApiResult<Map<String, Object>> disableBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("id") String id,
            @ApiParam("number") String number) {
        try {
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillCrudApiService_0", "mpscmm-msplan-webapi"));
            }
            if (StringUtils.isBlank(id) && StringUtils.isBlank(number)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("id或number至少提供一个", "BillCrudApiService_8", "mpscmm-msplan-webapi"));
            }

            // 检查实体是否有enable字段
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString("无效的实体编码: %s", "BillCrudApiService_3", "mpscmm-msplan-webapi"), entityNumber));
            }
            // Same precondition as enableBill: the entity must have a top-level enable property.
            if (!entityType.getProperties().containsKey("enable")) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString("实体[%1$s]不支持禁用操作(无enable字段)", "BillCrudApiService_21", "mpscmm-msplan-webapi"), entityNumber));
            }

            DynamicObject bill;
            if (StringUtils.isNotBlank(id)) {
                bill = BusinessDataServiceHelper.loadSingle(id, entityNumber);
            } else {
                bill = BusinessDataServiceHelper.loadSingle(entityNumber,
                        new QFilter[]{new QFilter("number", "=", number.trim())});
            }
            if (bill == null) {
                return CustomApiResult.fail("404", ResManager.loadKDString("未找到对应的单据", "BillCrudApiService_9", "mpscmm-msplan-webapi"));
            }

            // 幂等性检查：已处于禁用状态则直接返回成功
            Object enableVal = bill.get("enable");
            // A text form of "0" means the record is already disabled and returns success without
            // running disable. Null or any other value, including "1", goes on to the operation.
            if (enableVal != null && "0".equals(String.valueOf(enableVal))) {
                Map<String, Object> result = new HashMap<>(8);
                result.put("id", String.valueOf(bill.get("id")));
                result.put("number", bill.getString("number"));
                result.put("message", ResManager.loadKDString("单据已处于禁用状态，无需重复禁用", "BillCrudApiService_22", "mpscmm-msplan-webapi"));
                return CustomApiResult.success(result);
            }

            OperationResult opResult = OperationServiceHelper.executeOperate(
                    "disable", entityNumber, new DynamicObject[]{bill});

            Map<String, Object> result = new HashMap<>(8);
            result.put("id", String.valueOf(bill.get("id")));
            result.put("number", bill.getString("number"));

            if (opResult.isSuccess()) {
                result.put("message", ResManager.loadKDString("禁用成功", "BillCrudApiService_23", "mpscmm-msplan-webapi"));
                return CustomApiResult.success(result);
            } else {
                // Same message merge as in saveBill.
                String errMsg = opResult.getMessage();
                String detailMsg = ResourceCheckUtils.getErrorMsg(opResult);
                if (StringUtils.isNotBlank(detailMsg) && !detailMsg.equals(errMsg)) {
                    errMsg = StringUtils.isBlank(errMsg) ? detailMsg : errMsg + " | " + detailMsg;
                }
                log.error("disableBill [{}] failed: {}", entityNumber, errMsg);
                String cleanedMsg = cleanErrorMsg(errMsg);
                result.put("message", String.format(ResManager.loadKDString("禁用失败: %1$s", "BillCrudApiService_24", "mpscmm-msplan-webapi"), cleanedMsg));
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString("禁用失败: %1$s", "BillCrudApiService_24", "mpscmm-msplan-webapi"), cleanedMsg));
            }

        } catch (Exception e) {
            log.error("disableBill [" + entityNumber + "] error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("禁用失败: %1$s", "BillCrudApiService_24", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 从JSON对象设置主表和分录字段值
     * 支持基础资料字段(对象格式 {"id":"xxx"} 或 {"number":"xxx"})
     */
    private void setFieldsFromJson(DynamicObject obj, JSONObject dataJson, MainEntityType entityType) {
        // 以下元数据字段不从JSON赋值
        Set<String> skipFields = new HashSet<>(Arrays.asList(
                "id", "creator", "modifier", "createtime", "modifytime",
                "auditdate", "billstatus", "auditor"
        ));

        // The skip list is checked first, so id, creator, modifier, the time fields, auditor,
        // auditdate and billstatus are never written from JSON, whatever shape they have.
        // Remaining keys are dispatched by value type: arrays go to entry rows, objects to
        // references or dotted sub-fields, and everything else is set as is.
        for (String key : dataJson.keySet()) {
            if (skipFields.contains(key)) {
                continue;
            }
            Object value = dataJson.get(key);
            // A JSON null is skipped rather than written, so this path cannot clear a field;
            // sending null leaves the stored value unchanged.
            if (value == null) {
                continue;
            }

            if (value instanceof JSONArray) {
                setEntryFields(obj, key, (JSONArray) value, entityType);
            } else if (value instanceof JSONObject) {
                setBasedataField(obj, key, (JSONObject) value, entityType);
            } else {
                // Strings, numbers and booleans are passed through with the Java types fastjson
                // produced. Any conversion to the field's type is left to DynamicObject.set.
                obj.set(key, value);
            }
        }
    }

    /**
     * 设置基础资料字段（支持对象引用格式 {"id":"xxx"} 或 {"number":"xxx"}）
     * 如果字段不是基础资料属性，则按 字段.子字段 逐项赋值
     */
    private void setBasedataField(DynamicObject obj, String fieldName, JSONObject refJson, MainEntityType entityType) {
        String refNumber = refJson.getString("number");
        String refId = refJson.getString("id");
        // An object with neither id nor number is ignored entirely, even for a field that is not
        // basedata, so {"x":1} under any key has no effect.
        if (StringUtils.isBlank(refNumber) && StringUtils.isBlank(refId)) {
            // 不含id/number时忽略
            return;
        }

        // 获取基础资料实体类型
        IDataEntityProperty prop = entityType.getProperties().get(fieldName);
        // Only main-entity properties are looked up here; entry fields go through
        // setEntryRowBasedataField. A basedata reference is loaded from the entity its property
        // points to. A miss throws, and the endpoint returns it as a 500 naming the field, the
        // entity id, the number and the id.
        if (prop instanceof BasedataProp) {
            String refEntityId = ((BasedataProp) prop).getBaseEntityId();
            DynamicObject refObj = loadRefObject(refEntityId, refId, refNumber);
            if (refObj == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString(
                        "基础资料引用未找到, 字段[%1$s]: entityId=%2$s, number=%3$s, id=%4$s", "BillCrudApiService_12", "mpscmm-msplan-webapi"),
                        fieldName, refEntityId, refNumber, refId));
            }
            obj.set(fieldName, refObj);
        } else {
            // 非基础资料属性，按 字段.子字段 逐项赋值
            for (String subKey : refJson.keySet()) {
                // For other properties, every key of the object, including id and number, is
                // written as fieldName.subKey. For example, {"number":"N1"} under org sets
                // org.number to N1.
                obj.set(fieldName + "." + subKey, refJson.get(subKey));
            }
        }
    }

    /**
     * 设置分录字段值
     * 先清空分录行集合，再根据JSON对象数组创建新行
     * 处理分录行中的基础资料字段引用
     */
    private void setEntryFields(DynamicObject obj, String entryKey, JSONArray entryArr, MainEntityType entityType) {
        // An empty or missing array returns before clear(), so sending [] leaves existing entry
        // rows intact. Any non-empty array replaces them all.
        if (entryArr == null || entryArr.isEmpty()) {
            return;
        }

        // A key whose collection comes back null is reported as a nonexistent entry and aborts the
        // request.
        DynamicObjectCollection entries = obj.getDynamicObjectCollection(entryKey);
        if (entries == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString(
                    "分录集合[%s]在实体上不存在", "BillCrudApiService_13", "mpscmm-msplan-webapi"), entryKey));
        }
        // Rows are rebuilt from scratch. Incoming id and entryid are skipped below, so existing
        // rows are never matched or updated in place; every row is added as new.
        entries.clear();

        // 获取分录行的字段类型映射（用于区分基础资料和文本字段）
        IDataEntityProperty entryProp = entityType.getProperties().get(entryKey);
        Map<String, IDataEntityProperty> subProps = null;
        // The entry's item properties are indexed by name for setEntryRowBasedataField. If the key
        // is not an EntryProp, subProps stays null and that method falls back to the row's own
        // type.
        if (entryProp instanceof EntryProp) {
            subProps = new HashMap<>();
            for (IDataEntityProperty sp : ((EntryProp) entryProp).getDynamicCollectionItemPropertyType().getProperties()) {
                subProps.put(sp.getName(), sp);
            }
        }

        for (int i = 0; i < entryArr.size(); i++) {
            JSONObject rowJson = entryArr.getJSONObject(i);
            // A null element is skipped without adding a row.
            if (rowJson == null) {
                continue;
            }
            DynamicObject row = entries.addNew();
            for (String key : rowJson.keySet()) {
                if ("id".equals(key) || "entryid".equals(key)) {
                    continue;
                }

                Object value = rowJson.get(key);
                if (value == null) {
                    continue;
                }

                if (value instanceof JSONObject) {
                    // 分录行中的值是JSON对象，可能是基础资料引用
                    setEntryRowBasedataField(row, key, (JSONObject) value, subProps);
                } else if (value instanceof JSONArray) {
                    // 分录行中又套了子分录数组，暂不支持
                    log.info("分录[{}]中的嵌套子分录[{}]暂不支持，已跳过", entryKey, key);
                } else {
                    // Plain values are set on the row with no skip list, so only id and entryid
                    // are kept out at entry level.
                    row.set(key, value);
                }
            }
        }
    }

    /**
     * 设置分录行内的基础资料字段（非基础资料属性时不处理）
     */
    private void setEntryRowBasedataField(DynamicObject row, String fieldName, JSONObject refJson, Map<String, IDataEntityProperty> subProps) {
        String refNumber = refJson.getString("number");
        String refId = refJson.getString("id");
        // As on the main entity, an object without id or number is ignored.
        if (StringUtils.isBlank(refNumber) && StringUtils.isBlank(refId)) {
            // 不含id/number时忽略
            return;
        }

        // 在分录条目上查找字段元数据，用来判断是否为基础资料引用
        IDataEntityProperty prop = null;
        // Entry item metadata is tried first and the row's runtime type second, so the lookup
        // still works when the entry key was not an EntryProp.
        if (subProps != null) {
            prop = subProps.get(fieldName);
        }
        if (prop == null) {
            prop = row.getDataEntityType().getProperties().get(fieldName);
        }

        // A non-basedata or unknown field holding an object is silently ignored here, rather than
        // written as dotted sub-fields as on the main entity. A reference that cannot be loaded
        // throws and aborts the request. The message shows only the field and number, so a
        // reference sent by id alone shows number=null.
        if (prop instanceof BasedataProp) {
            String refEntityId = ((BasedataProp) prop).getBaseEntityId();
            DynamicObject refObj = loadRefObject(refEntityId, refId, refNumber);
            if (refObj == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString(
                        "分录基础资料引用未找到, 字段[%1$s]: number=%2$s", "BillCrudApiService_14", "mpscmm-msplan-webapi"),
                        fieldName, refNumber));
            }
            row.set(fieldName, refObj);
        }
    }

    /**
     * 清除所有子表行的entryreplacegroup字段。
     * 从MainEntityType.getAllEntities()遍历所有子表集合，清除entryreplacegroup字段。
     */
    private void clearEntryReplaceGroup(DynamicObject bill, MainEntityType entityType) {
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        // A null entity map means there is nothing to clear.
        if (allEntities == null) {
            return;
        }
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            String entryKey = entry.getKey();
            // The main entity itself is skipped; every other entity key is treated as a collection
            // on the bill.
            if (entryKey.equals(entityType.getName())) {
                continue;
            }
            DynamicObjectCollection entryCol;
            // Any entity key that the bill cannot resolve as a collection is skipped, whether the
            // lookup throws or returns null.
            try {
                entryCol = bill.getDynamicObjectCollection(entryKey);
            } catch (Exception ex) {
                continue;
            }
            if (entryCol == null) {
                continue;
            }
            for (DynamicObject row : entryCol) {
                try {
                    // A row that rejects the set is logged at debug, and the loop moves on to the
                    // next row.
                    row.set("entryreplacegroup", null);
                } catch (Exception ex) {
                    log.debug("clearEntryReplaceGroup skip [{}]: {}", entryKey, ex.getMessage());
                }
            }
        }
    }

    /**
     * 加载基础资料引用对象
     * 优先按id查找，其次按number查找
     */
    private DynamicObject loadRefObject(String refEntityId, String refId, String refNumber) {
        // A basedata property with no target entity yields null, which the callers report as a
        // missing reference.
        if (StringUtils.isBlank(refEntityId)) {
            return null;
        }
        // id takes precedence: when both are sent, number is not used, and an id lookup that finds
        // nothing is not retried by number.
        if (StringUtils.isNotBlank(refId)) {
            return BusinessDataServiceHelper.loadSingle(refId, refEntityId);
        } else if (StringUtils.isNotBlank(refNumber)) {
            return BusinessDataServiceHelper.loadSingle(refEntityId,
                    new QFilter[]{new QFilter("number", "=", refNumber)});
        }
        return null;
    }

    /**
     * 解析自定义查询语句为QFilter数组
     * <p>
     * 支持的格式：
     * "year = 2026 AND name like '产%' AND id in ('202603671','202603681')"
     * "id = '2068382033896691712'"
     * <p>
     * 支持的操作符：= != > < >= <= IN LIKE
     */
    private QFilter[] parseFilterString(String filterString) {
        // Blank input means no filters, so queryBill then runs unfiltered.
        if (StringUtils.isBlank(filterString)) {
            return new QFilter[0];
        }
        try {
            List<QFilter> filters = new ArrayList<>();
            // 按 AND 拆分条件（忽略大小写），引号内的 AND 属于值，不拆分
            String[] conditions = filterString.split("(?i)\\s+AND\\s+(?=(?:[^']*'[^']*')*[^']*$)");
            // The lookahead accepts an AND only when an even number of single quotes follows it,
            // that is, when the AND lies outside a quoted value. Example: name = 'A AND B' AND
            // year = 2026 splits into name = 'A AND B' and year = 2026. Only AND is treated as a
            // joiner.
            for (String cond : conditions) {
                String trimmed = cond.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                // A condition that matches no operator returns null and is dropped without notice,
                // so the other conditions still apply.
                QFilter filter = parseSingleCondition(trimmed);
                if (filter != null) {
                    filters.add(filter);
                }
            }
            return filters.toArray(new QFilter[0]);
        } catch (Exception e) {
            // Any exception discards every condition parsed so far and returns an empty array.
            log.warn("parseFilterString failed: {}", e.getMessage());
            return new QFilter[0];
        }
    }

    /**
     * 解析单个条件表达式
     */
    private QFilter parseSingleCondition(String condition) {
        // 按操作符优先级解析（长操作符优先避免部分匹配）
        String[][] operators = {
                {"!=", "!="},
                {">=", ">="},
                {"<=", "<="},
                {">", ">"},
                {"<", "<"},
                {"=", "="},
        };

        // 先检查 LIKE
        Matcher likeMatcher = Pattern.compile("(.+?)\\s+(?i)LIKE\\s+(.+)").matcher(condition);
        // LIKE is tried first, against the whole condition. The (?i) flag sits after the field
        // group, so only the keyword is case-insensitive. Example: name like '产%' gives field
        // name, operator like and value 产% with quotes stripped; wildcards are passed exactly as
        // written.
        if (likeMatcher.matches()) {
            String field = likeMatcher.group(1).trim();
            String value = stripQuotes(likeMatcher.group(2).trim());
            return new QFilter(field, "like", value);
        }

        // 检查 IN
        Matcher inMatcher = Pattern.compile("(.+?)\\s+(?i)IN\\s+\\((.+)\\)").matcher(condition);
        // IN needs its values inside parentheses and is split on every comma, with each piece
        // trimmed and unquoted. Example: id in ('a','b') gives field id and the list [a, b], kept
        // as strings.
        if (inMatcher.matches()) {
            String field = inMatcher.group(1).trim();
            String valuesStr = inMatcher.group(2).trim();
            String[] values = valuesStr.split(",");
            List<String> valueList = new ArrayList<>(values.length);
            for (String v : values) {
                valueList.add(stripQuotes(v.trim()));
            }
            return new QFilter(field, "in", valueList);
        }

        // 比较操作符
        for (String[] opEntry : operators) {
            // Operators are tried in table order, two-character ones first, and the first usable
            // one wins, always at the symbol's first occurrence. Example: year >= 2026 matches >=
            // at index 5, giving field year and value "2026". Values are never converted to
            // numbers.
            String opSymbol = opEntry[0];
            String qcpOp = opEntry[1];
            int idx = condition.indexOf(opSymbol);
            // Index 0 means the condition starts with the operator and has no field, and -1 means
            // the symbol is absent; in both cases the next operator is tried.
            if (idx <= 0) {
                continue;
            }
            // 引号之后的操作符属于值（如 name = 'a>b'），不作为条件的操作符
            if (condition.substring(0, idx).matches("(?s).*['\"].*")) {
                continue;
            }
            // 避免将 >= <= != 被单字符 = 匹配
            if ("=".equals(opSymbol) && idx > 0) {
                char prev = condition.charAt(idx - 1);
                if (prev == '!' || prev == '>' || prev == '<') {
                    continue;
                }
            }
            // The field is everything before the operator and the value everything after it, both
            // trimmed, with the value also unquoted.
            String field = condition.substring(0, idx).trim();
            String value = stripQuotes(condition.substring(idx + opSymbol.length()).trim());
            return new QFilter(field, qcpOp, value);
        }

        // When no operator is found, as with a bare field name, null is returned and the caller
        // drops the condition.
        return null;
    }

    /**
     * 去除值的引号（单引号或双引号）
     */
    private String stripQuotes(String value) {
        // Strings shorter than two characters are returned unchanged, so a lone quote stays a
        // quote.
        if (value == null || value.length() < 2) {
            return value;
        }
        // One matching pair of quotes is removed, and only when it encloses the whole value: 'abc'
        // becomes abc, ''x'' becomes 'x', and 'abc" is left as is.
        if ((value.startsWith("'") && value.endsWith("'"))
                || (value.startsWith("\"") && value.endsWith("\""))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * 清理错误信息，去掉Java异常堆栈、上下文信息、参数信息等，只保留用户可读的消息
     */
    private String cleanErrorMsg(String rawMsg) {
        // The work is done entirely by ResourceCheckUtils.cleanErrorMessage.
        return ResourceCheckUtils.cleanErrorMessage(rawMsg);
    }

    /**
     * 收集实体字段元数据信息（必录字段、不可复制字段）
     */
    private void collectFieldMeta(Iterable<IDataEntityProperty> properties, String entityPrefix,
                                  List<Map<String, String>> mustInputFields,
                                  List<Map<String, String>> notCopyableFields) {
        for (IDataEntityProperty prop : properties) {
            // The key is the bare property name for the main entity, or prefix.name when an entity
            // prefix is given.
            String key = StringUtils.isBlank(entityPrefix) ? prop.getName() : entityPrefix + "." + prop.getName();
            // When no display name is defined, the property name is used instead.
            String displayName = prop.getDisplayName() != null ? prop.getDisplayName().getLocaleValue() : prop.getName();
            // type is the Java class name of the property, such as BasedataProp, not a business
            // data type.
            String typeName = prop.getClass().getSimpleName();

            // 检查是否是必录字段
            boolean isMustInput = false;
            // Required status is read only from BasedataProp and FieldProp. Any other kind of
            // property, entry collections included, is never reported as required.
            if (prop instanceof BasedataProp) {
                isMustInput = ((BasedataProp) prop).isMustInput();
            } else if (prop instanceof FieldProp) {
                isMustInput = ((FieldProp) prop).isMustInput();
            }

            if (isMustInput) {
                Map<String, String> item = new LinkedHashMap<>(4);
                item.put("key", key);
                item.put("name", displayName);
                item.put("type", typeName);
                mustInputFields.add(item);
            }

            // 检查是否可以复制
            boolean isCopyable = true;
            // Properties that do not implement IFieldHandle count as copyable and never appear in
            // notCopyableFields.
            if (prop instanceof IFieldHandle) {
                isCopyable = ((IFieldHandle) prop).isCopyable();
            }

            if (!isCopyable) {
                Map<String, String> item = new LinkedHashMap<>(4);
                item.put("key", key);
                item.put("name", displayName);
                item.put("type", typeName);
                notCopyableFields.add(item);
            }
        }
    }

    /**
     * 按实体类型的属性定义，将DynamicObject序列化为Map：
     * - 普通属性：直接读取值
     * - 引用属性：输出 {id, number, name}
     * - 分录集合属性：逐行转换为Map
     */
    private Map<String, Object> dynamicObjectToMap(DynamicObject obj, MainEntityType entityType) {
        Map<String, Object> map = new LinkedHashMap<>();
        // A null object yields an empty map rather than null.
        if (obj == null) {
            return map;
        }

        // Only the main entity's own properties are walked, and LinkedHashMap keeps their metadata
        // order in the output.
        for (IDataEntityProperty prop : entityType.getProperties()) {
            String key = prop.getName();
            Object val;
            try {
                val = obj.get(key);
            } catch (Exception e) {
                // A read failure is tolerated only for entry properties, which are then left out
                // of the map. For any other property the exception reaches the caller.
                if (prop instanceof EntryProp) {
                    // 分录读取失败时跳过该分录
                    continue;
                }
                throw e;
            }

            if (val == null) {
                map.put(key, null);
                continue;
            }

            if (val instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) val;
                List<Map<String, Object>> rows = new ArrayList<>(col.size());
                // A collection is expanded row by row only when its property is an EntryProp,
                // using the entry's item properties. Any other collection is output as an empty
                // list.
                if (prop instanceof EntryProp) {
                    DynamicObjectType dynamicCollectionItemPropertyType =
                            ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                    for (DynamicObject row : col) {
                        rows.add(dynamicRowToMap(row, dynamicCollectionItemPropertyType.getProperties()));
                    }
                }
                map.put(key, rows);
                continue;
            }

            // A reference is reduced to its id, number and name rather than copied whole.
            if (val instanceof DynamicObject) {
                // 引用属性: obj.get(key)返回DynamicObject
                map.put(key, refObjectToMap((DynamicObject) val));
                continue;
            }

            // 普通属性: 文本/数值/日期/枚举等
            map.put(key, val);
        }
        return map;
    }

    /**
     * 分录行序列化方法，按给定属性逐项读取行字段值。
     */
    private Map<String, Object> dynamicRowToMap(DynamicObject row,
                                                Iterable<IDataEntityProperty> props) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Read failures follow the same rule as dynamicObjectToMap, but nested collections here
        // are never expanded, so output goes at most one entry level deep.
        for (IDataEntityProperty prop : props) {
            String key = prop.getName();
            Object val;
            try {
                val = row.get(key);
            } catch (Exception e) {
                if (prop instanceof EntryProp) {
                    continue;
                }
                throw e;
            }

            if (val == null) {
                map.put(key, null);
                continue;
            }

            if (val instanceof DynamicObject) {
                map.put(key, refObjectToMap((DynamicObject) val));
                continue;
            }

            if (val instanceof DynamicObjectCollection) {
                // 嵌套分录不展开，输出空列表
                map.put(key, Collections.emptyList());
                continue;
            }

            map.put(key, val);
        }
        return map;
    }

    /**
     * 将引用类型DynamicObject序列化为{id, number, name}
     */
    private Map<String, Object> refObjectToMap(DynamicObject ref) {
        if (ref == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>(4);
        // Each of id, number and name goes through safeGet, so a reference type lacking number or
        // name gives null for it. id is converted to text, so a missing id becomes the string
        // "null".
        m.put("id", String.valueOf(safeGet(ref, "id")));
        m.put("number", safeGet(ref, "number"));
        m.put("name", safeGet(ref, "name"));
        return m;
    }

    /**
     * 安全读取DynamicObject字段值：字段不存在时返回null而不抛异常。
     */
    private Object safeGet(DynamicObject obj, String fieldKey) {
        try {
            // Any exception from get is swallowed, not just a missing field, so a null result can
            // mean either an empty value or a failed read.
            return obj.get(fieldKey);
        } catch (Exception e) {
            log.debug("safeGet: 实体不存在字段 [{}]，返回 null: {}", fieldKey, e.getMessage());
            return null;
        }
    }

    /**
     * 安全读取DynamicObject字段值并转为String：字段不存在时返回null。
     */
    private String safeGetString(DynamicObject obj, String fieldKey) {
        Object val = safeGet(obj, fieldKey);
        // toString gives the text form of numbers and other objects; null stays null.
        return val != null ? val.toString() : null;
    }

    /**
     * 安全设置DynamicObject字段值：字段不存在时跳过而不抛异常。
     */
    private void safeSet(DynamicObject obj, String fieldKey, Object value) {
        try {
            // Any exception from set is swallowed at debug level, so callers get no signal that
            // the value was not stored. copyBill relies on this for number, name, enable, status
            // and creator.
            obj.set(fieldKey, value);
        } catch (Exception e) {
            log.debug("safeSet: 实体不存在字段 [{}]，跳过: {}", fieldKey, e.getMessage());
        }
    }

    /**
     * 收集不可复制字段的key集合
     */
    private Set<String> collectNotCopyableKeys(Iterable<IDataEntityProperty> properties) {
        Set<String> keys = new LinkedHashSet<>();
        // Only direct properties are checked, not entry items. LinkedHashSet keeps metadata order
        // and drops duplicate names.
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof IFieldHandle
                    && !((IFieldHandle) prop).isCopyable()) {
                keys.add(prop.getName());
            }
        }
        return keys;
    }

    /**
     * 解析JSON参数，兼容两种格式：
     * 1. 直接传入JSON对象: {"key":"value"}
     * 2. JSON字符串（先解析为字符串）: "{\"key\":\"value\"}"
     */
    private JSONObject parseJsonParam(String param) {
        if (StringUtils.isBlank(param)) {
            // Blank input yields null, which each caller turns into its own 400.
            return null;
        }
        try {
            String trimmed = param.trim();
            // Text starting with { is parsed directly as an object.
            if (trimmed.startsWith("{")) {
                // 格式1: 已经是JSON对象
                return JSON.parseObject(trimmed);
            }
            // 格式2: 先解析为字符串，需要再次解析
            Object parsed = JSON.parse(trimmed);
            // Otherwise the text is parsed as any JSON value. A JSON string is taken as doubly
            // encoded and its content is parsed again, so a quoted string whose content is {"a":1}
            // gives an object with a=1; an object is returned as is.
            if (parsed instanceof String) {
                return JSON.parseObject((String) parsed);
            } else if (parsed instanceof JSONObject) {
                return (JSONObject) parsed;
            }
            // Arrays, numbers and other JSON values give null, the same signal as malformed input.
            return null;
        } catch (Exception e) {
            // Parse errors are logged at warn with the message only, and callers receive null
            // rather than the exception.
            log.warn("parseJsonParam failed: {}", e.getMessage());
            return null;
        }
    }
}
