package kd.drp.mdr.common.status;

/**
 * <p>销售订单状态
 */
public enum SaleOrderStatus {
	/** 暂存 */
	TEMP_SAVE("A"),
	/** 已提交 */
	SUBMITTED("B"),
	/** 待调度 */
	PENDING_DISPATCH("C"),
	/** 待发货 */
	PENDING_DELIVERY("D"),
	/** 已完成 */
	COMPLETED("G"),
	/** 已作废 */
	INVALID("I"),
	/** 变更中 */
	CHANGING("M");

	private final String flag;

	SaleOrderStatus(String flag) {
		this.flag = flag;
	}

	public String getFlagStr() {
		return flag;
	}
}
