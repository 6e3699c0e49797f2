/* Stand-in for the host platform: a logger with {} placeholders. */
package kd.bos.logging;

public interface Log {

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    /** 记录异常（消息为异常本身） */
    default void error(Throwable e) {
        error(String.valueOf(e), e);
    }
}
