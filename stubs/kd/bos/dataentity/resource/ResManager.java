// Stand-in of the host platform: texts are given as written, with their arguments filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
	public static String loadKDString(String text, String key, String app, Object... args) {
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
