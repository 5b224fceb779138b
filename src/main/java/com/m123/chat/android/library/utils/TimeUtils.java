/*
 * Reads a Date's wall-clock time as Europe/Paris time and returns it shifted to the device's
 * default time zone.
 */
package com.m123.chat.android.library.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class TimeUtils {
    /**
     * Formats the date as text in the default zone, parses that text back as Paris time, formats
     * the resulting instant in the default zone, then parses it back, dropping milliseconds. With
     * the device on UTC, a winter date showing 12:00 is read as 12:00 Paris, or 11:00 UTC, and the
     * method returns 11:00. Any failure, including a null date, is logged and returns null.
     */
    static Date convertDateToLocalTimeZone(Date date) {
        Date localDate = null;
        try {
            final SimpleDateFormat simpleDateOutputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String utcDate = simpleDateOutputFormat.format(date);

            final SimpleDateFormat simpleDateInputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final TimeZone utcTimeZone = TimeZone.getTimeZone("Europe/Paris");
            final TimeZone localTimeZone = TimeZone.getDefault();

            simpleDateInputFormat.setTimeZone(utcTimeZone);
            final Date utcDateObject = simpleDateInputFormat.parse(utcDate);

            simpleDateInputFormat.setTimeZone(localTimeZone);
            final String localDateAsString = simpleDateInputFormat.format(utcDateObject);
            localDate = simpleDateOutputFormat.parse(localDateAsString);
        } catch (final Exception e) {
            Log.e("TimeUtils", "Error on convertDateToLocalTimeZone(): " + e);
        }
        return localDate;
    }
}
