/*
 * Tests the sales order save operation against a fixture of channel 8 supplying customer 7, with
 * items 21 and 22 and unit 31. seedMaster re-seeds that fixture before each test, and order()
 * builds a one-row order on it. The tests cover a clean save from the edit page and its version
 * record, the refused list save, the one-message-per-fault checks of the validator, and the time
 * windows set in channel 8's customer parameters.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.drp.dpa.opplugin.OpTestBase;

/** 销售订单保存：新单保存及历史版本、列表保存、保存校验 */
public class SaleOrderSaveJobTest extends OpTestBase {

	private static final String SO = "bbc_saleorder";

	@Before
	public void seedMaster() {
		master();
	}

	/** 渠道8供货给客户7：授权、商品21、22（辅助属性）、单位31 */
	static void master() {
		seed("mdr_customer", "id", 7);
		seed("mdr_customer", "id", 8);
		seed("mdr_customer_auth", "owner", 8, "customer", 7);
		seed("mdr_item_info", "id", 21);
		seed("mdr_item_info", "id", 22, "hasattr", true);
		seed("bd_unit", "id", 31);
	}

	/** 新订单：渠道8供货给客户7，一行分录，字段按 名称,值 改写该行 */
	private static DynamicObject order(Object... rowFields) {
		// The header total of 20 matches the single row, qty 2 × taxprice 10 = 20. The
		// faulty-order cases change only the row, so this total stays the same in each of them.
		DynamicObject order = bill(SO, "customer", 7, "owner", 8, "totalorderamount", 20);
		row(order, "itementry", "item", 21, "unit", 31, "qty", 2, "baseqty", 2, "taxprice", 10, "orderamount", 20);
		// Fields are applied to row 0 as name,value pairs after the defaults, so order("qty", 0)
		// overrides qty but keeps baseqty 2.
		fill(order.getDynamicObjectCollection("itementry").get(0), rowFields);
		return order;
	}

	@Test
	public void editPageSavesOrderWithVersionListPageIsRefused() {
		DynamicObject order = order();
		// The added row has no fields, and the later size check expects 1 entry, so the save must
		// drop it.
		row(order, "itementry"); // 空行被去掉
		OperationResult result = edit("save", order);
		assertEquals(Collections.emptyList(), errors(result));
		Object id = result.getSuccessPkIds().get(0);
		DynamicObject stored = stored(SO, id);
		assertEquals("A|A|1", stored.getString("billstatus") + "|" + stored.getString("orderstatus") + "|"
				+ stored.getDynamicObjectCollection("itementry").size());
		List<DynamicObject> versions = Store.all("mdr_saleorder_version");
		assertEquals(1, versions.size());
		// A successful first save must leave exactly one version record, with operation "save",
		// version 1 and the new order's id in order_id.
		assertEquals("save|1|" + id, versions.get(0).getString("operation") + "|" + versions.get(0).getInt("version") + "|"
				+ versions.get(0).get("order_id"));

		// Saving the stored order from the list is refused with this message, and no operate log
		// is written for the attempt.
		assertEquals(Arrays.asList("编辑页面不能做保存变更操作！"), errors(list("save", SO, id)));
		assertTrue(Store.all("mdr_order_operatelog").isEmpty());
	}

	@Test
	public void validatorRefusesFaultyOrders() {
		// Each order has one fault and must produce exactly that single message. "item" null with
		// no combitem leaves the order without entries, while the same row with combitem 21 is
		// kept and reported as a blank item. Changing the customer to 8 breaks authorization,
		// because only owner 8 to customer 7 is seeded.
		Object[][] cases = {
				{ fill(order(), "customer", 8), "供货渠道和我的渠道没有授权关系！" },
				{ order("item", null), "至少要有一条分录！" },
				{ order("item", null, "combitem", 21), "商品分录1：商品不能为空" },
				{ order("unit", null), "商品分录1：单位不能为空" },
				{ order("qty", 0), "商品分录1：数量必须大于0" },
				{ order("taxprice", -1), "商品分录1：单价不能小于0" },
				{ order("assistqty", -1), "商品分录1：辅助数量不能小于0" },
				{ order("item", 22), "商品分录1：商品开启辅助属性，辅助属性不能为空" } };
		for (Object[] c : cases) {
			assertEquals(Arrays.asList(c[1]), errors(edit("save", (DynamicObject) c[0])));
		}
		// None of the refused saves may store an order.
		assertTrue(Store.all(SO).isEmpty());
	}

	@Test
	public void saveOutsideTheOwnersWindowIsRefused() {
		// Seconds and nanos are zeroed so that LocalTime.toString prints "HH:mm", which makes the
		// "2020-01-01 HH:mm:00" strings built by window() and the expected message text line up.
		LocalTime start = LocalTime.now().plusHours(1).withSecond(0).withNano(0), end = start.plusHours(1);
		DynamicObject params = bill("mdr_customer_params", "owner", 8);
		// 其他操作的时段、未启用的时段不限制保存
		window(params, "submit", true, start, end);
		window(params, "save", false, start, end);
		// 只配了开始时间的时段，不限结束
		row(params, "timeentity", "operation", "save", "isuse", true, "starttime", "2020-01-01 00:00:00");
		// At this point the only windows are one for submit, a disabled one for save, and a save
		// window with a start but no end, so the save must go through.
		save(params);
		assertTrue(edit("save", order()).isSuccess());
		// This enabled window covers save and starts an hour from now. The second order is
		// refused, and only the first one stays stored.
		window(params, "save,submit", true, start, end);
		save(params);
		assertEquals(Arrays.asList("该时间段不允许进行保存操作，请在" + start + "至" + end + "时间段内进行"), errors(edit("save", order())));
		assertEquals(1, Store.all(SO).size());
	}

	/**
	 * Adds one timeentity row whose start and end times fall on a fixed date and carry the given
	 * operation list and enabled flag.
	 */
	private static void window(DynamicObject params, String operation, boolean isuse, LocalTime start, LocalTime end) {
		row(params, "timeentity", "operation", operation, "isuse", isuse, "starttime", "2020-01-01 " + start + ":00",
				"endtime", "2020-01-01 " + end + ":00");
	}
}
