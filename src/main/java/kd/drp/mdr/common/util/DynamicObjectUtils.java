/*
 * DynamicObject helpers: a test for an unsaved record and reading a reference field's key through
 * its name with _id appended.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class DynamicObjectUtils {

	/**
	 * <p>是否新建：主键为空或0，或尚未保存
	 */
	public static boolean isNewCreate(DynamicObject obj) {
		Object pk = obj.getPkValue();
		// The evaluation order matters, because the database is queried only when the key is
		// present and not 0.
		return pk == null || "0".equals(pk.toString())
				|| !QueryServiceHelper.exists(obj.getDataEntityType().getName(), pk);
	}

	/**
	 * <p>引用字段的主键
	 */
	public static Object getPkId(DynamicObject obj, String refField) {
		return obj.get(refField + "_id");
	}
}
