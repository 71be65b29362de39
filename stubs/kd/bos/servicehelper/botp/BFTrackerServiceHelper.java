// Stand-in of the host platform: the tracking of pushed bills, read from stored bills that name their source.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {
	/** True when a stored bill of another entity names this bill as its source, on its header or on an entry row. */
	public static boolean isPush(String entity, Long id) {
		for (String other : Store.entities()) {
			if (other.equalsIgnoreCase(entity)) continue;
			for (DynamicObject bill : Store.all(other)) {
				if (namesSource(bill, id)) return true;
				for (DynamicProperty p : bill.getDynamicObjectType().getProperties()) {
					if (p.getKind() != Kind.ENTRY) continue;
					for (DynamicObject row : bill.getDynamicObjectCollection(p.getName())) {
						if (namesSource(row, id)) return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean namesSource(DynamicObject data, Long id) {
		for (String field : new String[] { "sourcebillid", "srcbillid" }) {
			if (data.getDynamicObjectType().getProperties().get(field) != null
					&& id != null && String.valueOf(id).equals(String.valueOf(data.getRaw(field)))) return true;
		}
		return false;
	}
}
