// Stand-in of the host platform: a field of an entity (or of an entry's rows).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
	public enum Kind { TEXT, DECIMAL, INTEGER, LONG, BOOLEAN, DATE, REF, ENTRY, ANY }

	private final String name;
	final Kind kind;
	final String refEntity;
	final Object defaultValue;
	final DynamicObjectType rowType;

	public DynamicProperty(String name, Kind kind, String refEntity, Object defaultValue, DynamicObjectType rowType) {
		this.name = name;
		this.kind = kind;
		this.refEntity = refEntity;
		this.defaultValue = defaultValue;
		this.rowType = rowType;
	}

	public String getName() { return name; }
	public Kind getKind() { return kind; }
	public String getRefEntity() { return refEntity; }
	public Object getDefaultValue() { return defaultValue; }
	public DynamicObjectType getRowType() { return rowType; }
}
