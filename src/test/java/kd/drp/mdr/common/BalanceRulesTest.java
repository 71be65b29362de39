/*
 * Checks how a sale order's usedbalance holds prepayment on a customer's balance account, and how
 * receiving bills drive pay status and refunds. Each order() call seeds a new owner, a new
 * customer and their own account with balance 100, so no two orders share an account. account()
 * reports "balance|usable", while bills() and pay() reduce results to short strings for the
 * assertions.
 */
package kd.drp.mdr.common;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.drp.dpa.opplugin.OpTestBase;
import kd.drp.mdr.common.handler.ReceivingBillHandler;
import kd.drp.mdr.common.handler.SaleOrderHandler;
import kd.drp.mdr.common.util.BalanceUtil;
import kd.drp.mdr.common.util.SaleOrderUtil;

/** 预收款占用、支付状态、抵消单与变更退款 */
public class BalanceRulesTest extends OpTestBase {

	private static final String SO = "bbc_saleorder";

	/** 余额 100 的账户下的订单 */
	private static DynamicObject order(Object... values) {
		// Fresh owner and customer ids keep each order's account apart from every other order's
		// account.
		Object owner = seed("mdr_customer").getPkValue(), customer = seed("mdr_customer").getPkValue();
		seed("mdr_balance", "owner", owner, "customer", customer, "balance", 100);
		return fill(seed(SO, "owner", owner, "customer", customer), values);
	}

	/** 账户的 余额|可用 */
	private static String account(DynamicObject order) {
		DynamicObject a = BalanceUtil.getBalanceInfo(order.get("owner_id"), order.get("customer_id"), false);
		return num(a.getBigDecimal("balance")) + "|" + num(a.getBigDecimal("usable"));
	}

	/**
	 * Strips trailing zeros so that, for example, 40.00 prints as "40" and compares with the
	 * expected strings.
	 */
	private static String num(BigDecimal d) {
		return d.stripTrailingZeros().toPlainString();
	}

	/**
	 * Concatenates status and amount of every receiving bill of the given kind in store order; an
	 * empty string means there is none.
	 */
	private static String bills(String kind) {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject b : Store.all("mdr_receivingbill")) {
			if (kind.equals(b.getString("billkind"))) sb.append(b.getString("billstatus")).append(num(b.getBigDecimal("amount")));
		}
		return sb.toString();
	}

	private static String pay(DynamicObject order) {
		SaleOrderHandler.reHandleOrderPayStatus(order);
		return order.getString("paystatus") + num(order.getBigDecimal("receivedamount"));
	}

	@Test
	public void holdIsTheOrdersUsedBalance() {
		DynamicObject o = order("usedbalance", 60);
		SaleOrderUtil.handleBalance(o);
		assertEquals("100|40", account(o));
		// Handling the same order again replaces its hold rather than adding to it. A hold of 60
		// and then 80 leaves usable 100-80=20, not 100-140.
		SaleOrderUtil.handleBalance(fill(o, "usedbalance", 80));
		assertEquals("100|20", account(o));
		try {
			// 101 is more than the balance of 100. The exception must leave the earlier hold of 80
			// untouched.
			SaleOrderUtil.handleBalance(fill(o, "usedbalance", 101));
			fail();
		} catch (KDBizException expected) {
			assertEquals("100|20", account(o));
		}
		SaleOrderUtil.handleBalance4UnSubmit(o);
		assertEquals("100|100", account(o));
	}

	@Test
	public void payStatusFromReceivedAgainstTotal() {
		// The bill of 30 in status C counts toward the received amount and the bill of 50 in
		// status A does not, giving B30. After the hold of 70 is taken, 30+70=100 reaches the
		// total and gives C100.
		DynamicObject o = order("totalorderamount", 100, "usedbalance", 70);
		// This order has no bills and no hold, so it stays unpaid at A0.
		DynamicObject other = seed(SO, "totalorderamount", 100);
		seed("mdr_receivingbill", "billstatus", "C", "amount", 30, "corebilltype", "saleorder", "corebillid", o.getPkValue());
		seed("mdr_receivingbill", "billstatus", "A", "amount", 50, "corebilltype", "saleorder", "corebillid", o.getPkValue());
		assertEquals("A0", pay(other));
		assertEquals("B30", pay(o));
		SaleOrderUtil.handleBalance(o);
		assertEquals("C100", pay(o));
	}

	@Test
	public void changedOrdersExcessGoesBackAndUnauditUndoesIt() {
		DynamicObject o = order("totalorderamount", 60, "usedbalance", 60);
		SaleOrderUtil.handleBalance(o);
		ReceivingBillHandler.handleOffsetBill(o, true, "audit");
		// Lowering the total from 60 to 45 after the offset bill of 60 gives a refund bill of
		// 60-45=15 in status C. The account moves from 100 to 100-60+15=55.
		SaleOrderHandler.handleReceivingBill4Change(fill(o, "totalorderamount", 45));
		assertEquals("C15", bills("refund"));
		assertEquals("55|55", account(o));
		assertEquals("C45", pay(o));
		// Calling again with the unchanged total of 45 must not add a second refund.
		SaleOrderHandler.handleReceivingBill4Change(o);
		assertEquals("C15", bills("refund"));
		// Undoing the refund removes the refund bill and takes the 15 back: 55-15=40.
		ReceivingBillHandler.handleRefundsBill(o, null, false);
		assertEquals("", bills("refund"));
		assertEquals("40|40", account(o));
	}
}
