package kd.mpscmm.msplan.mservice.service.planorder;

import java.util.List;
import java.util.Map;

/**
 * 计划订单数量修改服务（微服务：mpscmm.msplan.IPlanOrderModifyQtyService）
 */
public interface IPlanOrderModifyQtyService {

    /**
     * 按参数逐条校验并修改计划订单的订单数量
     *
     * @param params 每条含 id（计划订单ID）和 orderqty（新的订单数量）
     * @return success：修改成功的计划订单ID列表；failed：未通过的条目，每条含 id 和 reason（原因）
     */
    Map<String, Object> modifyPlanOrderQty(List<Map<String, Object>> params);
}
