// Stand-in for the Mintegral ad SDK's campaign (not rebuilt): only what CClosure3 calls.
package com.mintegral.msdk.base.entity;

public class CampaignEx {

    private c mRewardTemplateMode;

    public c getRewardTemplateMode() {
        return mRewardTemplateMode;
    }

    public void setRewardTemplateMode(c rewardTemplateMode) {
        mRewardTemplateMode = rewardTemplateMode;
    }

    /**
     * The reward template: d() is its URL.
     */
    public static class c {

        private final String mUrl;

        public c(String url) {
            mUrl = url;
        }

        public String d() {
            return mUrl;
        }
    }
}
