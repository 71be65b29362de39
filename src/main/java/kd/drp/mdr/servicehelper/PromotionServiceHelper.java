/*
 * Manages promotion execution records and quantity limits for orders. checkLimit sums the order's
 * lines per limit entry and compares each sum with that entry's remaining quantity.
 * validateLimitRule stops after that check. executeLimitRule goes on, when every checked entry
 * passes, to write one mdr_limit_record per entry and raise the entries' used quantities through
 * addUsedQty. rollbackLimit reads those records back, lowers the used quantities by the same
 * amounts and deletes the records, so the records and usedqty move together.
 */
package kd.drp.mdr.servicehelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 * <p>促销服务
 * <p>限定 mdr_limit（分录 mdr_limit_entry：商品、限定数量、已用数量），订单占用的限定量 mdr_limit_record
 */
public class PromotionServiceHelper {

	/** 促销政策类型：赠品包 */
	public static final String POLICYTYPE_PRESENTBAG = "presentbag";

	/**
	 * <p>缓存中的促销执行记录关联到订单
	 */
	public static void savePromotionExecution(String cacheKey, Object orderId) {
		// Executions are found by the cache key they were created under and pointed at the order.
		// If nothing matches, an empty array is saved.
		DynamicObject[] executions = BusinessDataServiceHelper.load("dpm_execution", "cachekey,order",
				new QFilter("cachekey", "=", cacheKey).toArray());
		for (DynamicObject execution : executions) {
			execution.set("order", orderId);
		}
		SaveServiceHelper.save(executions);
	}

	public static void deletePromotionExecution(Set<Object> orderIds) {
		DeleteServiceHelper.delete("dpm_execution", new QFilter("order", "in", orderIds).toArray());
	}

	/**
	 * <p>执行了赠品包政策的订单
	 */
	public static Set<Object> getAddPresentBagOrders(Set<Object> orderIds) {
		// Order ids are read with getLong, so the returned set holds Long values even if callers
		// pass ids of another type.
		QFilter filter = new QFilter("order", "in", orderIds).and("policy.policytype", "=", POLICYTYPE_PRESENTBAG);
		Set<Object> orders = new HashSet<>();
		for (DynamicObject execution : QueryServiceHelper.query("dpm_execution", "order", filter.toArray())) {
			orders.add(execution.getLong("order"));
		}
		return orders;
	}

	public static LimitResult validateLimitRule(PromotionOrder order, boolean flag) {
		return checkLimit(order, new HashMap<>());
	}

	/**
	 * <p>校验限定量，全部通过时扣减并记录订单占用的数量
	 */
	public static LimitResult executeLimitRule(Object orderId, PromotionOrder order, boolean flag) {
		Map<Object, BigDecimal> qtys = new HashMap<>();
		LimitResult result = checkLimit(order, qtys);
		if (result.isSuccessExecuteLimit()) {
			// Only entries actually found in mdr_limit_entry keep their quantity. A line pointing
			// at an unknown entry is therefore neither recorded nor added to usedqty.
			qtys.keySet().retainAll(result.getLimitResultEntries().keySet());
			DynamicObject[] records = new DynamicObject[qtys.size()];
			int i = 0;
			for (Map.Entry<Object, BigDecimal> entry : qtys.entrySet()) {
				DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mdr_limit_record");
				record.set("order", orderId);
				record.set("limitentry", entry.getKey());
				record.set("qty", entry.getValue());
				records[i++] = record;
			}
			addUsedQty(qtys);
			SaveServiceHelper.save(records);
		}
		return result;
	}

	/**
	 * <p>订单退回占用的限定量
	 */
	public static void rollbackLimit(Object orderId, boolean flag) {
		QFilter[] filters = new QFilter("order", "=", orderId).toArray();
		Map<Object, BigDecimal> qtys = new HashMap<>();
		for (DynamicObject record : QueryServiceHelper.query("mdr_limit_record", "limitentry,qty", filters)) {
			// Several records for the same entry are negated and summed. For example, records of 2
			// and 1 for one entry give -3, so a usedqty of 7 becomes 4.
			qtys.merge(record.getLong("limitentry"), record.getBigDecimal("qty").negate(), BigDecimal::add);
		}
		// An order with no records leaves the limits untouched and skips the delete.
		if (qtys.isEmpty()) {
			return;
		}
		addUsedQty(qtys);
		DeleteServiceHelper.delete("mdr_limit_record", filters);
	}

	/**
	 * <p>按限定分录汇总订单行数量（qtys），与限定剩余数量比较
	 */
	private static LimitResult checkLimit(PromotionOrder order, Map<Object, BigDecimal> qtys) {
		Map<Object, String> itemNames = new HashMap<>();
		for (PromotionOrder.Line line : order.getLines()) {
			// A limit entry id of 0 marks a line that is under no limit.
			if (line.limitEntryId == 0) {
				continue;
			}
			// Lines sharing an entry are added up, and the item name kept is that of the last such
			// line.
			qtys.merge(line.limitEntryId, line.baseQty, BigDecimal::add);
			itemNames.put(line.limitEntryId, line.itemName);
		}
		boolean success = true;
		Map<Object, LimitResultEntry> entries = new HashMap<>();
		for (DynamicObject limitEntry : QueryServiceHelper.query("mdr_limit_entry", "id,limitqty,usedqty",
				new QFilter("id", "in", qtys.keySet()).toArray())) {
			Object id = limitEntry.getLong("id");
			// Example: limitqty 10 and usedqty 7 leave 3. Lines of 2 and 1 sum to 3 and pass;
			// lines of 2 and 2 sum to 4 and fail.
			BigDecimal leftQty = limitEntry.getBigDecimal("limitqty").subtract(limitEntry.getBigDecimal("usedqty"));
			boolean pass = qtys.get(id).compareTo(leftQty) <= 0;
			// Success needs every found entry to pass, but the loop still visits each entry so the
			// result lists all of them.
			success = success && pass;
			entries.put(id, new LimitResultEntry(pass, itemNames.get(id), leftQty));
		}
		return new LimitResult(success, entries);
	}

	/**
	 * <p>限定分录的已用数量加上 qtys（负数为退回）
	 */
	private static void addUsedQty(Map<Object, BigDecimal> qtys) {
		DynamicObject[] limits = BusinessDataServiceHelper.load("mdr_limit", "entryentity.usedqty",
				new QFilter("entryentity.id", "in", qtys.keySet()).toArray());
		for (DynamicObject limit : limits) {
			for (DynamicObject limitEntry : limit.getDynamicObjectCollection("entryentity")) {
				// Whole limits are loaded, so their entries that are not in qtys are skipped here
				// and keep their value.
				BigDecimal qty = qtys.get(limitEntry.getPkValue());
				if (qty != null) {
					limitEntry.set("usedqty", limitEntry.getBigDecimal("usedqty").add(qty));
				}
			}
		}
		SaveServiceHelper.save(limits);
	}
}
