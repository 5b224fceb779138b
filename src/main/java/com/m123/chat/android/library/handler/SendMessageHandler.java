/*
 * Handles send results for the open chat on the main thread: it records the sent message in the
 * manager's current dialog, may add a promotional tip right after it, refreshes the message list
 * and informs the user. A send confirmation goes through addMessageToDialog, which indexes and
 * stores the message, calls sendIncentiveMessage, notifies the adapter and broadcasts an adapter
 * update. handleMessage then either broadcasts a recipient-disconnected event or shows the
 * priority toast. A sender-inhibited result only shows a toast with the pseudo. After either case,
 * and for any other what code, the host activity is asked to show the permission widget.
 */
package com.m123.chat.android.library.handler;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ChatMessagesAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatFragment;
import com.m123.chat.android.library.utils.MessageTipPackUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;

public class SendMessageHandler extends Handler {

    /**
     * MESSAGE HANDLER MESSAGE TYPE EVENT
     */
    private final static int messageHandlerMessageResponseEventSendMessage = 999008;
    /**
     * What code for a send refused because the sender is inhibited; the Bundle then carries the
     * pseudo under messageReceiverPseudo.
     */
    private final static int MESSAGE_HANDLER_MESSAGE_ERROR_SENDER_INHIBED = 3908;

    /**
     * Chat Fragment.
     */
    private ChatFragment chatFragment=null;

    /**
     * Manager business logic.
     */
    private Manager manager=null;

    /**
     * Chat messages adapter.
     */
    private ChatMessagesAdapter chatMessagesAdapter;

    /**
     * Constructor.
     * @param manager manager
     * @param chatFragment chatFragment
     * @param chatMessagesAdapter chatMessagesAdapter
     */
    public SendMessageHandler(Manager manager, ChatFragment chatFragment, ChatMessagesAdapter chatMessagesAdapter) {
        // Bound to the main looper, so the adapter, the broadcasts and the toasts run on the UI
        // thread.
        super(Looper.getMainLooper());
        this.manager = manager;
        this.chatFragment = chatFragment;
        this.chatMessagesAdapter = chatMessagesAdapter;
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
        // The next index is one above the highest existing indexInDialog, skipping null entries,
        // and 0 for an empty or missing list; for example, indexes 0, 3, 2 give 4.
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
                // Priority 1 is set when the premium option or the message option is subscribed,
                // the same condition handleMessage uses for the priority toast.
                message.setPriority((short) 1);
            }
            if (manager.getCurrentDialog().getMessages() != null && manager.getCurrentDialog().getOtherUser() != null) {
                manager.getCurrentDialog().getMessages().add(message);
                manager.addDialog(manager.getCurrentDialog().getOtherUser().getPersistentId(), manager.getCurrentDialog());
                // The tip is considered only after a message has actually been stored, and it
                // receives the index that follows it.
                sendIncentiveMessage(typeMessageCount);
            }
        }

        // The adapter refresh and the broadcast run even when nothing was stored, for example when
        // no dialog is current.
        if(chatMessagesAdapter!=null) {
            chatMessagesAdapter.notifyDataSetChanged();
        }
        Intent intent = new Intent("com.m123.chat.android.library.UpdateChatMessageAdapterEvent");
        if (chatFragment.getActivity() != null) {
            chatFragment.getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Send Incentive Message
     * Condition : the premium pack is available.
     */
    private void sendIncentiveMessage(int index) {
        // If the premium pack is available.
        if (manager.isPackPremiumAvailable()) {
            // Both checks are left to the manager: first whether the premium pack is available,
            // then whether this other user is due a tip.
            if (manager.isIncentiveMessageToSend(manager.getCurrentDialog().getOtherUser())) {
                String tipPackText = MessageTipPackUtils.getMessageTipPackText(manager);
                if (!TextUtils.isEmpty(tipPackText)) {
                    Message message = new Message();
                    // Moves past the sent message, so a message sent at 4 gives the tip index 5;
                    // with empty tip text there is no increment, and the promo map below records 4
                    // instead.
                    index++;
                    message.setIndexInDialog(index);
                    // Stored as already read, and with no id or priority set, unlike the sent
                    // message.
                    message.setIsRead(true);
                    if (manager.getCurrentDialog().getOtherUser() != null) {
                        message.setRecipientPersistentIdentification(manager.getCurrentDialog().getOtherUser().getPersistentId());
                    }
                    if (manager.getUser() != null) {
                        message.setSenderPersistentIdentification(manager.getUser().getPersistentId());
                    }
                    message.setText(tipPackText);
                    int rowSource=MessageTipPackUtils.getMessageTipPackDrawable(manager);
                    if(rowSource>0) {
                        ArrayList<Content> contents = new ArrayList<>();
                        Content content=new Content();
                        // The content carries the drawable resource id as a string; a value that
                        // is not positive means no image and no content list.
                        content.setId(""+rowSource);
                        contents.add(content);
                        message.setContents(contents);
                    }
                    manager.getCurrentDialog().getMessages().add(message);
                    manager.addDialog(manager.getCurrentDialog().getOtherUser().getPersistentId(), manager.getCurrentDialog());
                }
                // On note l'index du message pour éviter les doublons
                manager.getMessagesPromoOption().put(manager.getCurrentDialog().getOtherUser().getPersistentId(), index);
            }
        }
    }

    /**
     * On Handle Message
     * @param msg
     */
    @Override
    public void handleMessage(android.os.Message msg) {
        // Every step in this block is wrapped so that exceptions are swallowed, including the
        // final permission-widget call, which casts the host activity to MenuActivity and runs for
        // any what code.
        try {
            // Message Type #MessageHandlerMessageResponseEventSendMessage
            if (msg.what == messageHandlerMessageResponseEventSendMessage) {
                // The keys must match the ones put in the Bundle by the sender.
                long messageId = msg.getData().getLong("messageId");
                // Add to list message
                addMessageToDialog(msg.getData().getString("messageText"), messageId, msg.getData().getParcelable("messageContents"), msg.getData().getBoolean("messageAutomatic"));
                // A null USER is treated like a disconnected recipient, and the broadcast then
                // carries a null extra.
                User userDiconnected = msg.getData().getParcelable("USER");
                if (userDiconnected == null || !userDiconnected.getConnected()) {
                    // Send event recipient disconnected
                    Intent intent = new Intent("com.m123.chat.android.library.RecipientDisconnectedEvent");
                    intent.putExtra("USER_DISCONNECTED", userDiconnected);
                    if (chatFragment.getActivity() != null) {
                        chatFragment.getActivity().sendBroadcast(intent);
                    }
                } else {
                    // Si le message est prioritaire
                    if (manager.isOptionPremiumSubscribed() || manager.isOptionMsgSubscribed()) {
                        String toast = ChatApplication.getInstance().getResources().getString(R.string.priorityMsgSent);
                        ViewUtils.alert(toast);
                    }
                }
                // Message Type #MessageHandlerMessageErrorSenderInhibed
            } else if (msg.what == MESSAGE_HANDLER_MESSAGE_ERROR_SENDER_INHIBED) {
                // The toast appears only when getPseudoToDisplay returns non-empty text, which
                // then replaces the {pseudo} placeholder in the senderInhibed string.
                String senderPseudo=msg.getData().getString("messageReceiverPseudo");
                // Display Toast
                if(!TextUtils.isEmpty(UserUtils.getPseudoToDisplay(senderPseudo))) {
                    String toast = ChatApplication.getInstance().getString(R.string.senderInhibed);
                    toast = toast.replace("{pseudo}", UserUtils.getPseudoToDisplay(senderPseudo));
                    ViewUtils.alert(toast);
                }
            }

            // When receive new message display permission widget button chat
            if(chatFragment.getActivity()!=null) {
                ((MenuActivity) chatFragment.getActivity()).showDialogWidgetPermission();
            }

        }catch (Exception ignored) {

        }
    }
}
