/*
 * Maps a field's property class to a one-letter data type code by walking an ordered chain of
 * instanceof checks, and falls back to "B" (text) for any property that matches none of them.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;

/**
 * 单据字段元数据辅助类
 */
public class BillFieldEntityHelper {

    private BillFieldEntityHelper() {
    }

    /**
     * 字段的数据类型编码（结果字段 resultdatatype、检查参数类型所存的值）：
     * A 多选基础资料，B 文本，C 整数，D 小数，E 日期，F 布尔，G 下拉列表，H 基础资料，
     * I 多选下拉列表，J 大文本，K 多语言文本，L 单据引用
     *
     * @param property 字段属性
     * @return 数据类型编码
     */
    public static String getMetaDataFieldType(DynamicProperty property) {
        // Multi-select basedata is tested before plain basedata, so a property that is an instance
        // of both classes gets A rather than H; moving these branches would change the code it
        // receives.
        if (property instanceof MulBasedataProp) {
            return "A";
        } else if (property instanceof BasedataProp) {
            return "H";
        } else if (property instanceof RefBillProp) {
            return "L";
        } else if (property instanceof IntegerProp || property instanceof LongProp) {
            return "C";
        } else if (property instanceof DecimalProp) {
            return "D";
        } else if (property instanceof DateTimeProp) {
            return "E";
        } else if (property instanceof BooleanProp) {
            return "F";
        } else if (property instanceof ComboProp) {
            return "G";
        } else if (property instanceof MulComboProp) {
            return "I";
        } else if (property instanceof LargeTextProp) {
            return "J";
        } else if (property instanceof MuliLangTextProp) {
            return "K";
        }
        // Plain text and every unmatched property class end here, and so does a null property,
        // because instanceof is false for null.
        return "B";
    }
}
