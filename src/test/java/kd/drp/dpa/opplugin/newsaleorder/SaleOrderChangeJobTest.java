/*
 * Exercises saving a sale order that is being changed, and confirming such a change. changed()
 * builds the common starting point. The save tests then check the stock hold, the refund of the
 * excess payment and the status after the change. The confirm tests check the re-audit and what is
 * sent downstream when sync is on. Statuses are read as billstatus|orderstatus|confirmstatus.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.drp.dpa.opplugin.OpTestBase;

/** 销售订单变更保存与确认变更 */
public class SaleOrderChangeJobTest extends OpTestBase {

	private static final String SO = "bbc_saleorder";

	/** 已审核、已收款30的订单经列表变更后，在编辑页面改为2件共20 */
	private static DynamicObject changed() {
		// Sets up the shared master data from the save tests first.
		SaleOrderSaveJobTest.master();
		DynamicObject order = bill(SO, "billno", "SO1", "customer", 7, "owner", 8, "billstatus", "C", "orderstatus", "D",
				"totalorderamount", 30);
		// allotedqty 1 sets the floor that the changed quantity may not go below.
		row(order, "itementry", "item", 21, "unit", 31, "qty", 3, "baseqty", 3, "taxprice", 10, "entrywarehouse", 41, "allotedqty", 1);
		Object id = save(order).getPkValue();
		seed("mdr_receivingbill", "billstatus", "C", "owner", 8, "customer", 7, "amount", 30, "corebilltype", "saleorder", "corebillid", id);
		// The list-page change moves the order into its change state before the edit-page values
		// are applied.
		assertTrue(list("change", SO, id).isSuccess());
		order = fill(stored(SO, id), "totalorderamount", 20);
		fill(order.getDynamicObjectCollection("itementry").get(0), "qty", 2, "baseqty", 2);
		return order;
	}

	private static String status(Object id) {
		DynamicObject o = stored(SO, id);
		return o.getString("billstatus") + "|" + o.getString("orderstatus") + "|" + o.getString("confirmstatus");
	}

	@Test
	public void changeSaveHoldsStockRefundsExcessAndEndsTheChange() {
		DynamicObject order = changed();
		assertEquals(Collections.emptyList(), errors(edit("save", order)));
		Object id = order.getPkValue();
		assertEquals("C|D|", status(id));
		// The received amount drops from 30 to the new total of 20.
		assertEquals(0, stored(SO, id).getBigDecimal("receivedamount").compareTo(BigDecimal.valueOf(20)));
		List<DynamicObject> holds = Store.all("mdr_store_hold");
		// Expects exactly one hold: item 21 in warehouse 41 for the new quantity of 2.
		assertEquals("1|21|41|2", holds.size() + "|" + holds.get(0).get("item_id") + "|" + holds.get(0).get("warehouse_id") + "|"
				+ holds.get(0).getBigDecimal("qty").intValue());
		// The second receiving bill is the refund of the excess, 30 received minus 20 ordered, and
		// those 10 land in the balance.
		DynamicObject refund = Store.all("mdr_receivingbill").get(1);
		assertEquals("refund|10", refund.getString("billkind") + "|" + refund.getBigDecimal("amount").intValue());
		assertEquals(10, Store.all("mdr_balance").get(0).getBigDecimal("balance").intValue());
	}

	@Test
	public void changeSaveChecksRowsAndMayWaitForTheCustomer() {
		DynamicObject order = changed();
		order.getDynamicObjectCollection("itementry").get(0).set("qty", 0);
		// Quantity 0 is below the allotted 1, so the save is refused and nothing is written. The
		// order stays in change, and no hold or version is stored.
		assertEquals(Arrays.asList("第1行商品数量不能小于已分配数量！"), errors(edit("save", order)));
		assertEquals("A|M|", status(order.getPkValue()));
		assertTrue(Store.all("mdr_store_hold").isEmpty() && Store.all("mdr_saleorder_version").isEmpty());

		// Once the customer must confirm changes, the same save ends audited but still in change,
		// waiting for that confirmation.
		params("iscustomerconfirmchange", true);
		order.getDynamicObjectCollection("itementry").get(0).set("qty", 2);
		assertTrue(edit("save", order).isSuccess());
		assertEquals("C|M|A", status(order.getPkValue()));
	}

	@Test
	public void confirmChangeAuditsAgain() {
		Object id = seed(SO, "billstatus", "A", "orderstatus", "M", "confirmstatus", "A").getPkValue();
		// Sync is off here, so confirming only re-audits the order and makes no outside call.
		params("isdispatch", true);
		assertEquals(Collections.emptyList(), errors(list("confirmchange", SO, id)));
		assertEquals("C|C|", status(id));
		assertTrue(DispatchServiceHelper.CALLS.isEmpty());
	}

	@Test
	public void confirmChangeSendsTheChangeAndARefusalStopsIt() {
		params("isopeneassync", true, "tosyncbill", "dispatchorder");
		Object held = seed(SO, "orderstatus", "M", "confirmstatus", "A").getPkValue();
		Object unknown = seed(SO, "orderstatus", "M", "confirmstatus", "A").getPkValue();
		// Each sale order gets its own dispatch order in change, but only held's dispatch order is
		// known to the ERP stub.
		Object dispatch = dispatchOrder(held), other = dispatchOrder(unknown);
		// 下游ERP从别处收到了配货订单 dispatch
		seed("erp_saleorder", "orderid", dispatch, "status", "received");

		assertTrue(list("confirmchange", SO, held).isSuccess());
		assertEquals("C|D|", status(held));
		// Confirming moves held's dispatch order from M to E and sends one confirm-change message
		// listing that dispatch order's id.
		assertEquals("E", stored("mdr_dispatch_order", dispatch).getString("orderstatus"));
		assertEquals(Arrays.asList("erp.MessageService.handleMessage(WDH_SALEORDER_CONFIRMALTER, {orderids=[" + dispatch + "]}) -> {success=true, message=null}"),
				DispatchServiceHelper.CALLS);

		// The stub refuses an id it never received, and both the sale order and its dispatch order
		// keep their states.
		assertEquals(Arrays.asList("the downstream ERP never received order " + other + ", cannot confirm its change"),
				errors(list("confirmchange", SO, unknown)));
		assertEquals("A|M|A", status(unknown));
		assertEquals("M", stored("mdr_dispatch_order", other).getString("orderstatus"));

		// 同步目标为销售订单时发送订单本身
		save(fill(Store.all("mdr_sysparams").get(0), "tosyncbill", "saleorder"));
		seed("erp_saleorder", "orderid", unknown, "status", "received");
		// Now the sale order id itself is sent, so seeding that id in erp_saleorder lets the
		// edit-page confirm pass.
		assertTrue(edit("confirmchange", stored(SO, unknown)).isSuccess());
		assertEquals("C|D|", status(unknown));
	}

	/** 变更中的配货订单，来源为该销售订单，已发一半 */
	private static Object dispatchOrder(Object saleOrderId) {
		// sourcebillid holds the sale order id as text, and half of the 2 ordered are marked as
		// delivered.
		DynamicObject dispatch = bill("mdr_dispatch_order", "orderstatus", "M", "totalorderamount", 20);
		row(dispatch, "itementry", "sourcebillid", saleOrderId.toString(), "qty", 2, "deliveredqty", 1);
		return save(dispatch).getPkValue();
	}
}
