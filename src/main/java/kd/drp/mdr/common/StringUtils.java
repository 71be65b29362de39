/*
 * Null-tolerant emptiness tests for strings; whitespace-only strings count as not empty.
 */
package kd.drp.mdr.common;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
