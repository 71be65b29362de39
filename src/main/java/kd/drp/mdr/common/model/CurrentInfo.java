/*
 * Captures the current user ID and the time once, at construction; the getters return those fixed
 * values.
 */
package kd.drp.mdr.common.model;

import java.util.Date;

import kd.drp.mdr.common.util.UserUtil;

/**
 * <p>当前操作信息：当前用户与创建时的时间
 */
public class CurrentInfo {

	private final long userId = UserUtil.getUserID();

	private final Date now = new Date();

	public long getUserId() {
		return userId;
	}

	public Date getNow() {
		return now;
	}
}
