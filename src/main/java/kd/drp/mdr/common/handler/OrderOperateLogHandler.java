/*
 * Writes one operation log record per call to mdr_order_operatelog and saves it right away. The
 * record links the order by primary key, entity name and bill number, and stores the operation
 * key, the current user, the current time and the remark.
 */
package kd.drp.mdr.common.handler;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.util.UserUtil;

/**
 * <p>订单操作记录 mdr_order_operatelog
 */
public class OrderOperateLogHandler {

	public static void save(DynamicObject order, String opKey) {
		// The remark defaults to an empty string.
		save(order, opKey, "");
	}

	public static void save(DynamicObject order, String opKey, String remark) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mdr_order_operatelog");
		log.set("bill", order.getPkValue());
		log.set("billentity", order.getDataEntityType().getName());
		log.set("billno", order.getString("billno"));
		log.set("operation", opKey);
		log.set("operator", UserUtil.getUserID());
		log.set("operatetime", new Date());
		log.set("remark", remark);
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
}
