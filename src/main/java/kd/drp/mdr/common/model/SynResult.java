/*
 * Carries a synchronization outcome as a success flag and a message, both set in the constructor.
 */
package kd.drp.mdr.common.model;

/**
 * <p>同步结果
 */
public class SynResult {

	private boolean success;

	private String msg;

	public SynResult(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
