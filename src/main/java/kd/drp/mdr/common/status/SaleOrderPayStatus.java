/*
 * Pay statuses with their flags, plus the rule that picks one from the received and total amounts.
 */
package kd.drp.mdr.common.status;

import java.math.BigDecimal;

/**
 * <p>销售订单支付状态
 */
public enum SaleOrderPayStatus {
	/** 未付款 */
	NOT_PAID("A"),
	/** 部分付款 */
	PART_PAID("B"),
	/** 已付款 */
	ALREADY_PAID("C");

	private final String flag;

	SaleOrderPayStatus(String flag) {
		this.flag = flag;
	}

	public String getFlagStr() {
		return flag;
	}

	/**
	 * <p>按已收款与总额：收足为已付款，有收款为部分付款，否则未付款
	 */
	public static SaleOrderPayStatus of(BigDecimal received, BigDecimal total) {
		// Full payment is tested first, so 0 received against a total of 0 is ALREADY_PAID. 30
		// received of 100 is PART_PAID.
		return received.compareTo(total) >= 0 ? ALREADY_PAID : received.signum() > 0 ? PART_PAID : NOT_PAID;
	}
}
