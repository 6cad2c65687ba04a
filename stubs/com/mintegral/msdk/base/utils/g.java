// Stand-in for the Mintegral ad SDK's logger (not rebuilt): writes each line to android.util.Log.
package com.mintegral.msdk.base.utils;

public final class g {

    public static void a(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
