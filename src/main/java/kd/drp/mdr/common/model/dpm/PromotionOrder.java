/*
 * Mutable list of order lines for promotion calculation. Callers fill it through getLines, which
 * returns the live list itself, and each Line is immutable once built.
 */
package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>促销计算用的订单（含赠品行）
 */
public class PromotionOrder {

	private final List<Line> lines = new ArrayList<>();

	public List<Line> getLines() {
		return lines;
	}

	/**
	 * <p>订单行
	 */
	public static class Line {

		public final String itemName;

		/** 基本单位数量 */
		public final BigDecimal baseQty;

		/** 限定分录，0 为不限定 */
		public final long limitEntryId;

		public Line(String itemName, BigDecimal baseQty, long limitEntryId) {
			this.itemName = itemName;
			this.baseQty = baseQty;
			this.limitEntryId = limitEntryId;
		}
	}
}
