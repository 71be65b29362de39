/*
 * Outcome of applying quantity limits. It holds an overall success flag and each limit entry's
 * result keyed by that entry, both stored as passed in.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.Map;

/**
 * <p>限定量执行结果
 */
public class LimitResult {

	private boolean successExecuteLimit;

	/** 限定分录 -> 结果 */
	private Map<Object, LimitResultEntry> limitResultEntries;

	public LimitResult(boolean successExecuteLimit, Map<Object, LimitResultEntry> limitResultEntries) {
		this.successExecuteLimit = successExecuteLimit;
		this.limitResultEntries = limitResultEntries;
	}

	public boolean isSuccessExecuteLimit() {
		return successExecuteLimit;
	}

	public Map<Object, LimitResultEntry> getLimitResultEntries() {
		return limitResultEntries;
	}
}
