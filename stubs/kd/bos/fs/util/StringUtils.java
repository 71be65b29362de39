// Stand-in of the host platform: string helpers.
package kd.bos.fs.util;

public class StringUtils {
	public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
}
