/*
 * Dispatch order statuses with the one-letter flags written to orderstatus. DispatchOrderHandler
 * chooses among the first four by quantities.
 */
package kd.drp.mdr.common.status;

/**
 * <p>配货订单状态
 */
public enum DispatchOrderStatus {
	/** 待发货 */
	PENDING_DELIVERY("D"),
	/** 部分发货 */
	PARTLY_DELIVERED("E"),
	/** 已发货 */
	DELIVERED("F"),
	/** 已签收 */
	SIGNED("G"),
	/** 变更中 */
	CHANGING("M");

	private final String flag;

	DispatchOrderStatus(String flag) {
		this.flag = flag;
	}

	public String getFlagStr() {
		return flag;
	}
}
