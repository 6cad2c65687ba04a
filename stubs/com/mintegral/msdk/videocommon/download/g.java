// Stand-in for the Mintegral ad SDK's template download manager (not rebuilt): holds a value per template URL.
package com.mintegral.msdk.videocommon.download;

import java.util.HashMap;
import java.util.Map;

public final class g {

    private static final g INSTANCE = new g();

    private final Map<String, String> mHeld = new HashMap<>();

    public static g a() {
        return INSTANCE;
    }

    public String b(String url) {
        return mHeld.get(url);
    }

    public void put(String url, String value) {
        mHeld.put(url, value);
    }
}
