/*
 * Confirmation states and their confirmstatus flags. SaleOrderHandler sets WAIT_CONFIRM after a
 * change save and EMPTY after confirmation.
 */
package kd.drp.mdr.common.status;

/**
 * <p>销售订单确认状态
 */
public enum SaleOrderConfirmStatus {
	/** 空 */
	EMPTY(""),
	/** 待客户确认 */
	WAIT_CONFIRM("A");

	private final String flag;

	SaleOrderConfirmStatus(String flag) {
		this.flag = flag;
	}

	public String getFlagStr() {
		return flag;
	}
}
