/*
 * Builds the filter that selects a source bill's receiving bills of one kind, and sums the amounts
 * of those in status C. ReceivingBillHandler and SaleOrderHandler use it to find and total
 * receipts, offsets and refunds.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>收款单 mdr_receivingbill，billkind：receipt 收款，offset 抵消（预收款抵扣），refund 退款（退回预收款）
 */
public class ReceivingbillUtil {

	/**
	 * <p>源单的已审核收款金额
	 */
	public static BigDecimal getBillSalePayAmount(Object billId, String billType) {
		return getBillAmount(billId, billType, "receipt");
	}

	/**
	 * <p>源单的某类已审核收款单金额合计
	 */
	public static BigDecimal getBillAmount(Object billId, String billType, String billKind) {
		// Status C is added only here, so getBillFilter alone matches bills in any status, which
		// is the filter deletion uses.
		QFilter filter = getBillFilter(billId, billType, billKind).and("billstatus", "=", "C");
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject bill : QueryServiceHelper.query("mdr_receivingbill", "amount", filter.toArray())) {
			amount = amount.add(bill.getBigDecimal("amount"));
		}
		return amount;
	}

	/**
	 * <p>源单的某类收款单
	 */
	public static QFilter getBillFilter(Object billId, String billType, String billKind) {
		return new QFilter("corebillid", "=", billId).and("corebilltype", "=", billType).and("billkind", "=", billKind);
	}
}
