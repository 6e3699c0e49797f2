/*
 * Validates each request map in turn and saves one plan order for each map that passes, collecting
 * the new IDs under success and a localized reason per item under failed. generate returns a
 * reason string or null, so a bad entry never stops the rest of the batch. The package-visible
 * static helpers (checkOrderQty, toQty, isBlank, loadById, failedItem) are reused by the quantity
 * modification service, so both services accept IDs and quantities in the same way. nextBillNo
 * reads today's existing bill numbers, and it runs together with the save inside one lock.
 */
package kd.mpscmm.msplan.mservice.service.planorder;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 计划订单自动生成服务实现：逐条校验参数，通过的生成并保存一张计划订单（mrp_planorder）
 */
public class PlanOrderAutoGenerateServiceImpl implements IPlanOrderAutoGenerateService {

    private static final Log log = LogFactory.getLog(PlanOrderAutoGenerateServiceImpl.class);

    /**
     * Package-visible because the modification service reuses the entity name, the orderqty key
     * and the reason key.
     */
    static final String ENTITY_PLANORDER = "mrp_planorder";
    private static final String KEY_MATERIAL = "material";
    private static final String KEY_ORG = "proorpurorg";
    private static final String KEY_CONFIGUREDCODE = "configuredcode";
    private static final String KEY_AUXPROPERTY = "auxproperty";
    static final String KEY_ORDERQTY = "orderqty";
    private static final String KEY_START_DATE = "startdate";
    private static final String KEY_AVAILABLE_DATE = "availabledate";
    static final String KEY_REASON = "reason";

    /** 单据编号前缀，编号为 前缀 + 日期 + 4位流水号 */
    private static final String BILLNO_PREFIX = "MPO";
    /** 取号与保存在同一把锁内，避免并发生成重复编号 */
    private static final Object BILLNO_LOCK = new Object();

    /**
     * Each item is handled on its own; a null params list throws NullPointerException, while an
     * empty list returns empty success and failed lists.
     */
    @Override
    public Map<String, Object> autoGeneratePlanOrder(List<Map<String, Object>> params) {
        List<Long> success = new ArrayList<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        for (Map<String, Object> param : params) {
            String reason = generate(param, success);
            if (reason != null) {
                // The failure item echoes the material value exactly as it was sent, so the caller
                // can match it to its request even when the ID was not numeric.
                failed.add(failedItem(KEY_MATERIAL, param.get(KEY_MATERIAL), reason));
            }
        }
        // Both keys are always present, even when their lists are empty.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("failed", failed);
        return result;
    }

    /**
     * 校验并生成一张计划订单，成功时把ID加入 success
     *
     * @return 未通过的原因；通过为 null
     */
    private String generate(Map<String, Object> param, List<Long> success) {
        Object materialId = param.get(KEY_MATERIAL);
        // Checks stop at the first failure and run in this order: material, organization, optional
        // configured code, quantity, then dates. The lookups come before the quantity check, so an
        // entry with a bad quantity still reads the database.
        if (isBlank(materialId)) {
            return ResManager.loadKDString("物料不能为空", "PlanOrderAutoGenerateServiceImpl_0", "mpscmm-msplan-webapi");
        }
        // loadById returns null both for a non-numeric ID and for a missing record, so both cases
        // are reported as "does not exist".
        DynamicObject material = loadById("bd_material", materialId);
        if (material == null) {
            return String.format(ResManager.loadKDString("物料（ID：%s）不存在", "PlanOrderAutoGenerateServiceImpl_1", "mpscmm-msplan-webapi"), materialId);
        }
        Object orgId = param.get(KEY_ORG);
        if (isBlank(orgId)) {
            return ResManager.loadKDString("供应组织不能为空", "PlanOrderAutoGenerateServiceImpl_2", "mpscmm-msplan-webapi");
        }
        DynamicObject org = loadById("bos_org", orgId);
        if (org == null) {
            return String.format(ResManager.loadKDString("供应组织（ID：%s）不存在", "PlanOrderAutoGenerateServiceImpl_3", "mpscmm-msplan-webapi"), orgId);
        }
        // When no configured code is given, the field is explicitly set to null on the new order.
        DynamicObject configuredCode = null;
        Object ccId = param.get(KEY_CONFIGUREDCODE);
        if (!isBlank(ccId)) {
            configuredCode = loadById("bd_configuredcode", ccId);
            if (configuredCode == null) {
                return String.format(ResManager.loadKDString("配置号（ID：%s）不存在", "PlanOrderAutoGenerateServiceImpl_4", "mpscmm-msplan-webapi"), ccId);
            }
        }
        Object qty = param.get(KEY_ORDERQTY);
        String qtyReason = checkOrderQty(qty);
        if (qtyReason != null) {
            return qtyReason;
        }
        Date startDate;
        Date availableDate;
        try {
            startDate = toDate(param.get(KEY_START_DATE));
        } catch (ParseException e) {
            return String.format(ResManager.loadKDString("开始日期（%s）格式不正确，应为yyyy-MM-dd或yyyy-MM-dd HH:mm:ss", "PlanOrderAutoGenerateServiceImpl_5", "mpscmm-msplan-webapi"), param.get(KEY_START_DATE));
        }
        try {
            availableDate = toDate(param.get(KEY_AVAILABLE_DATE));
        } catch (ParseException e) {
            return String.format(ResManager.loadKDString("可用日期（%s）格式不正确，应为yyyy-MM-dd或yyyy-MM-dd HH:mm:ss", "PlanOrderAutoGenerateServiceImpl_6", "mpscmm-msplan-webapi"), param.get(KEY_AVAILABLE_DATE));
        }
        // The dates are compared only when both are given, and equal dates pass.
        if (startDate != null && availableDate != null && availableDate.before(startDate)) {
            return ResManager.loadKDString("可用日期不能早于开始日期", "PlanOrderAutoGenerateServiceImpl_7", "mpscmm-msplan-webapi");
        }

        DynamicObject planOrder = BusinessDataServiceHelper.newDynamicObject(ENTITY_PLANORDER);
        planOrder.set(KEY_MATERIAL, material);
        planOrder.set(KEY_ORG, org);
        planOrder.set(KEY_ORDERQTY, toQty(qty));
        planOrder.set(KEY_CONFIGUREDCODE, configuredCode);
        // The auxiliary property is copied as sent, with no lookup, and only when it is not blank.
        if (!isBlank(param.get(KEY_AUXPROPERTY))) {
            planOrder.set(KEY_AUXPROPERTY, param.get(KEY_AUXPROPERTY));
        }
        planOrder.set(KEY_START_DATE, startDate);
        planOrder.set(KEY_AVAILABLE_DATE, availableDate);

        OperationResult saveResult;
        // The next number is derived from orders already saved, so taking the number and saving
        // must happen under the same monitor; otherwise two concurrent calls could read the same
        // maximum serial and produce the same number.
        synchronized (BILLNO_LOCK) {
            planOrder.set("billno", nextBillNo());
            saveResult = SaveServiceHelper.saveOperate(ENTITY_PLANORDER, new DynamicObject[]{planOrder}, OperateOption.create());
        }
        // A failed save leaves the order out of success; the error is logged and returned as the
        // item's reason.
        if (!saveResult.isSuccess()) {
            String error = ResourceCheckUtils.getErrorMsg(saveResult);
            log.warn("计划订单保存失败，物料ID：{}，原因：{}", materialId, error);
            return String.format(ResManager.loadKDString("计划订单保存失败：%s", "PlanOrderAutoGenerateServiceImpl_8", "mpscmm-msplan-webapi"), error);
        }
        // The ID is read from the same object after the save.
        success.add(planOrder.getLong("id"));
        return null;
    }

    /**
     * 校验订单数量：必填、为数字且大于0
     *
     * @return 未通过的原因；通过为 null
     */
    static String checkOrderQty(Object qty) {
        // Null, empty and whitespace-only values all count as missing.
        if (isBlank(qty)) {
            return ResManager.loadKDString("订单数量不能为空", "PlanOrderAutoGenerateServiceImpl_9", "mpscmm-msplan-webapi");
        }
        BigDecimal value;
        try {
            // For example, " 12.5 " parses to 12.5, while "abc" throws NumberFormatException and
            // is reported as not a valid number.
            value = toQty(qty);
        } catch (NumberFormatException e) {
            return String.format(ResManager.loadKDString("订单数量（%s）不是有效的数字", "PlanOrderAutoGenerateServiceImpl_10", "mpscmm-msplan-webapi"), qty);
        }
        // signum rejects both zero and negatives, so "0" and "-3" fail and "0.001" passes.
        if (value.signum() <= 0) {
            return ResManager.loadKDString("订单数量必须大于0", "PlanOrderAutoGenerateServiceImpl_11", "mpscmm-msplan-webapi");
        }
        return null;
    }

    /**
     * A BigDecimal is returned unchanged; any other value goes through its trimmed string form, so
     * Double 0.1 becomes exactly 0.1. Callers run isBlank first, because a null would become the
     * text "null" and throw.
     */
    static BigDecimal toQty(Object qty) {
        return qty instanceof BigDecimal ? (BigDecimal) qty : new BigDecimal(String.valueOf(qty).trim());
    }

    static boolean isBlank(Object value) {
        // Relies on toString, so any object whose text is empty or whitespace counts as blank.
        return value == null || value.toString().trim().isEmpty();
    }

    /**
     * 按ID加载实体数据；ID不存在或不是数字时为 null
     */
    static DynamicObject loadById(String entityName, Object id) {
        long pk;
        try {
            // Parsing through BigDecimal accepts "100", 100L, "100.0" and "1e3" (which becomes
            // 1000). longValueExact rejects fractions such as "100.5" and values outside the long
            // range with ArithmeticException, and those cases return null just like a missing
            // record.
            pk = new BigDecimal(String.valueOf(id).trim()).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * Builds one failed entry; key names the identifying field, which is material here and id in
     * the modification service.
     */
    static Map<String, Object> failedItem(String key, Object value, String reason) {
        Map<String, Object> item = new HashMap<>(4);
        item.put(key, value);
        item.put(KEY_REASON, reason);
        return item;
    }

    /**
     * 日期参数：Date、毫秒数或 yyyy-MM-dd[ HH:mm:ss] 文本；空为 null
     */
    private static Date toDate(Object value) throws ParseException {
        if (isBlank(value)) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        // A number is taken as epoch milliseconds.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        // The pattern is picked by length: a 10-character text uses yyyy-MM-dd, and anything
        // longer must match yyyy-MM-dd HH:mm:ss, so a text with hours and minutes but no seconds
        // fails to parse.
        SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        // Strict parsing makes out-of-range parts such as month 13 throw ParseException instead of
        // rolling over into the next year.
        format.setLenient(false);
        // A new SimpleDateFormat is created on every call because instances of that class are not
        // thread-safe.
        return format.parse(text);
    }

    /**
     * 下一个单据编号：当天已有编号的最大流水号加1
     */
    private static String nextBillNo() {
        // The prefix is MPO followed by today's yyyyMMdd in the JVM's default time zone.
        String prefix = BILLNO_PREFIX + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int max = 0;
        // Loads every bill number that starts with today's prefix.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_PLANORDER, "billno",
                new QFilter[]{new QFilter("billno", "like", prefix + "%")})) {
            // Suffixes that are not all digits are ignored; for example, existing serials 0007 and
            // 0012 give a max of 12.
            String serial = row.getString("billno").substring(prefix.length());
            if (serial.matches("\\d+")) {
                max = Math.max(max, Integer.parseInt(serial));
            }
        }
        // With a max of 12 this yields prefix + "0013"; with no orders yet today it yields "0001".
        // Serials past 9999 simply print with more digits.
        return prefix + String.format("%04d", max + 1);
    }
}
