/* Stand-in for another app (production basic data, mmc/pdm): the configured-product query service. It expands the BOM
 * bound to each configured code and hands the results over through the cache region mmc-pdm-configbomsearch.
 */
package standin.pdm;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * For each configured code ID, finds the BOM with findBom and caches its expansion under the key
 * "ID_uuid", returning every key even where no BOM was found and nothing was cached;
 * clearConfigBomExpandCache needs the same code list and uuid to remove those entries.
 */
public class ProConfigListQueryService {

    static final String REGION = "mmc-pdm-configbomsearch";

    /**
     * 按配置号批量展开BOM：每个配置号ID的结果以JSON对象存入缓存键 "配置号ID_uuid"（没有BOM的配置号不存），
     * 返回 {status, data: "{configIdKeyList, redisCachePath}"}
     */
    public JSONObject getBatchProdConfigListByFeature(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        JSONArray configIds = param.getJSONArray("configCodeList");
        JSONObject answer = new JSONObject();
        if (configIds == null || param.getLongValue("uuid") == 0) {
            answer.put("status", "fail");
            answer.put("msg", "缺少配置号集合或uuid");
            return answer;
        }
        BigDecimal num = param.getBigDecimal("num") == null ? BigDecimal.ONE : param.getBigDecimal("num");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        JSONArray keys = new JSONArray();
        for (int i = 0; i < configIds.size(); i++) {
            long configId = configIds.getLongValue(i);
            String key = configId + "_" + param.getLongValue("uuid");
            keys.add(key);
            DynamicObject bom = BOMSearchService.findBom(0, param.getLongValue("matId"), param.getLongValue("org"), configId,
                    param.getLongValue("bomVer"));
            if (bom != null) {
                JSONObject result = new JSONObject();
                result.put("configCodeId", configId);
                result.put("bomId", bom.getPkValue());
                result.put("materialid", bom.getLong("materialid_id"));
                result.put("materialnumber", bom.getString("materialid.number"));
                result.put("num", num);
                result.put("entries", BOMSearchService.expand(bom, num, configId, false));
                cache.put(key, result.toJSONString());
            }
        }
        JSONObject data = new JSONObject();
        data.put("configIdKeyList", keys);
        data.put("redisCachePath", REGION);
        answer.put("status", "success");
        answer.put("data", data.toJSONString());
        return answer;
    }

    /** 清除本次展开（同一参数与uuid）写入缓存的结果 */
    public void clearConfigBomExpandCache(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        JSONArray configIds = param.getJSONArray("configCodeList");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        for (int i = 0; configIds != null && i < configIds.size(); i++) {
            cache.remove(configIds.getLongValue(i) + "_" + param.getLongValue("uuid"));
        }
    }
}
