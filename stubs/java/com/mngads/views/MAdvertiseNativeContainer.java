// Stand-in for the MNG (BlueStack) SDK's MAdvertiseNativeContainer: a plain FrameLayout that holds a native ad.
package com.mngads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MAdvertiseNativeContainer extends FrameLayout {
    public MAdvertiseNativeContainer(Context context) {
        super(context);
    }

    public MAdvertiseNativeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
