/*
 * Forwards each ILog call, its tag and its message straight to android.util.Log at the matching
 * level, including the overloads that carry a Throwable. destory holds no resources to release, so
 * it does nothing.
 */
package com.calbetor.archer.log;

/**
 * android实现类
 */
public class ULocalLog implements ILog {

    @Override
    public void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    @Override
    public void destory() {

    }
}
