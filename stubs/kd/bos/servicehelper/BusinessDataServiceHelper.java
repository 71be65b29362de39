// Stand-in of the host platform: loads bills from the in-memory store (whole bills; selectors are not needed).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(Metadata.get(entity));
	}

	/**
	 * The selector is ignored and whole bills come back, unlike the platform, which loads only the
	 * selected fields.
	 */
	public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject bill : Store.all(entity)) {
			if (QFilter.testAll(bill, filters)) list.add(bill);
		}
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.get(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String selector) {
		return Store.get(entity, pk);
	}
}
