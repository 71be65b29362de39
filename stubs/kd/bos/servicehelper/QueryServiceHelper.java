// Stand-in of the host platform: flat query rows over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	/** One row per matching bill, or per row of its entry when entry fields are selected; property names as selected, references as ids. */
	public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
		DynamicObjectType billType = Metadata.get(entity);
		DynamicObjectType rowType = new DynamicObjectType(billType.getName());
		List<String> fields = new ArrayList<>();
		String entry = null;
		// Each selected field is used whole as the row's property name; this stub does not split
		// off an "as" alias, which the platform's query selectors accept.
		for (String f : selector.split(",")) {
			f = f.trim();
			if (f.isEmpty()) continue;
			fields.add(f);
			rowType.addProperty(new DynamicProperty(f, Kind.ANY, null, null, null));
			int dot = f.indexOf('.');
			DynamicProperty p = billType.prop(dot > 0 ? f.substring(0, dot) : f);
			if (dot > 0 && p != null && p.getKind() == Kind.ENTRY) entry = p.getName();
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
		for (DynamicObject bill : Store.all(entity)) {
			if (!QFilter.testAll(bill, filters)) continue;
			List<DynamicObject> sources = new ArrayList<>();
			if (entry == null) sources.add(bill);
			else sources.addAll(bill.getDynamicObjectCollection(entry));
			for (DynamicObject source : sources) {
				DynamicObject row = rows.addNew();
				for (String f : fields) {
					boolean onRow = entry != null && f.toLowerCase().startsWith(entry.toLowerCase() + ".");
					List<Object> v = QFilter.values(onRow ? source : bill, f);
					row.set(f, v.isEmpty() ? null : v.get(0));
				}
			}
		}
		return rows;
	}

	public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selector, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return BusinessDataServiceHelper.load(entity, "id", filters).length > 0;
	}

	public static boolean exists(String entity, Object pk) {
		return Store.get(entity, pk) != null;
	}
}
