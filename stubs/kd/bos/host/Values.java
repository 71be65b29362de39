// Stand-in of the host platform: converts values to a field's type and compares them loosely (1L, 1 and "1" are equal).
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

public final class Values {
	private Values() {}

	public static Object convert(Kind kind, Object v) {
		switch (kind) {
		case TEXT:
			return v == null ? "" : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
		case DECIMAL:
			BigDecimal d = decimal(v);
			return d == null ? BigDecimal.ZERO : d;
		case INTEGER:
			BigDecimal i = decimal(v);
			return i == null ? 0 : i.intValue();
		case LONG:
			Long l = toLong(v);
			return l == null ? 0L : l;
		case BOOLEAN:
			return bool(v);
		case DATE:
			return date(v);
		case REF:
			Long id = toLong(v);
			return id == null || id == 0L ? null : id;
		default:
			return v;
		}
	}

	public static boolean bool(Object v) {
		if (v == null) return false;
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof Number) return ((Number) v).doubleValue() != 0;
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	/** A number, a numeric text or a boolean as a decimal; null otherwise. */
	public static BigDecimal decimal(Object v) {
		if (v instanceof BigDecimal) return (BigDecimal) v;
		if (v instanceof Number) return new BigDecimal(v.toString());
		if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		if (v instanceof DynamicObject) return decimal(((DynamicObject) v).getPkValue());
		if (v instanceof Character) v = v.toString();
		if (v instanceof String) {
			try {
				return new BigDecimal(((String) v).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public static Long toLong(Object v) {
		BigDecimal d = decimal(v);
		return d == null ? null : d.longValue();
	}

	public static Date date(Object v) {
		if (v == null || v instanceof Date) return (Date) v;
		if (v instanceof Number) return new Date(((Number) v).longValue());
		String s = v.toString().trim();
		if (s.isEmpty()) return null;
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + s);
		}
	}

	private static Object plain(Object v) {
		if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
		if (v instanceof Character) return v.toString();
		return v;
	}

	public static boolean eq(Object a, Object b) {
		Integer c = compare(a, b);
		return c == null ? plain(a) == plain(b) : c == 0;
	}

	/** Negative, zero or positive as a is below, equal to or above b; null when they cannot be compared. */
	public static Integer compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) return null;
		if (a instanceof Date || b instanceof Date) return date(a).compareTo(date(b));
		BigDecimal na = decimal(a), nb = decimal(b);
		if (na != null && nb != null) return na.compareTo(nb);
		return a.toString().compareTo(b.toString());
	}

	public static boolean in(Object a, Object values) {
		Iterable<?> items;
		if (values instanceof Collection) items = (Collection<?>) values;
		else if (values instanceof Object[]) items = java.util.Arrays.asList((Object[]) values);
		else items = java.util.Collections.singletonList(values);
		for (Object b : items) {
			if (eq(a, b)) return true;
		}
		return false;
	}
}
