/*
 * Gets the next number for an entity from its coding rule. The rule is evaluated against a freshly
 * created instance of that entity.
 */
package kd.drp.mdr.common.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleUtil {

	/**
	 * <p>按实体的编码规则取一个编码
	 */
	public static String getCodeRule(String entity) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		CodeRuleInfo info = CodeRuleServiceHelper.getCodeRule(entity, obj, null);
		return CodeRuleServiceHelper.getNumber(info, obj);
	}
}
