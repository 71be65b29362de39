/*
 * Records snapshots of a sales order in mdr_saleorder_version and compares the current order with
 * them. saveVersion acts only on save and submit, with saveworkflow stored as submit. It copies
 * the amount fields and each entry's row fields into a new numbered version. isChangedSinceVersion
 * takes the highest-numbered version for one operation and compares amounts, entry count and each
 * row by position. Both sides share the two field arrays, so a field added to one is written and
 * compared alike.
 */
package kd.drp.mdr.common.strategy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.util.DynamicObjectUtils;

/**
 * <p>订单历史版本 mdr_saleorder_version：保存、提交时记录订单金额与明细
 */
public class OrderVersionStrategyFactory {

	public static final String ENTITY = "mdr_saleorder_version";

	/** 版本记录并比较的表头金额与分录字段 */
	public static final String[] AMOUNT_FIELDS = { "totalorderamount", "usedrebate" };

	public static final String[] ROW_FIELDS = { "item_id", "unit_id", "qty", "price", "orderamount" };

	/**
	 * <p>保存订单历史版本
	 */
	public static void saveVersion(DynamicObject order, String opKey) {
		// 工作流提交按提交记录版本
		if ("saveworkflow".equals(opKey)) {
			opKey = "submit";
		}
		if (!"save".equals(opKey) && !"submit".equals(opKey)) {
			return;
		}
		// 保存及新订单提交时先存订单，新订单及新分录取得ID，版本及占用据此关联
		if ("save".equals(opKey) || DynamicObjectUtils.isNewCreate(order)) {
			// A submit of an existing order skips this save, so the snapshot reflects the
			// in-memory order rather than what is stored.
			SaveServiceHelper.save(new DynamicObject[] { order });
		}
		QFilter filter = new QFilter("order", "=", order.getPkValue());
		DynamicObject version = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		version.set("order", order.getPkValue());
		version.set("operation", opKey);
		// The number counts every existing version of the order, whatever the operation, plus one:
		// two earlier versions make this one version 3.
		version.set("version", QueryServiceHelper.query(ENTITY, "id", filter.toArray()).size() + 1);
		version.set("versiontime", new Date());
		for (String field : AMOUNT_FIELDS) {
			version.set(field, order.get(field));
		}
		DynamicObjectCollection rows = version.getDynamicObjectCollection("itementry");
		for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
			DynamicObject row = rows.addNew();
			for (String field : ROW_FIELDS) {
				row.set(field, entry.get(field));
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { version });
	}

	/**
	 * <p>订单金额或明细与该操作最近一次保存的版本是否不同，没有该版本时为false
	 */
	public static boolean isChangedSinceVersion(DynamicObject order, String opKey) {
		QFilter filter = new QFilter("order", "=", order.getPkValue()).and("operation", "=", opKey);
		DynamicObject last = null;
		for (DynamicObject version : BusinessDataServiceHelper.load(ENTITY, "id", filter.toArray())) {
			// Keeps the highest version number among this operation's versions; on a tie the first
			// one loaded is kept.
			if (last == null || version.getInt("version") > last.getInt("version")) {
				last = version;
			}
		}
		if (last == null) {
			return false;
		}
		DynamicObjectCollection rows = order.getDynamicObjectCollection("itementry");
		DynamicObjectCollection versionRows = last.getDynamicObjectCollection("itementry");
		// Rows are compared by position, so reordering the same entries counts as a change.
		if (!isSame(order, last, AMOUNT_FIELDS) || rows.size() != versionRows.size()) {
			return true;
		}
		for (int i = 0; i < rows.size(); i++) {
			if (!isSame(rows.get(i), versionRows.get(i), ROW_FIELDS)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSame(DynamicObject obj, DynamicObject version, String[] fields) {
		for (String field : fields) {
			Object value = obj.get(field);
			Object versionValue = version.get(field);
			// BigDecimal values use compareTo, so 10.0 and 10.00 are equal. Other cases, including
			// a BigDecimal against null, use Objects.equals.
			boolean same = value instanceof BigDecimal && versionValue instanceof BigDecimal
					? ((BigDecimal) value).compareTo((BigDecimal) versionValue) == 0
					: Objects.equals(value, versionValue);
			if (!same) {
				return false;
			}
		}
		return true;
	}
}
