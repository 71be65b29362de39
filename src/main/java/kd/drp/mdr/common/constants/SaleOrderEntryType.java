/*
 * Sales order entry types, each with the one-letter flag compared against an entry's entrytype
 * field.
 */
package kd.drp.mdr.common.constants;

/**
 * <p>销售订单分录类型
 */
public enum SaleOrderEntryType {
	/** 组合商品 */
	COMBINATION("B");

	private final String flag;

	SaleOrderEntryType(String flag) {
		this.flag = flag;
	}

	public String getFlagStr() {
		return flag;
	}
}
