// Stand-in for the MNG (BlueStack) SDK's MNGNativeObject: a native ad's texts; registering its views tracks nothing.
package com.mngads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mngads.views.MAdvertiseNativeContainer;

public class MNGNativeObject {
    private final String title;
    private final String socialContext;
    private final String body;
    private final String callToAction;
    private final Double starRating;
    private Bitmap badge;

    public MNGNativeObject(String title, String socialContext, String body, String callToAction, Double starRating) {
        this.title = title;
        this.socialContext = socialContext;
        this.body = body;
        this.callToAction = callToAction;
        this.starRating = starRating;
    }

    public String getTitle() {
        return title;
    }

    public String getSocialContext() {
        return socialContext;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Double getStarRating() {
        return starRating;
    }

    /** The "ad" badge: a small plain grey square. */
    public Bitmap getBadge() {
        if (badge == null) {
            badge = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            badge.eraseColor(Color.GRAY);
        }
        return badge;
    }

    /** Nothing to report clicks or impressions to here. */
    public void registerViewForInteraction(MAdvertiseNativeContainer mediaContainer, ViewGroup container,
                                           ImageView iconView, View callToActionView) {
    }
}
