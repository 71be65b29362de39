/*
 * Tests the sync operation that sends audited sales orders downstream, the checks that block it,
 * and cancelsync. order saves an order with billstatus "C" and one item-7, qty-2 row for each
 * close status given. The tests then run the list operation and read the sync flag, the
 * erp_saleorder records and the market_saleorder records. The sync system parameters must be on
 * and target the sales order before any order is sent.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpa.opplugin.OpTestBase;

/**
 * 销售订单同步至下游ERP与电商平台、取消同步
 */
public class SaleOrderSyncTest extends OpTestBase {

	/** 已审核订单，每个分录关闭状态一行 */
	private static DynamicObject order(String billno, long customer, String biztype, String... rowCloseStatus) {
		DynamicObject order = bill("bbc_saleorder", "billno", billno, "customer", customer, "biztype", biztype, "billstatus", "C");
		for (String close : rowCloseStatus) {
			// According to the assertions below, close status "0" marks a row as closed, so an
			// order whose rows are all "0" is refused.
			row(order, "itementry", "item", 7, "qty", 2, "entryclosestatus", close);
		}
		return save(order);
	}

	private static DynamicObject[] erpOrders() {
		// Loads every erp_saleorder record with only the id field and no filter. The tests use the
		// count and the rows field of these records.
		return BusinessDataServiceHelper.load("erp_saleorder", "id", null);
	}

	@Test
	public void syncSendsOpenOrdersAndRecordsTheOutcome() {
		params("isopeneassync", true, "tosyncbill", "saleorder");
		// The header closestatus "0" makes S1 refused as a closed bill, even though its only row
		// is open.
		DynamicObject closed = save(fill(order("S1", 5, "", "1"), "closestatus", "0"));
		DynamicObject rowsClosed = order("S2", 5, "", "0", "0");
		DynamicObject market = order("S3", 5, "market", "1", "0");
		DynamicObject noCustomer = order("S4", 0, "", "1");

		OperationResult result = list("sync", "bbc_saleorder", closed.getPkValue(), rowsClosed.getPkValue(), market.getPkValue(), noCustomer.getPkValue());

		List<String> errors = errors(result);
		// Each error is prefixed with the billno. Only S3, with biztype "market", counts as a
		// success.
		assertEquals(Arrays.asList("S1:单据关闭，不可继续同步。", "S2:所有商品分录已关闭，不可继续同步。", "S4:order S4 has no customer"), errors);
		assertEquals(Arrays.asList(market.getPkValue()), result.getSuccessPkIds());
		assertEquals("B", stored("bbc_saleorder", market.getPkValue()).getString("sync"));
		// S4 has customer 0 and fails during sending, which leaves its sync flag "C". S1 is
		// refused before sending and keeps an empty flag.
		assertEquals("C", stored("bbc_saleorder", noCustomer.getPkValue()).getString("sync"));
		assertEquals("", stored("bbc_saleorder", closed.getPkValue()).getString("sync"));
		DynamicObject[] erp = erpOrders();
		assertEquals(1, erp.length);
		// Exactly one ERP order is recorded, and it has a single row of item 7, qty 2.
		assertEquals("[{item=7, qty=2}]", erp[0].getString("rows"));
		DynamicObject[] sent = BusinessDataServiceHelper.load("market_saleorder", "id", null);
		assertEquals(1, sent.length);
		assertEquals(market.getPkValue(), sent[0].get("orderid"));
	}

	@Test
	public void syncIsRefusedWhenOffOrForAnotherTarget() {
		params("isopeneassync", false, "tosyncbill", "saleorder");
		DynamicObject order = order("S1", 5, "", "1");
		assertEquals(Arrays.asList("S1:\"EAS\"同步参数未开启，请开启后重试"), errors(list("sync", "bbc_saleorder", order.getPkValue())));
		DynamicObject params = BusinessDataServiceHelper.load("mdr_sysparams", "id", null)[0];
		// The parameters are turned on but now target "dispatchorder", so sync from the sales
		// order is refused with a different message and nothing reaches the ERP.
		save(fill(params, "isopeneassync", true, "tosyncbill", "dispatchorder"));
		OperationResult result = list("sync", "bbc_saleorder", order.getPkValue());
		assertFalse(result.isSuccess());
		assertEquals(Arrays.asList("当前同步单据不为销售订单，不允许从销售订单同步数据！"), errors(result));
		assertEquals(0, erpOrders().length);
	}

	@Test
	public void cancelSyncNeedsAnOrderTheErpHolds() {
		params("isopeneassync", true, "tosyncbill", "saleorder");
		DynamicObject synced = order("S1", 5, "", "1");
		DynamicObject notSynced = order("S2", 5, "", "1");
		list("sync", "bbc_saleorder", synced.getPkValue());

		// Cancelling an order that was synced succeeds and resets its sync flag to "A".
		assertTrue(list("cancelsync", "bbc_saleorder", synced.getPkValue()).isSuccess());
		assertEquals("A", stored("bbc_saleorder", synced.getPkValue()).getString("sync"));

		OperationResult result = list("cancelsync", "bbc_saleorder", notSynced.getPkValue());
		assertFalse(result.isSuccess());
		// An order that was never synced cannot be cancelled, and the error names its id.
		assertEquals(Arrays.asList("the downstream ERP never received order " + notSynced.getPkValue() + ", nothing to cancel"), errors(result));
	}
}
