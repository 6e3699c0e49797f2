/*
 * Builds the default mapping from result-entry fields to fields of a check-range entity, keeping
 * only the source fields that the entity's metadata can resolve. getDefFieldTransferMap reads the
 * main entity type and then calls putIfExists for each candidate field, and putIfExists asks
 * ResourceCheckParaUtils to look that field up on the main entity and its entries.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;

/**
 * 资源检查执行工具类
 */
public class ExecUtils {

    private ExecUtils() {
    }

    /**
     * 检查结果默认字段的取值来源：结果分录字段 -> 检查范围实体字段。
     * bizbillid 取单据ID字段，bizbillno 取 billno（没有时取 number），bizorg 取主组织字段，bizmaterial 取 material；
     * 只包含检查范围实体上存在的字段
     *
     * @param mainEntity 检查范围实体编码
     * @param idSetTag   单据ID字段
     * @return 结果字段 -> 来源字段
     */
    public static Map<String, String> getDefFieldTransferMap(String mainEntity, String idSetTag) {
        // The map keeps insertion order, so it lists bizbillid, bizbillno, bizorg and bizmaterial
        // in that order, minus any whose source is missing. A blank entity code gives an empty
        // map.
        Map<String, String> transferMap = new LinkedHashMap<>(8);
        if (StringUtils.isBlank(mainEntity)) {
            return transferMap;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntity);
        putIfExists(transferMap, mainEntity, "bizbillid", idSetTag);
        // billno is checked only on the main entity type itself, while the number fallback goes
        // through putIfExists and may also be found on an entry.
        if (mainType.getProperty("billno") != null) {
            transferMap.put("bizbillno", "billno");
        } else {
            putIfExists(transferMap, mainEntity, "bizbillno", "number");
        }
        putIfExists(transferMap, mainEntity, "bizorg", mainType.getMainOrg());
        putIfExists(transferMap, mainEntity, "bizmaterial", "material");
        return transferMap;
    }

    /**
     * A blank source, such as a blank idSetTag or an entity with no main org, is skipped before
     * any lookup.
     */
    private static void putIfExists(Map<String, String> transferMap, String mainEntity, String resultField, String srcField) {
        if (StringUtils.isNotBlank(srcField) && ResourceCheckParaUtils.getIDataEntityProperty(mainEntity, srcField) != null) {
            transferMap.put(resultField, srcField);
        }
    }
}
