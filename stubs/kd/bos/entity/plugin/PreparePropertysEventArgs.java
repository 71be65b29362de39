// Stand-in of the host platform: the fields a plug-in asks the operation to load.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

	/** Whole bills load, so the keys are collected and not acted on. */
	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
