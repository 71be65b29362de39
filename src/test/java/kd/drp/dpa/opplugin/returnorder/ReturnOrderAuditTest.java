/*
 * Tests that auditing a return order credits the advance-payment balance and the rebate account,
 * and that unaudit takes them back. returnOrder seeds a fresh owner/customer pair with balance
 * 100, rebate 10 and a submitted return order of 30 that returns a rebate of 5. Each part depends
 * on its own parameter and on the row's source being the sales order.
 */
package kd.drp.dpa.opplugin.returnorder;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.drp.dpa.opplugin.OpTestBase;

/** 退货单审核、反审核：退回预收款与返利 */
public class ReturnOrderAuditTest extends OpTestBase {

	/**
	 * returnOrder sets these fields, and the assertions compare them with the receiving bill's
	 * customer.
	 */
	private Object owner, customer;

	private Object returnOrder(String srcEntity) {
		owner = seed("mdr_customer").getPkValue();
		customer = seed("mdr_customer").getPkValue();
		seed("mdr_balance", "owner", owner, "customer", customer, "balance", 100);
		seed("mdr_rebateaccount", "owner", owner, "customer", customer, "balance", 10);
		DynamicObject ro = bill("mdr_returnorder", "owner", owner, "customer", customer, "billstatus", "B",
				"totalamountandtax", 30, "currentbackrebamount", 5);
		row(ro, "itementry", "srcbillentity", srcEntity);
		return save(ro).getPkValue();
	}

	private static String amounts(String entity) {
		// Reads the first record only. This works because each case seeds exactly one balance and
		// one rebate account.
		return Store.all(entity).get(0).getBigDecimal("balance").stripTrailingZeros().toPlainString();
	}

	@Test
	public void auditReturnsBalanceAndRebateUnauditTakesThemBack() {
		params("isautoreturnbalance", true, "isautoreturnrebate", true);
		Object id = returnOrder("bbc_saleorder");
		assertTrue(list("audit", "mdr_returnorder", id).isSuccess());
		DynamicObject bill = Store.all("mdr_receivingbill").get(0);
		// The 30 is booked as an audited receipt-kind receiving bill tied back to the return
		// order, so the balance goes 100 → 130 and the rebate 10 + 5 → 15.
		assertEquals("C|receipt|returnorder|30", bill.getString("billstatus") + "|" + bill.getString("billkind") + "|"
				+ bill.getString("corebilltype") + "|" + bill.getBigDecimal("amount").stripTrailingZeros().toPlainString());
		assertEquals(id, bill.get("corebillid"));
		assertEquals(customer, bill.get("customer_id"));
		assertEquals("130|15", amounts("mdr_balance") + "|" + amounts("mdr_rebateaccount"));
		assertEquals(0, new BigDecimal(130).compareTo(Store.all("mdr_balance").get(0).getBigDecimal("usable")));
		assertTrue(list("unaudit", "mdr_returnorder", id).isSuccess());
		// Unaudit deletes the receiving bill and puts both accounts back to 100 and 10.
		assertTrue(Store.all("mdr_receivingbill").isEmpty());
		assertEquals("100|10", amounts("mdr_balance") + "|" + amounts("mdr_rebateaccount"));
	}

	@Test
	public void eachPartOnlyWithItsParamAndFromSaleOrder() {
		Object[][] cases = { { true, false, "bbc_saleorder", "130|10" }, { false, true, "bbc_saleorder", "100|15" },
				{ true, true, "mdr_other", "100|10" } };
		for (Object[] c : cases) {
			// Storage and the recorded dispatch calls are cleared in each case, so the seeds and
			// checks of one case do not carry into the next.
			Store.reset();
			params("isautoreturnbalance", c[0], "isautoreturnrebate", c[1]);
			DispatchServiceHelper.CALLS.clear();
			assertTrue(list("audit", "mdr_returnorder", returnOrder((String) c[2])).isSuccess());
			assertEquals(c[3], amounts("mdr_balance") + "|" + amounts("mdr_rebateaccount"));
			// A receiving bill appears only in the balance-only case, and a dispatch call is made
			// only in the rebate-only case. A source other than the sales order returns nothing.
			assertEquals(c[3].equals("130|10"), !Store.all("mdr_receivingbill").isEmpty());
			assertEquals(c[3].equals("100|15"), !DispatchServiceHelper.CALLS.isEmpty());
		}
	}
}
