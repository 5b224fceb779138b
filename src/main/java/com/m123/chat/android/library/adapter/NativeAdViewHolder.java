/*
 * Fills a Google Mobile Ads native ad into a NativeAdView so that it can be shown as a
 * RecyclerView row. The constructor finds the ad view once and registers each asset view with it.
 * bindAd then copies each asset from the ad into its view and hides an optional view when its
 * asset is null. It finally hands the ad to the view with setNativeAd. Because the holder is
 * recycled, each optional text, rating and button asset sets its visibility in both branches, so a
 * row does not keep the previous ad's shown or hidden state.
 */
package com.m123.chat.android.library.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.m123.chat.android.library.R;
import com.squareup.picasso.Picasso;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {
    /**
     * Found once in the constructor. Every asset lookup goes through this view, so the item layout
     * must hold an element with id ad_view that contains all the asset ids.
     */
    private final NativeAdView adView;

    public NativeAdViewHolder(View itemView) {
        super(itemView);

        // Registering asset views tells the SDK which child shows which asset. Binding registers
        // several of them again before it fills them.
        adView = itemView.findViewById(R.id.ad_view);
        adView.setHeadlineView(adView.findViewById(R.id.nativeAdTitle));
        adView.setBodyView(adView.findViewById(R.id.nativeAdBody));
        adView.setCallToActionView(adView.findViewById(R.id.nativeAdCallToAction));
        adView.setIconView(adView.findViewById(R.id.nativeAdIcon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
    }

    /**
     * The adapter calls this for ad rows. Passing null collapses the ad view instead of filling
     * it.
     */
    public void bindAd(final NativeAd ad) {
        setupNativeAdView(ad);
    }

    /**
     * Populates a {@link NativeAdView} object with data from a given
     * {@link NativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     */
    private void setupNativeAdView(final NativeAd nativeAd) {
        // GONE removes the row's ad content entirely rather than leaving the assets of a recycled
        // ad visible.
        if (nativeAd == null) {
            adView.setVisibility(View.GONE);
        } else {

            adView.setVisibility(View.VISIBLE);

            //some provide only image. Add default icon instead
            if (nativeAd.getIcon() != null) {

                // With no icon URI, or an empty one, the icon view is only registered again and
                // its current content is left unchanged. Otherwise Picasso loads the URI into it.
                if (nativeAd.getIcon().getUri() == null || nativeAd.getIcon().getUri().toString().isEmpty()) {
                    adView.setIconView(adView.findViewById(R.id.nativeAdIcon));
                } else {
                    Picasso.get().load(nativeAd.getIcon().getUri()).into(((ImageView) adView.findViewById(R.id.nativeAdIcon)));
                }
            } else {
                adView.setIconView(adView.findViewById(R.id.nativeAdIcon));
            }

            // The adapter routes only ads with a non-empty headline to this holder, so the
            // headline text is set without checking its value.
            if (adView.getHeadlineView() != null) {
                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            }

            if (nativeAd.getBody() == null) {
                adView.getBodyView().setVisibility(View.GONE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
            }

            // Registering again before use makes the getter below return the ad_stars view from
            // this layout.
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            if (nativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(nativeAd.getStarRating().floatValue());
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // Only the first image is shown, loaded by Picasso into nativeAdImage. When the image
            // list is null or empty, or its first entry is null, mediaContainer is registered as
            // the image view instead.
            if (nativeAd.getImages() != null) {
                if (nativeAd.getImages().size() > 0 && nativeAd.getImages().get(0) != null) {

                    Picasso.get().load(nativeAd.getImages().get(0).getUri()).into(((ImageView) adView.findViewById(R.id.nativeAdImage)));
                } else {
                    adView.setImageView(adView.findViewById(R.id.mediaContainer));
                }
            } else {
                adView.setImageView(adView.findViewById(R.id.mediaContainer));
            }

            adView.setPriceView(adView.findViewById(R.id.ad_price));

            if (nativeAd.getPrice() == null) {
                adView.getPriceView().setVisibility(View.GONE);
            } else {
                adView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
            }

            adView.setStoreView(adView.findViewById(R.id.ad_store));

            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.GONE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }

            // The button is kept in a local variable so its text can be set without casting the
            // registered call-to-action view.
            Button mediaButton = adView.findViewById(R.id.nativeAdCallToAction);
            adView.setCallToActionView(mediaButton);

            if (nativeAd.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.GONE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                mediaButton.setText(nativeAd.getCallToAction());
            }

            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            adView.setNativeAd(nativeAd);


            // Registers video lifecycle callbacks when this ad has a video asset.
            if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent()) {

                // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
                // VideoController will call methods on this object when events occur in the video
                // lifecycle.
                nativeAd
                        .getMediaContent()
                        .getVideoController()
                        .setVideoLifecycleCallbacks(
                                new VideoController.VideoLifecycleCallbacks() {
                                    // This callback is installed only when the media content
                                    // reports video. Its onVideoEnd adds nothing beyond the base
                                    // behaviour.
                                    @Override
                                    public void onVideoEnd() {
                                        super.onVideoEnd();
                                    }
                                });
            }
        }
    }
}
