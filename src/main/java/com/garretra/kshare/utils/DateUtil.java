/*
 * Turns server timestamps given in seconds into display text, either relative to now, by calendar
 * day or with fixed patterns, and formats Calendar fields for names and logs. The converting
 * methods multiply seconds by 1000 and pass milliseconds to getTime. getTime builds a new
 * SimpleDateFormat on every call, so no formatter is shared between threads.
 */
package com.garretra.kshare.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text for lists and logs. Times passed as "long" without further word are
 * Unix seconds, as the server sends them.
 */
public class DateUtil {

	private static final long MINUTE = 60;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * 相对时间: "刚刚" under a minute, "N分钟前", "N小时前", "N天前" up to a month, then the
	 * date as yyyy-MM-dd. A time in the future counts as now.
	 */
	public static String converTime(long timeSec) {
		// Both sides are in seconds, and integer division floors: 90 seconds reads as 1分钟前, and
		// 3599 seconds as 59分钟前.
		long now = System.currentTimeMillis() / 1000;
		long diff = now - timeSec;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return (diff / MINUTE) + "分钟前";
		} else if (diff < DAY) {
			return (diff / HOUR) + "小时前";
		} else if (diff < 30 * DAY) {
			// From 30 days on, the absolute date is shown; 29 days and 23 hours still gives 29天前.
			return (diff / DAY) + "天前";
		}
		return getTime(timeSec * 1000, "yyyy-MM-dd");
	}

	/**
	 * 具体时间: yyyy-MM-dd HH:mm.
	 */
	public static String convertTimeTime(long timeSec) {
		return getTime(timeSec * 1000, "yyyy-MM-dd HH:mm");
	}

	/**
	 * 按天显示: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" earlier this year, else
	 * yyyy-MM-dd.
	 */
	public static String converDayTime(long timeSec) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(timeSec * 1000);
		Calendar today = Calendar.getInstance();
		// Clearing the time fields of the current moment gives local midnight, the start of today.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long startOfToday = today.getTimeInMillis();
		long millis = timeSec * 1000;
		// The tests run in this order: today, then the 24 hours before midnight (DAY is in
		// seconds, hence times 1000), then the same calendar year.
		if (millis >= startOfToday) {
			return getTime(millis, "HH:mm");
		} else if (millis >= startOfToday - DAY * 1000) {
			return "昨天 " + getTime(millis, "HH:mm");
		} else if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return getTime(millis, "MM-dd HH:mm");
		}
		return getTime(millis, "yyyy-MM-dd");
	}

	/**
	 * The time in milliseconds written with a SimpleDateFormat pattern, e.g. "yy-MM-dd HH:mm".
	 */
	public static String getTime(long timeMillis, String pattern) {
		// Locale.CHINA fixes the digits and names regardless of the device language; the device's
		// default time zone applies.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
		return format.format(new Date(timeMillis));
	}

	/**
	 * yyyy, MM and dd joined by separator: getDate(c, "-") gives "2014-03-05", getDate(c, "")
	 * gives "20140305".
	 */
	public static String getDate(Calendar calendar, String separator) {
		// MONTH counts from 0, hence the +1; Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%04d%s%02d%s%02d", calendar.get(Calendar.YEAR), separator,
				calendar.get(Calendar.MONTH) + 1, separator, calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * HH, mm, ss and milliseconds joined by separator: "09:05:07:042" for ":".
	 */
	public static String getTimeWithMillSec(Calendar calendar, String separator) {
		return String.format(Locale.US, "%02d%s%02d%s%02d%s%03d", calendar.get(Calendar.HOUR_OF_DAY),
				separator, calendar.get(Calendar.MINUTE), separator, calendar.get(Calendar.SECOND),
				separator, calendar.get(Calendar.MILLISECOND));
	}
}
