// Stand-in of the host platform: a filter on stored bills; a field path may go through references and into entries.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class QFilter {
	private final List<Object[]> conditions = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		conditions.add(new Object[] { property, cp, value });
	}

	public QFilter and(String property, String cp, Object value) {
		conditions.add(new Object[] { property, cp, value });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** True when every condition holds; a condition on entry fields holds when one row satisfies it. */
	public boolean test(DynamicObject obj) {
		for (Object[] c : conditions) {
			boolean hit = false;
			for (Object v : values(obj, (String) c[0])) {
				if (matches(v, ((String) c[1]).trim().toLowerCase(), c[2])) {
					hit = true;
					break;
				}
			}
			if (!hit) return false;
		}
		return true;
	}

	public static boolean testAll(DynamicObject obj, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(obj)) return false;
			}
		}
		return true;
	}

	private static boolean matches(Object v, String cp, Object value) {
		switch (cp) {
		case "=": return Values.eq(v, value);
		case "!=":
		case "<>": return !Values.eq(v, value);
		case "in": return Values.in(v, value);
		}
		Integer c = Values.compare(v, value);
		if (c == null) return false;
		switch (cp) {
		case ">": return c > 0;
		case ">=": return c >= 0;
		case "<": return c < 0;
		case "<=": return c <= 0;
		}
		throw new IllegalArgumentException("unsupported compare: " + cp);
	}

	/** The values a field path reaches from an object: through references, into every row of an entry; a path ending on a reference gives its id. */
	public static List<Object> values(DynamicObject obj, String path) {
		String[] parts = path.toLowerCase().split("\\.");
		List<Object> current = Collections.singletonList(obj);
		for (int i = 0; i < parts.length; i++) {
			List<Object> next = new ArrayList<>();
			boolean last = i == parts.length - 1;
			for (Object o : current) {
				if (!(o instanceof DynamicObject)) {
					// the id a reference holds, taken as it is
					if ("id".equals(parts[i])) next.add(o);
					continue;
				}
				DynamicObject d = (DynamicObject) o;
				DynamicObjectType t = d.getDynamicObjectType();
				DynamicProperty p = t.prop(parts[i]);
				if (p == null && i == 0 && parts.length > 1 && parts[0].equals(t.entryName)) {
					next.add(d);
					continue;
				}
				if (p == null && t.prop(path) != null) {
					return Collections.singletonList(d.getRaw(path));
				}
				if (p == null) {
					next.add(d.get(parts[i]));
				} else if (p.getKind() == Kind.ENTRY) {
					next.addAll((DynamicObjectCollection) d.getRaw(p.getName()));
				} else if (p.getKind() == Kind.REF && !last) {
					if (i == parts.length - 2 && "id".equals(parts[i + 1])) {
						next.add(d.getRaw(p.getName()));
					} else {
						next.add(Store.get(p.getRefEntity(), d.getRaw(p.getName())));
					}
				} else {
					next.add(d.getRaw(p.getName()));
				}
			}
			current = next;
		}
		return current;
	}
}
