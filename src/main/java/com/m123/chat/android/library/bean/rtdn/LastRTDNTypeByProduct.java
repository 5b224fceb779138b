/*
 * Holds a store product name paired with an integer type, and lets the pair be passed between
 * Android components as a Parcelable. CREATOR rebuilds an instance through the private Parcel
 * constructor.
 */
package com.m123.chat.android.library.bean.rtdn;

import android.os.Parcel;
import android.os.Parcelable;

public class LastRTDNTypeByProduct implements Parcelable {
    private String storeProductName;
    private int type;


    public static final Creator<LastRTDNTypeByProduct> CREATOR = new Creator<LastRTDNTypeByProduct>() {
        @Override
        public LastRTDNTypeByProduct createFromParcel(Parcel in) {
            return new LastRTDNTypeByProduct(in);
        }

        @Override
        public LastRTDNTypeByProduct[] newArray(int size) {
            return new LastRTDNTypeByProduct[size];
        }
    };

    public LastRTDNTypeByProduct() {
    }

    /**
     * Reads fields in the order writeToParcel writes them, string then int; changing either side
     * alone would mis-read the parcel.
     */
    private LastRTDNTypeByProduct(Parcel in) {
        storeProductName = in.readString();
        type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeProductName);
        dest.writeInt(type);
    }

    public String toString(){
        // A name "gold" with type 2 gives "gold-2"; a null name prints as "null-2".
        return this.storeProductName +"-"+type;
    }

    public LastRTDNTypeByProduct(String storeProductName, int type) {
        this.storeProductName = storeProductName;
        this.type = type;
    }

    public String getStoreProductName() {
        return storeProductName;
    }

    public void setStoreProductName(String storeProductName) {
        this.storeProductName = storeProductName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
