/*
 * Holds one profile album, with its id, default flag, title, status, content type and ordered list
 * of Content items, and carries them across Android Parcels. writeToParcel and the private Parcel
 * constructor must stay in step, field by field, because the parcel has no field names. CREATOR
 * rebuilds an album through that constructor, and each Content in the list goes through
 * Content.CREATOR. The list is owned by the album: getContents hands out the same list that
 * addContent and removeContent change.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An album of a profile: its status (1 private, 2 public), the type of its contents (0 picture,
 * 1 video) and the contents themselves.
 */
public class Album implements Parcelable {

    private String id = null;
    private boolean isDefault = false;
    private String title = null;
    private int status = 0;
    private int type = 0;
    /**
     * The list starts empty, so addContent works on a new album without a call to setContents
     * first.
     */
    private List<Content> contents = new ArrayList<Content>();

    public Album() {
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.id);
        // The flag travels as the string "true" or "false" rather than as an int, so the read side
        // must parse a string at the same position.
        out.writeString(Boolean.toString(this.isDefault));
        out.writeString(this.title);
        out.writeInt(this.status);
        out.writeInt(this.type);
        // writeTypedList writes the element count and then each Content through its own
        // writeToParcel.
        out.writeTypedList(this.contents);
    }

    /**
     * The reads follow the order of writeToParcel.
     */
    private Album(final Parcel in) {
        this.id = in.readString();
        // parseBoolean returns true only for "true" in any letter case, and false for anything
        // else, including null.
        this.isDefault = Boolean.parseBoolean(in.readString());
        this.title = in.readString();
        this.status = in.readInt();
        this.type = in.readInt();
        // The contents are read into the empty list made by the field initializer, using
        // Content.CREATOR for each element.
        in.readTypedList(this.contents, Content.CREATOR);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public String getId() {
        return this.id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public void setDefault(final boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public int getType() {
        return this.type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    /**
     * The album's own list: changes made to it change the album.
     */
    public List<Content> getContents() {
        return this.contents;
    }

    public void setContents(final List<Content> contents) {
        this.contents = contents;
    }

    public void addContent(final Content content) {
        // Items are appended at the end, and the same item may be added more than once.
        this.contents.add(content);
    }

    public void removeContent(final Content content) {
        // Content does not override equals, so only the same instance is removed, and only its
        // first occurrence; a missing item leaves the list unchanged.
        this.contents.remove(content);
    }

    @Override
    public String toString() {
        return "Album[id =" + this.id + ", isDefault =" + this.isDefault + ", title =" + this.title
                + ", status =" + this.status + ", type =" + this.type + ", contents =" + this.contents + "]";
    }

    /**
     * Android calls this creator when it reads an Album from a Parcel or a Bundle, for example
     * through getParcelable.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {

        @Override
        public Album createFromParcel(final Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(final int size) {
            // The new array has every slot set to null.
            return new Album[size];
        }
    };
}
