/*
 * For each request map, validates the ID and the new quantity, loads the plan order, sets its
 * orderqty and saves it, collecting IDs under success and reasons under failed. It reuses the
 * validation, lookup and failure-item helpers of the generate service, so quantities and IDs are
 * accepted the same way by both services.
 */
package kd.mpscmm.msplan.mservice.service.planorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 计划订单数量修改服务实现：逐条校验参数，通过的修改计划订单的订单数量并保存
 */
public class PlanOrderModifyQtyServiceImpl implements IPlanOrderModifyQtyService {

    private static final Log log = LogFactory.getLog(PlanOrderModifyQtyServiceImpl.class);

    private static final String KEY_ID = "id";

    @Override
    public Map<String, Object> modifyPlanOrderQty(List<Map<String, Object>> params) {
        List<Long> success = new ArrayList<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        for (Map<String, Object> param : params) {
            // The raw ID is kept so the failure item echoes it exactly as it was sent.
            Object id = param.get(KEY_ID);
            String reason = modify(id, param.get(PlanOrderAutoGenerateServiceImpl.KEY_ORDERQTY), success);
            if (reason != null) {
                failed.add(PlanOrderAutoGenerateServiceImpl.failedItem(KEY_ID, id, reason));
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("failed", failed);
        return result;
    }

    /**
     * 校验并修改一张计划订单的数量，成功时把ID加入 success
     *
     * @return 未通过的原因；通过为 null
     */
    private String modify(Object id, Object qty, List<Long> success) {
        if (PlanOrderAutoGenerateServiceImpl.isBlank(id)) {
            return ResManager.loadKDString("计划订单ID不能为空", "PlanOrderModifyQtyServiceImpl_0", "mpscmm-msplan-webapi");
        }
        // The quantity is checked before the database load, so an invalid quantity fails without
        // reading the order.
        String qtyReason = PlanOrderAutoGenerateServiceImpl.checkOrderQty(qty);
        if (qtyReason != null) {
            return qtyReason;
        }
        // Non-numeric or fractional IDs yield null here and are reported as a missing order.
        DynamicObject planOrder = PlanOrderAutoGenerateServiceImpl.loadById(PlanOrderAutoGenerateServiceImpl.ENTITY_PLANORDER, id);
        if (planOrder == null) {
            return String.format(ResManager.loadKDString("计划订单（ID：%s）不存在", "PlanOrderModifyQtyServiceImpl_1", "mpscmm-msplan-webapi"), id);
        }
        // Only orderqty changes; every other field keeps its loaded value, and the bill number is
        // not touched, so no numbering lock is needed.
        planOrder.set(PlanOrderAutoGenerateServiceImpl.KEY_ORDERQTY, PlanOrderAutoGenerateServiceImpl.toQty(qty));
        OperationResult saveResult = SaveServiceHelper.saveOperate(PlanOrderAutoGenerateServiceImpl.ENTITY_PLANORDER,
                new DynamicObject[]{planOrder}, OperateOption.create());
        if (!saveResult.isSuccess()) {
            String error = ResourceCheckUtils.getErrorMsg(saveResult);
            log.warn("计划订单数量修改保存失败，计划订单ID：{}，原因：{}", id, error);
            return String.format(ResManager.loadKDString("计划订单保存失败：%s", "PlanOrderModifyQtyServiceImpl_2", "mpscmm-msplan-webapi"), error);
        }
        // Adds the stored numeric ID; for example, a requested "1001" is reported as 1001L.
        success.add(planOrder.getLong(KEY_ID));
        return null;
    }
}
