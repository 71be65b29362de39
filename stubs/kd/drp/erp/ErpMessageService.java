// Stand-in of the downstream ERP: keeps the sale orders it received as erp_saleorder records in the store and answers each message from them.
package kd.drp.erp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ErpMessageService {

	/** The answer: success, and the reason when refused. */
	public Map<String, Object> handleMessage(String type, Map<String, Object> data) {
		if ("WDH_SALEORDER_SYNC".equals(type)) {
			return receive(data);
		}
		if ("WDH_SALEORDER_CANCELSYNC".equals(type)) {
			DynamicObject held = held(data.get("id"));
			if (held == null) {
				return answer("the downstream ERP never received order " + data.get("id") + ", nothing to cancel");
			}
			held.set("status", "cancelled");
			SaveServiceHelper.save(new DynamicObject[] { held });
			return answer(null);
		}
		if ("WDH_SALEORDER_CONFIRMALTER".equals(type)) {
			List<?> ids = (List<?>) data.get("orderids");
			DynamicObject[] orders = new DynamicObject[ids.size()];
			for (int i = 0; i < orders.length; i++) {
				orders[i] = held(ids.get(i));
				if (orders[i] == null) {
					return answer("the downstream ERP never received order " + ids.get(i) + ", cannot confirm its change");
				}
				orders[i].set("changes", orders[i].getInt("changes") + 1);
			}
			SaveServiceHelper.save(orders);
			return answer(null);
		}
		return answer("unknown message " + type);
	}

	/** Refuses an order without a customer or without open rows; a resent order replaces what was kept. */
	private Map<String, Object> receive(Map<String, Object> data) {
		if (((Number) data.get("customer")).longValue() == 0L) {
			return answer("order " + data.get("billno") + " has no customer");
		}
		if (((List<?>) data.get("rows")).isEmpty()) {
			return answer("order " + data.get("billno") + " has no open rows");
		}
		DynamicObject[] kept = BusinessDataServiceHelper.load("erp_saleorder", "id", new QFilter("orderid", "=", data.get("id")).toArray());
		DynamicObject order = kept.length > 0 ? kept[0] : BusinessDataServiceHelper.newDynamicObject("erp_saleorder");
		order.set("orderid", data.get("id"));
		order.set("billno", data.get("billno"));
		order.set("customer", data.get("customer"));
		order.set("rows", String.valueOf(data.get("rows")));
		order.set("status", "received");
		SaveServiceHelper.save(new DynamicObject[] { order });
		return answer(null);
	}

	private DynamicObject held(Object orderId) {
		DynamicObject[] kept = BusinessDataServiceHelper.load("erp_saleorder", "id",
				new QFilter("orderid", "=", orderId).and("status", "=", "received").toArray());
		return kept.length > 0 ? kept[0] : null;
	}

	private Map<String, Object> answer(String refusal) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", refusal == null);
		answer.put("message", refusal);
		return answer;
	}
}
