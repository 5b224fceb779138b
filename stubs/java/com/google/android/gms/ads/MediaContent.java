// Stand-in for Google Mobile Ads' MediaContent: a placeholder ad's media, which never holds a video.
package com.google.android.gms.ads;

public class MediaContent {
    private final VideoController videoController = new VideoController();

    public boolean hasVideoContent() {
        return videoController.hasVideoContent();
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
