/*
 * Holds a message reply: whether it succeeded and the error text, both set once in the
 * constructor.
 */
package kd.drp.mdr.common.message.send.model;

/**
 * <p>消息应答
 */
public class MessageResponse {

	private boolean success;

	private String errorMessage;

	public MessageResponse(boolean success, String errorMessage) {
		this.success = success;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
