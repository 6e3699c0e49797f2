/* Stand-in for the host platform: exception helpers (the stack trace of an exception as text). */
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /** 异常的完整堆栈（含 cause）文本 */
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter text = new StringWriter();
        try (PrintWriter writer = new PrintWriter(text)) {
            e.printStackTrace(writer);
        }
        return text.toString();
    }
}
