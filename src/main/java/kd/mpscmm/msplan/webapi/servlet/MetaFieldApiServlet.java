/*
 * Three POST endpoints share one pattern. Each takes a comma-separated entityKeys string and
 * splits it into a list. It passes that list to a fresh MetaFieldService to query field metadata,
 * generate Java constant class code, or list organization fields. Each result is wrapped in
 * CustomApiResult, with INVALID_PARAM for blank input or an IllegalArgumentException. Any other
 * exception gives EXECUTION_ERROR, filled into the localized template MetaFieldApiServlet_3.
 */
package kd.mpscmm.msplan.webapi.servlet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mpscmm.msplan.webapi.service.MetaFieldService;

/**
 * 实体字段元数据 WebAPI
 *
 * 提供实体字段查询功能：
 * 1. queryFields     - 根据实体编码/实体名称查询字段（支持多个，逗号分隔）
 * 2. generateConst   - 批量生成实体 Java 常量类代码
 * 3. queryOrgFields  - 查询实体的组织字段，并标记主业务组织字段
 */
@ApiController(value = "metaField", desc = "Entity field metadata query")
@ApiMapping("/meta-field")
public class MetaFieldApiServlet implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(MetaFieldApiServlet.class.getName());

    /**
     * 批量查询实体字段信息
     * 支持实体编码或实体名称，多个用逗号分隔
     *
     * @param entityKeys 实体编码或名称，多个用逗号分隔
     * @return 以实体为 Key 的字段信息
     */
    @ApiPostMapping(value = "/queryFields", desc = "Batch query entity fields (by number or name, multiple supported)")
    public CustomApiResult<Map<String, MetaFieldService.EntityFieldResult>> queryFields(
            @ApiParam("entityKeys") String entityKeys) {

        LOG.info("[MetaFieldApi] queryFields: entityKeys=" + entityKeys);

        try {
            // 参数校验
            if (entityKeys == null || entityKeys.trim().isEmpty()) {
                return CustomApiResult.fail("INVALID_PARAM",
                        ResManager.loadKDString("entityKeys 不能为空",
                                "MetaFieldApiServlet_2", "mpscmm-msplan-webapi"));
            }

            // 分割参数
            List<String> keys = Arrays.asList(entityKeys.split(","));

            // 调用核心服务层
            MetaFieldService service = new MetaFieldService();
            Map<String, MetaFieldService.EntityFieldResult> result = service.queryFields(keys);

            return CustomApiResult.success(result);

        } catch (IllegalArgumentException e) {
            LOG.warning("[MetaFieldApi] 参数错误: " + e.getMessage());
            // Argument errors raised by the service reuse INVALID_PARAM with the exception's
            // message, so a caller cannot tell them from the blank-input case by the code alone.
            return CustomApiResult.fail("INVALID_PARAM", e.getMessage());

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[MetaFieldApi] queryFields exception", e);
            // An exception with no message falls back to its simple class name. For example, a
            // NullPointerException with a null message fills the template with
            // "NullPointerException".
            return CustomApiResult.fail("EXECUTION_ERROR",
                    String.format(ResManager.loadKDString("执行异常: %s", "MetaFieldApiServlet_3",
                                    "mpscmm-msplan-webapi"),
                            e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    /**
     * 批量生成实体 Java 常量类代码
     *
     * @param entityKeys 实体编码或名称，多个用逗号分隔
     * @return 常量类代码结果列表
     */
    @ApiPostMapping(value = "/generateConst", desc = "Batch generate entity Java constant class code")
    public CustomApiResult<List<MetaFieldService.ConstResult>> generateConst(
            @ApiParam("entityKeys") String entityKeys) {

        LOG.info("[MetaFieldApi] generateConst: entityKeys=" + entityKeys);

        try {
            // 参数校验
            if (entityKeys == null || entityKeys.trim().isEmpty()) {
                // Blank input returns before any service is created, using the same message key
                // MetaFieldApiServlet_2 as the other two endpoints.
                return CustomApiResult.fail("INVALID_PARAM",
                        ResManager.loadKDString("entityKeys 不能为空",
                                "MetaFieldApiServlet_2", "mpscmm-msplan-webapi"));
            }

            // 分割参数
            List<String> keys = Arrays.asList(entityKeys.split(","));

            // 调用核心服务层
            MetaFieldService service = new MetaFieldService();
            List<MetaFieldService.ConstResult> result = service.generateConst(keys);

            return CustomApiResult.success(result);

        } catch (IllegalArgumentException e) {
            LOG.warning("[MetaFieldApi] 参数错误: " + e.getMessage());
            return CustomApiResult.fail("INVALID_PARAM", e.getMessage());

        } catch (Exception e) {
            // The full stack trace is logged at SEVERE before the caller receives only the message
            // or the class name.
            LOG.log(Level.SEVERE, "[MetaFieldApi] generateConst exception", e);
            return CustomApiResult.fail("EXECUTION_ERROR",
                    String.format(ResManager.loadKDString("执行异常: %s", "MetaFieldApiServlet_3",
                                    "mpscmm-msplan-webapi"),
                            e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    /**
     * 查询实体的所有组织字段，并标记主业务组织字段
     *
     * @param entityKeys 实体编码或名称，多个用逗号分隔
     * @return 以实体为 Key 的组织字段列表
     */
    @ApiPostMapping(value = "/queryOrgFields", desc = "Query all org fields of each entity, with main-org field marked")
    public CustomApiResult<Map<String, List<MetaFieldService.FieldInfo>>> queryOrgFields(
            @ApiParam("entityKeys") String entityKeys) {

        LOG.info("[MetaFieldApi] queryOrgFields: entityKeys=" + entityKeys);

        try {
            // 参数校验
            if (entityKeys == null || entityKeys.trim().isEmpty()) {
                return CustomApiResult.fail("INVALID_PARAM",
                        ResManager.loadKDString("entityKeys 不能为空",
                                "MetaFieldApiServlet_2", "mpscmm-msplan-webapi"));
            }

            // 分割参数
            List<String> keys = Arrays.asList(entityKeys.split(","));

            // 调用核心服务层
            MetaFieldService service = new MetaFieldService();
            Map<String, List<MetaFieldService.FieldInfo>> result = service.queryOrgFields(keys);

            return CustomApiResult.success(result);

        } catch (IllegalArgumentException e) {
            LOG.warning("[MetaFieldApi] 参数错误: " + e.getMessage());
            // As in the other endpoints, service argument errors are returned with their own
            // message under INVALID_PARAM.
            return CustomApiResult.fail("INVALID_PARAM", e.getMessage());

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[MetaFieldApi] queryOrgFields exception", e);
            return CustomApiResult.fail("EXECUTION_ERROR",
                    String.format(ResManager.loadKDString("执行异常: %s", "MetaFieldApiServlet_3",
                                    "mpscmm-msplan-webapi"),
                            e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }
}
