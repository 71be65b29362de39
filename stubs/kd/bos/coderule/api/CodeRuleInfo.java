// Stand-in of the host platform: the code rule of an entity (its number prefix).
package kd.bos.coderule.api;

public class CodeRuleInfo {
	public final String entity;
	public final String prefix;

	public CodeRuleInfo(String entity, String prefix) {
		this.entity = entity;
		this.prefix = prefix;
	}
}
