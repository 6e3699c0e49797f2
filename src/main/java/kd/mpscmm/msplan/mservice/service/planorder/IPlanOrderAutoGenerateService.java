package kd.mpscmm.msplan.mservice.service.planorder;

import java.util.List;
import java.util.Map;

/**
 * 计划订单自动生成服务（微服务：mpscmm.msplan.IPlanOrderAutoGenerateService）
 */
public interface IPlanOrderAutoGenerateService {

    /**
     * 按参数逐条校验并生成计划订单
     *
     * @param params 每条含 material（物料ID）、proorpurorg（供应组织ID）、orderqty（订单数量），
     *               可选 configuredcode（配置号ID）、auxproperty（辅助属性）、startdate（开始日期）、availabledate（可用日期）
     * @return success：生成的计划订单ID列表；failed：未通过的条目，每条含 material（物料ID）和 reason（原因）
     */
    Map<String, Object> autoGeneratePlanOrder(List<Map<String, Object>> params);
}
