/*
 * Exercises audit, unsubmit and unaudit of the sale order, using the fixtures shared with the
 * submit tests. Each test starts from world(100) and then compares the state, accounts and
 * receiving-bill strings that those fixtures and the helpers below produce. A change in what an
 * operation writes therefore shows up as a changed string.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import static kd.drp.dpa.opplugin.newsaleorder.SaleOrderSubmitJobTest.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.drp.dpa.opplugin.OpTestBase;

/** 销售订单审核、撤销提交、反审核 */
public class SaleOrderAuditJobTest extends OpTestBase {

	/** 已提交的订单（列表页面提交） */
	private static Object submitted(String billno, int qty, Object... more) {
		// The order goes through the list-page submit, and the assertion stops the test here if
		// that submit fails.
		Object id = order(billno, qty, more).getPkValue();
		assertEquals(Arrays.asList(id), list("submit", SO, id).getSuccessPkIds());
		return id;
	}

	private static String offsets() {
		StringBuilder sb = new StringBuilder();
		// Each receiving bill contributes its kind followed by its amount. So "offset60" means one
		// offset bill of 60, and "" means no receiving bills remain.
		for (DynamicObject b : Store.all("mdr_receivingbill")) sb.append(b.getString("billkind")).append(num(b.get("amount")));
		return sb.toString();
	}

	private static String saleQty() {
		// Reads the running sales quantity kept on item info 5.
		return num(stored("mdr_item_info", 5).get("saleqty"));
	}

	@Test
	public void auditFromListAndEditPage() {
		world(100);
		Object id = submitted("SO1", 2);
		assertEquals(Arrays.asList(id), list("audit", SO, id).getSuccessPkIds());
		assertEquals("C|D|60|C", state(id));
		assertEquals("40|40 40|10d hold2 limit2", accounts());
		assertEquals("offset60", offsets());
		assertEquals("2", saleQty());
		// Dispatch is switched on only for the second order, whose audited state then ends
		// differently from the first.
		params("isdispatch", true);
		// 同一商品占两行，两行都计入累计销量
		DynamicObject two = order("SO2", 1, "isusebalance", false, "usedrebate", 0);
		row(two, "itementry", "item", 5, "unit", 3, "qty", 1, "baseqty", 1, "entrywarehouse", 4);
		Object other = save(two).getPkValue();
		assertEquals(Arrays.asList(other), list("submit", SO, other).getSuccessPkIds());
		assertEquals(Collections.emptyList(), errors(edit("audit", stored(SO, other))));
		assertEquals("C|C|0|A", state(other));
		// The second order adds 1 on each of its two rows of item 5, taking the running quantity
		// from 2 to 4.
		assertEquals("4", saleQty());
	}

	@Test
	public void auditThenSyncReportsFailureKeepingTheAudit() {
		world(100);
		params("isauditthensync", true, "isopeneassync", true, "tosyncbill", "saleorder");
		Object ok = submitted("SO1", 1), closed = submitted("SO2", 1);
		DynamicObject o = stored(SO, closed);
		// Closing SO2's only row leaves getOrderData with no rows to send, so that order's sync is
		// refused downstream.
		o.getDynamicObjectCollection("itementry").get(0).set("entryclosestatus", "0");
		save(o);
		// The audit of both orders stands. The failed sync comes back as one message naming SO2
		// and the downstream reason, and only SO1 reaches erp_saleorder.
		assertEquals(Arrays.asList("审核成功,同步eas失败:SO2:order SO2 has no open rows"), errors(list("audit", SO, ok, closed)));
		// Sync flag B is recorded for the order that was sent, and C for the refused one.
		assertEquals("C|D|B", state(ok).substring(0, 4) + stored(SO, ok).getString("sync"));
		assertEquals("C|D|C", state(closed).substring(0, 4) + stored(SO, closed).getString("sync"));
		assertEquals(1, Store.all("erp_saleorder").size());
	}

	@Test
	public void unsubmitGivesBackWhatTheSubmitTook() {
		world(100);
		Object id = order("SO1", 2).getPkValue();
		edit("submit", stored(SO, id));
		DynamicObject changed = stored(SO, id);
		changed.getDynamicObjectCollection("itementry").get(0).set("qty", 3);
		// An edit-page unsubmit carrying changed fields is refused. The list-page unsubmit, which
		// works from the stored bill, goes through.
		assertEquals(Arrays.asList("订单相关字段已经改变，请先提交后撤销！"), errors(edit("unsubmit", changed)));
		assertEquals(Arrays.asList(id), list("unsubmit", SO, id).getSuccessPkIds());
		assertEquals("A|A|60|C", state(id));
		assertEquals("100|100 50| hold limit0", accounts());
	}

	@Test
	public void unauditValidator() {
		world(100);
		Object temp = order("SO1", 1).getPkValue(), paid = submitted("SO2", 1), pushed = submitted("SO3", 1);
		list("audit", SO, paid, pushed);
		seed("mdr_receivingbill", "billstatus", "C", "corebilltype", "saleorder", "corebillid", paid, "amount", 5);
		DynamicObject dispatch = bill("mdr_dispatch_order");
		row(dispatch, "itementry", "sourcebillid", pushed.toString());
		save(dispatch);
		// One message per order, in selection order: temp was never submitted, paid has a
		// completed receiving bill, and pushed is the source of a dispatch order row.
		assertEquals(Arrays.asList("只有待发货且待同步或同步状态为空的单据才能反审核", "订单已有销售回款，请先处理销售回款后再反审核",
				"订单已存在下游单据，请先删除下游单据再反审核"), errors(list("unaudit", SO, temp, paid, pushed)));
		params("isdispatch", true);
		// With dispatch on, paid (audited while dispatch was off) fails the status rule, and that
		// is the only message reported for it.
		assertEquals(Arrays.asList("只有待分货且待同步或同步状态为空的单据才能反审核"), errors(list("unaudit", SO, paid)));
	}

	@Test
	public void unauditGivesBackWhatTheAuditTook() {
		world(100);
		Object id = submitted("SO1", 2);
		list("audit", SO, id);
		seed("mdr_receivingbill", "billkind", "refund", "billstatus", "C", "owner", 1, "customer", 2, "corebilltype", "saleorder", "corebillid", id, "amount", 10);
		assertEquals(Arrays.asList(id), list("unaudit", SO, id).getSuccessPkIds());
		assertEquals("A|A|60|A", state(id));
		assertEquals("90|90 50| hold limit0", accounts());
		// After unaudit no receiving bill remains, including the seeded refund, and the sales
		// quantity falls back to 0.
		assertEquals("", offsets());
		assertEquals("0", saleQty());
	}
}
