// Stand-in for Google Mobile Ads' UnifiedNativeAdMapper: keeps the headline, body, call to action and extras an adapter maps (advertiser and rating are not kept); view tracking does nothing by default.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import java.util.Map;

public abstract class UnifiedNativeAdMapper {
    private String headline;
    private String body;
    private String callToAction;
    private Bundle extras = new Bundle();

    public final void setHeadline(String headline) {
        this.headline = headline;
    }

    public final String getHeadline() {
        return headline;
    }

    /**
     * Advertiser and star rating are dropped here; the real mapper keeps both for its getters.
     */
    public final void setAdvertiser(String advertiser) {
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final String getBody() {
        return body;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final void setStarRating(Double starRating) {
    }

    public final void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public final Bundle getExtras() {
        return extras;
    }

    public void trackViews(View containerView, Map<String, View> clickableAssetViews,
                           Map<String, View> nonClickableAssetViews) {
    }

    public void untrackView(View view) {
    }

    public void recordImpression() {
    }

    public void handleClick(View view) {
    }
}
