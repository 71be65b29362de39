/*
 * Runs a single-record query whose filters are one equality test per map entry, so every entry's
 * property must equal its value.
 */
package kd.drp.mdr.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMUtil {

	/**
	 * <p>按属性值查询一条记录，没有则返回null
	 * @param params 属性 -> 值，全部相等
	 */
	public static DynamicObject queryOneByPro(String entity, String selector, Map<String, Object> params) {
		// An empty map gives an empty filter array.
		List<QFilter> filters = new ArrayList<>(params.size());
		for (Map.Entry<String, Object> param : params.entrySet()) {
			filters.add(new QFilter(param.getKey(), "=", param.getValue()));
		}
		return QueryServiceHelper.queryOne(entity, selector, filters.toArray(new QFilter[filters.size()]));
	}
}
