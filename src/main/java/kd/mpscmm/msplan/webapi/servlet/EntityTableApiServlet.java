/*
 * Exposes one POST endpoint that checks a single entity number, passes it to a new
 * EntityTableService, and wraps the returned table list in a CustomApiResult. Exceptions thrown
 * inside the handler become failure results instead of escaping. A blank input or an
 * IllegalArgumentException from the service becomes INVALID_PARAM, and any other exception becomes
 * EXECUTION_ERROR with a localized message.
 */
package kd.mpscmm.msplan.webapi.servlet;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mpscmm.msplan.webapi.service.EntityTableService;

/**
 * 实体数据库表 WebAPI
 *
 * 提供实体数据库表结构查询功能：
 * 1. queryByEntity  - 根据实体标识查询关联的数据库表结构
 */
@ApiController(value = "entityTable", desc = "Entity database table structure query")
@ApiMapping("/entity-table")
public class EntityTableApiServlet implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(EntityTableApiServlet.class.getName());

    /**
     * 根据实体标识查询关联的数据库表结构
     *
     * @param entityNumber 实体标识（必填）
     * @return 表信息列表
     */
    @ApiPostMapping(value = "/queryByEntity", desc = "Query database table structure by entity number")
    public CustomApiResult<List<EntityTableService.TableInfo>> queryByEntity(
            @ApiParam("entityNumber") String entityNumber) {

        LOG.info("[EntityTableApi] queryByEntity: entityNumber=" + entityNumber);

        try {
            // 参数校验
            if (entityNumber == null || entityNumber.trim().isEmpty()) {
                return CustomApiResult.fail("INVALID_PARAM",
                        ResManager.loadKDString("entityNumber 不能为空",
                                "EntityTableApiServlet_0", "mpscmm-msplan-webapi"));
            }

            // 调用核心服务层
            EntityTableService service = new EntityTableService();
            List<EntityTableService.TableInfo> tables = service.queryByEntity(entityNumber);

            return CustomApiResult.success(tables);

        } catch (IllegalArgumentException e) {
            LOG.warning("[EntityTableApi] param error: " + e.getMessage());
            // Argument errors raised by the service reuse the same INVALID_PARAM code as the blank
            // check, with the exception's own message as the text.
            return CustomApiResult.fail("INVALID_PARAM", e.getMessage());

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "[EntityTableApi] queryByEntity error", e);
            // The localized template takes one %s argument. When the exception has no message, its
            // simple class name fills it, so a NullPointerException with no message yields the
            // template filled with "NullPointerException".
            return CustomApiResult.fail("EXECUTION_ERROR",
                    String.format(ResManager.loadKDString("执行异常: %s", "EntityTableApiServlet_1",
                                    "mpscmm-msplan-webapi"),
                            e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }
}
