// Stand-in of the host platform: an entity's (or an entry row's) type, built from src/main/resources/metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.OperationMeta;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	/** For entry rows: the entry's name, which may stand in front of a field name. */
	public String entryName;
	/** For the rows of an entry queryable as an entity: the bill entity, and the reference to the bill. */
	public String ownerEntity;
	public String parentField;
	public String numberPrefix;
	public final Map<String, OperationMeta> operations = new LinkedHashMap<>();
	public final List<String> formPlugins = new ArrayList<>();

	public DynamicObjectType(String name) {
		this.name = name;
		addProperty(new DynamicProperty("id", DynamicProperty.Kind.LONG, null, 0L, null));
	}

	public void addProperty(DynamicProperty p) {
		properties.remove(properties.get(p.getName()));
		properties.add(p);
	}

	/** The field of that name (case-insensitive), or null. */
	public DynamicProperty prop(String name) {
		return properties.get(name);
	}

	@Override
	public String getName() { return name; }

	public DataEntityPropertyCollection getProperties() { return properties; }

	public DynamicProperty getPrimaryKey() { return properties.get("id"); }

	public OperationMeta getOperation(String key) { return operations.get(key); }

	public String getNumberPrefix() { return numberPrefix; }

	public List<String> getFormPlugins() { return formPlugins; }

	@Override
	public String toString() { return name; }
}
