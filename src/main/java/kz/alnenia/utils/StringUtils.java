/*
 * Small string helpers: regex group extraction, capitalizing the first letter, number formatting
 * without a trailing ".0", and an emptiness check.
 */
package kz.alnenia.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	public static String extractPattern(String string, String pattern) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		// Returns capture group 1 of the first match, or null when nothing matches. A pattern with
		// no capture group throws IndexOutOfBoundsException here.
		return !m.find() ? null : m.toMatchResult().group(1);
	}
	
	public static String capitalize(String s) {
		// A null or empty input gives "", not null.
		if (s != null && s.length() != 0) {
			char first = s.charAt(0);
			if (!Character.isUpperCase(first)) {
				return Character.toUpperCase(first) + s.substring(1);
			}
		} else {
			return "";
		}
		
		return s;
	}
	
	public static String doubleToString(double d) {
		String result;
		// Whole values print without decimals, for example 3.0 gives "3" and 2.5 gives "2.5".
		// Values beyond int range fail the check, so 1e10 gives "1.0E10".
		if (d == (int) d) {
			result = String.format("%d", (int)d);
		} else {
			result = String.format("%s", d);
		}
		return result;
	}
	
	public static String floatToString(float f) {
		String result;
		if (f == (int) f) {
			result = String.format("%d", (int)f);
		} else {
			result = String.format("%s", f);
		}
		return result;
	}
	
	public static boolean isEmpty(String str) {
		// True for null or for a zero-length string.
		return str == null || str.length() == 0 || str == "";
	}
}
