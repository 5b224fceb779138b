/*
 * Holds one chat message with its sender and recipient ids, attached Content items and read and
 * send flags, and moves it between Android components as a Parcel. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order. equals and hashCode key on type and
 * id, while compareTo orders by date only.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message implements Parcelable, Comparable<Message> {

    private Long id = null;
    private String text = null;
    private Date date = null;
    private Boolean isRead = null;
    private Integer indexInDialog = null;
    private String senderPersistentIdentification = null;
    private String recipientPersistentIdentification = null;
    /**
     * Starts as an empty list so the Parcel constructor can read contents straight into it.
     */
    private List<Content> contents = new ArrayList<Content>();
    private short priority = 0;
    private int type = 0;
    /** Contains the read state of the message, TRUE=read */
    private Boolean propertyMessageStateRead = null;
    private Boolean propertyMessageSendAuto = null;

    public Message() {
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // A null id or null date is written as 0. Reading restores these as a Long of 0 and a Date
        // at the epoch rather than null, so a message without an id still has no positive id after
        // a round trip.
        if (this.id != null) {
            out.writeLong(this.id.longValue());
        } else {
            out.writeLong(0);
        }
        out.writeString(this.text);
        if (this.date != null) {
            out.writeLong(this.date.getTime());
        } else {
            out.writeLong(0);
        }
        // isRead and the two property flags travel as the strings true or false, with null written
        // as false, so they are never null after a round trip. priority and type also travel as
        // strings and are parsed back.
        out.writeString(Boolean.toString(this.isRead != null && this.isRead));
        out.writeString(this.senderPersistentIdentification);
        out.writeString(this.recipientPersistentIdentification);
        // Each Content is written through its own Parcelable methods and rebuilt by
        // Content.CREATOR in the constructor.
        out.writeTypedList(this.contents);
        out.writeString(Short.toString(this.priority));
        out.writeString(Integer.toString(this.type));
        if(this.propertyMessageStateRead != null) {
            out.writeString(Boolean.toString(this.propertyMessageStateRead));
        } else {
            out.writeString(Boolean.toString(Boolean.FALSE));
        }
        if(this.propertyMessageSendAuto != null) {
            out.writeString(Boolean.toString(this.propertyMessageSendAuto));
        } else {
            out.writeString(Boolean.toString(Boolean.FALSE));
        }
    }

    /**
     * indexInDialog is neither written nor read, so it is null on every message rebuilt from a
     * Parcel.
     */
    private Message(final Parcel in) {
        this.id = in.readLong();
        this.text = in.readString();
        this.date = new Date(in.readLong());
        this.isRead = Boolean.parseBoolean(in.readString());
        this.senderPersistentIdentification = in.readString();
        this.recipientPersistentIdentification = in.readString();
        in.readTypedList(this.contents, Content.CREATOR);
        this.priority = Short.parseShort(in.readString());
        this.type = Integer.parseInt(in.readString());
        this.propertyMessageStateRead = Boolean.parseBoolean(in.readString());
        this.propertyMessageSendAuto = Boolean.parseBoolean(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getText() {
        return this.text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * Stores the caller's Date object itself, so changing that object later also changes this
     * message's date and its sort position.
     */
    public void setDate(final Date date) {
        this.date = date;
    }

    public Boolean getIsRead() {
        return this.isRead;
    }

    public void setIsRead(final Boolean isRead) {
        this.isRead = isRead;
    }

    public Integer getIndexInDialog() {
        return this.indexInDialog;
    }

    public void setIndexInDialog(final Integer indexInDialog) {
        this.indexInDialog = indexInDialog;
    }

    public List<Content> getContents() {
        return this.contents;
    }

    /**
     * Keeps the list reference as given, so later changes to the caller's list show up in this
     * message.
     */
    public void setContents(final List<Content> contents) {
        this.contents = contents;
    }

    public String getSenderPersistentIdentification() {
        return this.senderPersistentIdentification;
    }

    public void setSenderPersistentIdentification(final String senderPersistentIdentification) {
        this.senderPersistentIdentification = senderPersistentIdentification;
    }

    public void setRecipientPersistentIdentification(final String recipientPersistentIdentification) {
        this.recipientPersistentIdentification = recipientPersistentIdentification;
    }

    public short getPriority() {
        return this.priority;
    }

    public void setPriority(final short priority) {
        this.priority = priority;
    }

    public int getType() {
        return this.type;
    }

    public Boolean getPropertyMessageStateRead() {
        return this.propertyMessageStateRead;
    }

    public void setPropertyMessageStateRead(final Boolean propertyMessageStateRead) {
        this.propertyMessageStateRead = propertyMessageStateRead;
    }

    public Boolean getPropertyMessageSendAuto() {
        return this.propertyMessageSendAuto;
    }

    public void setPropertyMessageSendAuto(final Boolean propertyMessageSendAuto) {
        this.propertyMessageSendAuto = propertyMessageSendAuto;
    }


    /**
     * Messages are equal only when the types match and the argument has a positive id equal to
     * this id. A message with an id of 0 or null is equal only to itself. hashCode is overridden
     * to match.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if( obj instanceof Message) {
            final Message message = (Message) obj;
            if(message.getType() == this.type) {
                if( (message.getId() != null) && (message.getId().longValue() > 0)) {
                    return message.getId().equals(this.id);
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal messages share a hash: type 2 with id 5
        // gives 31 * 2 + 5 = 67, and a null id adds 0.
        return 31 * this.type + (this.id != null ? this.id.hashCode() : 0);
    }

    /**
     * When both dates are present the order is chronological, so sorting puts the oldest first. Id
     * and type are ignored, so two different messages with the same date compare as 0.
     */
    @Override
    public int compareTo(final Message message) {
        // Messages with a null date are ordered after those with a date.
        if((message.getDate() != null) && (this.date != null)) {
            return this.date.compareTo(message.getDate());
        }
        if (this.date == null) {
            return (message.getDate() == null) ? 0 : 1;
        }
        return -1;
    }

    @Override
    public String toString() {
        // The output leaves out date, contents and indexInDialog.
        return  "id=" + this.id +
                ", text=" + this.text +
                ", isRead=" + this.isRead +
                ", senderPersistentIdentification=" + this.senderPersistentIdentification +
                ", recipientPersistentIdentification=" + this.recipientPersistentIdentification +
                ", priority=" + this.priority +
                ", type=" + this.type +
                ", propertyMessageStateRead=" +  this.propertyMessageStateRead +
                ", propertyMessageSendAuto=" +  this.propertyMessageSendAuto;
    }

    /**
     * Android uses this CREATOR to rebuild messages through the private Parcel constructor and to
     * make typed arrays.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

        @Override
        public Message createFromParcel(final Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(final int size) {
            return new Message[size];
        }
    };
}
