/*
 * Result of one quantity limit: whether it passed, the item name and the limit quantity left, all
 * fixed at construction.
 */
package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;

/**
 * <p>单个限定的执行结果
 */
public class LimitResultEntry {

	private boolean executeResult;

	private String itemName;

	/** 限定剩余数量 */
	private BigDecimal leftLimitQty;

	public LimitResultEntry(boolean executeResult, String itemName, BigDecimal leftLimitQty) {
		this.executeResult = executeResult;
		this.itemName = itemName;
		this.leftLimitQty = leftLimitQty;
	}

	public boolean getExecuteResult() {
		return executeResult;
	}

	public String getItemName() {
		return itemName;
	}

	public BigDecimal getLeftLimitQty() {
		return leftLimitQty;
	}
}
