// Stand-in of the host platform: an error a validator or a plug-in reports for one bill.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

	/** Only the message is kept: no caller reads the rest. */
	public ValidationErrorInfo(String bizPartKey, Object pkValue, int dataEntityIndex, int rowIndex,
			String errorCode, String title, String message, ErrorLevel level) {
		super(message);
	}
}
