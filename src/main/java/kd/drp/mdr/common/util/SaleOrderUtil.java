/*
 * Sales order helpers used around submit, audit and their reversals. Status tests compare flag
 * strings, and the balance helpers set the order's advance-payment hold through BalanceUtil. The
 * rebate helpers pass the IDs of orders with used rebate to the remote rebate service. The store
 * helpers replace the order's stock holds, and change detection compares the order against its
 * latest submit version.
 */
package kd.drp.mdr.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.status.SaleOrderSyncStatus;
import kd.drp.mdr.common.strategy.OrderVersionStrategyFactory;

public class SaleOrderUtil {

	/**
	 * <p>订单状态，不在枚举中的返回null
	 */
	public static SaleOrderStatus getOrderStatus(DynamicObject order) {
		String flag = order.getString("orderstatus");
		for (SaleOrderStatus status : SaleOrderStatus.values()) {
			if (status.getFlagStr().equals(flag)) {
				return status;
			}
		}
		return null;
	}

	/**
	 * <p>订单是否为该状态
	 */
	public static boolean isThisStatus(DynamicObject order, SaleOrderStatus status) {
		// The comparison starts from the enum flag, so a null orderstatus gives false rather than
		// an exception.
		return status.getFlagStr().equals(order.getString("orderstatus"));
	}

	/**
	 * <p>订单是否为该同步状态
	 */
	public static boolean isThisStatus(DynamicObject order, SaleOrderSyncStatus status) {
		return status.getFlagStr().equals(order.getString("sync"));
	}

	/**
	 * <p>预收款占用：账户占用额为订单的 usedbalance
	 */
	public static void handleBalance(DynamicObject order) {
		// hold replaces the previous hold, so calling this again after usedbalance changes adjusts
		// by the difference. Only an increase can fail for lack of usable balance.
		BalanceUtil.hold(order, order.getBigDecimal("usedbalance"));
	}

	/**
	 * <p>释放订单占用的预收款
	 */
	public static void handleBalance4UnSubmit(DynamicObject order) {
		BalanceUtil.hold(order, BigDecimal.ZERO);
	}

	/**
	 * <p>提交后返利账户占用订单的 usedrebate
	 */
	public static void handleRebate4EndSubmit(DynamicObject[] orders) {
		invokeRebateService("handleAccount4SaleOrderSubmit", orders);
	}

	/**
	 * <p>审核后返利占用转为扣减
	 */
	public static void handleRebate4EndAudit(DynamicObject[] orders) {
		invokeRebateService("handleAccount4SaleOrderAudit", orders);
	}

	/**
	 * <p>反审核后退回扣减的返利
	 */
	public static void handleRebate4EndUnAudit(DynamicObject[] orders) {
		invokeRebateService("handleAccount4SaleOrderUnAudit", orders);
	}

	/**
	 * <p>撤销提交后释放返利占用
	 */
	public static void handleRebate4EndUnSubmit(DynamicObject[] orders) {
		invokeRebateService("handleAccount4SaleOrderUnSubmit", orders);
	}

	/**
	 * <p>用到返利的订单，按主键数组（JSON）调用返利服务
	 */
	private static void invokeRebateService(String method, DynamicObject[] orders) {
		JSONArray ids = new JSONArray();
		for (DynamicObject order : orders) {
			// Orders with zero or negative usedrebate are skipped, and no call is made if none
			// remain. The IDs go as one JSON string argument, for example ["101","102"].
			if (order.getBigDecimal("usedrebate").signum() > 0) {
				ids.add(order.getPkValue().toString());
			}
		}
		if (!ids.isEmpty()) {
			DispatchServiceHelper.invokeBizService("drp", "drm", "RebateService", method, new Object[] { ids.toString() });
		}
	}

	/**
	 * <p>占用库存：按各行基本数量占用分录仓库中商品的库存（mdr_store_hold），替换订单原有占用
	 */
	public static void handleStoreForward(DynamicObject order) {
		// Existing holds are deleted first so that repeated calls replace rather than add.
		// Resubmitting an order whose base quantity went from 5 to 3 leaves a single hold of 3.
		handleStoreReverse(order);
		List<DynamicObject> holds = new ArrayList<>();
		for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
			// 组合商品行不占用，由其明细行占用
			if (SaleOrderEntryType.COMBINATION.getFlagStr().equals(entry.getString("entrytype"))) {
				continue;
			}
			DynamicObject hold = BusinessDataServiceHelper.newDynamicObject("mdr_store_hold");
			hold.set("order", order.getPkValue());
			hold.set("entryid", entry.getPkValue());
			hold.set("item", entry.get("item_id"));
			hold.set("warehouse", entry.get("entrywarehouse_id"));
			hold.set("qty", entry.get("baseqty"));
			holds.add(hold);
		}
		// An order with only combination rows saves an empty array, leaving the order with no
		// holds.
		SaveServiceHelper.save(holds.toArray(new DynamicObject[holds.size()]));
	}

	/**
	 * <p>释放库存：删除订单的全部占用
	 */
	public static void handleStoreReverse(DynamicObject order) {
		DeleteServiceHelper.delete("mdr_store_hold", new QFilter("order", "=", order.getPkValue()).toArray());
	}

	/**
	 * <p>订单数据与最近一次提交时的版本是否不同
	 */
	public static boolean isDataChangeWhenDoOperation(DynamicObject order) {
		// Returns false when the order has never been submitted, because there is no submit
		// version to compare against.
		return OrderVersionStrategyFactory.isChangedSinceVersion(order, "submit");
	}
}
