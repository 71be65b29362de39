// Stand-in of the host platform: an error of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

	private final String message;

	public OperateErrorInfo(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
