/*
 * Recomputes a dispatch order's derived fields in place. Pay status comes from the received and
 * total amounts, the order status from the entries' delivered and signed quantities, and the
 * isover flag from delivered quantities. Each method only sets fields on the passed object and
 * none of them saves it, so the caller must persist the order.
 */
package kd.drp.mdr.common.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.mdr.common.status.DispatchOrderStatus;
import kd.drp.mdr.common.status.SaleOrderPayStatus;

/**
 * <p>配货订单处理
 */
public class DispatchOrderHandler {

	/**
	 * <p>按已收款与订单总额重算支付状态
	 */
	public static void reHandleOrderPayStatus(DynamicObject dispatchOrder) {
		dispatchOrder.set("paystatus", SaleOrderPayStatus.of(dispatchOrder.getBigDecimal("receivedamount"),
				dispatchOrder.getBigDecimal("totalorderamount")).getFlagStr());
	}

	/**
	 * <p>按分录的发货数量与签收数量更新状态：全部签收为已签收，全部发货为已发货，有发货为部分发货，否则待发货
	 */
	public static void handleStatusAfterSignOrDelivery(DynamicObject dispatchOrder) {
		boolean allSigned = true;
		boolean allDelivered = true;
		boolean anyDelivered = false;
		for (DynamicObject entry : dispatchOrder.getDynamicObjectCollection("itementry")) {
			BigDecimal qty = entry.getBigDecimal("qty");
			allSigned &= entry.getBigDecimal("signedqty").compareTo(qty) >= 0;
			allDelivered &= entry.getBigDecimal("deliveredqty").compareTo(qty) >= 0;
			anyDelivered |= entry.getBigDecimal("deliveredqty").signum() > 0;
		}
		// Checks run from most to least complete. For example, rows with qty 5 and 5, delivered 5
		// and 2 and nothing signed give PARTLY_DELIVERED. With no entries every all-flag stays
		// true, so the result is SIGNED.
		DispatchOrderStatus status = allSigned ? DispatchOrderStatus.SIGNED
				: allDelivered ? DispatchOrderStatus.DELIVERED
				: anyDelivered ? DispatchOrderStatus.PARTLY_DELIVERED
				: DispatchOrderStatus.PENDING_DELIVERY;
		dispatchOrder.set("orderstatus", status.getFlagStr());
	}

	/**
	 * <p>每行都已发完时订单完结
	 */
	public static void handleOrderIsOverByQty(DynamicObject dispatchOrder) {
		boolean isOver = true;
		for (DynamicObject entry : dispatchOrder.getDynamicObjectCollection("itementry")) {
			isOver &= entry.getBigDecimal("deliveredqty").compareTo(entry.getBigDecimal("qty")) >= 0;
		}
		dispatchOrder.set("isover", isOver);
	}
}
