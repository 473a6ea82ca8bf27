/*
 * Maps a calendar's month and day to a star sign, using one start day per month against an ordered
 * list of signs.
 */
package cn.symetix.gallavia.utils;

import java.util.Calendar;

/**
 * 日期工具: the star sign (星座) of a birthday.
 */
public class DateUtil {

	/** Star signs in order, starting with the one that begins on 1月20日. */
	private static final String[] CONSTELLATIONS = { "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
			"狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座" };

	/** Day of the month on which the sign of CONSTELLATIONS[month] begins, for January to December. */
	private static final int[] START_DAYS = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	/**
	 * The star sign of the calendar's month and day, e.g. 3月15日 gives 双鱼座 and 3月21日 白羊座.
	 */
	public static String date2Constellation(Calendar calendar) {
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Before the start day the sign is still the previous month's one.
		int index = day < START_DAYS[month] ? month - 1 : month;
		if (index < 0) {
			// The index wraps to the last sign, 摩羯座, for early January, because that sign begins
			// in December.
			index = CONSTELLATIONS.length - 1;
		}
		return CONSTELLATIONS[index];
	}
}
