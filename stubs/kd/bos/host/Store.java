// Stand-in of the host platform: the in-memory store of bills. It keeps copies and gives copies.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

public final class Store {
	private static Map<String, Map<Long, DynamicObject>> data = new LinkedHashMap<>();
	/** One sequence for the ids of every bill and row, kept above every id seen. */
	private static long seq;

	private Store() {}

	public static synchronized void reset() {
		data = new LinkedHashMap<>();
		seq = 0;
	}

	public static synchronized Object snapshot() {
		return new Object[] { copyOf(data), seq };
	}

	public static synchronized void restore(Object snapshot) {
		Object[] s = (Object[]) snapshot;
		@SuppressWarnings("unchecked")
		Map<String, Map<Long, DynamicObject>> d = (Map<String, Map<Long, DynamicObject>>) s[0];
		data = copyOf(d);
		seq = (Long) s[1];
	}

	private static Map<String, Map<Long, DynamicObject>> copyOf(Map<String, Map<Long, DynamicObject>> d) {
		Map<String, Map<Long, DynamicObject>> c = new LinkedHashMap<>();
		for (Map.Entry<String, Map<Long, DynamicObject>> e : d.entrySet()) {
			Map<Long, DynamicObject> bills = new LinkedHashMap<>();
			for (Map.Entry<Long, DynamicObject> b : e.getValue().entrySet()) bills.put(b.getKey(), b.getValue().copy());
			c.put(e.getKey(), bills);
		}
		return c;
	}

	/** The entities that have stored bills. */
	public static synchronized List<String> entities() {
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, Map<Long, DynamicObject>> e : data.entrySet()) {
			if (!e.getValue().isEmpty()) names.add(e.getKey());
		}
		return names;
	}

	/** Copies of the stored bills of an entity; for the rows of an entry declared as an entity, the rows with their bill. */
	public static synchronized List<DynamicObject> all(String entity) {
		DynamicObjectType type = Metadata.get(entity);
		List<DynamicObject> list = new ArrayList<>();
		if (type.ownerEntity != null) {
			for (DynamicObject bill : bills(type.ownerEntity).values()) {
				for (DynamicObject row : bill.getDynamicObjectCollection(type.entryName)) {
					DynamicObject r = new DynamicObject(type);
					for (DynamicProperty p : row.getDynamicObjectType().getProperties()) {
						if (p.getKind() != Kind.ENTRY) r.set(p.getName(), row.getRaw(p.getName()));
					}
					r.set(type.parentField, bill.getPkValue());
					list.add(r);
				}
			}
			return list;
		}
		for (DynamicObject bill : bills(type.getName()).values()) list.add(bill.copy());
		return list;
	}

	/** A copy of the stored bill, or null. */
	public static synchronized DynamicObject get(String entity, Object id) {
		Long key = Values.toLong(id);
		if (key == null || key == 0L) return null;
		DynamicObjectType type = Metadata.get(entity);
		if (type.ownerEntity != null) {
			for (DynamicObject r : all(entity)) {
				if (key.equals(r.getPkValue())) return r;
			}
			return null;
		}
		DynamicObject bill = bills(type.getName()).get(key);
		return bill == null ? null : bill.copy();
	}

	/** Gives new bills and rows their ids, on the object itself, and keeps a copy. */
	public static synchronized void save(DynamicObject bill) {
		DynamicObjectType type = bill.getDataEntityType();
		if (type.ownerEntity != null || type.entryName != null) {
			throw new IllegalArgumentException("only whole bills are saved: " + type.getName());
		}
		giveIds(bill);
		bills(type.getName()).put((Long) bill.getPkValue(), bill.copy());
	}

	private static void giveIds(DynamicObject obj) {
		Long id = Values.toLong(obj.getPkValue());
		if (id == null || id == 0L) obj.set("id", ++seq);
		else seq = Math.max(seq, id);
		for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
			if (p.getKind() == Kind.ENTRY) {
				for (DynamicObject row : (DynamicObjectCollection) obj.getRaw(p.getName())) giveIds(row);
			}
		}
	}

	public static synchronized boolean delete(String entity, Object id) {
		return bills(Metadata.get(entity).getName()).remove(Values.toLong(id)) != null;
	}

	private static Map<Long, DynamicObject> bills(String entity) {
		return data.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
	}
}
