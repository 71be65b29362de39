/*
 * Exercises the smaller sale order operations: invalid and valid, pseudo-delete, change, closing
 * and unclosing the order and its rows, delivery and withdraw. Bills are mostly seeded through
 * order(), which gives each order one row. Each test checks the stored fields, the error messages
 * and the operate log entries left behind. The tests expect the log to grow by one for each order
 * an operation succeeds on.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.drp.dpa.opplugin.OpTestBase;

/** 销售订单：变更、关闭、发货、作废、撤回、伪删除及操作记录 */
public class SaleOrderOpsTest extends OpTestBase {

	private static final String SO = "bbc_saleorder";

	private static DynamicObject order(String billno, String orderstatus, Object... more) {
		// The extra pairs are filled in after the row is added, so they can override the header
		// fields.
		DynamicObject o = bill(SO, "billno", billno, "orderstatus", orderstatus);
		row(o, "itementry", "qty", 1);
		return save(fill(o, more));
	}

	private static List<DynamicObject> logs() {
		return Store.all("mdr_order_operatelog");
	}

	@Test
	public void invalidThenValidAndTheirLogs() {
		Object id = order("SO1", "C", "billstatus", "C").getPkValue();
		// The current user is changed so that the modifier and operator written by the operations
		// can be told apart from the default user 9.
		RequestContext.get().setCurrUserId(7);
		assertTrue(list("invalid", SO, id).isSuccess());
		DynamicObject o = stored(SO, id);
		// Invalid returns the bill status to A and sets the order status to I, stamping the
		// modifier and the modify time.
		assertEquals("A|I|7", o.getString("billstatus") + "|" + o.getString("orderstatus") + "|" + o.get("modifier_id"));
		assertNotNull(o.getDate("modifytime"));
		// 编辑页面：带作废原因与操作备注
		assertTrue(edit("valid", fill(o, "invalidreason", "错单", "operateremark", "恢复")).isSuccess());
		o = stored(SO, id);
		assertEquals("A|A|", o.getString("billstatus") + "|" + o.getString("orderstatus") + "|" + o.getString("invalidreason"));
		// Logs are read in creation order: index 0 is the invalid and index 1 is the valid.
		DynamicObject log = logs().get(1);
		assertEquals("valid|SO1|恢复|7", log.getString("operation") + "|" + log.getString("billno") + "|"
				+ log.getString("remark") + "|" + log.get("operator_id"));
		assertEquals("invalid", logs().get(0).getString("operation"));
	}

	@Test
	public void pseudoDeleteKeepsBills() {
		Object a = order("SO1", "A").getPkValue(), b = order("SO2", "A").getPkValue();
		assertEquals(Arrays.asList(a, b), list("pseudodelete", SO, a, b).getSuccessPkIds());
		for (Object id : new Object[] { a, b }) {
			DynamicObject o = stored(SO, id);
			// Pseudo-delete only flags isdelete and stamps the default user 9; the bills stay
			// stored.
			assertEquals("1|9", o.getString("isdelete") + "|" + o.get("modifier_id"));
			assertNotNull(o.getDate("modifytime"));
		}
		assertEquals(2, logs().size());
	}

	@Test
	public void change() {
		Object a = order("SO1", "D", "billstatus", "C").getPkValue(), b = order("SO2", "D").getPkValue();
		// Change accepts exactly one order.
		assertEquals(Arrays.asList("只能选择一个订单！"), errors(list("change", SO, a, b)));
		params("isopeneassync", true);
		assertEquals(Arrays.asList("开启同步后只能在线下变更！"), errors(list("change", SO, a)));
		// Resetting the store also drops the sync parameter, so the orders are seeded again for
		// the remaining checks.
		Store.reset();
		a = order("SO1", "D", "billstatus", "C").getPkValue();
		seed("dpm_execution", "order", b = order("SO2", "D").getPkValue());
		// An order with a promotion execution record cannot be changed.
		assertEquals(Arrays.asList("订单已执行促销不允许变更"), errors(list("change", SO, b)));
		assertEquals(Collections.emptyList(), errors(list("change", SO, a)));
		assertEquals("A|M", stored(SO, a).getString("billstatus") + "|" + stored(SO, a).getString("orderstatus"));
		assertEquals("D", stored(SO, b).getString("orderstatus"));
		// Only the successful change is logged after the reset.
		assertEquals(1, logs().size());
	}

	@Test
	public void closeAndUncloseFromList() {
		Object ok = order("SO1", "D").getPkValue(), temp = order("SO2", "A").getPkValue(),
				paid = order("SO3", "D", "usedbalance", 5).getPkValue();
		OperationResult r = list("closeorder", SO, ok, temp, paid);
		// Only ok closes, because SO2 is temporary and SO3 has used balance. Each refusal is
		// prefixed with its bill number.
		assertEquals(Arrays.asList(ok), r.getSuccessPkIds());
		String rule = "：订单状态=暂存、已提交、变更中、已作废、已完成或使用返利、预付款或者已经是关闭状态，无需再关闭。";
		assertEquals(Arrays.asList("SO2" + rule, "SO3" + rule), errors(r));
		// Close status "0" means closed and "1" means normal.
		assertEquals("0|1|1", closed(ok) + "|" + closed(temp) + "|" + closed(paid));
		r = list("uncloseorder", SO, ok, temp);
		// temp is still normal, so its unclose is refused, while ok goes back to 1.
		assertEquals(Arrays.asList("SO2：关闭状态是正常状态，无需再反关闭。"), errors(r));
		assertEquals("1|1", closed(ok) + "|" + closed(temp));
		// One log entry is for the close of ok and one for its unclose.
		assertEquals(2, logs().size());
	}

	private static String closed(Object id) {
		return stored(SO, id).getString("closestatus");
	}

	@Test
	public void closeFromEditPageAndEntries() {
		Object id = order("SO1", "A").getPkValue();
		// The edit-page close succeeds on a temporary order, which the list-page close refuses in
		// the test above.
		assertTrue(edit("closeorder", fill(stored(SO, id), "closestatus", "0")).isSuccess());
		assertEquals("0", closed(id));
		DynamicObject o = stored(SO, id);
		o.getDynamicObjectCollection("itementry").get(0).set("entryclosestatus", "0");
		assertTrue(edit("entryclose", o).isSuccess());
		assertEquals("0", stored(SO, id).getDynamicObjectCollection("itementry").get(0).getString("entryclosestatus"));
	}

	@Test
	public void delivery() {
		DynamicObject open = order("SO1", "D");
		// The added row is closed while the first row stays open, so delivery is allowed.
		row(open, "itementry", "entryclosestatus", "0");
		Object id = save(open).getPkValue();
		assertEquals(Collections.emptyList(), errors(list("delivery", SO, id)));
		// Listing the same id twice counts as two orders.
		assertEquals(Arrays.asList("只能选择一个订单！"), errors(list("delivery", SO, id, id)));
		// A closed header blocks delivery.
		assertEquals(Arrays.asList("单据关闭，不可继续发货。"), errors(list("delivery", SO, order("SO2", "D", "closestatus", "0").getPkValue())));
		DynamicObject shut = order("SO3", "D");
		shut.getDynamicObjectCollection("itementry").get(0).set("entryclosestatus", "0");
		// With its only row closed, no row is left to deliver.
		assertEquals(Arrays.asList("所有商品分录已关闭，不可继续发货。"), errors(list("delivery", SO, save(shut).getPkValue())));
	}

	@Test
	public void withdraw() {
		Object id = order("SO1", "K", "confirmstatus", "A").getPkValue();
		DynamicObject dispatch = bill("mdr_dispatch_order", "billno", "PH1");
		row(dispatch, "itementry", "sourcebillid", id.toString());
		Object other = save(bill("mdr_dispatch_order", "billno", "PH2")).getPkValue();
		save(dispatch);
		// Withdrawing deletes the dispatch orders sourced from this order, leaving only PH2, and
		// clears the confirm status.
		assertEquals(Collections.emptyList(), errors(list("withdraw", SO, id)));
		assertEquals(Arrays.asList(other), ids(Store.all("mdr_dispatch_order")));
		assertEquals("", stored(SO, id).getString("confirmstatus"));
		// Status L with no dispatch order has nothing to withdraw, and status C is refused by its
		// status.
		assertEquals(Arrays.asList("无配货订单可撤回"), errors(list("withdraw", SO, order("SO2", "L").getPkValue())));
		Object pending = order("SO3", "C").getPkValue();
		assertEquals(Arrays.asList("非已分货,部分分货状态订单不允许撤回"), errors(list("withdraw", SO, pending)));
		// Only the successful withdraw is logged.
		assertEquals(1, logs().size());
	}

	private static List<Object> ids(List<DynamicObject> bills) {
		Object[] ids = new Object[bills.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = bills.get(i).getPkValue();
		return Arrays.asList(ids);
	}
}
