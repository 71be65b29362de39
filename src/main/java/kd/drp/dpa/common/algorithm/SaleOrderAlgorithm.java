/*
 * Builds the input for promotion calculation from a sales order. Each row of the order's itementry
 * collection, gift rows included, becomes one PromotionOrder line in row order. A line carries the
 * item's name, the base quantity and the limit entry ID truncated to a long.
 */
package kd.drp.dpa.common.algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 * <p>销售订单促销计算
 */
public class SaleOrderAlgorithm {

	private final DynamicObject order;

	public SaleOrderAlgorithm(DynamicObject order, Object arg1, Object arg2) {
		this.order = order;
	}

	/**
	 * <p>订单行（含赠品行）组成的促销订单
	 */
	public PromotionOrder buildPromotionOrderWithPresent() {
		PromotionOrder promotionOrder = new PromotionOrder();
		for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
			promotionOrder.getLines().add(new PromotionOrder.Line(entry.getDynamicObject("item").getString("name"),
					entry.getBigDecimal("baseqty"), entry.getBigDecimal("limitentryid").longValue()));
		}
		return promotionOrder;
	}
}
