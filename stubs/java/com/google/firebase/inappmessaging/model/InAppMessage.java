// Stand-in for Firebase In-App Messaging's InAppMessage: a message's type, campaign and custom data.
package com.google.firebase.inappmessaging.model;

import java.util.Map;

public abstract class InAppMessage {
    private final MessageType messageType;
    private final CampaignMetadata campaignMetadata;
    private final Map<String, String> data;

    protected InAppMessage(MessageType messageType, CampaignMetadata campaignMetadata, Map<String, String> data) {
        this.messageType = messageType;
        this.campaignMetadata = campaignMetadata;
        this.data = data;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public CampaignMetadata getCampaignMetadata() {
        return campaignMetadata;
    }

    public Map<String, String> getData() {
        return data;
    }
}
