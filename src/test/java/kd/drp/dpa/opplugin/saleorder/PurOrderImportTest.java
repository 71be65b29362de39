/*
 * Checks the purchase-order import of entity dpa_purorder. A blank bill number comes back as a
 * generated number of the form CGDD plus digits. An item number linked to the importing customer
 * through T_MDR_ITEM_CUSTOMERS is pinned to that item's id. A row with a filled number and an
 * unseeded customer comes back equal to what was passed in. The helpers build the nested map shape
 * the importer takes: references as {number: ...} maps, and entry rows under itementry.
 */
package kd.drp.dpa.opplugin.saleorder;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Importer;
import kd.drp.dpa.opplugin.OpTestBase;

/** 采购订单引入 dpa_purorder */
public class PurOrderImportTest extends OpTestBase {

	/**
	 * Pairs up alternating key/value arguments. An odd count throws ArrayIndexOutOfBoundsException
	 * at the last key, and a repeated key keeps the later value.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, Object> row(String billno, String owner, String... items) {
		List<Map<String, Object>> entries = new ArrayList<>();
		for (String item : items) entries.add(map("item", map("number", item)));
		return map("billno", billno, "owner", map("number", owner), "itementry", entries);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> item(Map<String, Object> row, int i) {
		return (Map<String, Object>) ((List<Map<String, Object>>) row.get("itementry")).get(i).get("item");
	}

	@Test
	public void importRows() {
		Object customer = seed("mdr_customer", "number", "C1").getPkValue();
		// Two items share number P1, so the number alone does not single one out. Only the second
		// is linked to customer C1, and the test expects that one's id.
		seed("mdr_item_info", "number", "P1");
		Object tied = seed("mdr_item_info", "number", "P1").getPkValue();
		seed("mdr_item_info", "number", "P2");
		DB.execute(new DBRoute("mdr"), "INSERT INTO T_MDR_ITEM_CUSTOMERS (FID, FBASEDATAID) VALUES (?, ?)",
				new Object[] { tied, customer });

		Map<String, Object> row = Importer.importRow("dpa_purorder", row(" ", "C1", "P1", "P2"));
		assertTrue(row.get("billno").toString().matches("CGDD\\d+"));
		// The P1 reference is expected to gain importprop=id and the linked id. P2 has no customer
		// link, so it stays a bare number.
		assertEquals(map("number", "P1", "importprop", "id", "id", tied), item(row, 0));
		assertEquals(map("number", "P2"), item(row, 1));

		assertEquals(row("PO9", "C9", "P1"), Importer.importRow("dpa_purorder", row("PO9", "C9", "P1")));
	}
}
