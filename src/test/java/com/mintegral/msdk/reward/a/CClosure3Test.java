/*
 * Runs CClosure3 once and reads back, through Robolectric's ShadowLog, the two debug lines under
 * one tag: a fixed start message, then a line echoing the template URL, index 0, the value held
 * for that URL, the unit id, the extra string and the owner's d field.
 */
package com.mintegral.msdk.reward.a;

import com.mintegral.msdk.base.entity.CampaignEx;
import com.mintegral.msdk.videocommon.download.g;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CClosure3Test {

    @Test
    public void runHandsTemplateUrlToOwner() {
        CampaignEx campaign = new CampaignEx();
        campaign.setRewardTemplateMode(new CampaignEx.c("http://127.0.0.1/template.zip"));
        // Stored under the exact template URL, so the expected line reports it as held.
        g.a().put("http://127.0.0.1/template.zip", "/data/template");
        c owner = new c();
        owner.d = true;
        new CClosure3(owner, false, null, campaign, new ArrayList(), "unit-7", null, "extra").run();

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("RewardCampaignsResourceManager_test");
        assertEquals("开始预加载播放模板 55", items.get(0).msg);
        assertEquals("preload template http://127.0.0.1/template.zip index 0 held /data/template unitId unit-7"
                + " extra extra d true", items.get(1).msg);
    }
}
