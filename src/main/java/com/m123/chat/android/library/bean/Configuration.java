/*
 * Groups client settings: the interstitielRefreshTimeList, versioning data, per-product billing
 * settings and a timing value that defaults to -1. Billing settings are found by product id
 * through getBillingProductConf. toString flattens everything except the refresh-time list into
 * one comma-separated line.
 */
package com.m123.chat.android.library.bean;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    /**
     * Starts as an empty list, whereas billingProductConfList starts null until a list is set.
     */
    private ArrayList<Integer> interstitielRefreshTimeList = new ArrayList<Integer>();
    private Versioning versionning = null;
    private List<BillingProductConf> billingProductConfList = null;
    private int checkStateAfterConnectionTime = -1;


    public ArrayList<Integer> getInterstitielRefreshTimeList() {
        return this.interstitielRefreshTimeList;
    }

    public void setInterstitielRefreshTimeList(final ArrayList<Integer> interstitielRefreshTimeList) {
        this.interstitielRefreshTimeList = interstitielRefreshTimeList;
    }

    public Versioning getVersionning() {
        return this.versionning;
    }

    public void setVersionning(final Versioning versionning) {
        this.versionning = versionning;
    }

    public int getCheckStateAfterConnectionTime() {
        return this.checkStateAfterConnectionTime;
    }

    public void setCheckStateAfterConnectionTime(final int checkStateAfterConnectionTime) {
        this.checkStateAfterConnectionTime = checkStateAfterConnectionTime;
    }

    public List<BillingProductConf> getBillingProductConfList() {
        return this.billingProductConfList;
    }

    public void setBillingProductConfList(final List<BillingProductConf> billingProductConfList) {
        this.billingProductConfList = billingProductConfList;
    }

    /**
     * Walks the list in order and returns the first entry whose id equals the argument ignoring
     * case, so "ABC" finds an entry with id "abc". A null list, an empty list, no match or a null
     * argument all give null.
     */
    public BillingProductConf getBillingProductConf(final String billingProductId) {
        if ((this.billingProductConfList != null) && (this.billingProductConfList.size() > 0)) {
            for (final BillingProductConf billingProductConf : this.billingProductConfList) {
                if (billingProductConf.getId().equalsIgnoreCase(billingProductId)) {
                    return billingProductConf;
                }
            }
        }
        return null;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.versionning != null) {
            sb.append(",versionning=[");
            sb.append(this.versionning.toString());
            sb.append("]");
        }
        // The value is printed under the label allowConnectiontimeOut rather than its field name,
        // so search logs for that label.
        sb.append(",allowConnectiontimeOut=");
        sb.append(this.checkStateAfterConnectionTime);

        if ((this.billingProductConfList != null) && (this.billingProductConfList.size() > 0)) {
            for (final BillingProductConf billingProductConf : this.billingProductConfList) {
                sb.append(",billingProductConf=[");
                sb.append(billingProductConf.toString());
                sb.append("]");
            }
        }
        return sb.toString();
    }


}
