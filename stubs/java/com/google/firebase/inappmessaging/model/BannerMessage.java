// Stand-in for Firebase In-App Messaging's BannerMessage.
package com.google.firebase.inappmessaging.model;

import java.util.Map;

public class BannerMessage extends InAppMessage {
    private final Text title;
    private final Text body;
    private final ImageData imageData;
    private final Action action;

    public BannerMessage(CampaignMetadata campaignMetadata, Text title, Text body, ImageData imageData,
                         Action action, Map<String, String> data) {
        super(MessageType.BANNER, campaignMetadata, data);
        this.title = title;
        this.body = body;
        this.imageData = imageData;
        this.action = action;
    }

    public Text getTitle() {
        return title;
    }

    public Text getBody() {
        return body;
    }

    public ImageData getImageData() {
        return imageData;
    }

    public Action getAction() {
        return action;
    }
}
