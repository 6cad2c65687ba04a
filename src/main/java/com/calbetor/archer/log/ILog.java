/*
 * Contract for tagged log output at debug, info, warning and error level, two taking a Throwable,
 * plus destory().
 */
package com.calbetor.archer.log;

/**
 * 日志输出接口
 */
public interface ILog {

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void e(String tag, String msg, Throwable tr);

    void destory();
}
