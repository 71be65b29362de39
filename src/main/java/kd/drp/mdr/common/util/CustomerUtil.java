/*
 * Looks up the authorization between a supplying owner and a customer in mdr_customer_auth. Both
 * lookups share one owner-and-customer equality filter. isAuthRelation only tests whether such a
 * record exists, while getAuthBizInfo returns one matching record's fields.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>渠道授权：供货渠道对客户的授权记录 mdr_customer_auth
 */
public class CustomerUtil {

	private static final String ENTITY = "mdr_customer_auth";

	private static QFilter[] authFilter(Object ownerId, Object customerId) {
		return new QFilter("owner", "=", ownerId).and("customer", "=", customerId).toArray();
	}

	/**
	 * <p>供货渠道与客户是否有授权关系
	 */
	public static boolean isAuthRelation(Object ownerId, Object customerId) {
		return QueryServiceHelper.exists(ENTITY, authFilter(ownerId, customerId));
	}

	/**
	 * <p>授权业务信息（onlycash 是否仅现款），没有授权返回null
	 */
	public static DynamicObject getAuthBizInfo(Object ownerId, Object customerId) {
		return QueryServiceHelper.queryOne(ENTITY, "id,owner,customer,onlycash", authFilter(ownerId, customerId));
	}
}
