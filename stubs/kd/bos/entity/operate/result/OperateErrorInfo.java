/** Stand-in for the host platform: an error of an operation. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

	private final Object pkValue;
	private final String title;
	private final String message;

	public OperateErrorInfo(Object pkValue, String title, String message) {
		this.pkValue = pkValue;
		this.title = title;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public String getTitle() {
		return title;
	}
}
