/*
 * Immutable validation outcome that can only be built through returnTrue or returnFalse; a success
 * carries a null message.
 */
package kd.drp.mdr.common.model;

/**
 * <p>校验结果
 */
public class CheckResult {

	private final boolean success;

	private final String msg;

	private CheckResult(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public static CheckResult returnTrue() {
		return new CheckResult(true, null);
	}

	/**
	 * @param msg  提示信息，有参数时按 String.format 格式化
	 */
	public static CheckResult returnFalse(String msg, Object... args) {
		// Without args the message is kept raw, so a literal % in it is never parsed.
		return new CheckResult(false, args.length == 0 ? msg : String.format(msg, args));
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
