// Stand-in for the platform's logger interface (kd.bos.logging).
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
