// Stand-in of the host platform: the outcome of one operation call.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private int billCount;
	private List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> errors = new ArrayList<>();
	private String message;

	/** The number of bills the call got. */
	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds = successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public void addErrorInfo(OperateErrorInfo errorInfo) {
		errors.add(errorInfo);
	}

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	/** The cancel message, when a plug-in cancelled the operation. */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
