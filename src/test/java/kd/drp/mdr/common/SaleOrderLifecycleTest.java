/*
 * Checks two sale order rules. Saved versions decide whether an order differs from its last
 * submit, and stock holds follow the order's entry rows. order() builds an unsaved bbc_saleorder
 * with items 501 and 502 in warehouse 601, whose row amounts 20+10 make the total of 30.
 */
package kd.drp.mdr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.drp.dpa.opplugin.OpTestBase;
import kd.drp.mdr.common.strategy.OrderVersionStrategyFactory;
import kd.drp.mdr.common.util.SaleOrderUtil;

/**
 * 销售订单生命周期规则：历史版本、库存占用
 */
public class SaleOrderLifecycleTest extends OpTestBase {

	private static DynamicObject order() {
		DynamicObject order = bill("bbc_saleorder", "totalorderamount", 30);
		row(order, "itementry", "item", 501, "qty", 2, "baseqty", 2, "price", 10, "orderamount", 20, "entrywarehouse", 601);
		row(order, "itementry", "item", 502, "qty", 1, "baseqty", 1, "price", 10, "orderamount", 10, "entrywarehouse", 601);
		return order;
	}

	@Test
	public void versionOfLastSubmitTellsWhetherTheOrderChanged() {
		DynamicObject order = order();
		// Saving a version on "save" is expected to give the order a positive id. With only that
		// version, the order is not reported as changed.
		OrderVersionStrategyFactory.saveVersion(order, "save");
		assertTrue((Long) order.getPkValue() > 0);
		assertFalse(SaleOrderUtil.isDataChangeWhenDoOperation(order));
		OrderVersionStrategyFactory.saveVersion(order, "audit");
		OrderVersionStrategyFactory.saveVersion(order, "submit");
		// Three saveVersion calls leave two version rows, the later one numbered 2, so one of the
		// three operations stores no version.
		List<DynamicObject> versions = Store.all("mdr_saleorder_version");
		assertEquals(2, versions.size());
		assertEquals(2, versions.get(1).getInt("version"));
		assertFalse(SaleOrderUtil.isDataChangeWhenDoOperation(stored("bbc_saleorder", order.getPkValue())));

		order.getDynamicObjectCollection("itementry").get(1).set("qty", 3);
		assertTrue(SaleOrderUtil.isDataChangeWhenDoOperation(order));
		// Restoring qty as 1.00 must compare equal to the earlier 1, so only the total of 31 marks
		// this change.
		order.getDynamicObjectCollection("itementry").get(1).set("qty", new BigDecimal("1.00"));
		order.set("totalorderamount", 31);
		assertTrue(SaleOrderUtil.isDataChangeWhenDoOperation(order));
	}

	@Test
	public void stockHoldIsReplacedAndReleased() {
		DynamicObject order = save(order());
		// The added row has entrytype B and no warehouse. Two holds for three rows means this row
		// gets none.
		row(order, "itementry", "item", 503, "qty", 1, "baseqty", 1, "entrytype", "B");
		SaleOrderUtil.handleStoreForward(order);
		order.getDynamicObjectCollection("itementry").get(0).set("baseqty", 5);
		SaleOrderUtil.handleStoreForward(order);
		List<DynamicObject> holds = Store.all("mdr_store_hold");
		// Two holds after two calls shows the second call replaces the first call's holds instead
		// of adding to them, with the first row's hold now at qty 5.
		assertEquals(2, holds.size());
		assertEquals(0, new BigDecimal(5).compareTo(holds.get(0).getBigDecimal("qty")));
		assertEquals(601L, holds.get(0).get("warehouse_id"));
		SaleOrderUtil.handleStoreReverse(order);
		assertTrue(Store.all("mdr_store_hold").isEmpty());
	}
}
