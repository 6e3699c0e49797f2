package kd.mpscmm.msplan.webapi.extpoint;

import java.io.File;
import java.util.Set;

import kd.mpscmm.msplan.webapi.helper.CheckToolParam;

/**
 * SQL脚本检查扩展点：其他应用实现该接口，追加自己的脚本检查规则及其错误类型。
 * 实现类通过 META-INF/services/kd.mpscmm.msplan.webapi.extpoint.IScriptCheckExtPlugin 注册到类路径上。
 */
public interface IScriptCheckExtPlugin {

    /**
     * 该插件负责的错误类型编码（SQLErrorTypeEnum 之外的编码）
     */
    Set<String> getErrorTypes();

    /**
     * 白名单唯一标识：由检查日志或白名单行的字段拼出，各段以 \u0001 分隔，第一段为应用；返回 null 表示不支持白名单
     */
    String getWhiteListUniqueKey(CheckToolParam.OnlyGetMap onlyGetMap);

    /**
     * 检查整个脚本文件（文件中的语句逐条检查完之后调用）
     */
    void scriptFileCheckExtPoint(File sqlFile, CheckToolParam checkToolParam);

    /**
     * 检查脚本中的一条SQL语句
     */
    void sqlScriptCheckExtPoint(String fileName, String sql, CheckToolParam checkToolParam);
}
