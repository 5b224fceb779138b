package com.m123.chat.android.library.utils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Calendar and formatting results follow the device's default time zone and locale.
 */
public class DateUtils {
	
	/**
	 * Get today minus 18 years.
	 * @return An [ arrayList ] with day in position 0, month in position 1, year in position 2
	 */
	public static ArrayList<Integer> getTodayMinusEighteeYears() {
		
		ArrayList<Integer> retour = new ArrayList<Integer>();
		
		// Today
		Calendar calendar = Calendar.getInstance();
		// Minus 18 years
		int eighteeYears = -18;
		// Calendar adjusts leap days, e.g. 29 Feb 2024 minus 18 years gives 28 Feb 2006.
		calendar.add(Calendar.YEAR, eighteeYears);
		
		retour.add(calendar.get(Calendar.DAY_OF_MONTH));
		// Calendar.MONTH counts from 0, so 1 is added for a 1 to 12 month.
		retour.add(calendar.get(Calendar.MONTH) + 1);
		retour.add(calendar.get(Calendar.YEAR));		
		
		return retour;
	}
	
	
	/**
	 * Is a date valid.
	 * @param day	//  Day of the month (x le 31)
	 * @param month  // Month from 1 (January) to 12 (December)
	 * @param year	//  Year on 4 digits
	 * @return The parsed date, or null if the date is not valid
	 */
	public static Date isValidBirthDate(int day, int month, int year) {
		
		String sDay = Integer.toString(day);
		String sMonth = Integer.toString(month);
		String sFullDate;

		// Format the date in YYYYMMDD
		sFullDate = Integer.toString(year);
		// Zero padding keeps the string at yyyyMMdd, e.g. 2000, 3, 7 becomes "20000307".
		if (month < 10)
			sFullDate += "0"+ sMonth;
		else
			sFullDate += sMonth;
		if (day < 10)
			sFullDate += "0"+ sDay;
		else
			sFullDate += sDay;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");	
		// The date is not lenient if any of the value exceeds its bounds 
		sdf.setLenient(false);
		Date birthDate = null;

		try {
			birthDate = sdf.parse(sFullDate);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return birthDate;
		
	}
	
	/**
	 * Gets text of last connection date.
	 * @param date Last connection date
	 * @return Text of last connection date
	 */
	static String getTextLastConnectionDate (Date date) {
		
		String res = null;
		
		if (date != null) {
			try {
				date = TimeUtils.convertDateToLocalTimeZone(date);		

				Date today = new Date();
				Calendar todayCal = Calendar.getInstance();
				Calendar dateCal = Calendar.getInstance();
				dateCal.setTime(date);
				
				String iso3Language = ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language();
				SimpleDateFormat sdf_time = null, sdf_date = null;
				
				// Date is today
				if (((today.getTime() - date.getTime()) < TimeUnit.DAYS.toMillis( 1 )) &&
						(todayCal.get(Calendar.DAY_OF_MONTH) == dateCal.get(Calendar.DAY_OF_MONTH) ) ) {
					res = " " + ChatApplication.getInstance().getResources().getText(R.string.lastdatecnx_today);
					// France || Espagne || Italie
					if ( (iso3Language != null) && ( iso3Language.equalsIgnoreCase("FRA") || iso3Language.equalsIgnoreCase("SPA") || (iso3Language.equalsIgnoreCase("ITA") ) ) ) {
						// The French, Spanish and Italian languages use a 24-hour time such as
						// "14h05"; others use a 12-hour time with AM/PM.
						sdf_time = new SimpleDateFormat("HH'h'mm");					
					} else {					
						sdf_time = new SimpleDateFormat("KK:mm a");
					}				
										
				}
				// Date is not today
				else {
					res = " " + ChatApplication.getInstance().getResources().getText(R.string.lastdatecnx_default);
					// France || Espagne || Italie || Angleterre 
					if ( (iso3Language != null) && ( iso3Language.equalsIgnoreCase("FRA") || iso3Language.equalsIgnoreCase("SPA") || 
							(iso3Language.equalsIgnoreCase("ITA") ) || "GB".equalsIgnoreCase(ChatApplication.getInstance().getResources().getConfiguration().locale.getCountry()) ) ) {
						sdf_date = new SimpleDateFormat("dd/MM/yyyy");
					} else {						
						sdf_date = new SimpleDateFormat("MM/dd/yyyy");
					}				
					
				}
				
				// Exactly one of the formats is set by the branches above, so the other is null.
				if (sdf_time != null)
					res += " " + sdf_time.format(date);
				else
					res += " " + sdf_date.format(date);
				
			} catch (Exception e) { 
				// Any failure is swallowed and null is returned, the same as for a null date.
				;
			}
		}
		
		return res;
	}

}
