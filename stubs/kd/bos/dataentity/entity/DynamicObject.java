// Stand-in of the host platform: a bill, an entry row or a query row, with typed fields found by name (case-insensitive).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (DynamicProperty p : type.getProperties()) {
			values.put(p.getName().toLowerCase(), p.getKind() == Kind.ENTRY
					? new DynamicObjectCollection(p.getRowType()) : p.getDefaultValue());
		}
	}

	public DynamicObjectType getDataEntityType() { return type; }

	public DynamicObjectType getDynamicObjectType() { return type; }

	public Object getPkValue() { return values.get("id"); }

	public Object get(String name) {
		String key = name.toLowerCase();
		DynamicProperty p = type.prop(key);
		if (p != null) {
			Object v = values.get(key);
			return p.getKind() == Kind.REF ? Store.get(p.getRefEntity(), v) : v;
		}
		if (type.entryName != null && key.startsWith(type.entryName + ".")) {
			return get(key.substring(type.entryName.length() + 1));
		}
		p = refOfId(key);
		if (p != null) {
			Object id = values.get(p.getName().toLowerCase());
			return id == null ? 0L : id;
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			p = type.prop(key.substring(0, dot));
			if (p != null && p.getKind() == Kind.REF) {
				String rest = key.substring(dot + 1);
				Object id = values.get(p.getName().toLowerCase());
				if ("id".equals(rest)) return id;
				DynamicObject ref = Store.get(p.getRefEntity(), id);
				return ref == null ? null : ref.get(rest);
			}
		}
		throw new IllegalArgumentException("entity " + type.getName() + " has no field " + name);
	}

	/** The reference field behind a name such as customer_id, or null. */
	private DynamicProperty refOfId(String key) {
		if (!key.endsWith("_id")) return null;
		DynamicProperty p = type.prop(key.substring(0, key.length() - 3));
		return p != null && p.getKind() == Kind.REF ? p : null;
	}

	public void set(String name, Object value) {
		String key = name.toLowerCase();
		DynamicProperty p = type.prop(key);
		if (p == null && type.entryName != null && key.startsWith(type.entryName + ".")) {
			set(key.substring(type.entryName.length() + 1), value);
			return;
		}
		if (p == null) p = refOfId(key);
		if (p == null) throw new IllegalArgumentException("entity " + type.getName() + " has no field " + name);
		if (p.getKind() == Kind.ENTRY) {
			DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName().toLowerCase());
			rows.clear();
			if (value != null) {
				for (Object row : (Iterable<?>) value) {
					rows.add((DynamicObject) row);
				}
			}
			return;
		}
		values.put(p.getName().toLowerCase(), Values.convert(p.getKind(), value));
	}

	public String getString(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
		return v == null ? null : v.toString();
	}

	public BigDecimal getBigDecimal(String name) {
		return Values.decimal(get(name));
	}

	public boolean getBoolean(String name) {
		return Values.bool(get(name));
	}

	public int getInt(String name) {
		BigDecimal d = Values.decimal(get(name));
		return d == null ? 0 : d.intValue();
	}

	public long getLong(String name) {
		Long l = Values.toLong(get(name));
		return l == null ? 0L : l;
	}

	public Date getDate(String name) {
		return Values.date(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/** The value as stored: a reference as its id. */
	public Object getRaw(String name) {
		return values.get(name.toLowerCase());
	}

	/** A deep copy: the same values, and copies of the entry rows. */
	public DynamicObject copy() {
		DynamicObject c = new DynamicObject(type);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) c.values.get(e.getKey());
				for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
					rows.add(row.copy());
				}
			} else {
				c.values.put(e.getKey(), e.getValue());
			}
		}
		return c;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (DynamicProperty p : type.getProperties()) {
			Object v = values.get(p.getName().toLowerCase());
			if (v == null || "".equals(v) || Boolean.FALSE.equals(v) || v instanceof Number && Values.eq(v, 0)) continue;
			if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) continue;
			if (v instanceof Date) v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
			if (v instanceof BigDecimal) v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
			if (sb.length() > 1) sb.append(", ");
			sb.append(p.getName()).append('=').append(v);
		}
		return sb.append('}').toString();
	}
}
