/*
 * Static facade that forwards debug and error lines to one shared ILog created when the class
 * loads.
 */
package com.calbetor.archer.log;

/**
 * 日志门面，把每一行交给ILog输出
 */
public class Log {

    private static ILog mLog = new ULocalLog();

    public static void d(String tag, String msg) {
        mLog.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        mLog.e(tag, msg);
    }
}
