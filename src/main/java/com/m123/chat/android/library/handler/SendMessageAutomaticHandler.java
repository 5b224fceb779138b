/*
 * Receives send confirmations on the main thread and adds the sent message to the manager's
 * current dialog without touching any UI. handleMessage checks the what code, unpacks the Bundle
 * (id, text, optional content, automatic flag) and passes it to addMessageToDialog. That method
 * computes the next index, builds the Message and stores the dialog back through the manager under
 * the other user's persistent id.
 */
package com.m123.chat.android.library.handler;

import android.os.Handler;
import android.os.Looper;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;

public class SendMessageAutomaticHandler  extends Handler {

    /**
     * MESSAGE HANDLER MESSAGE TYPE EVENT
     */
    private final static int messageHandlerMessageResponseEventSendMessage = 999008;

    private Manager manager=null;


    public SendMessageAutomaticHandler(Manager manager){
        // Bound to the main looper, so the dialog's message list is changed on the UI thread
        // whichever thread sends the message.
        super(Looper.getMainLooper());
        this.manager=manager;
    }

    /**
     * Add message To Dialog
     * @param messageText
     * @param messageId
     * @param messageContent
     * @param messageAutomatic
     */
    private void addMessageToDialog(String messageText, long messageId, Content messageContent, boolean messageAutomatic) {
        // Increment index message in dialog
        int typeMessageCount = 0;
        // The new index is one above the highest indexInDialog already present, skipping null
        // entries; an empty or missing list gives 0, and indexes 0, 3, 2 give 4.
        if (manager.getCurrentDialog() != null && manager.getCurrentDialog().getMessages() != null && manager.getCurrentDialog().getMessages().size() > 0) {
            for (Message message : manager.getCurrentDialog().getMessages()) {
                if (message != null && message.getIndexInDialog() > typeMessageCount) {
                    typeMessageCount = message.getIndexInDialog();
                }
            }
            typeMessageCount = typeMessageCount + 1;
        }

        // Save message
        if (manager.getCurrentDialog() != null) {
            Message message = new Message();
            message.setId(messageId);
            message.setIndexInDialog(typeMessageCount);
            message.setIsRead(false);
            if(messageAutomatic){
                message.setPropertyMessageSendAuto(true);
            }
            if (manager.getCurrentDialog().getOtherUser() != null) {
                message.setRecipientPersistentIdentification(manager.getCurrentDialog().getOtherUser().getPersistentId());
            }
            if (manager.getUser() != null) {
                message.setSenderPersistentIdentification(manager.getUser().getPersistentId());
            }
            message.setText(messageText);
            if (messageContent != null) {
                ArrayList<Content> contents = new ArrayList<>();
                contents.add(messageContent);
                message.setContents(contents);
            }
            // Message priority
            if (manager.isOptionPremiumSubscribed() || manager.isOptionMsgSubscribed()) {
                // Priority 1 is set when either the premium option or the message option is
                // subscribed; otherwise the Message keeps its default priority.
                message.setPriority((short) 1);
            }
            // The message is stored only when both the list and the other user exist, because the
            // other user's persistent id is the key passed to addDialog.
            if (manager.getCurrentDialog().getMessages() != null && manager.getCurrentDialog().getOtherUser() != null) {
                manager.getCurrentDialog().getMessages().add(message);
                manager.addDialog(manager.getCurrentDialog().getOtherUser().getPersistentId(), manager.getCurrentDialog());
            }
        }
    }

    /**
     * On Handle Message
     * @param msg
     */
    @Override
    public void handleMessage(android.os.Message msg) {
        // Any exception while unpacking or storing is swallowed silently.
        try {
            // Message Type #MessageHandlerMessageResponseEventSendMessage
            if (msg.what == messageHandlerMessageResponseEventSendMessage) {

                // The keys must match the ones the sender puts in the Bundle; a missing
                // messageContents yields null, so the message gets no content list.
                long messageId=msg.getData().getLong("messageId");
                // Add to list message
                addMessageToDialog(msg.getData().getString("messageText"), messageId, msg.getData().getParcelable("messageContents"),msg.getData().getBoolean("messageAutomatic"));
            }
        }catch (Exception ignored) {
        }
    }
}
