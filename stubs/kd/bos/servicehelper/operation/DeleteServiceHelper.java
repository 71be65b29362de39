// Stand-in of the host platform: removes bills from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

	public static int delete(String entity, QFilter[] filters) {
		int count = 0;
		for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", filters)) {
			if (Store.delete(entity, bill.getPkValue())) count++;
		}
		return count;
	}
}
