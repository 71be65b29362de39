/*
 * Sync states and the flags that SaleOrderUtil.isThisStatus matches against an order's sync field.
 */
package kd.drp.mdr.common.status;

/**
 * <p>销售订单同步状态
 */
public enum SaleOrderSyncStatus {
	/** 无 */
	NO_SYNC(""),
	/** 待同步 */
	NOT_SYNC("A"),
	/** 已同步 */
	SYNCED("B"),
	/** 同步失败 */
	SYNC_FAILED("C");

	private final String flag;

	SaleOrderSyncStatus(String flag) {
		this.flag = flag;
	}

	public String getFlagStr() {
		return flag;
	}
}
