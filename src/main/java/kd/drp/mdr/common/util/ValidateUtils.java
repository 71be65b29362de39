/*
 * Checks text formats: e-mail addresses against a fixed pattern, and phone numbers against the
 * pattern carried by their PhoneType.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.status.PhoneType;

public class ValidateUtils {

	/**
	 * <p>邮箱格式是否正确
	 */
	public static boolean checkEmail(String email) {
		return email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * <p>按电话类型校验号码格式
	 */
	public static CheckResult validPhoneNum(PhoneType type, String num) {
		if (num.matches(type.getPattern())) {
			return CheckResult.returnTrue();
		}
		return CheckResult.returnFalse(ResManager.loadKDString("电话号码%s格式不正确", "ValidateUtils_0", "drp-mdr-common"), num);
	}
}
