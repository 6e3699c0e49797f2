/*
 * Derives the short SQL text stored alongside the full check SQL by collapsing whitespace and
 * capping the length.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 检查SQL工具类
 */
public class SqlParamUtils {

    /** 大文本字段短文本（txtsql）的最大长度 */
    private static final int SIMPLE_SQL_LENGTH = 255;

    private SqlParamUtils() {
    }

    /**
     * 由完整SQL（txtsql_tag）得到保存在 txtsql 中的短文本：空白合并为一个空格，超长时截断
     *
     * @param txtsqlTag 完整SQL
     * @return 短文本
     */
    public static String getSimpleSql(String txtsqlTag) {
        if (StringUtils.isBlank(txtsqlTag)) {
            return txtsqlTag;
        }
        // "select\n   *  from t" becomes "select * from t", and text still longer than 255
        // characters keeps only its first 255.
        String simpleSql = txtsqlTag.replaceAll("\\s+", " ").trim();
        return simpleSql.length() > SIMPLE_SQL_LENGTH ? simpleSql.substring(0, SIMPLE_SQL_LENGTH) : simpleSql;
    }
}
