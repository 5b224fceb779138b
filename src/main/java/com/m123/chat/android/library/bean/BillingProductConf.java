/*
 * Holds one billing product's settings and decides from its begin and end strings whether the
 * current device time falls inside the product's free period. Both bounds are parsed with the
 * pattern year, month, day, underscore, hour, minute, second in the default time zone. The day
 * count is only stored and printed.
 */
package com.m123.chat.android.library.bean;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BillingProductConf {
    /**
     * Each instance has its own formatter, and both parse calls in isCurrentFreePeriod use it.
     */
    private final SimpleDateFormat DATE_FORMATER = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private String id = null;
    private String beginFreePeriod = null;
    private String endFreePeriod = null;
    private int nbDayFreePeriod = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBeginFreePeriod() {
        return beginFreePeriod;
    }

    public void setBeginFreePeriod(final String beginFreePeriod) {
        this.beginFreePeriod = beginFreePeriod;
    }

    public String getEndFreePeriod() {
        return endFreePeriod;
    }

    public void setEndFreePeriod(final String endFreePeriod) {
        this.endFreePeriod = endFreePeriod;
    }

    public int getNbDayFreePeriod() {
        return nbDayFreePeriod;
    }

    public void setNbDayFreePeriod(final int nbDayFreePeriod) {
        this.nbDayFreePeriod = nbDayFreePeriod;
    }

    /**
     * Bounds are exclusive: a present bound counts only when now is strictly after the begin or
     * strictly before the end. A missing or empty bound is open. Both missing gives false, and any
     * bound that fails to parse also gives false.
     */
    public boolean isCurrentFreePeriod() {
        Date dateNow = Calendar.getInstance().getTime();
        try {
            Date dateBegin = null;
            if (!TextUtils.isEmpty(this.beginFreePeriod)) {
                dateBegin = DATE_FORMATER.parse(this.beginFreePeriod);
            }
            Date dateEnd = null;
            if (!TextUtils.isEmpty(this.endFreePeriod)) {
                dateEnd = DATE_FORMATER.parse(this.endFreePeriod);
            }
            if (dateBegin == null && dateEnd == null) {
                return false;
            }
            if ((dateBegin != null) && (dateEnd != null)) {
                return (dateNow.after(dateBegin) && dateNow.before(dateEnd));
            }
            if (dateBegin != null) {
                return dateNow.after(dateBegin);
            }
            return dateNow.before(dateEnd);
        } catch (final ParseException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "id=" + this.id + " | beginFreePeriod=" + this.beginFreePeriod + " | endFreePeriod=" + this.endFreePeriod + " | nbDayFreePeriod=" + this.nbDayFreePeriod;
    }

}
