// Stand-in of the host platform: code rules from the metadata's number prefix; numbers are prefix + sequence.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {
	private static final Map<String, Long> LAST = new HashMap<>();

	/** The entity's rule, or null when its metadata has no number prefix. */
	public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String org) {
		String prefix = Metadata.get(entity).getNumberPrefix();
		return prefix == null ? null : new CodeRuleInfo(entity, prefix);
	}

	/** The next number, above every stored bill's number and every number given before. */
	public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject data) {
		long last = LAST.getOrDefault(rule.prefix, 0L);
		for (DynamicObject bill : Store.all(rule.entity)) {
			String no = bill.getString("billno");
			if (no != null && no.startsWith(rule.prefix) && no.substring(rule.prefix.length()).matches("\\d{1,18}")) {
				last = Math.max(last, Long.parseLong(no.substring(rule.prefix.length())));
			}
		}
		LAST.put(rule.prefix, ++last);
		return rule.prefix + String.format("%06d", last);
	}
}
