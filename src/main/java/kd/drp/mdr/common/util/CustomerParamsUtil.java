/*
 * Queries an owner's mdr_customer_params records with the fields the caller names; the result is a
 * plain query collection, not loaded entities.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CustomerParamsUtil {

	/**
	 * <p>渠道参数中的操作时间配置，每行一条分录
	 * @param fields 查询字段，如 timeentity.isuse
	 */
	public static DynamicObjectCollection getTimeEntity(Object ownerId, String fields) {
		return QueryServiceHelper.query("mdr_customer_params", fields, new QFilter("owner", "=", ownerId).toArray());
	}
}
