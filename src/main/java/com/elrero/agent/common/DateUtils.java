package com.elrero.agent.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class DateUtils {
	private static String timePattern = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Format the provided millis-since-epoch as a UTC time.
	 * 
	 * @param timeInMillis milliseconds since January 1, 1970.
	 * @return a value like "yyyy-MM-dd HH:mm:ss" e.g. "2011-12-10 13:50:00"
	 */
	public static String formatUTCTime(long timeInMillis) {
        DateFormat df = getUtcTimeFormat();
        return df.format(new Date(timeInMillis));
    }
	
	private static DateFormat utcTimeFormat;
	
	/**
	 * Created on first use and reused afterwards. Offset 0 keeps the output independent of the
	 * device zone, for example 0 millis formats as "1970-01-01 00:00:00".
	 */
	private static DateFormat getUtcTimeFormat() {
		if (utcTimeFormat == null) {
			utcTimeFormat = new SimpleDateFormat (timePattern);
			utcTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
		}
		return utcTimeFormat;
	}
}
