/*
 * Tests OEM orders linked to sales order rows and the OEM complete reports that update those
 * orders. oem saves a sales order with one row of qty 10 with 6 allotted, then builds an OEM order
 * whose row points to it, and stores that row in saleRow. sale and status print the linked row's
 * allotenqty/allotedqty and the OEM bill and product status, so each step can be checked against
 * one expected string.
 */
package kd.drp.dpa.opplugin.oem;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpa.opplugin.OpTestBase;

/** OEM订单与OEM完工汇报 */
public class OemOrderTest extends OpTestBase {

	private static final String OEM = "bbc_oemsaleorder";

	/**
	 * oem() overwrites this field on every call, so a test that makes two OEM orders must copy the
	 * first row out before the second call.
	 */
	private DynamicObject saleRow;

	/** 销售订单一行：数量10，已分配6；OEM订单一行对应它 */
	private DynamicObject oem(int alterqty) {
		DynamicObject so = bill("bbc_saleorder");
		saleRow = row(so, "itementry", "qty", 10, "allotenqty", 6);
		save(so);
		DynamicObject oem = bill(OEM, "sourcebillid", so.getPkValue().toString());
		row(oem, "itementry", "sourcebillentryid", saleRow.getPkValue().toString(), "alterqty", alterqty);
		return oem;
	}

	private static String sale(DynamicObject saleRow) {
		DynamicObject r = stored("mdr_saleorder_entry", saleRow.getPkValue());
		return r.getBigDecimal("allotenqty").intValue() + "/" + r.getBigDecimal("allotedqty").intValue();
	}

	private static String status(Object id) {
		DynamicObject o = stored(OEM, id);
		return o.getString("billstatus") + o.getString("productstatus");
	}

	@Test
	public void lifecycle() {
		// Saving from the edit page gives bill and product status "A" and send status "A".
		Object id = edit("save", oem(3)).getSuccessPkIds().get(0);
		assertEquals("AA", status(id));
		assertEquals("A", stored(OEM, id).getString("sendstatus"));
		// 列表上同时选中的两张OEM订单，每张都处理
		DynamicObject firstRow = saleRow;
		Object second = save(oem(2)).getPkValue();
		// Each step runs on both orders together. Submit adds the OEM quantities to allotenqty (6
		// + 3 = 9 and 6 + 2 = 8), audit sets allotedqty to the same 3 and 2, and unsubmit and
		// unaudit put both rows back to 6/0 and status "AA".
		String[][] steps = { { "submit", "BB", "9/0", "8/0" }, { "unsubmit", "AA", "6/0", "6/0" },
				{ "submit", "BB", "9/0", "8/0" }, { "audit", "CC", "9/3", "8/2" }, { "unaudit", "AA", "6/0", "6/0" } };
		for (String[] s : steps) {
			assertEquals(s[0], Collections.emptyList(), errors(list(s[0], OEM, id, second)));
			// The step name is the assertion message, so a failure shows which operation broke.
			assertEquals(s[0], s[1] + " " + s[2] + " " + s[1] + " " + s[3],
					status(id) + " " + sale(firstRow) + " " + status(second) + " " + sale(saleRow));
		}
		assertTrue(list("delete", OEM, id).isSuccess());
		assertNull(stored(OEM, id));
	}

	@Test
	public void submitPastQuantityRefused() {
		Object id = save(oem(5)).getPkValue();
		// Only 10 − 6 = 4 is still free on the sales row, so an alterqty of 5 is refused. Product
		// status stays blank because the order was saved directly.
		assertEquals(Arrays.asList("下达数量不能超过4"), errors(list("submit", OEM, id)));
		assertEquals("A 6/0", status(id) + " " + sale(saleRow));
	}

	@Test
	public void inventoryReportStatus() {
		DynamicObject o = save(oem(4));
		// With alterqty 4, deliverableqty 0 gives product status "C", a partial 2 gives "D", and
		// the full 4 gives "E".
		for (Object[] c : new Object[][] { { 0, "C" }, { 2, "D" }, { 4, "E" } }) {
			o.getDynamicObjectCollection("itementry").get(0).set("deliverableqty", c[0]);
			assertTrue(edit("inventoryreport", o).isSuccess());
			assertEquals(c[1], stored(OEM, o.getPkValue()).getString("productstatus"));
		}
	}

	@Test
	public void completeReportSaveAndDelete() {
		DynamicObject o = bill(OEM);
		DynamicObject line = row(o, "itementry", "alterqty", 100, "existstoreqty", 20);
		save(o);
		Object first = edit("save", report(o, line, 30)).getSuccessPkIds().get(0);
		assertEquals("C", stored("bbc_oemcompletereport", first).getString("billstatus"));
		// The line starts at existstoreqty 20, so completing 30 gives completeqty 30 and
		// deliverableqty 20 + 30 = 50, still below alterqty 100.
		assertEquals("30/50 D", oemLine(o));
		Object second = edit("save", report(o, line, 50)).getSuccessPkIds().get(0);
		// Adding 50 more gives 80 complete and 100 deliverable, which is the whole alterqty, so
		// the status becomes "E". The report's totalcompleteqty carries the running 80.
		assertEquals("80/100 E", oemLine(o));
		assertEquals(80, stored("bbc_oemcompletereport", second).getDynamicObjectCollection("itementry").get(0)
				.getBigDecimal("totalcompleteqty").intValue());
		// With deliverable already at alterqty 100, another 1 is refused and nothing changes.
		assertFalse(edit("save", report(o, line, 1)).isSuccess());
		assertEquals("80/100 E", oemLine(o));
		assertTrue(list("delete", "bbc_oemcompletereport", first).isSuccess());
		// Deleting the 30 report takes 30 off both figures: 50/70, and the status goes back to
		// "D".
		assertEquals("50/70 D", oemLine(o));
		// 删除量超过可发货减已发货时不允许
		DynamicObject shipped = stored(OEM, o.getPkValue());
		shipped.getDynamicObjectCollection("itementry").get(0).set("deliveredqty", 30);
		save(shipped);
		// Once 30 has been delivered, deleting the 50 report would need 50 ≤ 70 − 30 = 40, so it
		// is refused and both the report and the line stay as they were.
		assertEquals(Arrays.asList("需满足本次完工数量小于等于OEM订单的累计可发货数量-累计已发货数量才允许删除"),
				errors(list("delete", "bbc_oemcompletereport", second)));
		assertNotNull(stored("bbc_oemcompletereport", second));
		assertEquals("50/70 D", oemLine(o));
	}

	/**
	 * Builds an unsaved complete report with one row that points at the OEM order and the given
	 * line, completing qty units.
	 */
	private static DynamicObject report(DynamicObject o, DynamicObject line, int qty) {
		DynamicObject r = bill("bbc_oemcompletereport", "sourcebillid", o.getPkValue().toString());
		row(r, "itementry", "sourceentryid", line.getPkValue().toString(), "nowcompleteqty", qty);
		return r;
	}

	private static String oemLine(DynamicObject o) {
		DynamicObject s = stored(OEM, o.getPkValue());
		DynamicObject l = s.getDynamicObjectCollection("itementry").get(0);
		return l.getBigDecimal("completeqty").intValue() + "/" + l.getBigDecimal("deliverableqty").intValue() + " "
				+ s.getString("productstatus");
	}
}
