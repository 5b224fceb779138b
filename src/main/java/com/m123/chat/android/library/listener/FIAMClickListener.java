/*
 * Logs Firebase In-App Messaging events for debugging. Impressions and clicks are handled the same
 * way: log the message type, then run three helpers in order. These log the type-specific content,
 * the campaign id and name, and any custom key/value data. All output goes to Log.d under one tag,
 * and no state is kept between calls.
 */
package com.m123.chat.android.library.listener;

import android.util.Log;

import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingImpressionListener;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.BannerMessage;
import com.google.firebase.inappmessaging.model.CampaignMetadata;
import com.google.firebase.inappmessaging.model.CardMessage;
import com.google.firebase.inappmessaging.model.ImageOnlyMessage;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.inappmessaging.model.MessageType;
import com.google.firebase.inappmessaging.model.ModalMessage;

import java.util.Map;

public class FIAMClickListener implements FirebaseInAppMessagingClickListener, FirebaseInAppMessagingImpressionListener
{
    /**
     * Tag shared by every log call here, so filtering logcat on it shows all output of this
     * listener.
     */
    private static final String LOG_TAG = "FIAM";

    @Override
    public void impressionDetected(InAppMessage inAppMessage) {
        // The message type must be non-null, since name() is called on it.
        MessageType messageType = inAppMessage.getMessageType();
        Log.d(LOG_TAG, "inAppMessage impressionDetected - messageType: " + messageType.name());

        getMessageContent(inAppMessage, messageType);
        getCampaignMetaData(inAppMessage);
        getDataBundle(inAppMessage);
    }

    /**
     * Logs exactly what an impression logs, so clicks and impressions differ only in the first
     * line's wording.
     */
    @Override
    public void messageClicked(InAppMessage inAppMessage, Action action) {

        MessageType messageType = inAppMessage.getMessageType();
        Log.d(LOG_TAG, "inAppMessage messageClicked - messageType: " + messageType.name());

        getMessageContent(inAppMessage, messageType);
        getCampaignMetaData(inAppMessage);
        getDataBundle(inAppMessage);
    }

    /**
     * Casts the message to the subclass matching its type; other types log no content. Titles are
     * read without a null check, while a missing body, image or action prints the text null.
     */
    private  void getMessageContent(InAppMessage inAppMessage, MessageType messageType)
    {
        if (messageType.equals(MessageType.BANNER))
        {
            BannerMessage bannerMessage = (BannerMessage)inAppMessage;
            Log.d(LOG_TAG, "inAppMessage - content title: " + bannerMessage.getTitle().getText());
            Log.d(LOG_TAG, "inAppMessage - content body: " + ( bannerMessage.getBody() != null ? bannerMessage.getBody().getText() : "null"));
            Log.d(LOG_TAG, "inAppMessage - image: " + ( bannerMessage.getImageData() != null ? bannerMessage.getImageData().getImageUrl()  : "null"));
            Log.d(LOG_TAG, "inAppMessage - actionUrl: " + ( bannerMessage.getAction() != null ? bannerMessage.getAction().getActionUrl()  : "null"));

        }
        else if (messageType.equals(MessageType.IMAGE_ONLY))
        {
            ImageOnlyMessage imageOnlyMessage = (ImageOnlyMessage)inAppMessage;
            // Image data is read unchecked, so an image-only message must carry an image.
            Log.d(LOG_TAG, "inAppMessage - image: " + imageOnlyMessage.getImageData().getImageUrl() );
            // Repeats the cast on the same object, so it reads the same action as
            // imageOnlyMessage.
            Log.d(LOG_TAG, "inAppMessage - actionUrl: " + ((( ImageOnlyMessage) inAppMessage).getAction() != null ? (( ImageOnlyMessage) inAppMessage).getAction().getActionUrl() : "null"));
        }
        else if (messageType.equals(MessageType.MODAL))
        {
            ModalMessage modalMessage = (ModalMessage)inAppMessage;
            Log.d(LOG_TAG, "inAppMessage - content title: " + modalMessage.getTitle().getText());
            Log.d(LOG_TAG, "inAppMessage - content body: " + ( modalMessage.getBody() != null ? modalMessage.getBody().getText() : "null"));
            Log.d(LOG_TAG, "inAppMessage - image: " + ( modalMessage.getImageData() != null ? modalMessage.getImageData().getImageUrl() : "null"));
            Log.d(LOG_TAG, "inAppMessage - actionUrl: " + ( modalMessage.getAction() != null ? modalMessage.getAction().getActionUrl()  : "null"));
        }
        else if (messageType.equals(MessageType.CARD))
        {
            CardMessage cardMessage = (CardMessage)inAppMessage;
            Log.d(LOG_TAG, "inAppMessage - content title: " + cardMessage.getTitle().getText());
            Log.d(LOG_TAG, "inAppMessage - content body: " + ( cardMessage.getBody() != null ? cardMessage.getBody().getText() : "null"));
            // The primary action is read unchecked; only the secondary action is optional.
            Log.d(LOG_TAG, "inAppMessage - content primary button actionUrl: " + cardMessage.getPrimaryAction().getActionUrl());
            Log.d(LOG_TAG, "inAppMessage - content secondary button actionUrl: " + (cardMessage.getSecondaryAction() != null ? cardMessage.getSecondaryAction().getActionUrl() : "null"));
        }
    }

    private  void getCampaignMetaData(InAppMessage inAppMessage)
    {
        CampaignMetadata campaignMetadata = inAppMessage.getCampaignMetadata();
        // Without campaign metadata nothing is logged for it.
        if (campaignMetadata != null )
        {
            Log.d(LOG_TAG, "inAppMessage - campaignMetadata id: " + campaignMetadata.getCampaignId() + ", name: " + campaignMetadata.getCampaignName());
        }
    }

    private  void getDataBundle(InAppMessage inAppMessage)
    {
        Map<String, String> data = inAppMessage.getData();
        // A null or empty map logs nothing; otherwise one line per entry, in the map's iteration
        // order.
        if (data != null && data.size() > 0 )
        {
            for (Map.Entry<String, String> entry : data.entrySet())
            {
                Log.d(LOG_TAG, "inAppMessage - dataBundle " + entry.getKey() + ", " + entry.getValue());
            }
        }
    }
}
