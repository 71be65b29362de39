/*
 * Pushes sale orders to downstream systems and records the outcome on the order. SynSaleOrder and
 * CancelSynOrder go through the message service and wait for the reply, then write the order's
 * sync flag. SynSaleOrderToJD calls the market business service directly and writes nothing back.
 * Both sending paths build their payload with getOrderData, so they share the header fields and
 * the rule for which rows are sent.
 */
package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.message.send.MessageSendService;
import kd.drp.mdr.common.message.send.model.MessageResponse;
import kd.drp.mdr.common.message.send.model.MsgTypeEnum;
import kd.drp.mdr.common.model.SynResult;
import kd.drp.mdr.common.status.SaleOrderSyncStatus;

public class SynSaleOrderUtil {

	/** 电商平台订单的业务类型 */
	private static final String BIZTYPE_MARKET = "market";

	/**
	 * <p>同步订单至EAS，同步状态记为已同步或同步失败
	 */
	public static SynResult SynSaleOrder(DynamicObject order) {
		MessageResponse response = MessageSendService.sendMessageAndWaitComplete(MsgTypeEnum.WDH_SALEORDER_SYNC, getOrderData(order), null, RequestContext.get());
		// The order is saved whether the send succeeded or not, so a failure is stored as the
		// failed flag rather than leaving the old value in place.
		order.set("sync", (response.isSuccess() ? SaleOrderSyncStatus.SYNCED : SaleOrderSyncStatus.SYNC_FAILED).getFlagStr());
		SaveServiceHelper.save(new DynamicObject[] { order });
		return new SynResult(response.isSuccess(), response.getErrorMessage());
	}

	/**
	 * <p>同步订单至京东，非京东订单返回null
	 */
	public static SynResult SynSaleOrderToJD(DynamicObject order) {
		// Only orders whose biztype is exactly "market" are sent. Any other value, including null,
		// returns null instead of a result, so callers must check for it.
		if (!BIZTYPE_MARKET.equals(order.getString("biztype"))) {
			return null;
		}
		Map<?, ?> answer = (Map<?, ?>) DispatchServiceHelper.invokeBizService("drp", "market", "OrderService", "receiveOrder", getOrderData(order));
		// Success needs the answer's success entry to be Boolean.TRUE. A missing entry or the
		// string "true" counts as failure.
		return new SynResult(Boolean.TRUE.equals(answer.get("success")), (String) answer.get("message"));
	}

	/**
	 * <p>取消同步，成功后订单回到待同步
	 */
	public static SynResult CancelSynOrder(Object orderId) {
		Map<String, Object> data = new HashMap<>();
		data.put("id", orderId);
		MessageResponse response = MessageSendService.sendMessageAndWaitComplete(MsgTypeEnum.WDH_SALEORDER_CANCELSYNC, data, null, RequestContext.get());
		// On failure the order is not reloaded or saved, so its sync flag keeps whatever value it
		// had.
		if (response.isSuccess()) {
			DynamicObject order = BusinessDataServiceHelper.loadSingle(orderId, "bbc_saleorder");
			order.set("sync", SaleOrderSyncStatus.NOT_SYNC.getFlagStr());
			SaveServiceHelper.save(new DynamicObject[] { order });
		}
		return new SynResult(response.isSuccess(), response.getErrorMessage());
	}

	/**
	 * <p>发送的订单数据：单号、客户与未关闭的分录（商品、数量）
	 */
	private static Map<String, Object> getOrderData(DynamicObject order) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", order.getPkValue());
		data.put("billno", order.getString("billno"));
		data.put("customer", order.getLong("customer_id"));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject entry : order.getDynamicObjectCollection("itementry")) {
			// Rows whose close status is "0" are skipped; the order tests treat "0" as closed. An
			// order whose rows are all closed is sent with an empty rows list.
			if ("0".equals(entry.getString("entryclosestatus"))) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("item", entry.getLong("item_id"));
			row.put("qty", entry.getBigDecimal("qty"));
			rows.add(row);
		}
		data.put("rows", rows);
		return data;
	}
}
