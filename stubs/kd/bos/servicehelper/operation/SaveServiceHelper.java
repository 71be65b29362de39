// Stand-in of the host platform: saves bills to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] bills) {
		for (DynamicObject bill : bills) Store.save(bill);
		return bills;
	}

	public static void update(DynamicObject[] bills) {
		save(bills);
	}
}
