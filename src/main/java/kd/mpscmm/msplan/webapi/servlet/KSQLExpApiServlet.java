/*
 * Two POST endpoints turn a JSON request map into SQL scripts by delegating to KSQLExpService.
 * generate builds INSERT scripts for the given ids of an entity, and permitem-generate builds
 * DELETE plus INSERT scripts for a list of codes. Each endpoint reads and validates its inputs and
 * creates a fresh service per call. It returns a LinkedHashMap so that "sql" is the first key in
 * the response. IllegalArgumentException maps to INVALID_PARAM, and any other caught exception
 * maps to EXECUTION_ERROR.
 */
package kd.mpscmm.msplan.webapi.servlet;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mpscmm.msplan.webapi.model.KSQLExpResult;
import kd.mpscmm.msplan.webapi.service.KSQLExpService;

/**
 * KSQL 预制脚本生成 WebAPI
 */
@ApiController(value = "ksqlExp", desc = "KSQL 预制脚本生成")
@ApiMapping("/ksql-exp")
public class KSQLExpApiServlet implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(KSQLExpApiServlet.class.getName());

    /**
     * 生成 INSERT 预制脚本
     *
     * 请求参数：
     * {
     *   "entityNumber": "...",
     *   "ids": ["...", "..."],
     *   "genBatchSql": false,
     *   "batchSize": 500
     * }
     *
     * genBatchSql 参数说明：
     *   - true：生成批量脚本
     *   - false（默认）：生成标准 INSERT 语句
     * batchSize 缺省或不大于 0 时取 500
     *
     * 返回结构：
     * {
     *   "sql": "...",
     *   "xmlFiles": [...]   // 存在长文本字段（字段值>=1000字符）时才返回
     * }
     */
    @ApiPostMapping(value = "/generate", desc = "生成 INSERT 预制脚本")
    public CustomApiResult<Map<String, Object>> generate(
            @ApiRequestBody("请求参数") Map<String, Object> requestMap) {

        // 1. 解析参数
        String entityNumber = (String) requestMap.get("entityNumber");

        @SuppressWarnings("unchecked")
        List<String> ids = (List<String>) requestMap.get("ids");

        // genBatchSql 参数：true=生成批量脚本；false（默认）=生成标准 INSERT 语句
        Boolean genBatchSqlObj = (Boolean) requestMap.get("genBatchSql");
        // A missing genBatchSql counts as false, so only an explicit Boolean true turns batch mode
        // on.
        boolean genBatchSql = genBatchSqlObj != null && genBatchSqlObj.booleanValue();

        int batchSize = 500;
        Object batchSizeObj = requestMap.get("batchSize");
        // Any JSON number is accepted and truncated by intValue, so 250.9 becomes 250. A
        // non-numeric value such as the string "300" is ignored and the default 500 stays.
        if (batchSizeObj instanceof Number) {
            batchSize = ((Number) batchSizeObj).intValue();
        }
        // Zero, negative values and a long that wraps negative under intValue all fall back to
        // 500, so the service always receives a positive batch size.
        if (batchSize <= 0) {
            batchSize = 500;
        }

        LOG.info("[KSQLExpApi] generate: entityNumber=" + entityNumber + ", ids=" + ids);

        // 2. 参数校验
        if (entityNumber == null || entityNumber.trim().isEmpty()) {
            // Logging happens before validation, so rejected requests still leave a log line. A
            // whitespace-only entityNumber counts as blank, but any other value is passed on
            // untrimmed.
            return CustomApiResult.fail("INVALID_PARAM", ResManager.loadKDString("entityNumber 不能为空", "KSQLExpApiServlet_0", "mpscmm-msplan-webapi"));
        }
        // Only a null or empty list is rejected. A list whose entries are blank strings passes
        // this check.
        if (ids == null || ids.isEmpty()) {
            return CustomApiResult.fail("INVALID_PARAM", ResManager.loadKDString("ids 不能为空", "KSQLExpApiServlet_1", "mpscmm-msplan-webapi"));
        }

        try {
            // 3. 调用核心服务层生成结构化结果（含 xmlFiles 信息）
            KSQLExpService service = new KSQLExpService();
            KSQLExpResult result = service.generateResult(entityNumber, ids, genBatchSql, batchSize);

            // 4. 构建统一返回结构
            Map<String, Object> responseData = new LinkedHashMap<>();
            responseData.put("sql", result.getSql());

            // 如果有长文本字段，附加 xmlFiles 信息
            if (result.hasXmlFiles()) {
                responseData.put("xmlFiles", result.getXmlFiles());
                LOG.info(String.format(ResManager.loadKDString("[KSQLExpApi] 检测到 %s 个长文本 XML 文件（字段值>=1000字符）", "KSQLExpApiServlet_2", "mpscmm-msplan-webapi"), result.getXmlFiles().size()));
            }

            return CustomApiResult.success(responseData);

        } catch (IllegalArgumentException e) {
            LOG.warning("[KSQLExpApi] 参数错误: " + e.getMessage());
            return CustomApiResult.fail("INVALID_PARAM", e.getMessage());

        } catch (Exception e) {
            LOG.log(Level.SEVERE, ResManager.loadKDString("[KSQLExpApi] generate 异常", "KSQLExpApiServlet_3", "mpscmm-msplan-webapi"), e);
            // This handler returns the raw message, or the simple class name when the message is
            // null, with no localized template around it.
            return CustomApiResult.fail("EXECUTION_ERROR",
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * 生成权限项 DELETE + INSERT 预制脚本
     *
     * 请求参数：
     * {
     *   "params": ["编码1", "编码2"]
     * }
     *
     * 返回结构：
     * {
     *   "sql": "..."
     * }
     */
    @ApiPostMapping(value = "/permitem-generate", desc = "生成权限项 DELETE + INSERT 预制脚本")
    public CustomApiResult<Map<String, Object>> permitemGenerate(
            @ApiRequestBody("请求参数") Map<String, Object> requestMap) {

        @SuppressWarnings("unchecked")
        List<String> params = (List<String>) requestMap.get("params");

        LOG.info("[KSQLExpApi] permitem-generate: params=" + params);

        // Only a null or empty list is rejected. The individual codes are not checked here and go
        // to the service as given.
        if (params == null || params.isEmpty()) {
            return CustomApiResult.fail("INVALID_PARAM", ResManager.loadKDString("params 不能为空", "KSQLExpApiServlet_4", "mpscmm-msplan-webapi"));
        }

        try {
            KSQLExpService service = new KSQLExpService();
            String sql = service.generatePermItemSql(params);

            Map<String, Object> responseData = new LinkedHashMap<>();
            // The response carries only the sql key and never includes an xmlFiles entry.
            responseData.put("sql", sql);

            return CustomApiResult.success(responseData);

        } catch (IllegalArgumentException e) {
            LOG.warning("[KSQLExpApi] 参数错误: " + e.getMessage());
            return CustomApiResult.fail("INVALID_PARAM", e.getMessage());

        } catch (Exception e) {
            LOG.log(Level.SEVERE, ResManager.loadKDString("[KSQLExpApi] permitem-generate 异常", "KSQLExpApiServlet_5", "mpscmm-msplan-webapi"), e);
            return CustomApiResult.fail("EXECUTION_ERROR",
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }
}
