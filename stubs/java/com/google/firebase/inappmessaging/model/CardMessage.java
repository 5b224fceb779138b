// Stand-in for Firebase In-App Messaging's CardMessage.
package com.google.firebase.inappmessaging.model;

import java.util.Map;

/**
 * Has no portrait or landscape image, unlike Firebase's CardMessage.
 */
public class CardMessage extends InAppMessage {
    private final Text title;
    private final Text body;
    private final Action primaryAction;
    private final Action secondaryAction;

    public CardMessage(CampaignMetadata campaignMetadata, Text title, Text body, Action primaryAction,
                       Action secondaryAction, Map<String, String> data) {
        super(MessageType.CARD, campaignMetadata, data);
        this.title = title;
        this.body = body;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
    }

    public Text getTitle() {
        return title;
    }

    public Text getBody() {
        return body;
    }

    public Action getPrimaryAction() {
        return primaryAction;
    }

    public Action getSecondaryAction() {
        return secondaryAction;
    }
}
