/*
 * Helpers for showing resource check data and stopping a plan's schedule job. They join and clean
 * error messages, turn a saved filter condition into readable text, resolve display names and
 * entry fields, and disable a job. translateJsonString relies on logicName, compareName and
 * getFieldName. getFieldName in turn relies on ResourceCheckParaUtils to resolve each path
 * segment.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleService;

/**
 * 资源检查工具类
 */
public class ResourceCheckUtils {

    private ResourceCheckUtils() {
    }

    /**
     * 操作结果中的详细错误信息，多条以分号连接；没有时为空串
     */
    public static String getErrorMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // Blank messages are dropped, and if none remain the join gives an empty string; "a" and
        // "b" give "a; b".
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (StringUtils.isNotBlank(info.getMessage())) {
                messages.add(info.getMessage());
            }
        }
        return String.join("; ", messages);
    }

    /**
     * 清理错误信息，去掉Java异常堆栈、上下文信息、参数信息等，只保留用户可读的消息
     */
    public static String cleanErrorMessage(String rawMsg) {
        // Null and blank input come back unchanged.
        if (StringUtils.isBlank(rawMsg)) {
            return rawMsg;
        }
        String result = rawMsg;

        // 1. 截取堆栈之前的消息
        //    堆栈特征: \r\n\tat 或 \n\tat
        int idx = result.indexOf("\r\n\tat ");
        if (idx == -1) {
            idx = result.indexOf("\n\tat ");
        }
        if (idx != -1) {
            result = result.substring(0, idx);
        }

        // 2. 正则移除 RequestContext: ... 、TX: ... 等上下文和事务信息
        result = result.replaceAll("RequestContext:[^\\n]*\\n?", "");
        result = result.replaceAll("TX:[^\\n]*\\n?", "");

        // 3. 正则移除 Parameters: [...] 参数信息
        result = result.replaceAll("Parameters:\\s*\\[[^]]*]\\r?\\n?", "");

        // 4. 正则移除 xxxException:  前缀
        result = result.replaceAll("\\w+(?:\\.\\w+)*Exception:\\s*", "");

        // 5. 合并连续空白字符
        result = result.replaceAll("\\s+", " ").trim();

        // If cleaning removes everything, the raw message is returned rather than an empty string.
        return StringUtils.isBlank(result) ? rawMsg : result;
    }

    /**
     * 过滤条件JSON的可读文本：字段显示名、比较符、值、括号及"并且/或者"，如 "(数据状态 不等于 C) 并且 编码 匹配 M%"
     *
     * @param filterConditionJson 过滤条件JSON（FilterCondition）
     * @param entityNumber        字段所属实体
     * @return 可读文本
     */
    public static String translateJsonString(String filterConditionJson, String entityNumber) {
        FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        StringBuilder text = new StringBuilder();
        // Each row's logic joins that row to the next one. The first row therefore has no prefix,
        // the last row's logic is never shown, and a missing logic reads as "and".
        String logic = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (text.length() > 0) {
                text.append(' ').append(logicName(logic)).append(' ');
            }
            text.append(StringUtils.isBlank(row.getLeftBracket()) ? "" : row.getLeftBracket().trim());
            text.append(getFieldName(entityNumber, row.getFieldName())).append(' ').append(compareName(row.getCompareType()));
            List<String> values = new ArrayList<>();
            // A row without values, such as "is null", prints no value part. Several values are
            // joined with commas, so "in" with A and B gives "属于 A,B".
            for (Object value : row.getValue() == null ? new ArrayList<>() : row.getValue()) {
                values.add(String.valueOf(value));
            }
            if (!values.isEmpty()) {
                text.append(' ').append(String.join(",", values));
            }
            text.append(StringUtils.isBlank(row.getRightBracket()) ? "" : row.getRightBracket().trim());
            logic = row.getLogic();
        }
        return text.toString();
    }

    /** 连接两行条件的逻辑的显示文本 */
    public static String logicName(String logic) {
        // Only "or", in any case, gives the "or" text; anything else, null included, reads as
        // "and".
        return "or".equalsIgnoreCase(logic)
                ? ResManager.loadKDString("或者", "ResourceCheckUtils_0", "mpscmm-msplan-webapi")
                : ResManager.loadKDString("并且", "ResourceCheckUtils_1", "mpscmm-msplan-webapi");
    }

    /** 比较符的显示文本，未知的比较符原样显示 */
    private static String compareName(String compareType) {
        // Matching ignores case and surrounding spaces, so " LIKE " shows as 匹配. An unknown type
        // is returned untrimmed, exactly as given.
        String type = compareType == null ? "" : compareType.trim().toLowerCase();
        switch (type) {
            case "=":
                return ResManager.loadKDString("等于", "ResourceCheckUtils_2", "mpscmm-msplan-webapi");
            case "!=":
            case "<>":
                return ResManager.loadKDString("不等于", "ResourceCheckUtils_3", "mpscmm-msplan-webapi");
            case ">":
                return ResManager.loadKDString("大于", "ResourceCheckUtils_4", "mpscmm-msplan-webapi");
            case ">=":
                return ResManager.loadKDString("大于等于", "ResourceCheckUtils_5", "mpscmm-msplan-webapi");
            case "<":
                return ResManager.loadKDString("小于", "ResourceCheckUtils_6", "mpscmm-msplan-webapi");
            case "<=":
                return ResManager.loadKDString("小于等于", "ResourceCheckUtils_7", "mpscmm-msplan-webapi");
            case "like":
                return ResManager.loadKDString("匹配", "ResourceCheckUtils_8", "mpscmm-msplan-webapi");
            case "in":
                return ResManager.loadKDString("属于", "ResourceCheckUtils_9", "mpscmm-msplan-webapi");
            case "not in":
                return ResManager.loadKDString("不属于", "ResourceCheckUtils_10", "mpscmm-msplan-webapi");
            case "is null":
                return ResManager.loadKDString("为空", "ResourceCheckUtils_11", "mpscmm-msplan-webapi");
            case "is not null":
                return ResManager.loadKDString("不为空", "ResourceCheckUtils_12", "mpscmm-msplan-webapi");
            default:
                return compareType;
        }
    }

    /**
     * 字段的显示名称（主实体、分录字段；带点的路径逐段显示，如 "创建组织.编码"），未知的字段或实体时为字段标识本身
     *
     * @param entityNumber 实体编码
     * @param fieldKey     字段标识
     * @return 显示名称
     */
    public static String getFieldName(String entityNumber, String fieldKey) {
        List<String> names = new ArrayList<>();
        int end = -1;
        // "org.number" first resolves "org", then the whole "org.number", and joins both display
        // names with a dot. If any prefix fails to resolve or throws KDException, the raw key is
        // returned instead of a partial name.
        do {
            end = fieldKey.indexOf('.', end + 1);
            IDataEntityProperty property;
            try {
                property = ResourceCheckParaUtils.getIDataEntityProperty(entityNumber, end < 0 ? fieldKey : fieldKey.substring(0, end));
            } catch (KDException e) {
                property = null;
            }
            if (property == null || property.getDisplayName() == null) {
                return fieldKey;
            }
            names.add(property.getDisplayName().getLocaleValue());
        } while (end >= 0);
        return String.join(".", names);
    }

    /**
     * 实体某分录的全部字段，字段标识 -> 属性，按元数据顺序；没有该分录时为空
     *
     * @param entityNumber 实体编码
     * @param entryKey     分录标识
     * @return 分录字段
     */
    public static Map<String, IDataEntityProperty> getEntityEntryFields(String entityNumber, String entryKey) {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        // Only an EntryProp yields fields; a missing key or a non-entry property leaves the map
        // empty.
        DynamicProperty entry = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(entryKey);
        if (entry instanceof EntryProp) {
            for (IDataEntityProperty property : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /**
     * 停止方案在调度中心的作业
     *
     * @param plan  资源检查方案
     * @param error 停止失败的原因追加于此
     * @return 已停止时为 true
     */
    public static boolean disableSingleJob(DynamicObject plan, StringBuilder error) {
        String number = plan.getString("number");
        String jobId = plan.getString("jobid");
        // Each failure reason ends with a full-width semicolon, so errors for several plans can be
        // appended to the same builder in a row.
        if (StringUtils.isBlank(jobId)) {
            error.append(String.format(ResManager.loadKDString("方案[%s]未发布定时任务；", "ResourceCheckUtils_13", "mpscmm-msplan-webapi"), number));
            return false;
        }
        // disableJob returning false is reported as a missing job. The plan object is not changed
        // in either case.
        if (!ScheduleService.disableJob(jobId)) {
            error.append(String.format(ResManager.loadKDString("方案[%1$s]的调度作业[%2$s]不存在；", "ResourceCheckUtils_14", "mpscmm-msplan-webapi"), number, jobId));
            return false;
        }
        return true;
    }
}
