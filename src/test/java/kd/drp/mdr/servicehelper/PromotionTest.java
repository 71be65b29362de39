/*
 * Checks promotion service rules. Deleting a sale order from a list removes its dpm_execution rows
 * and logs the delete. Limit checks and executions run against one mdr_limit row with limitqty 10
 * and usedqty 4, leaving 6. Cached executions are linked to orders, and orders carrying gift-bag
 * policies can be looked up. The first order() call in a test creates the limit row and keeps its
 * id in limitEntry. JUnit 4 makes a new instance per test method, so each test gets its own limit
 * row, which usedQty() reads.
 */
package kd.drp.mdr.servicehelper;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpa.common.algorithm.SaleOrderAlgorithm;
import kd.drp.dpa.opplugin.OpTestBase;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

public class PromotionTest extends OpTestBase {

	@Test
	public void deleteRemovesOrdersWithTheirExecutionsAndLogs() {
		Object gone = seed("bbc_saleorder", "billno", "XSDD1").getPkValue();
		Object kept = seed("bbc_saleorder", "billno", "XSDD2").getPkValue();
		seed("dpm_execution", "order", gone);
		seed("dpm_execution", "order", kept);
		OperationResult result = list("delete", "bbc_saleorder", gone);
		// Only the deleted order's id may succeed. The message prints the errors if it does not.
		assertEquals(errors(result).toString(), Collections.singletonList(gone), result.getSuccessPkIds());
		assertNull(stored("bbc_saleorder", gone));
		assertFalse(QueryServiceHelper.exists("dpm_execution", new QFilter("order", "=", gone).toArray()));
		assertTrue(QueryServiceHelper.exists("dpm_execution", new QFilter("order", "=", kept).toArray()));
		// A single log row is expected, recording bill id, bill number and operation of the
		// deleted order.
		DynamicObject log = QueryServiceHelper.queryOne("mdr_order_operatelog", "bill,billno,operation", null);
		assertEquals(gone, log.getLong("bill"));
		assertEquals("XSDD1", log.getString("billno"));
		assertEquals("delete", log.getString("operation"));
	}

	/** 限定剩余 6（10-4），订单行与赠品行合计比较 */
	private Object limitEntry;

	/**
	 * Each call seeds a new item named Tea. The first two rows, ordered and present (gift), count
	 * against limitEntry. The third row of 100 has no limit entry, and the passing check below
	 * shows it does not count.
	 */
	private DynamicObject order(Object id, int qty, int presentQty) {
		Object item = seed("mdr_item_info", "name", "Tea").getPkValue();
		if (limitEntry == null) {
			DynamicObject limit = bill("mdr_limit");
			DynamicObject row = row(limit, "entryentity", "limitqty", 10, "usedqty", 4);
			save(limit);
			limitEntry = row.getPkValue();
		}
		DynamicObject order = bill("bbc_saleorder", "id", id);
		row(order, "itementry", "item", item, "baseqty", qty, "limitentryid", limitEntry);
		row(order, "itementry", "item", item, "baseqty", presentQty, "ispresent", true, "limitentryid", limitEntry);
		row(order, "itementry", "item", item, "baseqty", 100);
		return order;
	}

	private BigDecimal usedQty() {
		return stored("mdr_limit_entry", limitEntry).getBigDecimal("usedqty");
	}

	@Test
	public void limitCheckPassesWithinLeftAndFailsPastIt() {
		// 3+3=6 equals the 6 left and passes, while 3+4=7 fails. The failed entry still reports 6
		// left.
		assertTrue(PromotionServiceHelper.validateLimitRule(promotion(order(1L, 3, 3)), false).isSuccessExecuteLimit());
		LimitResult result = PromotionServiceHelper.validateLimitRule(promotion(order(2L, 3, 4)), false);
		assertFalse(result.isSuccessExecuteLimit());
		LimitResultEntry entry = result.getLimitResultEntries().get(limitEntry);
		assertFalse(entry.getExecuteResult());
		assertEquals("Tea", entry.getItemName());
		assertEquals(0, entry.getLeftLimitQty().compareTo(new BigDecimal(6)));
	}

	@Test
	public void executeTakesAndRecordsRollbackGivesBackFailedTakesNothing() {
		// The first order takes 2+2=4 and the second would need 2+1=3.
		DynamicObject first = order(1L, 2, 2), second = order(2L, 2, 1);
		assertTrue(PromotionServiceHelper.executeLimitRule(1L, promotion(first), false).isSuccessExecuteLimit());
		// 4+4=8 used after the first order, recorded as qty 4 against order 1.
		assertEquals(0, usedQty().compareTo(new BigDecimal(8)));
		DynamicObject record = QueryServiceHelper.queryOne("mdr_limit_record", "order,limitentry,qty", null);
		assertEquals(1L, record.getLong("order"));
		assertEquals(0, record.getBigDecimal("qty").compareTo(new BigDecimal(4)));
		// 批量中后一张失败：不扣减，前面订单占用的退回（SaleOrderSavePlugin.executeLimit 的做法）
		assertFalse(PromotionServiceHelper.executeLimitRule(2L, promotion(second), false).isSuccessExecuteLimit());
		assertEquals(0, usedQty().compareTo(new BigDecimal(8)));
		// Rolling back order 2, which took nothing, changes nothing. Rolling back order 1 returns
		// its 4 and removes its record.
		PromotionServiceHelper.rollbackLimit(2L, false);
		assertEquals(0, usedQty().compareTo(new BigDecimal(8)));
		PromotionServiceHelper.rollbackLimit(1L, false);
		assertEquals(0, usedQty().compareTo(new BigDecimal(4)));
		assertFalse(QueryServiceHelper.exists("mdr_limit_record", (QFilter[]) null));
	}

	private static PromotionOrder promotion(DynamicObject order) {
		return new SaleOrderAlgorithm(order, null, null).buildPromotionOrderWithPresent();
	}

	@Test
	public void cachedExecutionsJoinOrderAndGiftBagOrdersAreFound() {
		// One gift-bag policy and one plain policy; k1 and k3 use the gift bag.
		Object bag = seed("dpm_policy", "policytype", PromotionServiceHelper.POLICYTYPE_PRESENTBAG).getPkValue();
		Object plain = seed("dpm_policy", "policytype", "").getPkValue();
		seed("dpm_execution", "cachekey", "k1", "policy", bag);
		seed("dpm_execution", "cachekey", "k2", "policy", plain);
		seed("dpm_execution", "cachekey", "k3", "policy", bag);
		// k1 goes to order 1 and k2 to order 2. k3 stays unlinked to any order.
		PromotionServiceHelper.savePromotionExecution("k1", 1L);
		PromotionServiceHelper.savePromotionExecution("k2", 2L);
		assertEquals(1, QueryServiceHelper.query("dpm_execution", "id", new QFilter("order", "=", 1L).toArray()).size());
		// Of orders 1, 2 and 3, only order 1 has an execution with the gift-bag policy, since
		// order 2's is plain and order 3 has none.
		assertEquals(Collections.singleton(1L),
				PromotionServiceHelper.getAddPresentBagOrders(new HashSet<>(Arrays.asList(1L, 2L, 3L))));
	}
}
