// Stand-in of the host platform: an operation of an entity as its metadata declares it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationMeta {
	/** persist, delete or none */
	public String action = "none";
	public List<String> plugins = new ArrayList<>();
	/** field values the host sets on the bills before its action */
	public Map<String, Object> set = new LinkedHashMap<>();
}
