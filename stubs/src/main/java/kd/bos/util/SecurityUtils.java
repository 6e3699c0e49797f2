/* Stand-in for the host platform: security helpers (a relative path made safe before it is joined to a directory). */
package kd.bos.util;

import java.io.File;
import java.nio.file.Paths;

public class SecurityUtils {

    /** 规范化相对路径（去掉 "."、".." 段）；越出所在目录或为绝对路径时拒绝 */
    public static String normalize(String path) {
        String normalized = Paths.get(path).normalize().toString();
        if (Paths.get(normalized).isAbsolute() || "..".equals(normalized) || normalized.startsWith(".." + File.separator)) {
            throw new IllegalArgumentException("unsafe path: " + path);
        }
        return normalized;
    }
}
