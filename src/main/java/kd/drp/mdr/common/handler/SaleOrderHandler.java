/*
 * Recomputes sales order payment and status fields in place. The received amount is rebuilt from
 * the order's receiving bills plus its advance-payment hold. That amount then drives
 * receivedamount, amounttobepaid, paystatus and any refund after a change.
 */
package kd.drp.mdr.common.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.mdr.common.status.SaleOrderConfirmStatus;
import kd.drp.mdr.common.status.SaleOrderPayStatus;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.BalanceUtil;
import kd.drp.mdr.common.util.ReceivingbillUtil;
import kd.drp.mdr.common.util.SysParamsUtil;

/**
 * <p>销售订单处理
 */
public class SaleOrderHandler {

	/**
	 * <p>按已收款与订单总额重算支付状态
	 */
	public static void reHandleOrderPayStatus(DynamicObject order) {
		BigDecimal received = getReceivedAmount(order);
		BigDecimal total = order.getBigDecimal("totalorderamount");
		order.set("receivedamount", received);
		// Overpayment is floored to zero: a total of 100 with 120 received leaves 0 to pay, and
		// paystatus becomes C.
		order.set("amounttobepaid", total.subtract(received).max(BigDecimal.ZERO));
		order.set("paystatus", SaleOrderPayStatus.of(received, total).getFlagStr());
	}

	/**
	 * <p>变更后超出新总额的已收款退回账户
	 */
	public static void handleReceivingBill4Change(DynamicObject order) {
		// For example, a total cut from 100 to 80 with 100 received gives an excess of 20. That
		// excess becomes a refund bill that raises the advance-payment balance by 20. Because
		// refunds are subtracted in getReceivedAmount, the next recompute sees 80 received.
		BigDecimal excess = getReceivedAmount(order).subtract(order.getBigDecimal("totalorderamount"));
		if (excess.signum() > 0) {
			ReceivingBillHandler.newBill(order, "saleorder", "refund", excess);
		}
	}

	/**
	 * <p>已收款：收款 + 预收款占用 + 抵消 - 退款
	 */
	private static BigDecimal getReceivedAmount(DynamicObject order) {
		Object id = order.getPkValue();
		return ReceivingbillUtil.getBillSalePayAmount(id, "saleorder").add(BalanceUtil.getHold(order))
				.add(ReceivingbillUtil.getBillAmount(id, "saleorder", "offset"))
				.subtract(ReceivingbillUtil.getBillAmount(id, "saleorder", "refund"));
	}

	/**
	 * <p>确认变更后的订单状态
	 */
	public static void handleStatusAfterConfirmChanged(DynamicObject order) {
		// The status after confirmation depends on the system dispatch parameter, and
		// confirmstatus is cleared to EMPTY.
		SaleOrderStatus status = SysParamsUtil.isDispatch() ? SaleOrderStatus.PENDING_DISPATCH : SaleOrderStatus.PENDING_DELIVERY;
		order.set("orderstatus", status.getFlagStr());
		order.set("confirmstatus", SaleOrderConfirmStatus.EMPTY.getFlagStr());
	}

	/**
	 * <p>变更保存后的订单状态（待客户确认）
	 */
	public static void handleStatusAfterChangeSave(DynamicObject order) {
		// 订单状态仍为变更中
		order.set("confirmstatus", SaleOrderConfirmStatus.WAIT_CONFIRM.getFlagStr());
	}
}
