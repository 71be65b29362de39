// Stand-in of the marketplace: keeps the orders it received as market_saleorder records in the store and answers from them.
package kd.drp.market;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MarketOrderService {

	/** Refuses an order without open rows; a resent order replaces what was kept and counts as sent again. */
	public Map<String, Object> receiveOrder(Map<String, Object> data) {
		Map<String, Object> answer = new LinkedHashMap<>();
		if (((List<?>) data.get("rows")).isEmpty()) {
			answer.put("success", false);
			answer.put("message", "the marketplace cannot list order " + data.get("billno") + " without open rows");
			return answer;
		}
		DynamicObject[] kept = BusinessDataServiceHelper.load("market_saleorder", "id", new QFilter("orderid", "=", data.get("id")).toArray());
		DynamicObject order = kept.length > 0 ? kept[0] : BusinessDataServiceHelper.newDynamicObject("market_saleorder");
		order.set("orderid", data.get("id"));
		order.set("billno", data.get("billno"));
		order.set("rows", String.valueOf(data.get("rows")));
		order.set("times", order.getInt("times") + 1);
		SaveServiceHelper.save(new DynamicObject[] { order });
		answer.put("success", true);
		answer.put("message", "received " + order.getInt("times") + " time(s)");
		return answer;
	}
}
