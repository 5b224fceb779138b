// Stand-in for the MNG (BlueStack) SDK's banner listener.
package com.mngads.listener;

import android.view.View;

import com.mngads.util.MNGFrame;

public interface MNGBannerListener {
    /** height: the banner's height in dp. */
    void bannerDidLoad(View view, int height);

    void bannerDidFail(Exception exception);

    void bannerResize(MNGFrame frame);
}
