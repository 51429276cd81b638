/*
 * Provides string helpers for picking the n-th non-empty field of a split and for stripping
 * leading and trailing characters outside printable ASCII.
 */
package net.zenviren.deployutil.util;

import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * 按sep分割后，取第index个（从0开始）非空的值，不够时返回null
	 */
	public static String getSplitNotEmpty(String str, String sep, int index) {
		int n = 0;
		// Pattern.quote makes sep literal, so '.' or '|' split as plain text. Example: 'a,,b' with
		// ',' and index 1 skips the empty field and returns 'b'.
		for (String s : str.split(Pattern.quote(sep))) {
			if (s.isEmpty()) {
				continue;
			}
			if (n++ == index) {
				return s;
			}
		}
		return null;
	}

	/**
	 * 去掉首尾所有可见ASCII（! 到 ~）以外的字符，如空格、换行、BOM、全角空格
	 */
	public static String trimVisibleAscii(String str) {
		int start = 0;
		int end = str.length();
		while (start < end && !isVisibleAscii(str.charAt(start))) {
			start++;
		}
		while (end > start && !isVisibleAscii(str.charAt(end - 1))) {
			end--;
		}
		return str.substring(start, end);
	}

	private static boolean isVisibleAscii(char c) {
		return c >= '!' && c <= '~';
	}

}
