/*
 * Presents an MNG native object to Google as a unified native ad. The constructor copies the text
 * assets and star rating into the mapper and stores the object's badge in the extras bundle.
 * trackViews later picks four views out of the clickable asset map and registers them with the
 * native object for interaction.
 */
package com.lanrovo;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.mngads.MNGNativeObject;
import com.mngads.views.MAdvertiseNativeContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MadvertiseCustomNativeAdMapper extends UnifiedNativeAdMapper {

    /**
     * Kept after construction because setAdChoices reads its badge and trackViews registers views
     * on it.
     */
    private final MNGNativeObject mMNGNativeObject;

    public MadvertiseCustomNativeAdMapper(MNGNativeObject mMNGNativeObject, Context context) {
        this.mMNGNativeObject = mMNGNativeObject;

        setHeadline(mMNGNativeObject.getTitle());
        setAdvertiser(mMNGNativeObject.getSocialContext());
        setBody(mMNGNativeObject.getBody());
        setCallToAction(mMNGNativeObject.getCallToAction());

        Double starRating = mMNGNativeObject.getStarRating();
        setStarRating(starRating);

        setAdChoices();
    }

    private void setAdChoices() {
        Bundle extras = new Bundle();
        // The badge is stored under AD_CHOICES_VIEW_KEY, so whatever renders the ad must read it
        // back with that same key.
        extras.putParcelable(MadvertiseTools.AD_CHOICES_VIEW_KEY, mMNGNativeObject.getBadge());
        setExtras(extras);
    }

    @Override
    public void untrackView(View view) {
        super.untrackView(view);
    }

    // Clickable asset views are keyed by their asset id strings
    @Override
    public void trackViews(View container, Map<String, View> clickableAssetViews,
                           Map<String, View> nonClickableAssetViews) {
        List<View> viewList = new ArrayList<View>();
        ImageView iconView = null;
        View actionView = null;
        View mediaView = null;
        View containerView = null;

        // The entry under "3003" is cast to ImageView right here, so a view of any other type
        // throws ClassCastException; the other three views stay uncast until registration.
        for(Map.Entry<String, View> entry : clickableAssetViews.entrySet()) {
            viewList.add(entry.getValue());
            if (entry.getKey().equals("3003")) {
                iconView = (ImageView)entry.getValue();
            }

            if (entry.getKey().equals("3002")) {
                actionView = entry.getValue();
            }

            if (entry.getKey().equals("3008")) {
                containerView = entry.getValue();
            }

            if (entry.getKey().equals("3006")) {
                mediaView = entry.getValue();
            }
        }

        // Registration happens only when all four ids are present, and any missing id means
        // nothing is registered. When it does run, the views under "3006" and "3008" must be an
        // MAdvertiseNativeContainer and a ViewGroup, or the casts throw.
        if (iconView != null && containerView != null && actionView != null && mediaView != null) {
            this.mMNGNativeObject.registerViewForInteraction((MAdvertiseNativeContainer)mediaView, (ViewGroup)containerView, iconView, actionView);
        }

    }

    @Override
    public void recordImpression() {

    }

    @Override
    public void handleClick(View view) {

    }

}
