/*
 * Gives the id of the user in the current request context.
 */
package kd.drp.mdr.common.util;

import kd.bos.context.RequestContext;

public class UserUtil {

	/**
	 * <p>当前用户ID
	 */
	public static long getUserID() {
		return RequestContext.get().getCurrUserId();
	}
}
