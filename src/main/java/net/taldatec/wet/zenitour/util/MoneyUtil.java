/*
 * Converts money strings between yuan and fen with BigDecimal, so no binary floating-point
 * rounding creeps in.
 */
package net.taldatec.wet.zenitour.util;

import java.math.BigDecimal;

/**
 * 元和分的转换
 */
public class MoneyUtil {

	/** "12.5"元 -> "1250"分 */
	public static String toFen(String yuan) {
		// For example, "12.345" becomes 1234.5, which rounds half up to "1235".
		return new BigDecimal(yuan).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/** "1250"分 -> "12.5"元 */
	public static String toYuan(String fen) {
		// For example, "1250" becomes 12.50, then "12.5"; "1000" gives "10", not "1E+1".
		return new BigDecimal(fen).movePointLeft(2).stripTrailingZeros().toPlainString();
	}

	/** "1250"分 -> "12.50" */
	public static String format(String fen) {
		// Always two decimals; for example, "5" becomes "0.05".
		return new BigDecimal(fen).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
