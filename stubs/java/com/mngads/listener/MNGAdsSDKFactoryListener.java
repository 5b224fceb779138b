// Stand-in for the MNG (BlueStack) SDK's initialization listener.
package com.mngads.listener;

public interface MNGAdsSDKFactoryListener {
    void onMNGAdsSDKFactoryDidFinishInitializing();

    void onMNGAdsSDKFactoryDidFailInitialization(Exception exception);

    void onMNGAdsSDKFactoryDidResetConfig();
}
