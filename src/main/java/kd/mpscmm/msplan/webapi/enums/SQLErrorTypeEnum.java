/*
 * Enumerates the error categories that the SQL script check reports, pairing each with a numeric
 * string code and a localized label. Codes run from "0" to "12", and getByValue maps a stored code
 * back to its constant, falling back to EMPTY when nothing matches.
 */
package kd.mpscmm.msplan.webapi.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.common.enums.MultiLangEnumBridge;

/**
 * SQL脚本检查的异常类型枚举类
 */
public enum SQLErrorTypeEnum {
    /** 空字符串标识 */
    EMPTY("0",
            new MultiLangEnumBridge("空", "SQLErrorTypeEnum_0", "mpscmm-msplan-webapi")),
    /** 缺表/缺主键/缺字段 */
    TABLE_MISS_ERROR("1",
            new MultiLangEnumBridge("缺表/缺主键/缺字段", "SQLErrorTypeEnum_1", "mpscmm-msplan-webapi")),
    /** 数据表未绑定元数据 */
    TABLE_NOT_BOUND_META("2",
            new MultiLangEnumBridge("数据表未绑定元数据", "SQLErrorTypeEnum_2", "mpscmm-msplan-webapi")),
    /** 元数据与数据表字段类型不一致 */
    FIELD_TYPE_INCONSISTENT("3",
            new MultiLangEnumBridge("元数据数据表字段类型不一致。", "SQLErrorTypeEnum_3", "mpscmm-msplan-webapi")),
    /** 元数据与数据表所属应用不一致 */
    APPLICATION_INCONSISTENT("4",
            new MultiLangEnumBridge("元数据数据表所属应用不一致。", "SQLErrorTypeEnum_4", "mpscmm-msplan-webapi")),
    /** SQL句末缺分号/脚本异常 */
    SQL_EXCEPTION("5",
            new MultiLangEnumBridge("SQL句末缺分号/脚本异常。", "SQLErrorTypeEnum_5", "mpscmm-msplan-webapi")),
    /** 脚本文件编码格式错误 */
    SQL_FILE_ENCODING_ERROR("6",
            new MultiLangEnumBridge("脚本文件编码格式错误", "SQLErrorTypeEnum_6", "mpscmm-msplan-webapi")),
    /** 表名/字段名未大写 */
    TABLE_FIELD_NOT_UPPER("7",
            new MultiLangEnumBridge("表名/字段名未大写", "SQLErrorTypeEnum_7", "mpscmm-msplan-webapi")),
    /** 业务创建平台控制策略相关数据表 */
    BIZ_CREATE_BOS_TABLE("8",
            new MultiLangEnumBridge("业务创建平台控制策略相关数据表", "SQLErrorTypeEnum_8", "mpscmm-msplan-webapi")),
    /** 字段设置了NOT NULL，但默认值为空字符串 */
    SQL_VIOLATION_NOTNULL("9",
            new MultiLangEnumBridge("字段设置了NOT NULL，但默认值为空字符串。", "SQLErrorTypeEnum_9", "mpscmm-msplan-webapi")),
    /** 表字段修改异常 */
    TABLE_FIELD_MODIFY_ERROR("10",
            new MultiLangEnumBridge("表字段修改异常。", "SQLErrorTypeEnum_10", "mpscmm-msplan-webapi")),
    /** 索引重复定义 */
    DUPLICATE_INDEX_ERROR("11",
            new MultiLangEnumBridge("索引重复定义。", "SQLErrorTypeEnum_11", "mpscmm-msplan-webapi")),

    /** 预置受控基础资料数据未绑定升级服务 */
    CONTROL_BASEDATA_PREDATA_UPGRADE_SERVICE_NOT_BOUND("12",
            new MultiLangEnumBridge("预置受控基础资料数据未绑定升级服务。", "SQLErrorTypeEnum_12", "mpscmm-msplan-webapi"));

    /**
     * Code string stored with a check result and matched by getByValue; every constant here has a
     * distinct code, so the lookup is unambiguous.
     */
    private final String value;
    /**
     * Localized label bridge; the text is loaded through loadKDString on each getName call rather
     * than being fixed when the enum is built.
     */
    private final MultiLangEnumBridge alias;

    SQLErrorTypeEnum(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return alias.loadKDString();
    }

    /**
     * Scans all constants and compares codes; an unknown code such as "99" returns EMPTY rather
     * than null, so callers cannot tell an unknown code from a real "0".
     */
    public static SQLErrorTypeEnum getByValue(String value) {
        for (SQLErrorTypeEnum sqlErrorTypeEnum : SQLErrorTypeEnum.values()) {
            if (StringUtils.equals(sqlErrorTypeEnum.getValue(), value)) {
                return sqlErrorTypeEnum;
            }
        }
        return EMPTY;
    }

}
