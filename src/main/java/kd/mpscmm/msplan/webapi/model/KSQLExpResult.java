package kd.mpscmm.msplan.webapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * KSQL 预制脚本生成结果：
 * 按表依次追加的 SQL 脚本文本，以及长文本字段（字段值>=1000字符）另存的 XML 文件
 */
public class KSQLExpResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final StringBuilder sql = new StringBuilder();

    /** XML 文件：每个为 {fileName, content} */
    private final List<Map<String, String>> xmlFiles = new ArrayList<>();

    /**
     * 追加一段 SQL 脚本，各段之间换行分隔
     *
     * @param script SQL 脚本
     */
    public void appendSql(String script) {
        if (sql.length() > 0) {
            sql.append("\r\n");
        }
        sql.append(script);
    }

    public String getSql() {
        return sql.toString();
    }

    /**
     * 登记一个长文本 XML 文件
     *
     * @param fileName 文件名
     * @param content  文件内容
     */
    public void addXmlFile(String fileName, String content) {
        Map<String, String> file = new LinkedHashMap<>();
        file.put("fileName", fileName);
        file.put("content", content);
        xmlFiles.add(file);
    }

    public boolean hasXmlFiles() {
        return !xmlFiles.isEmpty();
    }

    public List<Map<String, String>> getXmlFiles() {
        return xmlFiles;
    }
}
