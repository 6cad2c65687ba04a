// Stand-in for the Mintegral ad SDK's reward campaign resource manager (not rebuilt): logs what CClosure3 hands it.
package com.mintegral.msdk.reward.a;

import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.base.utils.g;
import com.mintegral.msdk.mtgjscommon.windvane.WindVaneWebView;

import java.util.List;

class c {

    boolean d;

    static void access$2500(c owner, boolean flag, WindVaneWebView webView, String url, int index, CampaignEx campaign,
                            List campaigns, String held, String unitId, com.mintegral.msdk.videocommon.d.c listener,
                            String extra, boolean d) {
        g.a("RewardCampaignsResourceManager_test", "preload template " + url + " index " + index + " held " + held
                + " unitId " + unitId + " extra " + extra + " d " + d);
    }
}
