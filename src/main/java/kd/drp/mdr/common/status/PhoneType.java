/*
 * Phone types, each with a regular expression that is returned as a string for callers to compile.
 */
package kd.drp.mdr.common.status;

/**
 * <p>电话类型及其格式
 */
public enum PhoneType {
	/** 固定电话：区号-号码-分机号，区号与分机号可无 */
	TEL("^(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?$");

	private final String pattern;

	PhoneType(String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}
}
