/*
 * Finds the script check plugins registered through Java's ServiceLoader and picks the one
 * responsible for an error type. The list is loaded once under the class lock and then cached.
 */
package kd.mpscmm.msplan.webapi.extpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

/**
 * SQL脚本检查扩展插件工厂：查找类路径上注册的全部扩展插件（本应用不带插件）
 */
public class ScriptCheckExtFactory {

    /**
     * Stays null until the first lookup and is then an unmodifiable list, so plugins added to the
     * classpath later are not seen.
     */
    private static List<IScriptCheckExtPlugin> plugins;

    private ScriptCheckExtFactory() {
    }

    /**
     * 类路径上注册的全部扩展插件（首次调用时加载）
     */
    public static synchronized List<IScriptCheckExtPlugin> getAllScriptCheckExtPlugin() {
        if (plugins == null) {
            List<IScriptCheckExtPlugin> found = new ArrayList<>(2);
            for (IScriptCheckExtPlugin plugin : ServiceLoader.load(IScriptCheckExtPlugin.class)) {
                found.add(plugin);
            }
            plugins = Collections.unmodifiableList(found);
        }
        return plugins;
    }

    /**
     * 负责该错误类型的扩展插件；没有时为 null
     */
    public static IScriptCheckExtPlugin getScriptCheckExtPlugin(String errorType) {
        // When several plugins claim the same error type, the first in ServiceLoader order wins.
        for (IScriptCheckExtPlugin plugin : getAllScriptCheckExtPlugin()) {
            if (plugin.getErrorTypes().contains(errorType)) {
                return plugin;
            }
        }
        return null;
    }
}
