// Stand-in of the host platform: the fields of an entity, found by name (case-insensitive).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
	private static final long serialVersionUID = 1L;

	/** The field of that name, or null. */
	public DynamicProperty get(String name) {
		for (DynamicProperty p : this) {
			if (p.getName().equalsIgnoreCase(name)) return p;
		}
		return null;
	}
}
