/*
 * Pairs a country code with its label and carries both across Android Parcels, code first.
 * Equality and hashing look only at the code and ignore its letter case, so the label plays no
 * part in set or map lookups.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country: its ISO 3166 alpha-3 code and its label. Two countries are equal when their codes
 * are.
 */
public class Country implements Parcelable {

    private String isoApha3Code = null;
    private String label = null;

    public Country() {
    }

    /**
     * Either argument may be null; null codes are handled by equals and hashCode.
     */
    public Country(final String isoApha3Code, final String label) {
        this.isoApha3Code = isoApha3Code;
        this.label = label;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.isoApha3Code);
        out.writeString(this.label);
    }

    /**
     * Reads the code and then the label, in the order writeToParcel wrote them.
     */
    private Country(final Parcel in) {
        this.isoApha3Code = in.readString();
        this.label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getIsoApha3Code() {
        return this.isoApha3Code;
    }

    public void setIsoApha3Code(final String isoApha3Code) {
        this.isoApha3Code = isoApha3Code;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Country)) {
            return false;
        }
        final String other = ((Country) obj).getIsoApha3Code();
        // Two null codes are equal, and a null code never equals a non-null one. For example,
        // "fra" equals "FRA" whatever the labels are.
        return this.isoApha3Code == null ? other == null : this.isoApha3Code.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        // The code is upper-cased so that codes differing only in case, such as "fra" and "FRA",
        // hash the same, as equals requires. A null code hashes to 0.
        return this.isoApha3Code == null ? 0 : this.isoApha3Code.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return "Country[isoApha3Code =" + this.isoApha3Code + ", label =" + this.label + "]";
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {

        @Override
        public Country createFromParcel(final Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(final int size) {
            return new Country[size];
        }
    };
}
