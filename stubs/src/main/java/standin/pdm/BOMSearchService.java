/* Stand-in for another app (production basic data, mmc/pdm): the BOM search service. It expands the production BOMs
 * (pdm_mftbom) of this host's data and hands the rows over through the cache region mmc-fmm-bomsearch.
 */
package standin.pdm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Expands each requested production BOM into component rows and returns them through a distributed
 * cache: bomExpandForMulType finds one BOM per request with findBom, runs expand, stores the rows
 * as JSON under a fresh random key and answers with only that key and the row count. expand walks
 * addComponents depth first, multiplying each quantity by its parent's, descending into a
 * component's own BOM in the same organization unless that material is already on the current
 * path; showtype B merges the rows per material, summing quantities. A request with no matching
 * BOM gets success false and a message naming the material.
 */
public class BOMSearchService {

    static final String REGION = "mmc-fmm-bomsearch";

    /**
     * 批量展开BOM：每个请求对象一个结果 {success, count, msg, data(请求原文), dataKey}，
     * 展开行以JSON数组存入缓存区域 mmc-fmm-bomsearch 的 dataKey 下
     */
    public String bomExpandForMulType(String requestArrayJson) {
        JSONArray requests = JSON.parseArray(requestArrayJson);
        JSONArray answers = new JSONArray();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
        for (int i = 0; i < requests.size(); i++) {
            JSONObject request = requests.getJSONObject(i);
            JSONObject answer = new JSONObject();
            answer.put("data", request.toJSONString());
            long materialId = request.getLongValue("materialid");
            DynamicObject bom = findBom(request.getLongValue("bomId"), materialId, request.getLongValue("org"),
                    request.getLongValue("configcode"), request.getLongValue("version"));
            if (bom == null) {
                DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
                answer.put("success", false);
                answer.put("count", 0);
                answer.put("msg", String.format("物料[%s]在该组织下没有符合条件的生产BOM",
                        material == null ? String.valueOf(materialId) : material.getString("number")));
            } else {
                BigDecimal num = request.getBigDecimal("num") == null ? BigDecimal.ONE : request.getBigDecimal("num");
                JSONArray rows = expand(bom, num, request.getLongValue("configcode"), "B".equals(request.getString("showtype")));
                String dataKey = UUID.randomUUID().toString();
                cache.put(dataKey, rows.toJSONString());
                answer.put("success", true);
                answer.put("count", rows.size());
                answer.put("msg", "");
                answer.put("dataKey", dataKey);
            }
            answers.add(answer);
        }
        return answers.toJSONString();
    }

    /** 查找生产BOM；0 表示不限该条件，指定BOM时不再按配置号筛选，未指定配置号时只取无配置号的BOM */
    static DynamicObject findBom(long bomId, long materialId, long orgId, long configId, long versionId) {
        List<QFilter> filters = new ArrayList<>();
        if (bomId != 0) {
            filters.add(new QFilter("id", "=", bomId));
        } else {
            filters.add(new QFilter("configuredcode_id", "=", configId));
        }
        if (materialId != 0) {
            filters.add(new QFilter("materialid", "=", materialId));
        }
        if (orgId != 0) {
            filters.add(new QFilter("org", "=", orgId));
        }
        if (versionId != 0) {
            filters.add(new QFilter("version", "=", versionId));
        }
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id", filters.toArray(new QFilter[0]));
        return boms.length == 0 ? null : boms[0];
    }

    /** 逐级展开BOM（数量按上级数量乘用量）；summed 为真时按组件物料汇总数量（综合展开） */
    static JSONArray expand(DynamicObject bom, BigDecimal num, long configId, boolean summed) {
        JSONArray rows = new JSONArray();
        Set<Long> path = new HashSet<>();
        path.add(bom.getLong("materialid_id"));
        addComponents(bom, num, 1, configId, path, rows);
        if (!summed) {
            return rows;
        }
        Map<Long, JSONObject> byMaterial = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject sum = byMaterial.get(row.getLong("materialid"));
            if (sum == null) {
                sum = new JSONObject();
                sum.put("materialid", row.get("materialid"));
                sum.put("materialnumber", row.get("materialnumber"));
                sum.put("materialname", row.get("materialname"));
                sum.put("qty", row.getBigDecimal("qty"));
                byMaterial.put(row.getLong("materialid"), sum);
            } else {
                sum.put("qty", sum.getBigDecimal("qty").add(row.getBigDecimal("qty")));
            }
        }
        return new JSONArray(new ArrayList<>(byMaterial.values()));
    }

    /** 深度优先列出组件行，下级物料有BOM时继续展开（先找同配置号的BOM，再找无配置号的；不展开已在本路径上的物料） */
    private static void addComponents(DynamicObject bom, BigDecimal parentQty, int level, long configId, Set<Long> path,
                                      JSONArray rows) {
        long orgId = bom.getLong("org_id");
        for (DynamicObject entry : bom.getDynamicObjectCollection("entryentity")) {
            DynamicObject material = entry.getDynamicObject("entrymaterial");
            if (material == null) {
                continue;
            }
            long materialId = material.getLong("id");
            BigDecimal numerator = entry.getBigDecimal("entryqtynumerator");
            BigDecimal qty = parentQty.multiply(numerator == null ? BigDecimal.ONE : numerator);
            JSONObject row = new JSONObject();
            row.put("level", level);
            row.put("materialid", materialId);
            row.put("materialnumber", material.getString("number"));
            row.put("materialname", material.getString("name"));
            row.put("qty", qty);
            row.put("parentmaterialid", bom.getLong("materialid_id"));
            row.put("bomid", bom.getPkValue());
            rows.add(row);
            DynamicObject child = findBom(0, materialId, orgId, configId, 0);
            if (child == null && configId != 0) {
                child = findBom(0, materialId, orgId, 0, 0);
            }
            if (child != null && path.add(materialId)) {
                addComponents(child, qty, level + 1, configId, path, rows);
                path.remove(materialId);
            }
        }
    }
}
