/*
 * Packs a set of arguments into a task so they can be handed on later when it runs. The run step
 * reads a value from the campaign's reward template mode, looks up a second value with it, and
 * passes both along with the stored arguments to a static method of the owning class.
 */
package com.mintegral.msdk.reward.a;

import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.base.utils.g;
import com.mintegral.msdk.mtgjscommon.windvane.WindVaneWebView;

import java.util.List;

final class CClosure3 implements Runnable {
    final CampaignEx campaign;
    final List campaigns;
    final boolean flag;
    final com.mintegral.msdk.videocommon.d.c listener;
    final c owner;
    final String extra;
    final String unitId;
    final WindVaneWebView webView;

    /**
     * Stores each argument as given with no checks, so a null campaign only fails later, in run.
     */
    CClosure3(final c owner, final boolean flag, final WindVaneWebView webView, final CampaignEx campaign, final List campaigns, final String unitId, final com.mintegral.msdk.videocommon.d.c listener, final String extra) {
        this.owner = owner;
        this.flag = flag;
        this.webView = webView;
        this.campaign = campaign;
        this.campaigns = campaigns;
        this.unitId = unitId;
        this.listener = listener;
        this.extra = extra;
    }

    @Override
    public final void run() {
        g.a("RewardCampaignsResourceManager_test", "开始预加载播放模板 55");
        // Calls getRewardTemplateMode().d() twice, so campaign and its template mode must be
        // non-null or this throws NullPointerException. The literal 0 and owner.d are passed
        // through unchanged.
        c.access$2500(owner, flag, webView, campaign.getRewardTemplateMode().d(), 0, campaign, campaigns, com.mintegral.msdk.videocommon.download.g.a().b(campaign.getRewardTemplateMode().d()), unitId, listener, extra, owner.d);
    }
}
