/*
 * Reformats a date string from one SimpleDateFormat pattern to another, both under Locale.CHINA.
 */
package net.taldatec.wet.zenitour.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtil {

	/** 把date从fromPattern格式转成toPattern格式, 解析失败时原样返回 */
	public static String formatDate(String date, String fromPattern, String toPattern) {
		try {
			return new SimpleDateFormat(toPattern, Locale.CHINA).format(new SimpleDateFormat(fromPattern, Locale.CHINA).parse(date));
		} catch (Exception e) {
			// A parse error or bad pattern returns the input unchanged, with null turned into "".
			return date == null ? "" : date;
		}
	}
}
