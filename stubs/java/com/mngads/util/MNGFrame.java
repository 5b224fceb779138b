// Stand-in for the MNG (BlueStack) SDK's MNGFrame: a banner's width and height in dp (width 0: as wide as its parent).
package com.mngads.util;

public class MNGFrame {
    private final int width;
    private final int height;

    public MNGFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
