// Stand-in for Firebase In-App Messaging's ImageOnlyMessage.
package com.google.firebase.inappmessaging.model;

import java.util.Map;

public class ImageOnlyMessage extends InAppMessage {
    private final ImageData imageData;
    private final Action action;

    public ImageOnlyMessage(CampaignMetadata campaignMetadata, ImageData imageData, Action action,
                            Map<String, String> data) {
        super(MessageType.IMAGE_ONLY, campaignMetadata, data);
        this.imageData = imageData;
        this.action = action;
    }

    public ImageData getImageData() {
        return imageData;
    }

    public Action getAction() {
        return action;
    }
}
