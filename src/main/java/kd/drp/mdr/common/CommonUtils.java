/*
 * Null-tolerant checks for an empty collection and for whether a DynamicObject's entity type
 * declares a named property.
 */
package kd.drp.mdr.common;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtils {

	/**
	 * <p>集合为空
	 */
	public static boolean isNull(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	/**
	 * <p>对象的实体是否有该属性
	 */
	public static boolean checkPropertyIsExist(DynamicObject obj, String property) {
		return obj.getDynamicObjectType().getProperties().get(property) != null;
	}
}
