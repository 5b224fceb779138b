/*
 * Holds a dating sex and type as nullable Integer values that can travel in an Android Parcel and
 * be copied with clone.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DatingInformations implements Parcelable, Cloneable {

    private Integer sex = null;
    private Integer type = null;

    public DatingInformations() {
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Null is written as 0 and the Parcel constructor turns 0 back into null, so a field set
        // to 0 comes back as null after a round trip, while 3 comes back as 3. Writes go sex then
        // type, the order the constructor reads them.
        if (this.sex == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.sex.intValue());
        }
        if (this.type == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.type.intValue());
        }
    }

    private DatingInformations(final Parcel in) {
        this.sex = in.readInt();
        if (this.sex.intValue() == 0) {
            this.sex = null;
        }
        this.type = in.readInt();
        if (this.type.intValue() == 0) {
            this.type = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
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

    public Integer getType() {
        return this.type;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public Integer getSex() {
        return this.sex;
    }

    public void setSex(final Integer sex) {
        this.sex = sex;
    }

    @Override
    public String toString() {
        // super.toString supplies the class name and identity hash before the field values.
        return "DatingInformations[" + super.toString() + "sex =" + this.sex + ", type =" + this.type + "]";
    }

    public static final Parcelable.Creator<DatingInformations> CREATOR = new Parcelable.Creator<DatingInformations>() {

        @Override
        public DatingInformations createFromParcel(final Parcel in) {
            return new DatingInformations(in);
        }

        @Override
        public DatingInformations[] newArray(final int size) {
            return new DatingInformations[size];
        }
    };

}
