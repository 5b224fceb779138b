package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.m123.chat.android.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Dialog implements Parcelable, Comparable<Dialog>, Cloneable {

    private User otherUser = null;

    /**
     * Parcelling depends on this list starting out non-null, because readTypedList fills it in
     * place.
     */
    private List<Message> messages = new ArrayList<Message>();

    /** Empty constructor */
    public Dialog() {

    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeParcelable(this.otherUser, flags);
        out.writeTypedList(this.messages);
    }

    /**
     * The reads must follow the same order as writeToParcel: user, then messages.
     */
    private Dialog(final Parcel in) {
        this.otherUser = in.readParcelable(User.class.getClassLoader());
        in.readTypedList(this.messages, Message.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public User getOtherUser() {
        return this.otherUser;
    }

    public void setOtherUser(final User otherUser) {
        this.otherUser = otherUser;
    }

    public List<Message> getMessages() {
        return this.messages;
    }

    public void setMessages(final List<Message> messages) {
        this.messages = messages;
    }

    /**
     * Return the number of message not read in the Dialog
     *
     * @param currentUser the current user, whose own messages are not counted
     * @return the number of unread message
     */
    public int getNumberOfUnreadMessage(final User currentUser) {
        // A message counts only if it is non-null, not type 10, has a sender id, is unread and was
        // not sent by currentUser. A null currentUser gives 0, and an isRead of null would throw
        // on unboxing.
        int nb = 0;
        if ((this.messages != null) && (this.messages.size() > 0)) {
            for (final Message message : this.messages) {
                if (message != null) {
                    // type 10 messages are skipped
                    if (message.getType() != 10) {
                        if (!TextUtils.isEmpty(message.getSenderPersistentIdentification()) && (currentUser != null)) {
                            if (!message.getIsRead()) {
                                if (!message.getSenderPersistentIdentification().equals(currentUser.getPersistentId())) {
                                    nb++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return nb;
    }

    /**
     * Method that determine if at least one message has been sent by the current user
     * @param currentUser the current user
     * @return true if a message has been sent by the current user, false if not.
     */
    public boolean isAtLeastOneMessageSent(final User currentUser) {
        if ((this.messages != null) && (this.messages.size() > 0)) {
            for (final Message message : this.messages) {
                if((currentUser != null) && !TextUtils.isEmpty(currentUser.getPersistentId())) {
                    if ( (message != null) && (message.getType() != 10) && !TextUtils.isEmpty(message.getSenderPersistentIdentification())) {
                        if(message.getSenderPersistentIdentification().equals(currentUser.getPersistentId())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Method that order the message list using the date of each message in the list
     */
    public void orderbyMessageDate() {
        if ((this.messages != null) && (this.messages.size() > 0)) {
            try {
                // The comparator returns 0 for null messages or null dates, so those keep their
                // place relative to the others. Any exception from the sort is swallowed, which
                // leaves the list partly ordered or unchanged.
                Collections.sort(this.messages, new Comparator<Message>() {
                    @Override
                    public int compare(final Message obj1, final Message obj2) {
                        try {
                            if ((obj1 != null) && (obj2 != null) && (obj1.getDate() != null) && (obj2.getDate() != null)
                                    && (obj1.getDate() instanceof Date) && (obj2.getDate() instanceof Date)) {
                                return obj1.getDate().compareTo(obj2.getDate());
                            }
                        } catch (final IllegalArgumentException e) {
                        }
                        return 0;
                    }
                });
            } catch (final Exception e) {

            }
        }
    }

    /**
     * This walks from the end, so with the list in date order it returns the newest non-type-10
     * message from otherUser. It assumes non-null messages, a non-null sender id and a non-null
     * otherUser.
     */
    private Message getLastMessageReceived() {
        if ((this.messages != null) && (this.messages.size() > 0)) {
            for (int i = this.messages.size() - 1; i >= 0; i--) {
                final Message message = this.messages.get(i);
                if ((message.getType() != 10)
                        && message.getSenderPersistentIdentification().equals(this.otherUser.getPersistentId())) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Method that run through the ordered message list from the end to start, and set the status
     * Read of each message not sent by the other user which comes before a message sent by the
     * other user.
     */
    public void setMessagesReadStatus() {
        if ((this.messages != null) && (this.messages.size() > 0)) {
            boolean isMessageFoundReadByOtherUser = false;
            // Walking backwards, once any message from otherUser has been seen, every earlier
            // message by someone else is marked read. For example, in [mine, theirs, mine] only
            // the first is marked.
            for (int i = this.messages.size() - 1; i >= 0; i--) {
                final Message message = this.messages.get(i);
                if ((message != null) && (message.getType() != 10)) {
                    if ((this.otherUser != null) && !TextUtils.isEmpty(message.getSenderPersistentIdentification())
                            && message.getSenderPersistentIdentification().equals(this.otherUser.getPersistentId())) {
                        isMessageFoundReadByOtherUser = true;
                    } else {
                        if (isMessageFoundReadByOtherUser) {
                            message.setPropertyMessageStateRead(Boolean.TRUE);
                            message.setIsRead(Boolean.TRUE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Method that return true if the last message received is a priority message, otherwise false
     *
     * @return true if it's a priority message, otherwise false
     */
    public boolean isLastMessageIsPriority() {
        boolean isPriority = false;
        if ((this.messages != null) && (this.messages.size() > 0)) {
            final Message lastMessageReceived = getLastMessageReceived();
            if ((lastMessageReceived != null) && (lastMessageReceived.getPriority() > 0)) {
                isPriority = true;
            }
        }
        return isPriority;
    }

    /**
     * Method that determine which drawable we should use depending of the last message received:
     * a voice drawable for a voice content, a priority drawable for a priority message.
     *
     * @param languageCodeISO3 The language to use
     * @return the associated resource
     */
    public int getDrawableIdLastMsgType(final String languageCodeISO3) {
        int returnedDrawable = R.drawable.message_priority_none;
        if ((this.messages != null) && (this.messages.size() > 0)) {
            final Message lastMessageReceived = getLastMessageReceived();
            if (lastMessageReceived != null) {
                if ((lastMessageReceived.getContents() != null) && (lastMessageReceived.getContents().size() > 0)
                        && (lastMessageReceived.getContents().get(0).getType().intValue() == 2)) {
                    returnedDrawable = R.drawable.message_voice;
                } else if (lastMessageReceived.getPriority() > 0) {
                    // A null languageCodeISO3 throws here, but only when the last received message
                    // is a priority message without voice content.
                    if (languageCodeISO3.equalsIgnoreCase("FRA")) {
                        returnedDrawable = R.drawable.message_priority_fr;
                    } else {
                        returnedDrawable = R.drawable.message_priority;
                    }
                }
            }
        }
        return returnedDrawable;
    }

    @Override
    public int compareTo(final Dialog another) {
        // The order is reversed by comparing another's user to this one. Both this method and
        // equals throw when the other dialog's user is null.
        return another.getOtherUser().compareTo(this.otherUser);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality depends only on otherUser, and hashCode is overridden to match.
        return obj == this || ((obj instanceof Dialog) && this.otherUser != null
                && this.otherUser.equals(((Dialog) obj).getOtherUser()));
    }

    @Override
    public int hashCode() {
        return this.otherUser == null ? 0 : this.otherUser.hashCode();
    }

    @Override
    public Object clone() {
        Object newObject = null;
        try {
            newObject = super.clone();
        } catch (final CloneNotSupportedException e) {
            e.printStackTrace(System.err);
        }
        return newObject;
    }

    public static final Parcelable.Creator<Dialog> CREATOR = new Parcelable.Creator<Dialog>() {

        @Override
        public Dialog createFromParcel(final Parcel in) {
            return new Dialog(in);
        }

        @Override
        public Dialog[] newArray(final int size) {
            return new Dialog[size];
        }
    };
}
