/*
 * Describes one stored media item by its base, id, optional type, external url and database id,
 * and carries it across Android Parcels. The private Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them. Because a Parcel int cannot hold null, the nullable
 * type is sent as -1 and turned back into null when read.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media content (picture, video or sound) stored on the server and reached through its
 * external url.
 */
public class Content implements Parcelable {

    private String base = null;
    private String id = null;
    /** 0 picture, 1 video, 2 sound; null when unknown */
    private Integer type = null;
    private String externalUrl = null;
    /**
     * Stays 0 until it is set.
     */
    private int databaseId = 0;

    public Content() {
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.base);
        out.writeString(this.id);
        // -1 stands for a null type
        out.writeInt(this.type != null ? this.type.intValue() : -1);
        out.writeString(this.externalUrl);
        out.writeInt(this.databaseId);
    }

    /**
     * The reads follow the order of writeToParcel.
     */
    private Content(final Parcel in) {
        this.base = in.readString();
        this.id = in.readString();
        // readInt gives a primitive int that is autoboxed into the Integer field before the -1
        // check. A real type of -1 is therefore indistinguishable from an unknown one and reads
        // back as null.
        this.type = in.readInt();
        if (this.type.intValue() == -1) {
            this.type = null;
        }
        this.externalUrl = in.readString();
        // This must be the last read, to match the last write.
        this.databaseId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBase() {
        return this.base;
    }

    public void setBase(final String base) {
        this.base = base;
    }

    public String getId() {
        return this.id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    /**
     * May return null; unboxing that null into an int throws a NullPointerException.
     */
    public Integer getType() {
        return this.type;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public String getExternalUrl() {
        return this.externalUrl;
    }

    public void setExternalUrl(final String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public int getDatabaseId() {
        return this.databaseId;
    }

    public void setDatabaseId(final int databaseId) {
        this.databaseId = databaseId;
    }

    @Override
    public String toString() {
        return "Content[base =" + this.base + ", id =" + this.id + ", type =" + this.type
                + ", externalUrl =" + this.externalUrl + ", databaseId =" + this.databaseId + "]";
    }

    /**
     * Album uses this creator through readTypedList to rebuild each element of its contents list.
     */
    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {

        @Override
        public Content createFromParcel(final Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(final int size) {
            return new Content[size];
        }
    };
}
