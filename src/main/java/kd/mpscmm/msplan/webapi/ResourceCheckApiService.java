/*
 * Exposes OpenAPI endpoints that create or update resource-check plans from JSON, start a check
 * run, and read back plan details and paged check-result rows. The two save endpoints share one
 * path: the JSON is parsed, prepareResourceCheck loads or creates the plan, setCommonBaseInfo
 * fills the header, the entry processors replace whole entry collections, and saveAndReturn fills
 * in result-field rows before saving. Validation failures travel as exceptions:
 * IllegalArgumentException becomes 400, and IllegalStateException carries a three-character status
 * prefix that the catch blocks turn into 404 or 409. execCheck sends the run to a business service
 * and then looks up the linked result id, while queryCheckResultEntries loads one result and pages
 * its rows in memory.
 */
package kd.mpscmm.msplan.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;
import kd.mpscmm.msplan.webapi.helper.ResourceCheckParamHelper;

/**
 * 资源检查方案写入 API 服务
 */
@ApiController(desc = "资源检查方案写入接口", value = "msplan")
public class ResourceCheckApiService implements Serializable {

    private final Log log = LogFactory.getLog(ResourceCheckApiService.class);

    /**
     * Entity key of the plan, used to load a plan by id, to run the duplicate-number query, to
     * create new objects and to save.
     */
    private static final String ENTITY_NUMBER = "msplan_resourcecheck";
    /**
     * Check-result entity, read only by queryCheckResultEntries when it loads one result with its
     * entry rows.
     */
    private static final String CHECKRESULT_ENTITY = "msplan_checkresult";
    /**
     * Page size used when the caller's pageSize is blank, is not a number, or is zero or negative.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;
    /**
     * Upper bound on page size, so a request for 5000 rows per page is served as 2000.
     */
    private static final int MAX_PAGE_SIZE = 2000;

    /**
     * 保存资源检查方案（新增/修改）
     *
     * @param baseInfo  基础信息JSON字符串，必填
     *                  包含方案基础字段：number, name, checktype, checkrange, mainentity等
     * @param entryInfo 结构化分录JSON字符串，可选
     *                  包含：filterentry, fieldmatchentry, checklogicentry, resultfieldentry,
     *                  groupcheckentry, checkparaentry, sqlcheckparaentry
     * @return 保存结果
     */
    @ApiPostMapping("saveResourceCheck")
    public CustomApiResult<Map<String, Object>> saveResourceCheck(
            @ApiParam("baseInfo") String baseInfo,
            @ApiParam("entryInfo") String entryInfo) {

        try {
            // A blank baseInfo is rejected before any parsing or database access, so nothing is
            // loaded or created for such requests.
            if (StringUtils.isBlank(baseInfo)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("基础信息不能为空", "ResourceCheckApiService_0", "mpscmm-msplan-webapi"));
            }

            // A null result from the helper is treated as malformed JSON and answered with 400
            // before the plan is touched.
            JSONObject baseJson = ResourceCheckParamHelper.parseJsonParam(baseInfo);
            if (baseJson == null) {
                return CustomApiResult.fail("400", ResManager.loadKDString("baseInfo格式错误，请传入合法的JSON", "ResourceCheckApiService_1", "mpscmm-msplan-webapi"));
            }

            // Checks number and name, then loads the plan by id or creates a new one after a
            // duplicate-number check. The exceptions it throws are mapped to 400, 404 or 409 by
            // the catch blocks of this method.
            DynamicObject resourceCheck = prepareResourceCheck(baseJson);

            // Header fields go through the set helpers, so on an update a blank string or a
            // missing integer leaves the stored value unchanged rather than clearing it.
            setCommonBaseInfo(resourceCheck, baseJson);

            // The tag wins over plain SQL text. With a tag, the tag is stored and txtsql is used
            // as given or, if blank, built from the tag by SqlParamUtils.getSimpleSql. With only
            // txtsql, that same text is written into both txtsql and txtsql_tag. With neither,
            // both fields keep their current values.
            String txtsqlTag = baseJson.getString("txtsql_tag");
            String txtsql = baseJson.getString("txtsql");
            if (StringUtils.isNotBlank(txtsqlTag)) {
                resourceCheck.set("txtsql_tag", txtsqlTag);
                if (StringUtils.isBlank(txtsql)) {
                    txtsql = SqlParamUtils.getSimpleSql(txtsqlTag);
                }
                resourceCheck.set("txtsql", txtsql);
            } else if (StringUtils.isNotBlank(txtsql)) {
                resourceCheck.set("txtsql", txtsql);
                resourceCheck.set("txtsql_tag", txtsql);
            }

            // These optional plugin and SQL settings follow the setStringValue rule: blank input
            // never overwrites a stored value.
            setStringValue(resourceCheck, "javapluginclass", baseJson.getString("javapluginclass"));
            setStringValue(resourceCheck, "sqlexecdb", baseJson.getString("sqlexecdb"));
            // sqltimeout is written only when baseInfo carries a value for it, so an update that
            // omits it keeps the stored timeout.
            setIntValue(resourceCheck, "sqltimeout", baseJson.getInteger("sqltimeout"));
            setStringValue(resourceCheck, "javafilterrule", baseJson.getString("javafilterrule"));
            setStringValue(resourceCheck, "javafilterrulevalue", baseJson.getString("javafilterrulevalue"));

            // entryInfo is optional. When it is blank, every entry collection of a loaded plan is
            // kept exactly as stored.
            if (StringUtils.isNotBlank(entryInfo)) {
                JSONObject entryJson = ResourceCheckParamHelper.parseJsonParam(entryInfo);
                if (entryJson == null) {
                    return CustomApiResult.fail("400", ResManager.loadKDString("entryInfo格式错误，请传入合法的JSON", "ResourceCheckApiService_2", "mpscmm-msplan-webapi"));
                }

                // Each key is handled only when it holds a non-empty array, and each processor
                // clears its collection first. A supplied array therefore replaces all rows of
                // that entry, while an absent key or an empty array leaves that entry unchanged.
                // Field-match and check-logic rows read mainentity and srcentity from the header,
                // so setCommonBaseInfo has to run before these calls.
                processEntryIfPresent(resourceCheck, entryJson, "filterentry", this::processFilterEntryJson);
                processEntryIfPresent(resourceCheck, entryJson, "fieldmatchentry", this::processFieldMatchEntryJson);
                processEntryIfPresent(resourceCheck, entryJson, "checklogicentry", this::processCheckLogicEntryJson);
                processEntryIfPresent(resourceCheck, entryJson, "resultfieldentry", this::processResultFieldEntryJson);
                processEntryIfPresent(resourceCheck, entryJson, "groupcheckentry", this::processGroupCheckEntryJson);
                processEntryIfPresent(resourceCheck, entryJson, "checkparaentry", this::processCheckParaEntry);
                processEntryIfPresent(resourceCheck, entryJson, "sqlcheckparaentry", this::processSqlParaEntry);
            }

            // The id from baseInfo only chooses between the "added" and "modified" success
            // messages.
            return saveAndReturn(resourceCheck, baseJson.getString("id"));

        } catch (IllegalArgumentException e) {
            // Carries the validation text from prepareResourceCheck, such as a missing number or
            // name, straight to the caller as a 400.
            return CustomApiResult.fail("400", e.getMessage());
        } catch (IllegalStateException e) {
            // prepareResourceCheck puts the status code in the first three characters of the
            // message, e.g. "409" followed by the duplicate-number text. A message starting with
            // 409 gives code 409, any other gives 404, and in both cases the first three
            // characters are cut off before the text is returned.
            return CustomApiResult.fail(
                    e.getMessage().startsWith("409") ? "409" : "404",
                    e.getMessage().substring(3));
        } catch (Exception e) {
            // Any other failure is logged with its stack trace and reported as 500 with the
            // exception message placed into the localized template.
            log.error("saveResourceCheck error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("保存资源检查方案失败：%s", "ResourceCheckApiService_3", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 保存界面配置检查方案（新增/修改）
     *
     * @param baseInfo  基础信息JSON字符串，必填
     * @param entryInfo 分录JSON字符串，可选
     * @return 保存结果
     */
    @ApiPostMapping("saveUIConfigCheck")
    public CustomApiResult<Map<String, Object>> saveUIConfigCheck(
            @ApiParam("baseInfo") String baseInfo,
            @ApiParam("entryInfo") String entryInfo) {

        try {
            if (StringUtils.isBlank(baseInfo)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("基础信息不能为空", "ResourceCheckApiService_0", "mpscmm-msplan-webapi"));
            }

            JSONObject baseJson = ResourceCheckParamHelper.parseJsonParam(baseInfo);
            if (baseJson == null) {
                // Same blank and malformed checks as saveResourceCheck, but with a message that
                // asks for a JSON object.
                return CustomApiResult.fail("400", ResManager.loadKDString("baseInfo参数格式错误，要求JSON对象格式", "ResourceCheckApiService_4", "mpscmm-msplan-webapi"));
            }

            baseJson.put("checktype", "A");

            // mainentity is mandatory only in this mode, and it is checked before any query or
            // object creation takes place.
            String mainentity = baseJson.getString("mainentity");
            if (StringUtils.isEmpty(mainentity)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("界面配置模式下mainentity（检查范围实体）为必填项", "ResourceCheckApiService_5", "mpscmm-msplan-webapi"));
            }

            DynamicObject resourceCheck = prepareResourceCheck(baseJson);

            setCommonBaseInfo(resourceCheck, baseJson);
            setStringValue(resourceCheck, "checktype", "A");
            // In this mode the SQL database is fixed to "SCM". txtsql, the plugin class and the
            // Java filter settings from baseInfo are not read by this endpoint at all.
            resourceCheck.set("sqlexecdb", "SCM");
            // fieldappid is written only by this endpoint, and a blank value leaves the stored one
            // unchanged.
            setStringValue(resourceCheck, "fieldappid", baseJson.getString("fieldappid"));

            if (StringUtils.isNotBlank(entryInfo)) {
                JSONObject entryJson = ResourceCheckParamHelper.parseJsonParam(entryInfo);
                if (entryJson == null) {
                    return CustomApiResult.fail("400", ResManager.loadKDString("entryInfo格式错误，请传入合法的JSON", "ResourceCheckApiService_2", "mpscmm-msplan-webapi"));
                }

                // Unlike saveResourceCheck, this mode never processes groupcheckentry, and it
                // handles result fields last, after the parameter entries.
                processEntryIfPresent(resourceCheck, entryJson, "filterentry", this::processFilterEntryJson);

                // When baseInfo names a source entity, entryInfo must carry a non-empty
                // fieldmatchentry, or the call fails with 400 before anything is saved. The check
                // runs only inside this branch, so it applies only when entryInfo is given.
                String srcentity = baseJson.getString("srcentity");
                JSONArray fieldmatchArr = entryJson.getJSONArray("fieldmatchentry");
                if (!StringUtils.isEmpty(srcentity) && (fieldmatchArr == null || fieldmatchArr.isEmpty())) {
                    return CustomApiResult.fail("400", ResManager.loadKDString("界面配置模式下，当存在检查对象(srcentity)时，fieldmatchentry（字段匹配信息）为必填项", "ResourceCheckApiService_6", "mpscmm-msplan-webapi"));
                }
                // The array was already fetched for the check above, so it is passed to the
                // processor directly instead of going through processEntryIfPresent.
                if (fieldmatchArr != null && !fieldmatchArr.isEmpty()) {
                    processFieldMatchEntryJson(resourceCheck, fieldmatchArr);
                }

                processEntryIfPresent(resourceCheck, entryJson, "checklogicentry", this::processCheckLogicEntryJson);
                processEntryIfPresent(resourceCheck, entryJson, "checkparaentry", this::processCheckParaEntry);
                processEntryIfPresent(resourceCheck, entryJson, "sqlcheckparaentry", this::processSqlParaEntry);
                processEntryIfPresent(resourceCheck, entryJson, "resultfieldentry", this::processResultFieldEntryJson);
            }

            // Shares the save, the automatic result-field setup and the response shape with
            // saveResourceCheck.
            return saveAndReturn(resourceCheck, baseJson.getString("id"));

        } catch (IllegalArgumentException e) {
            // Same error mapping as saveResourceCheck: 400 for argument errors, and 404 or 409
            // read from the three-character prefix of state errors.
            return CustomApiResult.fail("400", e.getMessage());
        } catch (IllegalStateException e) {
            return CustomApiResult.fail(
                    e.getMessage().startsWith("409") ? "409" : "404",
                    e.getMessage().substring(3));
        } catch (Exception e) {
            log.error("saveUIConfigCheck error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("保存界面配置检查方案失败：%s", "ResourceCheckApiService_7", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 准备 resource check 动态对象，包括查询、校验、创建/复用
     */
    private DynamicObject prepareResourceCheck(JSONObject baseJson) {
        // A non-blank id selects the update path. Without one a new plan is created under the
        // given number.
        String id = baseJson.getString("id");
        String number = baseJson.getString("number");
        String name = baseJson.getString("name");

        // Number and name are required on both paths. On an update the number is only checked here
        // and never written, so it cannot be changed through this API. The name is written later
        // by setCommonBaseInfo.
        if (StringUtils.isBlank(number)) {
            throw new IllegalArgumentException(ResManager.loadKDString("方案编码不能为空", "ResourceCheckApiService_8", "mpscmm-msplan-webapi"));
        }
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException(ResManager.loadKDString("方案名称不能为空", "ResourceCheckApiService_9", "mpscmm-msplan-webapi"));
        }

        DynamicObject resourceCheck;
        if (StringUtils.isNotBlank(id)) {
            // The selector lists every header field and every entry collection that the save path
            // reads or rewrites, including the collections that the entry processors clear and
            // refill.
            resourceCheck = BusinessDataServiceHelper.loadSingle(id, ENTITY_NUMBER,
                    "id, number, name, checktype, checkrange, enable, status, mainentity, srcentity, resultentitynumber, "
                            + "opnumber, opname, txtsql, txtsql_tag, sqlexecdb, sqltimeout, javapluginclass, "
                            + "javafilterrule, javafilterrulevalue, fieldappid, "
                            + "errcountlimit, checklogsavedays, idsetfieldtag, isdefault, onetype, isdirshowresult, remark, "
                            + "filterentry, fieldmatchentry, checklogicentry, resultfieldentry, checkparaentry, "
                            + "groupcheckentry, plugincheckparaentry, sqlcheckparaentry");
            if (resourceCheck == null) {
                // The "404" prefix is read and removed by the callers' IllegalStateException
                // handlers.
                throw new IllegalStateException("404" + String.format(ResManager.loadKDString("未找到ID对应的资源检查方案：%s", "ResourceCheckApiService_10", "mpscmm-msplan-webapi"), id));
            }
        } else {
            // The duplicate-number check runs only when a plan is created. On an update the number
            // is not used to look anything up.
            DynamicObjectCollection existDatas = QueryServiceHelper.query(ENTITY_NUMBER, "id",
                    new QFilter[]{new QFilter("number", "=", number)});
            if (!existDatas.isEmpty()) {
                // The "409" prefix tells the callers to answer with a conflict status. The rest of
                // the message is the localized text.
                throw new IllegalStateException("409" + String.format(ResManager.loadKDString("方案编码已存在：%s", "ResourceCheckApiService_11", "mpscmm-msplan-webapi"), number));
            }
            resourceCheck = BusinessDataServiceHelper.newDynamicObject(ENTITY_NUMBER);
            resourceCheck.set("number", number);
            // New plans start enabled with status "A". The creator is set only when the request
            // context gives a positive user id, and createtime is the current server time.
            resourceCheck.set("enable", 1);
            resourceCheck.set("status", "A");
            long currUserId = RequestContext.getOrCreate().getCurrUserId();
            if (currUserId > 0) {
                resourceCheck.set("creator", currUserId);
            }
            resourceCheck.set("createtime", new Date());
        }

        return resourceCheck;
    }

    /**
     * 设置方案通用基础信息字段
     */
    private void setCommonBaseInfo(DynamicObject resourceCheck, JSONObject baseJson) {
        // The name is always written. prepareResourceCheck has already rejected a blank name, so
        // this never stores an empty one.
        resourceCheck.set("name", baseJson.getString("name"));
        setStringValue(resourceCheck, "checktype", baseJson.getString("checktype"));

        String checkrange = baseJson.getString("checkrange");
        // Unlike the other fields, a blank checkrange is not skipped but replaced by "A". An
        // update without checkrange therefore resets a stored value such as "B" to "A".
        resourceCheck.set("checkrange", StringUtils.isNotBlank(checkrange) ? checkrange : "A");

        // Each non-blank entity number costs one lookup in bos_entityobject. When the lookup finds
        // nothing, the raw number string is stored in the field.
        setEntityBasedataField(resourceCheck, "mainentity", baseJson.getString("mainentity"));
        setEntityBasedataField(resourceCheck, "srcentity", baseJson.getString("srcentity"));
        setEntityBasedataField(resourceCheck, "resultentitynumber", baseJson.getString("resultentitynumber"));
        setStringValue(resourceCheck, "opnumber", baseJson.getString("opnumber"));
        setStringValue(resourceCheck, "opname", baseJson.getString("opname"));
        setStringValue(resourceCheck, "idsetfieldtag", baseJson.getString("idsetfieldtag"));
        setStringValue(resourceCheck, "remark", baseJson.getString("remark"));

        // Integer settings are written only when present, so a missing value keeps the stored one,
        // while an explicit 0 is written.
        setIntValue(resourceCheck, "errcountlimit", baseJson.getInteger("errcountlimit"));
        setIntValue(resourceCheck, "checklogsavedays", baseJson.getInteger("checklogsavedays"));

        // These flags are written only when the JSON gives a value, so an update can switch them
        // with 0 or 1 without touching the other flags.
        Integer isdefault = baseJson.getInteger("isdefault");
        if (isdefault != null) {
            resourceCheck.set("isdefault", isdefault);
        }

        Integer onetype = baseJson.getInteger("onetype");
        if (onetype != null) {
            resourceCheck.set("onetype", onetype);
        }

        Integer isdirshowresult = baseJson.getInteger("isdirshowresult");
        if (isdirshowresult != null) {
            resourceCheck.set("isdirshowresult", isdirshowresult);
        }
    }

    /**
     * 自动初始化后保存方案并返回结构化响应
     */
    private CustomApiResult<Map<String, Object>> saveAndReturn(DynamicObject resourceCheck, String originalId) {
        // Runs before the save so the automatically built result-field rows are stored with the
        // plan. Its own failures are logged and ignored, so they never stop the save.
        autoInitResultFieldEntry(resourceCheck);

        // The plan is saved through the entity's save operation with default options, so the
        // operation's own checks decide whether the save succeeds.
        OperationResult opResult = SaveServiceHelper.saveOperate(ENTITY_NUMBER,
                new DynamicObject[]{resourceCheck}, OperateOption.create());

        if (!opResult.isSuccess()) {
            // Merges the summary with the detail text. For example, summary "S" with detail "D"
            // gives "S | D". A detail that is blank or equal to the summary is dropped, and a
            // blank summary is replaced by the detail.
            String errMsg = opResult.getMessage();
            String detailMsg = ResourceCheckUtils.getErrorMsg(opResult);
            if (StringUtils.isNotBlank(detailMsg) && !detailMsg.equals(errMsg)) {
                errMsg = StringUtils.isBlank(errMsg) ? detailMsg : errMsg + " | " + detailMsg;
            }
            log.error("saveResourceCheck failed: {}", errMsg);

            // The full merged text is logged, while the caller gets the version cleaned by
            // ResourceCheckUtils.
            String cleanedMsg = ResourceCheckUtils.cleanErrorMessage(errMsg);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("保存失败：%s", "ResourceCheckApiService_12", "mpscmm-msplan-webapi"), cleanedMsg));
        }

        // The id is read back from the saved object, so a newly created plan reports the id it was
        // given on save.
        String savedId = String.valueOf(resourceCheck.get("id"));
        String number = resourceCheck.getString("number");

        Map<String, Object> result = new HashMap<>();
        result.put("id", savedId);
        result.put("number", number);
        result.put("message", StringUtils.isBlank(originalId)
                ? ResManager.loadKDString("新增成功", "ResourceCheckApiService_13", "mpscmm-msplan-webapi")
                : ResManager.loadKDString("修改成功", "ResourceCheckApiService_14", "mpscmm-msplan-webapi"));

        return CustomApiResult.success(result);
    }

    // ======== 辅助方法 ========

    /**
     * 仅当 entryJson 中存在对应 key 的非空数组时才处理分录
     */
    private void processEntryIfPresent(DynamicObject resourceCheck, JSONObject entryJson, String entryKey,
                                       BiConsumer<DynamicObject, JSONArray> processor) {
        // A missing key and an empty array are treated alike: the processor is skipped and the
        // stored rows stay. An explicit [] therefore cannot clear an entry.
        JSONArray arr = entryJson.getJSONArray(entryKey);
        if (arr != null && !arr.isEmpty()) {
            processor.accept(resourceCheck, arr);
        }
    }

    /**
     * Blank values are skipped, so no string field can be cleared to empty through these
     * endpoints.
     */
    private void setStringValue(DynamicObject obj, String fieldName, String value) {
        if (StringUtils.isNotBlank(value)) {
            obj.set(fieldName, value);
        }
    }

    /**
     * Resolves an entity number to its bos_entityobject record and stores that reference. If no
     * record matches, the raw number is stored instead and a warning is logged. A blank number
     * leaves the field untouched.
     */
    private void setEntityBasedataField(DynamicObject obj, String fieldName, String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        DynamicObject entityObj = BusinessDataServiceHelper.loadSingle(
                "bos_entityobject",
                new QFilter[]{new QFilter("number", "=", entityNumber)}
        );
        if (entityObj != null) {
            obj.set(fieldName, entityObj);
        } else {
            log.warn("Entity object not found for number: {}, falling back to string value", entityNumber);
            obj.set(fieldName, entityNumber);
        }
    }

    /**
     * Null is skipped, so a field is written only when the JSON actually contains a value for it.
     */
    private void setIntValue(DynamicObject obj, String fieldName, Integer value) {
        if (value != null) {
            obj.set(fieldName, value);
        }
    }

    private void processFilterEntryJson(DynamicObject resourceCheck, JSONArray filterEntry) {
        // Repeats the non-empty check made by processEntryIfPresent, so direct callers also never
        // clear the collection for empty input.
        if (filterEntry == null || filterEntry.isEmpty()) return;

        DynamicObjectCollection entryRows = resourceCheck.getDynamicObjectCollection("filterentry");
        // Clearing first makes the incoming array the full set of filter rows, in array order.
        entryRows.clear();

        for (int i = 0; i < filterEntry.size(); i++) {
            JSONObject entryData = filterEntry.getJSONObject(i);
            DynamicObject entryRow = entryRows.addNew();

            setStringValue(entryRow, "entitytype", entryData.getString("entitytype"));
            setEntityBasedataField(entryRow, "filterentity", entryData.getString("filterentity"));

            // The tag is normalized before it is used, so the translation below and the stored
            // filterrulevalue_tag both get the re-serialized form.
            String filterTag = resolveFilterTag(entryData.getString("filterrulevalue_tag"));
            String entityNumber = entryData.getString("filterentity");
            String filterDesc = null;
            // Readable filter text is built from the tag against the row's filter entity. If
            // either is blank, or the translation throws, the caller's filterrule is stored
            // instead, and a failure is only logged as a warning.
            if (StringUtils.isNotBlank(filterTag) && StringUtils.isNotBlank(entityNumber)) {
                try {
                    filterDesc = ResourceCheckUtils.translateJsonString(filterTag, entityNumber);
                } catch (Exception e) {
                    log.warn("生成 filterrule 显示文本失败: " + e.getMessage());
                }
            }
            if (StringUtils.isNotBlank(filterDesc)) {
                setStringValue(entryRow, "filterrule", filterDesc);
            } else {
                setStringValue(entryRow, "filterrule", entryData.getString("filterrule"));
            }

            setStringValue(entryRow, "filterrulevalue", entryData.getString("filterrulevalue"));
            setStringValue(entryRow, "filterrulevalue_tag", filterTag);
            // seq is taken from the JSON as a string. No sequence is generated when it is missing.
            setStringValue(entryRow, "seq", entryData.getString("seq"));
        }
    }

    /**
     * A blank tag is returned unchanged. Otherwise the tag is read as a FilterCondition, every row
     * whose left or right bracket is null gets "" instead, and the condition is serialized again.
     * A row with a null left bracket therefore comes back with an empty string in that place.
     */
    private String resolveFilterTag(String tagStr) {
        if (StringUtils.isBlank(tagStr)) {
            return tagStr;
        }
        FilterCondition fc = (FilterCondition) SerializationUtils.fromJsonString(tagStr, FilterCondition.class);
        if (fc.getFilterRow() != null) {
            for (SimpleFilterRow row : fc.getFilterRow()) {
                if (row.getLeftBracket() == null) {
                    row.setLeftBracket("");
                }
                if (row.getRightBracket() == null) {
                    row.setRightBracket("");
                }
            }
        }
        return SerializationUtils.toJsonString(fc);
    }

    private void processFieldMatchEntryJson(DynamicObject resourceCheck, JSONArray fieldMatchEntry) {
        if (fieldMatchEntry == null || fieldMatchEntry.isEmpty()) return;

        DynamicObjectCollection entryRows = resourceCheck.getDynamicObjectCollection("fieldmatchentry");
        entryRows.clear();

        // The header's main and source entity keys are read once. They act as defaults when
        // looking up field display names for every row below.
        String targetEntity = null;
        String srcEntity = null;
        DynamicObject mainEntityObj = resourceCheck.getDynamicObject("mainentity");
        if (mainEntityObj != null) {
            targetEntity = (String) mainEntityObj.getPkValue();
        }
        DynamicObject srcEntityObj = resourceCheck.getDynamicObject("srcentity");
        if (srcEntityObj != null) {
            srcEntity = (String) srcEntityObj.getPkValue();
        }

        for (int i = 0; i < fieldMatchEntry.size(); i++) {
            JSONObject entryData = fieldMatchEntry.getJSONObject(i);
            DynamicObject entryRow = entryRows.addNew();

            // Each row's own target and source entities are resolved through bos_entityobject, in
            // the same way as the header entity fields.
            setEntityBasedataField(entryRow, "entrytargetentity", entryData.getString("entrytargetentity"));
            setStringValue(entryRow, "targetfieldnumber", entryData.getString("targetfieldnumber"));
            setStringValue(entryRow, "targetfieldname", entryData.getString("targetfieldname"));
            setStringValue(entryRow, "converttype", entryData.getString("converttype"));
            setEntityBasedataField(entryRow, "entrysrcentity", entryData.getString("entrysrcentity"));
            setStringValue(entryRow, "srcfieldnumber", entryData.getString("srcfieldnumber"));
            setStringValue(entryRow, "srcfieldname", entryData.getString("srcfieldname"));
            setStringValue(entryRow, "calculatetext", entryData.getString("calculatetext"));
            setStringValue(entryRow, "calculateexc", entryData.getString("calculateexc"));
            setStringValue(entryRow, "seq", entryData.getString("seq"));

            String targetFieldNumber = entryData.getString("targetfieldnumber");
            String targetFieldName = entryData.getString("targetfieldname");
            // When the target field number is given but its name is blank and the main entity is
            // known, the display name is looked up and written to both targetfieldname and
            // targetfieldname_bak. A name sent by the caller is kept and no lookup is made.
            if (StringUtils.isNotBlank(targetEntity) && StringUtils.isNotBlank(targetFieldNumber) && StringUtils.isBlank(targetFieldName)) {
                targetFieldName = ResourceCheckUtils.getFieldName(targetEntity, targetFieldNumber);
                setStringValue(entryRow, "targetfieldname", targetFieldName);
                setStringValue(entryRow, "targetfieldname_bak", targetFieldName);
            }

            String srcFieldNumber = entryData.getString("srcfieldnumber");
            String srcFieldName = entryData.getString("srcfieldname");
            // Same name lookup as for the target field, but against the header's source entity,
            // filling srcfieldname and srcfieldname_bak.
            if (StringUtils.isNotBlank(srcEntity) && StringUtils.isNotBlank(srcFieldNumber) && StringUtils.isBlank(srcFieldName)) {
                srcFieldName = ResourceCheckUtils.getFieldName(srcEntity, srcFieldNumber);
                setStringValue(entryRow, "srcfieldname", srcFieldName);
                setStringValue(entryRow, "srcfieldname_bak", srcFieldName);
            }
        }
    }

    private void processCheckLogicEntryJson(DynamicObject resourceCheck, JSONArray checkLogicEntry) {
        if (checkLogicEntry == null || checkLogicEntry.isEmpty()) return;

        DynamicObjectCollection entryRows = resourceCheck.getDynamicObjectCollection("checklogicentry");
        entryRows.clear();

        // The header entity keys are read up front and used by the field-name lookups, which
        // choose an entity by type "A" (main) or "B" (source).
        String mainEntityNumber = null;
        String srcEntityNumber = null;
        DynamicObject mainEntityObj = resourceCheck.getDynamicObject("mainentity");
        if (mainEntityObj != null) {
            mainEntityNumber = (String) mainEntityObj.getPkValue();
        }
        DynamicObject srcEntityObj = resourceCheck.getDynamicObject("srcentity");
        if (srcEntityObj != null) {
            srcEntityNumber = (String) srcEntityObj.getPkValue();
        }

        for (int i = 0; i < checkLogicEntry.size(); i++) {
            JSONObject entryData = checkLogicEntry.getJSONObject(i);
            DynamicObject entryRow = entryRows.addNew();

            setStringValue(entryRow, "leftchar", entryData.getString("leftchar"));
            setStringValue(entryRow, "entryfiltertype", entryData.getString("entryfiltertype"));
            setStringValue(entryRow, "entryleftentitytype", entryData.getString("entryleftentitytype"));

            // An explicit entryleftentity wins. When it is empty, type "A" copies the header's
            // main entity reference and "B" the source entity reference. Any other type leaves the
            // left entity unset.
            String leftEntityStr = entryData.getString("entryleftentity");
            String leftEntityNumber = null;

            if (StringUtils.isEmpty(leftEntityStr)) {
                String entityType = entryData.getString("entryleftentitytype");
                if ("A".equals(entityType)) {
                    DynamicObject mainEntity = resourceCheck.getDynamicObject("mainentity");
                    if (mainEntity != null) {
                        entryRow.set("entryleftentity", mainEntity);
                        leftEntityNumber = (String) mainEntity.getPkValue();
                    }
                } else if ("B".equals(entityType)) {
                    DynamicObject srcEntity = resourceCheck.getDynamicObject("srcentity");
                    if (srcEntity != null) {
                        entryRow.set("entryleftentity", srcEntity);
                        leftEntityNumber = (String) srcEntity.getPkValue();
                    }
                }
            } else {
                setEntityBasedataField(entryRow, "entryleftentity", leftEntityStr);
                leftEntityNumber = leftEntityStr;
            }

            setStringValue(entryRow, "entryleftfieldnumber", entryData.getString("entryleftfieldnumber"));
            setStringValue(entryRow, "entryleftfieldname", entryData.getString("entryleftfieldname"));
            setStringValue(entryRow, "condition", entryData.getString("condition"));
            setStringValue(entryRow, "entryrightentitytype", entryData.getString("entryrightentitytype"));
            setEntityBasedataField(entryRow, "entryrightentity", entryData.getString("entryrightentity"));
            setStringValue(entryRow, "entryrightfieldnumber", entryData.getString("entryrightfieldnumber"));
            setStringValue(entryRow, "entryrightfieldname", entryData.getString("entryrightfieldname"));
            setStringValue(entryRow, "rightchar", entryData.getString("rightchar"));

            // The filter tag gets the same bracket normalization as in filter entry rows before it
            // is translated or stored.
            String entryFilterTag = resolveFilterTag(entryData.getString("entryfiltervalue_tag"));

            // If no left entity number came from the steps above, it is read from the reference
            // now stored on the row.
            if (StringUtils.isBlank(leftEntityNumber)) {
                DynamicObject leftEntity = entryRow.getDynamicObject("entryleftentity");
                if (leftEntity != null) {
                    leftEntityNumber = (String) leftEntity.getPkValue();
                }
            }
            String entryFilterDesc = null;
            // Readable filter text needs both a tag and a left entity. A failed translation is
            // logged, and the caller's entryfilterrule is stored instead.
            if (StringUtils.isNotBlank(entryFilterTag) && StringUtils.isNotBlank(leftEntityNumber)) {
                try {
                    entryFilterDesc = ResourceCheckUtils.translateJsonString(entryFilterTag, leftEntityNumber);
                } catch (Exception e) {
                    log.warn("生成 entryfilterrule 显示文本失败: " + e.getMessage());
                }
            }
            if (StringUtils.isNotBlank(entryFilterDesc)) {
                setStringValue(entryRow, "entryfilterrule", entryFilterDesc);
            } else {
                setStringValue(entryRow, "entryfilterrule", entryData.getString("entryfilterrule"));
            }

            setStringValue(entryRow, "entryfiltervalue", entryData.getString("entryfiltervalue"));
            setStringValue(entryRow, "entryfiltervalue_tag", entryFilterTag);
            setStringValue(entryRow, "orand", entryData.getString("orand"));
            setStringValue(entryRow, "seq", entryData.getString("seq"));

            String leftFieldNumber = entryData.getString("entryleftfieldnumber");
            String leftFieldName = entryData.getString("entryleftfieldname");
            // The left field name is filled only when it is missing. The entity comes from the
            // type ("A" main, "B" source), but an explicit entryleftentity overrides it. With no
            // entity found, the name stays blank.
            if (StringUtils.isNotBlank(leftFieldNumber) && StringUtils.isBlank(leftFieldName)) {
                String leftEntityForField = null;
                String entityType = entryData.getString("entryleftentitytype");
                if ("A".equals(entityType)) {
                    leftEntityForField = mainEntityNumber;
                } else if ("B".equals(entityType)) {
                    leftEntityForField = srcEntityNumber;
                }
                if (StringUtils.isNotBlank(leftEntityStr)) {
                    leftEntityForField = leftEntityStr;
                }
                if (StringUtils.isNotBlank(leftEntityForField)) {
                    leftFieldName = ResourceCheckUtils.getFieldName(leftEntityForField, leftFieldNumber);
                    setStringValue(entryRow, "entryleftfieldname", leftFieldName);
                    setStringValue(entryRow, "entryleftfieldname_bak", leftFieldName);
                }
            }

            String rightFieldNumber = entryData.getString("entryrightfieldnumber");
            String rightFieldName = entryData.getString("entryrightfieldname");
            // Same lookup rule for the right side: the type chooses main or source, and an
            // explicit entryrightentity takes precedence. Results go to both entryrightfieldname
            // and entryrightfieldname_bak.
            if (StringUtils.isNotBlank(rightFieldNumber) && StringUtils.isBlank(rightFieldName)) {
                String rightEntityForField = null;
                String rightEntityType = entryData.getString("entryrightentitytype");
                if ("A".equals(rightEntityType)) {
                    rightEntityForField = mainEntityNumber;
                } else if ("B".equals(rightEntityType)) {
                    rightEntityForField = srcEntityNumber;
                }
                String rightEntityStr = entryData.getString("entryrightentity");
                if (StringUtils.isNotBlank(rightEntityStr)) {
                    rightEntityForField = rightEntityStr;
                }
                if (StringUtils.isNotBlank(rightEntityForField)) {
                    rightFieldName = ResourceCheckUtils.getFieldName(rightEntityForField, rightFieldNumber);
                    setStringValue(entryRow, "entryrightfieldname", rightFieldName);
                    setStringValue(entryRow, "entryrightfieldname_bak", rightFieldName);
                }
            }
        }
    }

    /**
     * These caller rows are not final: autoInitResultFieldEntry later removes rows whose
     * resultfieldflag is not a result-entity entry field and adds rows for fields that are
     * missing.
     */
    private void processResultFieldEntryJson(DynamicObject resourceCheck, JSONArray resultFieldEntry) {
        if (resultFieldEntry == null || resultFieldEntry.isEmpty()) return;

        DynamicObjectCollection entryRows = resourceCheck.getDynamicObjectCollection("resultfieldentry");
        entryRows.clear();

        for (int i = 0; i < resultFieldEntry.size(); i++) {
            JSONObject entryData = resultFieldEntry.getJSONObject(i);
            DynamicObject entryRow = entryRows.addNew();

            setStringValue(entryRow, "resultentityflag", entryData.getString("resultentityflag"));
            setStringValue(entryRow, "resultfieldflag", entryData.getString("resultfieldflag"));
            setStringValue(entryRow, "resultdatatype", entryData.getString("resultdatatype"));
            setStringValue(entryRow, "resultfieldname", entryData.getString("resultfieldname"));
            setStringValue(entryRow, "resultfieldshowname", entryData.getString("resultfieldshowname"));
            setStringValue(entryRow, "resultconverttype", entryData.getString("resultconverttype"));
            setStringValue(entryRow, "resultsrcentityflag", entryData.getString("resultsrcentityflag"));
            setStringValue(entryRow, "resultsrcfieldflag", entryData.getString("resultsrcfieldflag"));
            setStringValue(entryRow, "resultsrcfieldname", entryData.getString("resultsrcfieldname"));
            setStringValue(entryRow, "resultcalculateexc", entryData.getString("resultcalculateexc"));
            setStringValue(entryRow, "resultcalculatetext", entryData.getString("resultcalculatetext"));

            // isshow is written only when the JSON has a boolean for it, so a missing flag keeps
            // the new row's default value.
            Boolean isshow = entryData.getBoolean("isshow");
            if (isshow != null) {
                entryRow.set("isshow", isshow);
            }

            setStringValue(entryRow, "resultsrcobj", entryData.getString("resultsrcobj"));
            setStringValue(entryRow, "seq", entryData.getString("seq"));
        }
    }

    private void processGroupCheckEntryJson(DynamicObject resourceCheck, JSONArray groupCheckEntry) {
        if (groupCheckEntry == null || groupCheckEntry.isEmpty()) return;

        DynamicObjectCollection entryRows = resourceCheck.getDynamicObjectCollection("groupcheckentry");
        entryRows.clear();

        for (int i = 0; i < groupCheckEntry.size(); i++) {
            JSONObject entryData = groupCheckEntry.getJSONObject(i);
            DynamicObject entryRow = entryRows.addNew();

            // The referenced check item and result item are written by their id strings, taken
            // from the *_id keys of the JSON.
            setStringValue(entryRow, "resourcecheckitem", entryData.getString("resourcecheckitem_id"));
            setStringValue(entryRow, "seq", entryData.getString("seq"));
            // itempriority is written only when the JSON has an integer for it.
            setIntValue(entryRow, "itempriority", entryData.getInteger("itempriority"));
            setStringValue(entryRow, "resultitem", entryData.getString("resultitem_id"));
        }
    }

    /**
     * Replaces all SQL parameter rows. The row entity is resolved through bos_entityobject, and
     * the field data is copied as text.
     */
    private void processSqlParaEntry(DynamicObject resourceCheck, JSONArray sqlCheckParaEntry) {
        if (sqlCheckParaEntry == null || sqlCheckParaEntry.isEmpty()) return;

        DynamicObjectCollection entryRows = resourceCheck.getDynamicObjectCollection("sqlcheckparaentry");
        entryRows.clear();

        for (int i = 0; i < sqlCheckParaEntry.size(); i++) {
            JSONObject entryData = sqlCheckParaEntry.getJSONObject(i);
            DynamicObject entryRow = entryRows.addNew();

            setEntityBasedataField(entryRow, "checkparasqlentity", entryData.getString("checkparasqlentity"));
            setStringValue(entryRow, "checkparafieldsqlnumber", entryData.getString("checkparafieldsqlnumber"));
            setStringValue(entryRow, "checkparasqlfieldvalue", entryData.getString("checkparasqlfieldvalue"));
            setStringValue(entryRow, "checkparasqlfieldname", entryData.getString("checkparasqlfieldname"));
            setStringValue(entryRow, "checkparasqlfieldtype", entryData.getString("checkparasqlfieldtype"));
            setStringValue(entryRow, "seq", entryData.getString("seq"));
        }
    }

    /**
     * Replaces all check parameter rows in the same way, resolving each row's target entity
     * through bos_entityobject.
     */
    private void processCheckParaEntry(DynamicObject resourceCheck, JSONArray checkParaEntry) {
        if (checkParaEntry == null || checkParaEntry.isEmpty()) return;

        DynamicObjectCollection entryRows = resourceCheck.getDynamicObjectCollection("checkparaentry");
        entryRows.clear();

        for (int i = 0; i < checkParaEntry.size(); i++) {
            JSONObject entryData = checkParaEntry.getJSONObject(i);
            DynamicObject entryRow = entryRows.addNew();

            setEntityBasedataField(entryRow, "checkparentrytargetentity", entryData.getString("checkparentrytargetentity"));
            setStringValue(entryRow, "checkparafieldnumber", entryData.getString("checkparafieldnumber"));
            setStringValue(entryRow, "checkparafieldname", entryData.getString("checkparafieldname"));
            setStringValue(entryRow, "checkparafieldtype", entryData.getString("checkparafieldtype"));
            setStringValue(entryRow, "seq", entryData.getString("seq"));
        }
    }

    /**
     * 自动初始化结果字段分录
     */
    private void autoInitResultFieldEntry(DynamicObject resourceCheck) {
        // Everything runs inside one try block. A failure is logged and swallowed, leaving the
        // result-field rows as far as they had got, and the caller goes on to save.
        try {
            String resultEntityNumber = null;
            // The result entity may hold a resolved reference or, after a failed lookup, the raw
            // string. Both are reduced to a string key.
            Object resultEntityObj = resourceCheck.get("resultentitynumber");
            if (resultEntityObj instanceof DynamicObject) {
                resultEntityNumber = String.valueOf(((DynamicObject) resultEntityObj).getPkValue());
            } else if (resultEntityObj != null) {
                resultEntityNumber = resultEntityObj.toString();
            }

            String mainEntityNumber = null;
            Object mainEntityObj = resourceCheck.get("mainentity");
            if (mainEntityObj instanceof DynamicObject) {
                mainEntityNumber = String.valueOf(((DynamicObject) mainEntityObj).getPkValue());
            } else if (mainEntityObj != null) {
                mainEntityNumber = mainEntityObj.toString();
            }

            // When no id-set field tag is configured, "id" is used for the default field mapping
            // further down.
            String idSetTag = resourceCheck.getString("idsetfieldtag");
            if (kd.bos.util.StringUtils.isEmpty(idSetTag)) {
                idSetTag = "id";
            }

            log.info("autoInitResultFieldEntry: resultEntityNumber=" + resultEntityNumber
                    + ", mainEntityNumber=" + mainEntityNumber + ", idSetTag=" + idSetTag);

            // Without both a result entity and a main entity there is nothing to build, so the
            // rows are left exactly as supplied.
            if (kd.bos.util.StringUtils.isEmpty(resultEntityNumber) || kd.bos.util.StringUtils.isEmpty(mainEntityNumber)) {
                log.warn("autoInitResultFieldEntry: resultEntityNumber或mainEntityNumber为空，跳过初始化");
                return;
            }

            // Gets the fields of the result entity's "entryentity", keyed by field number. An
            // empty map leaves the rows untouched.
            Map<String, IDataEntityProperty> allFields = ResourceCheckUtils.getEntityEntryFields(resultEntityNumber, "entryentity");
            if (allFields.isEmpty()) {
                return;
            }

            // Housekeeping fields never get a result row. Existing rows for them are removed
            // below.
            Set<String> skipFields = new HashSet<>(Arrays.asList(
                    "id", "seq", "modifierfield", "modifydatefield", "datastatus",
                    "reserve1", "reserve2", "reserve3", "reserve4", "reserve5",
                    "reserve6", "reserve7", "reserve8", "reserve9", "reserve10"
            ));

            DynamicObjectCollection existRows = resourceCheck.getDynamicObjectCollection("resultfieldentry");
            Set<String> existsFieldNumberSet = new HashSet<>(16);
            // Rows are pruned when their field is not in the result entry or is a skipped field.
            // The numbers of kept rows are recorded to avoid duplicates. Removal waits for a
            // second loop, so the collection is not changed while it is being iterated.
            if (!existRows.isEmpty()) {
                Set<DynamicObject> removeSet = new HashSet<>(16);
                for (DynamicObject dy : existRows) {
                    String fieldNumber = dy.getString("resultfieldflag");
                    if (allFields.get(fieldNumber) == null || skipFields.contains(fieldNumber)) {
                        removeSet.add(dy);
                    } else {
                        existsFieldNumberSet.add(fieldNumber);
                    }
                }
                for (DynamicObject dy : removeSet) {
                    existRows.remove(dy);
                }
            }

            // New rows continue numbering after the kept rows: with three rows kept, added rows
            // get seq "4", "5", and so on. Kept rows keep their own seq.
            int seq = existRows.size() + 1;
            // Rows are added in the iteration order of the field map, one for each field that has
            // no row yet and is not skipped.
            for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                String fieldNumber = entry.getKey();
                if (existsFieldNumberSet.contains(fieldNumber) || skipFields.contains(fieldNumber)) {
                    continue;
                }

                IDataEntityProperty prop = entry.getValue();
                DynamicObject row = existRows.addNew();

                row.set("resultentityflag", resultEntityNumber);
                row.set("resultfieldflag", fieldNumber);

                // The display name falls back to the field number. The data type is filled only
                // for DynamicProperty fields and is otherwise left unset.
                String fieldName = fieldNumber;
                if (prop instanceof DynamicProperty) {
                    DynamicProperty dynProp = (DynamicProperty) prop;
                    LocaleString displayName = dynProp.getDisplayName();
                    if (displayName != null) {
                        fieldName = displayName.toString();
                    }

                    String dataType = BillFieldEntityHelper.getMetaDataFieldType(dynProp);
                    row.set("resultdatatype", dataType);
                }

                row.set("resultfieldname", fieldName);
                row.set("resultfieldshowname", fieldName);
                // New rows take their data from the main entity as a direct copy (type "0", source
                // object "A"). The mapping below may set a source field.
                row.set("resultsrcentityflag", mainEntityNumber);
                row.set("resultconverttype", "0");
                row.set("resultsrcobj", "A");
                row.set("seq", String.valueOf(seq++));
            }

            // The default mapping is applied to every row, both kept and new. If it pairs result
            // field X with main-entity field Y, the row for X gets Y as its source field with Y's
            // display name, type "0", and cleared calculation text and expression.
            Map<String, String> defFieldTransMap = ExecUtils.getDefFieldTransferMap(mainEntityNumber, idSetTag);
            if (!defFieldTransMap.isEmpty()) {
                for (DynamicObject dy : existRows) {
                    String fieldNumber = dy.getString("resultfieldflag");
                    String fromField = defFieldTransMap.get(fieldNumber);
                    if (!kd.bos.util.StringUtils.isEmpty(fromField)) {
                        dy.set("resultconverttype", "0");
                        dy.set("resultsrcfieldflag", fromField);
                        dy.set("resultsrcfieldname", ResourceCheckUtils.getFieldName(mainEntityNumber, fromField));
                        dy.set("resultcalculatetext", "");
                        dy.set("resultcalculateexc", "");
                    }
                }
            }

            // The logged count is the final number of result-field rows after pruning and
            // additions.
            log.info("autoInitResultFieldEntry: 自动初始化结果表字段分录完成，共 " + existRows.size() + " 行");

        } catch (Exception ex) {
            log.error("autoInitResultFieldEntry 初始化失败: " + ex.getMessage(), ex);
        }
    }

    /**
     * 获取资源检查方案详情
     *
     * @param id 方案ID
     * @return 方案详情
     */
    @ApiPostMapping("getResourceCheckDetail")
    public CustomApiResult<Map<String, Object>> getResourceCheckDetail(
            @ApiParam("id") String id) {

        try {
            // A blank id is rejected before any load.
            if (StringUtils.isBlank(id)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("方案ID不能为空", "ResourceCheckApiService_15", "mpscmm-msplan-webapi"));
            }

            // Only part of the plan is loaded: the SQL tag, the database, the plugin filter
            // settings and every entry except groupcheckentry are not in the response.
            DynamicObject data = BusinessDataServiceHelper.loadSingle(id, ENTITY_NUMBER,
                    "id, number, name, checktype, checkrange, enable, status, mainentity, srcentity, "
                            + "resultentitynumber, opnumber, opname, txtsql, javapluginclass, "
                            + "errcountlimit, checklogsavedays, idsetfieldtag, remark, "
                            + "isdefault, onetype, creator, createtime, modifytime, "
                            + "groupcheckentry");
            if (data == null) {
                return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到ID对应的资源检查方案：%s", "ResourceCheckApiService_10", "mpscmm-msplan-webapi"), id));
            }

            Map<String, Object> result = new HashMap<>(32);
            result.put("id", data.getString("id"));
            result.put("number", data.getString("number"));
            result.put("name", data.getString("name"));
            result.put("checktype", data.getString("checktype"));
            result.put("checkrange", data.getString("checkrange"));
            result.put("enable", data.getBoolean("enable"));
            result.put("status", data.getString("status"));
            result.put("mainentity", data.getString("mainentity"));
            result.put("srcentity", data.getString("srcentity"));
            result.put("resultentitynumber", data.getString("resultentitynumber"));
            result.put("opnumber", data.getString("opnumber"));
            result.put("opname", data.getString("opname"));
            result.put("txtsql", data.getString("txtsql"));
            result.put("javapluginclass", data.getString("javapluginclass"));
            result.put("errcountlimit", data.getInt("errcountlimit"));
            result.put("checklogsavedays", data.getInt("checklogsavedays"));
            result.put("idsetfieldtag", data.getString("idsetfieldtag"));
            result.put("remark", data.getString("remark"));
            result.put("isdefault", data.getBoolean("isdefault"));
            result.put("onetype", data.getBoolean("onetype"));
            result.put("createtime", data.getString("createtime"));
            result.put("modifytime", data.getString("modifytime"));
            result.put("creator", data.getString("creator"));

            // Each group entry row is returned with three keys. resourcecheckitem_id uses the same
            // key that saveResourceCheck reads for that reference.
            DynamicObjectCollection entryRows = data.getDynamicObjectCollection("groupcheckentry");
            List<Map<String, Object>> entryList = new ArrayList<>(entryRows.size());
            for (DynamicObject entry : entryRows) {
                Map<String, Object> entryMap = new HashMap<>(4);
                entryMap.put("id", entry.getString("id"));
                entryMap.put("resourcecheckitem_id", entry.getString("resourcecheckitem"));
                entryMap.put("seq", entry.getString("seq"));
                entryList.add(entryMap);
            }
            result.put("groupcheckentry", entryList);

            return CustomApiResult.success(result);

        } catch (Exception e) {
            log.error("getResourceCheckDetail error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("获取资源检查方案详情失败：%s", "ResourceCheckApiService_16", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 统一执行资源检查入口（支持从 params 解析 useorg + 按业务单据ID/编码执行）
     *
     * @param number             检查方案编码，必填
     * @param bizIds             业务单据ID或编码，多个用逗号分隔，可选（传入此参数时，params必须为空）
     * @param params             检查参数数组，JSON字符串，可选
     *
     * @return 执行结果
     */
    @ApiPostMapping(value = "execCheck", methodParamNames = {"number", "bizIds", "params"})
    public CustomApiResult<Map<String, Object>> execCheck(
            @ApiParam(value = "number", required = true) String number,
            @ApiParam("bizIds") String bizIds,
            @ApiParam("params") String params) {

        try {
            // The plan number is the only required input. With neither bizIds nor params, the
            // whole plan is run.
            if (StringUtils.isBlank(number)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("检查方案编码不能为空", "ResourceCheckApiService_17", "mpscmm-msplan-webapi"));
            }

            // Business ids and check parameters select different service calls, so a request may
            // use only one of them.
            if (StringUtils.isNotBlank(bizIds) && StringUtils.isNotBlank(params)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("bizIds与params不能同时传入", "ResourceCheckApiService_32", "mpscmm-msplan-webapi"));
            }

            // The organization id stays 0 unless params carries a non-blank useorg entry.
            long useOrgVal = 0;
            Map<String, String> inputParamMap = Collections.emptyMap();

            if (StringUtils.isNotBlank(params)) {
                inputParamMap = ResourceCheckParamHelper.parseParamsArray(params);
                if (inputParamMap == null) {
                    return CustomApiResult.fail("400", ResManager.loadKDString("params格式错误，请传入JSON数组，如：[{\"key\":\"expandconfig\",\"value\":\"123\"}]", "ResourceCheckApiService_28", "mpscmm-msplan-webapi"));
                }

                // useorg is taken out of the parameter map, so it is used only as the organization
                // and never as a check parameter. When params holds nothing but useorg, the map
                // ends up empty and the run falls to the plain "start" call below.
                String useOrgFromParams = inputParamMap.remove("useorg");
                if (StringUtils.isNotBlank(useOrgFromParams)) {
                    useOrgVal = ResourceCheckParamHelper.resolveUseOrgId(useOrgFromParams);
                }
            }

            Set<Long> bizIdSet = Collections.emptySet();

            if (StringUtils.isNotBlank(bizIds)) {
                // Ids or bill numbers are turned into record ids. An empty result is rejected
                // here, and the lookup failures from resolveBizIds come back as 400.
                bizIdSet = resolveBizIds(bizIds, number);
                if (bizIdSet.isEmpty()) {
                    return CustomApiResult.fail("400", ResManager.loadKDString("业务单据ID不能为空", "ResourceCheckApiService_23", "mpscmm-msplan-webapi"));
                }
            }

            log.info("execCheck: 方案={}, bizIds={}, params={}, useOrg={}",
                    number, bizIdSet.size(), inputParamMap.size(), useOrgVal);

            Map<String, Object> serviceResult;
            // The branch order is: remaining parameters go to "start" with a parameter list, then
            // business ids to "startForIds", and otherwise "start" with a null list runs the whole
            // plan. useOrgVal is passed on in every case.
            if (!inputParamMap.isEmpty()) {
                // The list is built against the plan's configured check parameters. A null or
                // empty list means the plan cannot be run by parameters, so the call fails with
                // 400.
                List<Map<String, String>> checkParaList = ResourceCheckParamHelper.buildCheckParaList(number, inputParamMap);
                if (checkParaList == null || checkParaList.isEmpty()) {
                    return CustomApiResult.fail("400",
                            String.format(ResManager.loadKDString("方案[%s]未配置检查参数，无法按参数检查", "ResourceCheckApiService_33", "mpscmm-msplan-webapi"), number));
                }
                serviceResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                        "mpscmm",
                        "msplan",
                        "ResourceCheckOpService",
                        "start",
                        new Object[]{number, checkParaList, useOrgVal});
            } else if (!bizIdSet.isEmpty()) {
                serviceResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                        "mpscmm",
                        "msplan",
                        "ResourceCheckOpService",
                        "startForIds",
                        new Object[]{number, bizIdSet, useOrgVal});
            } else {
                serviceResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                        "mpscmm",
                        "msplan",
                        "ResourceCheckOpService",
                        "start",
                        new Object[]{number, null, useOrgVal});
            }
            // A missing or false "result" flag is reported as 400 with the service's own "msg"
            // text.
            Boolean success = (Boolean) serviceResult.get("result");
            if (success == null || !success) {
                return CustomApiResult.fail("400", (String) serviceResult.get("msg"));
            }

            Map<String, Object> result = new HashMap<>();
            // The service's log id is returned as tagId, and the result id is found through the
            // check log. checkResultId is null when the log row is missing or the id is not
            // numeric.
            result.put("tagId", serviceResult.get("logid"));
            result.put("number", number);
            result.put("checkResultId", queryCheckResultId((String) serviceResult.get("logid")));
            result.put("message", ResManager.loadKDString("检查任务已创建", "ResourceCheckApiService_21", "mpscmm-msplan-webapi"));

            return CustomApiResult.success(result);

        } catch (IllegalArgumentException e) {
            // Covers the 400 errors raised by resolveBizIds, such as an unknown main entity or no
            // bills found for the given numbers.
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            log.error("execCheck error", e);
            // Some exceptions have no message, so the class name is reported instead to keep the
            // 500 text from saying "null".
            String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("执行检查失败：%s", "ResourceCheckApiService_22", "mpscmm-msplan-webapi"), errMsg));
        }
    }

    /**
     * 解析业务单据ID集合：先判断 bizIds 是纯数字ID还是单据编码，分别走不同路径
     */
    private Set<Long> resolveBizIds(String bizIds, String planNumber) {
        // A non-empty list from the helper sends the input down the bill-number path. Otherwise
        // the text is parsed as numeric ids.
        List<String> bizNumberList = ResourceCheckParamHelper.parseBizIdOrNumbers(bizIds);
        if (!bizNumberList.isEmpty()) {
            // Bill numbers are looked up in the plan's main entity, so a plan without one cannot
            // be run by number and fails with 400.
            String mainEntityName = ResourceCheckParamHelper.queryMainEntityByPlanNumber(planNumber);
            if (StringUtils.isBlank(mainEntityName)) {
                throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString("未找到检查方案[%s]的检查范围实体，无法按编码查询单据ID", "ResourceCheckApiService_26", "mpscmm-msplan-webapi"), planNumber));
            }
            // No matching bill at all is an error. When only some numbers match, the ids of those
            // that matched are returned.
            Set<Long> ids = ResourceCheckParamHelper.queryIdsByNumbersForEntity(mainEntityName, bizNumberList);
            if (ids.isEmpty()) {
                throw new IllegalArgumentException(
                        String.format(ResManager.loadKDString("按编码在实体[%s]中未找到匹配的单据，请检查编码是否正确", "ResourceCheckApiService_27", "mpscmm-msplan-webapi"), mainEntityName));
            }
            return ids;
        }
        try {
            // A non-numeric token on this path raises NumberFormatException, which is turned into
            // a 400 about the id format.
            return ResourceCheckParamHelper.parseMultiValueIds(bizIds);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(ResManager.loadKDString("业务单据ID格式错误，请传入数字ID或单据编码", "ResourceCheckApiService_24", "mpscmm-msplan-webapi"));
        }
    }

    /**
     * 根据检查日志 tagId 查询关联的检查结果ID
     */
    private Long queryCheckResultId(String tagId) {
        try {
            // Finds the check log row whose tagid equals the log id and returns its checkresultid.
            // A null or non-numeric tagId fails Long.parseLong, and that error and any query
            // failure are logged and answered with null, so execCheck still succeeds.
            DynamicObject logDyn = QueryServiceHelper.queryOne("msplan_resourcechecklog",
                    "checkresultid", new QFilter[]{new QFilter("tagid", "=", Long.parseLong(tagId))});
            if (logDyn == null) return null;
            return logDyn.getLong("checkresultid");
        } catch (Exception e) {
            log.warn("queryCheckResultId failed, tagId={}: {}", tagId, e.getMessage());
            return null;
        }
    }

    /**
     * 分页查询检查结果分录
     *
     * @param resultId     检查结果ID，必填
     * @param pageSizeStr  每页条数，可选（默认100，上限2000）
     * @param pageStr      当前页码，可选（默认1）
     * @param dataStatus   数据状态筛选：A-正常，B-异常，可选
     * @return 分页查询结果
     */
    @ApiPostMapping(value = "queryCheckResultEntries", methodParamNames = {"resultId", "pageSize", "page", "dataStatus"})
    public CustomApiResult<Map<String, Object>> queryCheckResultEntries(
            @ApiParam(value = "resultId", required = true) String resultId,
            @ApiParam("pageSize") String pageSizeStr,
            @ApiParam("page") String pageStr,
            @ApiParam("dataStatus") String dataStatus) {
        try {
            // resultId is the only required input.
            if (StringUtils.isBlank(resultId)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("resultId不能为空", "ResourceCheckApiService_34", "mpscmm-msplan-webapi"));
            }
            // Only "A", "B" or blank is accepted. Blank means rows of every status are returned.
            if (StringUtils.isNotBlank(dataStatus)
                    && !"A".equals(dataStatus) && !"B".equals(dataStatus)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("dataStatus仅支持A(正常数据)或B(异常数据)", "ResourceCheckApiService_37", "mpscmm-msplan-webapi"));
            }

            // Both paging values are forgiving: bad input falls back to defaults instead of
            // failing the request.
            int pageSize = parseEntryPageSize(pageSizeStr);
            int pageNum = parseEntryPageNum(pageStr);

            // The whole result is loaded with all its entry rows. Filtering and paging then run in
            // memory, so the cost grows with the total row count, not with the page size.
            DynamicObject fullResult = BusinessDataServiceHelper.loadSingle(resultId,
                    CHECKRESULT_ENTITY, buildEntrySelectProperties());
            if (fullResult == null) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString("未找到检查结果: %s", "ResourceCheckApiService_35", "mpscmm-msplan-webapi"), resultId));
            }

            DynamicObjectCollection entries = fullResult.getDynamicObjectCollection("entryentity");
            boolean filterByStatus = StringUtils.isNotBlank(dataStatus);
            List<DynamicObject> filteredEntries = new ArrayList<>();
            // Only rows whose datastatus equals the requested status are kept, in stored order.
            // Without a filter every row is kept.
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    if (filterByStatus) {
                        String status = entry.getString("datastatus");
                        if (!dataStatus.equals(status)) continue;
                    }
                    filteredEntries.add(entry);
                }
            }

            // Example: 250 matching rows, page 3 and size 100 give startIndex 200, endIndex 250,
            // 50 items and hasMore false. Page 4 gives startIndex 300, which is past the total, so
            // the list is empty.
            int totalCount = filteredEntries.size();
            int startIndex = (pageNum - 1) * pageSize;
            // The initial capacity is the number of rows this page can hold, and it is 0 when
            // startIndex is past the end.
            List<Map<String, Object>> pageList = new ArrayList<>(
                    Math.min(pageSize, Math.max(0, totalCount - startIndex)));
            if (startIndex < totalCount) {
                int endIndex = Math.min(startIndex + pageSize, totalCount);
                for (int i = startIndex; i < endIndex; i++) {
                    DynamicObject entry = filteredEntries.get(i);
                    Map<String, Object> item = new LinkedHashMap<>(17);
                    // Each row is returned as an ordered map. Keys follow the selector list, and
                    // references are expanded by resolveBasedataValue.
                    item.put("id", entry.getPkValue() != null ? entry.getPkValue().toString() : null);
                    item.put("bizbillid", entry.get("bizbillid"));
                    item.put("bizbillentryid", entry.get("bizbillentryid"));
                    item.put("bizbillno", entry.get("bizbillno"));
                    item.put("bizorg", resolveBasedataValue(entry, "bizorg"));
                    item.put("bizmaterial", resolveBasedataValue(entry, "bizmaterial"));
                    item.put("bizotherinfo", entry.get("bizotherinfo"));
                    item.put("bizexceinfo", entry.get("bizexceinfo"));
                    item.put("datastatus", entry.get("datastatus"));
                    item.put("reserve1", entry.get("reserve1"));
                    item.put("reserve2", entry.get("reserve2"));
                    item.put("reserve3", entry.get("reserve3"));
                    item.put("reserve4", entry.get("reserve4"));
                    item.put("reserve5", entry.get("reserve5"));
                    item.put("reserve6", entry.get("reserve6"));
                    item.put("reserve7", entry.get("reserve7"));
                    item.put("reserve8", entry.get("reserve8"));
                    item.put("reserve9", entry.get("reserve9"));
                    item.put("reserve10", entry.get("reserve10"));
                    pageList.add(item);
                }
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("totalCount", totalCount);
            result.put("count", pageList.size());
            result.put("page", pageNum);
            result.put("pageSize", pageSize);
            // hasMore is true only when rows remain after this page: with 250 rows, page 2 of 100
            // gives 100 + 100 < 250.
            result.put("hasMore", startIndex + pageSize < totalCount);
            result.put("resultId", resultId);
            // Header fields of the result are returned next to the page, so the caller gets the
            // overall status and error count without a second request.
            result.put("billno", fullResult.getString("billno"));
            result.put("checkstatus", fullResult.getString("checkstatus"));
            result.put("errorcount", fullResult.get("errorcount"));
            result.put("list", pageList);

            return CustomApiResult.success(result);

        } catch (Exception e) {
            log.error("queryCheckResultEntries error, resultId={}", resultId, e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询检查结果分录失败: %s", "ResourceCheckApiService_36", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * The loaded properties are exactly these. Any field added to the row mapping above must also
     * be listed here, or it is not loaded.
     */
    private String buildEntrySelectProperties() {
        return "id, billno, checkstatus, errorcount,"
                + "entryentity.id,"
                + "entryentity.bizbillid, entryentity.bizbillentryid, entryentity.bizbillno,"
                + "entryentity.bizorg, entryentity.bizmaterial,"
                + "entryentity.bizotherinfo, entryentity.bizexceinfo,"
                + "entryentity.datastatus,"
                + "entryentity.reserve1, entryentity.reserve2, entryentity.reserve3,"
                + "entryentity.reserve4, entryentity.reserve5, entryentity.reserve6,"
                + "entryentity.reserve7, entryentity.reserve8, entryentity.reserve9,"
                + "entryentity.reserve10";
    }

    /**
     * A reference becomes a map of id, number and name. Any other value, null included, is
     * returned unchanged.
     */
    private Object resolveBasedataValue(DynamicObject entry, String fieldName) {
        Object val = entry.get(fieldName);
        if (val instanceof DynamicObject) {
            DynamicObject refObj = (DynamicObject) val;
            Map<String, Object> refMap = new LinkedHashMap<>();
            refMap.put("id", refObj.getPkValue() != null ? refObj.getPkValue().toString() : null);
            refMap.put("number", refObj.get("number"));
            refMap.put("name", refObj.get("name"));
            return refMap;
        }
        return val;
    }

    /**
     * Examples: "" or "abc" give 100, "0" or "-5" give 100, "50" gives 50, "5000" gives 2000.
     */
    private int parseEntryPageSize(String pageSizeStr) {
        if (StringUtils.isBlank(pageSizeStr)) {
            return DEFAULT_PAGE_SIZE;
        }
        try {
            int size = Integer.parseInt(pageSizeStr.trim());
            return size <= 0 ? DEFAULT_PAGE_SIZE : Math.min(size, MAX_PAGE_SIZE);
        } catch (NumberFormatException e) {
            return DEFAULT_PAGE_SIZE;
        }
    }

    /**
     * Examples: blank, "x", "0" and "-3" all give page 1, while " 4 " is trimmed and gives 4.
     */
    private int parseEntryPageNum(String pageStr) {
        if (StringUtils.isBlank(pageStr)) {
            return 1;
        }
        try {
            int p = Integer.parseInt(pageStr.trim());
            return Math.max(p, 1);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

}
