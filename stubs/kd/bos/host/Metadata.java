// Stand-in of the host platform: loads the entity metadata from the classpath folder metadata/ (one JSON file an entity).
package kd.bos.host;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

public final class Metadata {
	private static Map<String, DynamicObjectType> types;

	private Metadata() {}

	/** The type of that entity; an unknown entity throws. */
	public static DynamicObjectType get(String entity) {
		DynamicObjectType t = all().get(entity.toLowerCase());
		if (t == null) throw new IllegalArgumentException("unknown entity: " + entity);
		return t;
	}

	private static synchronized Map<String, DynamicObjectType> all() {
		if (types != null) return types;
		Map<String, DynamicObjectType> map = new LinkedHashMap<>();
		try {
			URL dir = Metadata.class.getClassLoader().getResource("metadata");
			File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
			java.util.Arrays.sort(files);
			for (File f : files) {
				load(JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Feature.OrderedField), map);
			}
		} catch (Exception e) {
			throw new IllegalStateException("metadata: " + e.getMessage(), e);
		}
		types = map;
		return map;
	}

	private static void load(JSONObject json, Map<String, DynamicObjectType> map) {
		String name = json.getString("name");
		DynamicObjectType type = new DynamicObjectType(name);
		type.numberPrefix = json.getString("numberprefix");
		addFields(type, json.getJSONObject("fields"));
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			for (String entry : entries.keySet()) {
				JSONObject e = entries.getJSONObject(entry);
				DynamicObjectType row = new DynamicObjectType(entry);
				row.entryName = entry.toLowerCase();
				addFields(row, e.getJSONObject("fields"));
				type.addProperty(new DynamicProperty(entry, Kind.ENTRY, null, null, row));
				String rowEntity = e.getString("rowentity");
				if (rowEntity != null) {
					DynamicObjectType alias = new DynamicObjectType(rowEntity);
					alias.entryName = row.entryName;
					alias.ownerEntity = name;
					alias.parentField = e.getString("parent");
					addFields(alias, e.getJSONObject("fields"));
					alias.addProperty(new DynamicProperty(alias.parentField, Kind.REF, name, null, null));
					map.put(rowEntity.toLowerCase(), alias);
				}
			}
		}
		JSONObject ops = json.getJSONObject("operations");
		if (ops != null) {
			for (String key : ops.keySet()) {
				JSONObject o = ops.getJSONObject(key);
				OperationMeta op = new OperationMeta();
				if (o.getString("action") != null) op.action = o.getString("action");
				JSONArray plugins = o.getJSONArray("plugins");
				if (plugins != null) for (Object p : plugins) op.plugins.add(p.toString());
				JSONObject set = o.getJSONObject("set");
				if (set != null) op.set.putAll(set);
				type.operations.put(key, op);
			}
		}
		JSONArray forms = json.getJSONArray("formplugins");
		if (forms != null) for (Object p : forms) type.formPlugins.add(p.toString());
		map.put(name.toLowerCase(), type);
	}

	private static void addFields(DynamicObjectType type, JSONObject fields) {
		if (fields == null) return;
		for (String field : fields.keySet()) {
			String spec = fields.getString(field);
			String kindName = spec;
			String def = null;
			int eq = spec.indexOf('=');
			if (eq >= 0) {
				kindName = spec.substring(0, eq);
				def = spec.substring(eq + 1);
			}
			Kind kind;
			try {
				kind = Kind.valueOf(kindName.toUpperCase());
			} catch (IllegalArgumentException e) {
				kind = Kind.REF;
			}
			String ref = kind == Kind.REF ? kindName : null;
			Object defaultValue = kind == Kind.REF ? null : Values.convert(kind, def != null ? def : defaultOf(kind));
			type.addProperty(new DynamicProperty(field, kind, ref, defaultValue, null));
		}
	}

	private static Object defaultOf(Kind kind) {
		switch (kind) {
		case TEXT: return "";
		case DATE: return (Date) null;
		case BOOLEAN: return false;
		default: return 0;
		}
	}
}
