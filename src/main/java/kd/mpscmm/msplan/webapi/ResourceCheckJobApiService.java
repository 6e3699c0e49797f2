/*
 * Exposes four OpenAPI POST endpoints under "msplan" that publish, unpublish, stop and report
 * scheduled checks for msplan_resourcecheck plans, each looked up by its number field. Each
 * endpoint validates its input and loads the plan with loadResourceCheck or loadResourceChecks. It
 * then passes the plan to the resource-check job utilities and saves the changed records.
 * Publishing first turns the flat request parameters into a schedule map through
 * buildCsettingsFromParams, and list inputs go through parseStringList, which accepts a JSON array
 * or comma-separated text. Status codes are "400" for missing input, "404" for an unknown number,
 * and "500" for any caught exception, which is logged.
 */
package kd.mpscmm.msplan.webapi;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.CalSetingJobUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckJobUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查定时任务API服务
 */
@ApiController(desc = "资源检查定时任务发布接口", value = "msplan")
public class ResourceCheckJobApiService implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Log log = LogFactory.getLog(ResourceCheckJobApiService.class);

    /**
     * Entity key used by both load helpers, so every endpoint reads and writes records of this one
     * entity.
     */
    private static final String ENTITY = "msplan_resourcecheck";

    /**
     * 发布定时检查
     */
    @ApiPostMapping(value = "publishScheduleCheck", methodParamNames = {"number", "runningtype", "predtime", "repeat", "repeattype", "daysofweek", "daysofmon", "cronplan"})
    public CustomApiResult<Map<String, Object>> publishScheduleCheck(@ApiParam("number") String number
            , @ApiParam("runningtype") String runningtype, @ApiParam("predtime") Integer predtime, @ApiParam("repeat") Boolean repeat
            , @ApiParam("repeattype") String repeattype, @ApiParam("daysofweek") String daysofweek, @ApiParam("daysofmon") String daysofmon, @ApiParam("cronplan") String cronplan) {
        // Any Exception from lookup, scheduling or saving lands in the catch below, so the caller
        // gets a CustomApiResult instead of a thrown error.
        try {

            // 校验参数
            if (StringUtils.isBlank(number)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("方案编码(number)不能为空", "ResourceCheckJobApiService_0", "mpscmm-msplan-webapi"));
            }

            // 0=立即执行，1=预约时间执行
            if (StringUtils.isBlank(runningtype)) {
                // runningtype is checked only for blank, so any other value is copied unchanged
                // into the schedule map.
                return CustomApiResult.fail("400", ResManager.loadKDString("运行类型(runningtype)不能为空，0=立即执行，1=预约时间执行", "ResourceCheckJobApiService_3", "mpscmm-msplan-webapi"));
            }

            // 查询资源检查方案
            DynamicObject obj = loadResourceCheck(number);
            // A null here means no record has this number, so nothing is scheduled and no flag
            // changes.
            if (obj == null) {
                return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到资源检查方案：%s", "ResourceCheckJobApiService_4", "mpscmm-msplan-webapi"), number));
            }

            // 构造日程参数
            Map<String, Object> csettings = buildCsettingsFromParams(runningtype, predtime, repeat, repeattype, daysofweek, daysofmon, cronplan);

            // 保存并执行
            ResourceCheckJobUtils.saveAndRun(obj, csettings);

            // This runs only after saveAndRun has returned, so a failing schedule leaves
            // ispublished unchanged. A plan that is already published is not updated a second
            // time.
            if (!obj.getBoolean("ispublished")) {
                obj.set("ispublished", true);
                SaveServiceHelper.update(new DynamicObject[]{obj});
            }

            // 构造响应参数
            Map<String, Object> result = new HashMap<>(4);
            // The primary key is converted to text, so the response carries the id as a string.
            result.put("id", String.valueOf(obj.getPkValue()));
            result.put("number", obj.getString("number"));
            result.put("ispublished", obj.getBoolean("ispublished"));
            result.put("message", ResManager.loadKDString("发布成功", "ResourceCheckJobApiService_5", "mpscmm-msplan-webapi"));
            return CustomApiResult.success(result);
        } catch (Exception e) {
            log.error("publishScheduleCheck error", e);
            // If the exception has no message, String.format writes "null" after the colon.
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("发布定时检查任务失败：%s", "ResourceCheckJobApiService_6", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 取消发布定时检查
     * <p>
     * 请求体格式：
     * </p>
     * <pre>
     * {
     *   "number": "PLAN001"
     * }
     * </pre>
     *
     * @param number 方案编码
     * @return API结果
     */
    @ApiPostMapping(value = "unpublishScheduleCheck", methodParamNames = "number")
    public CustomApiResult<Map<String, Object>> unpublishScheduleCheck(@ApiParam("number") String number) {
        try {
            // 校验参数
            if (StringUtils.isBlank(number)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("方案编码(number)不能为空", "ResourceCheckJobApiService_0", "mpscmm-msplan-webapi"));
            }

            // 查询资源检查方案
            DynamicObject obj = loadResourceCheck(number);
            if (obj == null) {
                return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到资源检查方案：%s", "ResourceCheckJobApiService_4", "mpscmm-msplan-webapi"), number));
            }

            // 更新发布状态
            obj.set("ispublished", false);
            // The flag is set only on the in-memory object before unrelease receives it. The
            // record is saved only after unrelease returns, so if unrelease throws, the stored
            // flag stays as it was and the caller gets "500".
            CalSetingJobUtils.unrelease(obj);
            SaveServiceHelper.update(obj);

            // 构造响应参数
            Map<String, Object> result = new HashMap<>(4);
            result.put("id", String.valueOf(obj.getPkValue()));
            result.put("number", obj.getString("number"));
            result.put("ispublished", false);
            result.put("message", ResManager.loadKDString("取消发布成功", "ResourceCheckJobApiService_8", "mpscmm-msplan-webapi"));
            return CustomApiResult.success(result);
        } catch (Exception e) {
            log.error("unpublishScheduleCheck error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("取消发布定时检查任务失败：%s", "ResourceCheckJobApiService_9", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 终止执行检查
     * <p>
     * 请求体格式：
     * </p>
     * <pre>
     * {
     *   "numbers": "PLAN001,PLAN002,PLAN003"
     * }
     * 或
     * {
     *   "numbers": ["PLAN001","PLAN002","PLAN003"]
     * }
     * </pre>
     *
     * @param numbers 方案编号数组
     * @return API结果
     */
    @ApiPostMapping(value = "stopExecCheck", methodParamNames = "numbers")
    public CustomApiResult<Map<String, Object>> stopExecCheck(@ApiParam("numbers") String numbers) {
        try {
            // 校验参数
            if (StringUtils.isBlank(numbers)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("方案编码(numbers)不能为空", "ResourceCheckJobApiService_10", "mpscmm-msplan-webapi"));
            }

            // 查询资源检查方案列表
            DynamicObject[] dynamicObjects = loadResourceChecks(numbers);
            // Besides a null result, an empty array also comes back when numbers parses to no
            // entries, e.g. ",,", and no query runs in that case.
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                return CustomApiResult.fail("404", ResManager.loadKDString("未找到任何匹配的资源检查方案", "ResourceCheckJobApiService_11", "mpscmm-msplan-webapi"));
            }

            // 批量终止
            StringBuilder error = new StringBuilder();
            // Maps each plan's checklog object to whether disableSingleJob reported success. Every
            // call shares the one error builder, and its text later decides the outcome of the
            // whole request. Plans whose checklog keys are equal collapse into one entry, with the
            // later outcome replacing the earlier. A missing checklog is stored under a null key
            // and skipped below.
            Map<DynamicObject, Boolean> logs = new HashMap<>(8);
            for (DynamicObject obj : dynamicObjects) {
                boolean success = ResourceCheckUtils.disableSingleJob(obj, error);
                logs.put(obj.getDynamicObject("checklog"), success);
            }
            // 更新执行状态
            List<DynamicObject> logList = new ArrayList<>(logs.size());
            for (Map.Entry<DynamicObject, Boolean> entry : logs.entrySet()) {
                // Only logs whose job was disabled successfully get status "D"; logs of failed
                // plans keep their current status.
                if (entry.getValue()) {
                    DynamicObject logObj = entry.getKey();
                    if (logObj != null) {
                        logObj.set("resourcecheckstatus", "D");
                        logList.add(logObj);
                    }
                }
            }

            // 批量保存
            if (!logList.isEmpty()) {
                // All marked logs are written in a single save call, and the save is skipped when
                // no plan succeeded.
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
            }

            // 构造响应参数
            Map<String, Object> result = new HashMap<>(4);
            // count is the number of plans found, not the number of codes sent, so "A,B,Z" with Z
            // unknown reports 2.
            result.put("count", dynamicObjects.length);
            // Any text in error turns the whole response into a "500" failure. This happens even
            // when other plans were stopped and their logs already saved, and the message carries
            // the accumulated text.
            if (error.length() > 0) {
                result.put("hasError", true);
                result.put("errorMessage", error.toString());
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString("终止存在失败：%s", "ResourceCheckJobApiService_12", "mpscmm-msplan-webapi"), error));
            } else {
                result.put("hasError", false);
                result.put("message", ResManager.loadKDString("终止成功", "ResourceCheckJobApiService_13", "mpscmm-msplan-webapi"));
                return CustomApiResult.success(result);
            }
        } catch (Exception e) {
            log.error("stopExecCheck error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("终止检查任务失败：%s", "ResourceCheckJobApiService_14", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 查询定时任务的状态信息
     * <p>
     * 请求体格式：
     * </p>
     * <pre>
     * {
     *   "number": "PLAN001"
     * }
     * </pre>
     *
     * @param number 方案编码
     * @return API结果，包含方案的详细信息
     */
    @ApiPostMapping(value = "getScheduleCheckStatus", methodParamNames = "number")
    public CustomApiResult<Map<String, Object>> getScheduleCheckStatus(@ApiParam("number") String number) {
        try {
            // 校验参数
            if (StringUtils.isBlank(number)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("方案编码(number)不能为空", "ResourceCheckJobApiService_0", "mpscmm-msplan-webapi"));
            }

            // 查询资源检查方案
            DynamicObject obj = loadResourceCheck(number);
            if (obj == null) {
                return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到资源检查方案：%s", "ResourceCheckJobApiService_4", "mpscmm-msplan-webapi"), number));
            }

            // 构造响应参数
            Map<String, Object> result = new HashMap<>(8);
            // Returns the stored schedule fields under the same names that publishScheduleCheck
            // accepts as parameters, plus id, name, planid, jobid and losedate read from the plan
            // record.
            result.put("id", String.valueOf(obj.getPkValue()));
            result.put("number", obj.getString("number"));
            result.put("name", obj.getString("name"));
            result.put("ispublished", obj.getBoolean("ispublished"));
            result.put("planid", obj.getString("planid"));
            result.put("jobid", obj.getString("jobid"));
            result.put("runningtype", obj.getString("runningtype"));
            result.put("predtime", obj.getInt("predtime"));
            result.put("losedate", obj.getDate("losedate"));
            result.put("repeat", obj.getBoolean("repeat"));
            result.put("repeattype", obj.getString("repeattype"));
            result.put("daysofweek", obj.getString("daysofweek"));
            result.put("daysofmon", obj.getString("daysofmon"));
            result.put("cronplan", obj.getString("cronplan"));
            return CustomApiResult.success(result);
        } catch (Exception e) {
            log.error("getScheduleCheckStatus error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("查询定时任务状态失败：%s", "ResourceCheckJobApiService_15", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    /**
     * 加载资源检查方案（根据编码）
     */
    private DynamicObject loadResourceCheck(String number) {
        // The first query only finds a record for the number, and only its primary key is used.
        // The second load by that key returns the object that callers read, change and save.
        DynamicObject ref = BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("number", "=", number)});
        // No plan has this number; every caller turns this null into "404".
        if (ref == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ref.getPkValue(), ENTITY);
    }

    /**
     * 批量加载资源检查方案（根据编码列表）
     */
    private DynamicObject[] loadResourceChecks(String numbers) {
        // Codes may arrive as a JSON array or as comma-separated text. An empty parse returns an
        // empty array without querying.
        List<String> numberList = parseStringList(numbers);
        if (numberList.isEmpty()) {
            return new DynamicObject[0];
        }
        // Repeated codes such as "A,A" still match a single plan. Codes with no matching plan add
        // nothing to the result.
        QFilter filter = new QFilter("number", "in", numberList.toArray());
        // Only the listed fields are loaded; checklog is among them and is the field stopExecCheck
        // reads from each plan.
        return BusinessDataServiceHelper.load(ENTITY, "id,number,name,checklog,ispublished,planid,jobid", new QFilter[]{filter});
    }

    /**
     * 根据API参数构造日程配置
     */
    private Map<String, Object> buildCsettingsFromParams(String runningtype, Integer predtime, Boolean repeat, String repeattype, String daysofweek, String daysofmon, String cronplan) {
        // Builds the map passed to saveAndRun; its keys repeat the request parameter names, plus
        // op.
        Map<String, Object> csettings = new HashMap<>(16);

        // 基本参数
        csettings.put("runningtype", runningtype);
        // A missing predtime becomes 0 and a missing repeat becomes false, while Boolean.TRUE
        // gives true. repeattype and cronplan stay null when absent.
        csettings.put("predtime", predtime != null ? predtime : 0);
        csettings.put("repeat", repeat != null && repeat);
        csettings.put("repeattype", repeattype);
        csettings.put("cronplan", cronplan);
        // daysofweek：支持数组或逗号分隔字符串
        csettings.put("daysofweek", StringUtils.isNotBlank(daysofweek) ? parseStringList(daysofweek) : new ArrayList<>());
        // daysofmon：支持数组或逗号分隔字符串
        csettings.put("daysofmon", StringUtils.isNotBlank(daysofmon) ? parseStringList(daysofmon) : new ArrayList<>());
        // op is fixed at 0 for every publish request sent through this endpoint.
        csettings.put("op", 0);

        return csettings;
    }

    /**
     * 解析字符串列表（支持 JSON 数组或逗号分隔）
     */
    private List<String> parseStringList(String input) {
        // Returns a new mutable list on every call, empty for null or blank input.
        List<String> result = new ArrayList<>();
        if (StringUtils.isBlank(input)) {
            return result;
        }
        input = input.trim();
        // 尝试 JSON 数组解析
        if (input.startsWith("[")) {
            try {
                // fastjson's getString turns each element into text, numbers included, so [1,15]
                // yields ["1","15"].
                JSONArray arr = JSONArray.parseArray(input);
                for (int i = 0; i < arr.size(); i++) {
                    String val = arr.getString(i);
                    if (StringUtils.isNotBlank(val)) {
                        result.add(val.trim());
                    }
                }
            } catch (Exception e) {
                // A parse failure is only logged; the list stays empty and the comma split below
                // runs on the raw text.
                log.warn("parseStringList: failed to parse as JSONArray, fallback to split. input={}", input);
            }
        }
        // 回退到逗号分隔
        if (result.isEmpty()) {
            for (String s : input.split(",")) {
                String val = s.trim();
                if (StringUtils.isNotBlank(val)) {
                    result.add(val);
                }
            }
        }
        return result;
    }

}
