/*
 * Creates and deletes receiving bills for sales and return orders and keeps the advance-payment
 * balance in step with them. Every new bill is saved with status C and adds its effect to the
 * owner-customer balance at once. Every deletion first reverses the effect of each matching bill.
 * Offset bills lower the balance, while receipt and refund bills raise it. An order's held advance
 * payment is converted into an offset bill.
 */
package kd.drp.mdr.common.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.util.BalanceUtil;
import kd.drp.mdr.common.util.CodeRuleUtil;
import kd.drp.mdr.common.util.ReceivingbillUtil;

/**
 * <p>收款单处理
 * <p>已审核的收款单影响预收款账户：收款、退款增加余额，抵消减少余额
 */
public class ReceivingBillHandler {

	private static final String ENTITY = "mdr_receivingbill";

	/**
	 * <p>抵消单：true 占用转为抵扣，false 删除抵消单并退回金额
	 */
	public static void handleOffsetBill(DynamicObject order, boolean isOffset, String opKey) {
		if (!isOffset) {
			deleteBills(order.getPkValue(), "saleorder", "offset");
			return;
		}
		BigDecimal held = BalanceUtil.getHold(order);
		if (held.signum() > 0) {
			// The hold is released before the offset bill is written, so the held amount leaves
			// the balance itself. For example, a hold of 100 on a balance of 500 becomes a balance
			// of 400 with no hold.
			BalanceUtil.hold(order, BigDecimal.ZERO);
			newBill(order, "saleorder", "offset", held);
		}
	}

	/**
	 * <p>退款单：false 删除订单的退款单并撤销其影响
	 */
	public static void handleRefundsBill(DynamicObject order, String opKey, boolean isRefund) {
		if (!isRefund) {
			deleteBills(order.getPkValue(), "saleorder", "refund");
		}
	}

	/**
	 * <p>退货单金额经审核的收款单退回账户
	 */
	public static void newReceivingBillThenAudit(DynamicObject returnOrder) {
		newBill(returnOrder, "returnorder", "receipt", returnOrder.getBigDecimal("totalamountandtax"));
	}

	/**
	 * <p>删除退货单对应的收款单
	 */
	public static void deleteReceivingBill(DynamicObject returnOrder) {
		deleteBills(returnOrder.getPkValue(), "returnorder", "receipt");
	}

	/**
	 * <p>新建已审核的收款单并更新账户余额
	 */
	static void newBill(DynamicObject source, String sourceType, String billKind, BigDecimal amount) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		bill.set("billno", CodeRuleUtil.getCodeRule(ENTITY));
		bill.set("billstatus", "C");
		bill.set("billkind", billKind);
		bill.set("owner", source.get("owner_id"));
		bill.set("customer", source.get("customer_id"));
		bill.set("amount", amount);
		bill.set("corebilltype", sourceType);
		bill.set("corebillid", source.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { bill });
		BalanceUtil.addBalance(source.get("owner_id"), source.get("customer_id"), balanceEffect(billKind, amount));
	}

	/**
	 * <p>删除源单的某类收款单并撤销其对账户余额的影响
	 */
	private static void deleteBills(Object sourceId, String sourceType, String billKind) {
		QFilter[] filters = ReceivingbillUtil.getBillFilter(sourceId, sourceType, billKind).toArray();
		// Each bill's balance effect is reversed before the bills are deleted, because the amounts
		// cannot be read afterwards. The loaded bill's own owner and customer are used, not the
		// source order's.
		for (DynamicObject bill : BusinessDataServiceHelper.load(ENTITY, "owner,customer,amount", filters)) {
			BalanceUtil.addBalance(bill.get("owner_id"), bill.get("customer_id"), balanceEffect(billKind, bill.getBigDecimal("amount")).negate());
		}
		DeleteServiceHelper.delete(ENTITY, filters);
	}

	/**
	 * <p>收款单对账户余额的影响：抵消减少，收款、退款增加
	 */
	private static BigDecimal balanceEffect(String billKind, BigDecimal amount) {
		return "offset".equals(billKind) ? amount.negate() : amount;
	}
}
