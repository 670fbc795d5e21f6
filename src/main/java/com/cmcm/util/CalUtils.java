package com.cmcm.util;

/**
 * 计算类工具類，比如人数格式化，金币格式化
 * 
 */
public class CalUtils {
	/**
	 * 对于人数或者金币数达到一千则进行换算
	 *
	 * @param count 数量
	 * @return 格式化后的字符串
	 */
	public static String formatCount(final int count) {
		// Below 1000 the plain number is returned. From 1000 up, exact thousands print as "5k" and
		// others with two decimals, e.g. 1234 gives "1.23k", using the default locale's decimal
		// sign. From 1000000 up the same is done in millions with "m".
		StringBuilder strBuilder = new StringBuilder();
		boolean isFormatted = true;
		if (count >= 1000 && count < 1000000) {
			if((count % 1000) == 0) {
				strBuilder.append(String.format("%dk", (count / 1000)));
			} else {
				strBuilder.append(String.format("%.2fk", (float) (count / 1000.0)));
			}
		} else if (count >= 1000000) {
			if((count % 1000000) == 0) {
				strBuilder.append(String.format("%dm", (count / 1000000)));
			} else {
				strBuilder.append(String.format("%.2fm", (float) (count / 1000000.0)));
			}
		} else {
			isFormatted = false;
		}
		if(!isFormatted) {
			return count + "";
		} else {
			return strBuilder.toString();
		}
	}
}
