// Stand-in for the MNG (BlueStack) SDK's click listener.
package com.mngads.listener;

public interface MNGClickListener {
    void onAdClicked();
}
