/*
 * Tests submitting sales orders from the edit and list pages, with submit-then-audit, cash
 * control, contract and limit caps, and the save-workflow operation. world seeds channel 1
 * supplying customer 2 with an advance-payment balance, a rebate account of 50, item 5 and limit
 * entry 9 capped at 3. order saves orders of qty × 30 that use the balance, take a rebate of 10
 * and point at limit entry 9. state and accounts then flatten the order and the account records
 * into strings so that each assertion checks many fields at once.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.drp.dpa.opplugin.OpTestBase;

/** 销售订单提交、工作流提交 */
public class SaleOrderSubmitJobTest extends OpTestBase {

	static final String SO = "bbc_saleorder";

	/** 渠道1向客户2供货：授权、预收款 balance、返利50、商品5（单位3、仓库4）、限定分录9（限定3） */
	static void world(int balance) {
		seed("mdr_customer", "id", 1);
		seed("mdr_customer", "id", 2);
		seed("mdr_customer_auth", "owner", 1, "customer", 2);
		seed("bd_unit", "id", 3);
		seed("bd_warehouse", "id", 4);
		seed("mdr_item_info", "id", 5, "name", "茶");
		seed("mdr_balance", "owner", 1, "customer", 2, "balance", balance);
		seed("mdr_rebateaccount", "owner", 1, "customer", 2, "balance", 50);
		DynamicObject limit = bill("mdr_limit");
		row(limit, "entryentity", "id", 9, "limitqty", 3);
		save(limit);
	}

	/** 已保存订单：数量 qty，单价30，用预收款，返利10，占用限定分录9 */
	static DynamicObject order(String billno, int qty, Object... more) {
		DynamicObject o = bill(SO, "billno", billno, "owner", 1, "customer", 2, "isusebalance", true, "usedrebate", 10,
				"totalorderamount", 30 * qty);
		row(o, "itementry", "item", 5, "unit", 3, "qty", qty, "baseqty", qty, "taxprice", 30, "price", 30,
				"orderamount", 30 * qty, "entrywarehouse", 4, "limitentryid", 9);
		return save(fill(o, more));
	}

	static String num(Object d) {
		// stripTrailingZeros drops scale differences, so 60.00 and 60 both print as "60".
		return ((BigDecimal) d).stripTrailingZeros().toPlainString();
	}

	/** 订单 单据状态|订单状态|已用预收款|支付状态 */
	static String state(Object id) {
		DynamicObject o = stored(SO, id);
		// Fields are joined with "|", so callers use substring(0, 1) or (0, 2) to check only the
		// bill status or the first status plus its separator.
		return o.getString("billstatus") + "|" + o.getString("orderstatus") + "|" + num(o.get("usedbalance")) + "|" + o.getString("paystatus");
	}

	/** 预收款 余额|可用；返利 余额|占用行；库存占用；限定已用 */
	static String accounts() {
		// Only the first balance, rebate and limit record is read, so each test works on a single
		// owner/customer pair. Rebate rows print as amount plus "d" if deducted or "h" if not, and
		// every store hold qty is appended in stored order.
		DynamicObject b = Store.all("mdr_balance").get(0), r = Store.all("mdr_rebateaccount").get(0);
		StringBuilder sb = new StringBuilder(num(b.get("balance")) + "|" + num(b.get("usable")) + " " + num(r.get("balance")) + "|");
		for (DynamicObject row : r.getDynamicObjectCollection("entryentity")) sb.append(num(row.get("amount"))).append(row.getBoolean("deducted") ? "d" : "h");
		sb.append(" hold");
		for (DynamicObject h : Store.all("mdr_store_hold")) sb.append(num(h.get("qty")));
		return sb + " limit" + num(Store.all("mdr_limit").get(0).getDynamicObjectCollection("entryentity").get(0).get("usedqty"));
	}

	@Test
	public void submitFromEditPage() {
		world(100);
		Object id = order("SO1", 2).getPkValue();
		assertEquals(Collections.emptyList(), errors(edit("submit", stored(SO, id))));
		assertEquals("B|B|60|C", state(id));
		// A qty 2 order is 60, so the balance stays 100 and usable drops to 40. The rebate keeps
		// 50 with a held 10 row, 2 is held in stock, and limit entry 9 has 2 used.
		assertEquals("100|40 50|10h hold2 limit2", accounts());
		assertEquals("submit", Store.all("mdr_saleorder_version").get(0).getString("operation"));
	}

	@Test
	public void submitFromListThenAudit() {
		world(100);
		params("issubmitthenaudit", true);
		Object id = order("SO1", 2).getPkValue();
		assertEquals(Arrays.asList(id), list("submit", SO, id).getSuccessPkIds());
		assertEquals("C|D|60|C", state(id));
		// With submit-then-audit, the 60 is taken from the balance itself (100 → 40), and the
		// rebate row of 10 is deducted, which leaves 50 − 10 = 40.
		assertEquals("40|40 40|10d hold2 limit2", accounts());
	}

	@Test
	public void submitValidator() {
		world(100);
		params("ischeckpromotion", true);
		DynamicObject fresh = bill(SO, "owner", 1, "customer", 2);
		// An order that was never saved cannot be submitted from the edit page.
		assertEquals(Arrays.asList("只有已保存单据才能提交！"), errors(edit("submit", fresh)));
		Object lapsed = order("SO1", 1).getPkValue(), bag = order("SO2", 1).getPkValue();
		seed("dpm_policy", "id", 20, "number", "P1", "policystatus", "C", "starttime", "2000-01-01", "endtime", "2999-01-01");
		seed("dpm_policy", "id", 21, "number", "P2", "policystatus", "D", "policytype", "presentbag", "starttime", "2000-01-01", "endtime", "2999-01-01");
		seed("dpm_execution", "order", lapsed, "policy", 20);
		seed("dpm_execution", "order", bag, "policy", 21);
		// Policy P1 has status "C" and P2 is a present-bag policy with no gifts. The list submit
		// must report one message for each of the two orders and leave both unsubmitted.
		assertEquals(Arrays.asList("编码为P1的促销政策已失效", "请添加“赠品包”中的赠品。"), errors(list("submit", SO, lapsed, bag)));
		assertEquals("A|A", state(lapsed).substring(0, 2) + state(bag).substring(0, 1));
	}

	@Test
	public void contractRowAmountIsNotExceeded() {
		world(100);
		DynamicObject contract = bill("mdr_salecontract");
		row(contract, "entryentity", "amount", 100);
		save(contract);
		// Both orders point their first row at this contract entry of 100. Each order is 2 × 30 =
		// 60, so the first fits, and adding the second makes 120, which is over 100.
		String src = contract.getPkValue().toString(), srcEntry = contract.getDynamicObjectCollection("entryentity").get(0).getPkValue().toString();
		for (String no : new String[] { "SO1", "SO2" }) {
			DynamicObject o = order(no, 2);
			fill(o.getDynamicObjectCollection("itementry").get(0), "sourcebillid", src, "sourcebillentryid", srcEntry);
			save(o);
		}
		Object a = Store.all(SO).get(0).getPkValue(), b = Store.all(SO).get(1).getPkValue();
		assertEquals(Collections.emptyList(), errors(list("submit", SO, a)));
		List<String> refused = Arrays.asList("销售订单[SO2]第1行，销售单的金额不能大于合同分录金额");
		assertEquals(refused, errors(list("submit", SO, b)));
		assertEquals("A", state(b).substring(0, 1));
		// H 状态的订单同样占用合同金额
		save(fill(stored(SO, a), "orderstatus", "H"));
		assertEquals(refused, errors(list("submit", SO, b)));
	}

	@Test
	public void cashControlDropsUnpaidOrders() {
		world(70);
		params("cashcontrol", "submit");
		// Cash control at submit is switched on and the authorization is set to onlycash. With a
		// balance of 70, the 60 order passes, leaving usable 10, and the order that does not use
		// the balance is dropped with the message.
		save(fill(Store.all("mdr_customer_auth").get(0), "onlycash", true));
		Object paid = order("SO1", 2).getPkValue(), unpaid = order("SO2", 1, "isusebalance", false).getPkValue();
		assertEquals(Arrays.asList("提交失败,SO2,预收款余额不足，请及时补充预收款!"), errors(list("submit", SO, paid, unpaid)));
		assertEquals("B|B|60|C", state(paid));
		assertEquals("A|A|0|", state(unpaid));
		assertEquals("70|10 50|10h hold2 limit2", accounts());
	}

	@Test
	public void limitChecksFromList() {
		world(1000);
		Object ok = order("SO1", 2).getPkValue(), over = order("SO2", 4).getPkValue();
		// SO2 asks for 4 against limit 3 and is refused with the message shown, while SO1 still
		// goes through. That gives usable 1000 − 60 = 940 and limit used 2.
		assertEquals(Arrays.asList("茶，数量已超过限定数量，请调整。可用余量为3。"), errors(list("submit", SO, ok, over)));
		assertEquals("A", state(over).substring(0, 1));
		assertEquals("1000|940 50|10h hold2 limit2", accounts());
	}

	@Test
	public void saveWorkflow() {
		world(100);
		params("isopeneassync", true, "tosyncbill", "saleorder");
		// Both orders carry usedbalance 60 against a balance of 100. After SO1 takes 60, only 40
		// is usable, so SO3 is refused.
		Object id = order("SO1", 2, "usedbalance", 60).getPkValue(), refused = order("SO3", 2, "usedbalance", 60).getPkValue();
		OperationResult r = list("saveworkflow", SO, id, refused);
		assertEquals(Arrays.asList(id), r.getSuccessPkIds());
		assertEquals(Arrays.asList("提交失败,SO3,预收款余额不足，请及时补充预收款。"), errors(r));
		assertEquals("B|B|60|C", state(id));
		assertEquals("A|A|", state(refused).substring(0, 4) + stored(SO, refused).getString("sync"));
		// Save-workflow leaves no rebate row and uses none of limit entry 9, but SO1 still holds 2
		// in stock.
		assertEquals("100|40 50| hold2 limit0", accounts());
		// 编辑页面的新订单：先存得ID，占用据此关联
		DynamicObject fresh = bill(SO, "billno", "SO2", "owner", 1, "customer", 2, "usedbalance", 30);
		// The new order is never saved before the operation, so it needs an id during the
		// operation for its store hold to reference it.
		row(fresh, "itementry", "item", 5, "baseqty", 1);
		assertEquals(Collections.emptyList(), errors(edit("saveworkflow", fresh)));
		assertEquals(fresh.getPkValue(), Store.all("mdr_store_hold").get(1).get("order_id"));
		// The 30 comes out of the usable 40 that SO1 left, so usable ends at 10.
		assertEquals("B|B|30|C 100|10", state(fresh.getPkValue()) + " " + accounts().substring(0, 6));
	}
}
