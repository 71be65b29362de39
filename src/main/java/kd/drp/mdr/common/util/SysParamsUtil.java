/*
 * Reads switches and settings from the mdr_sysparams entity. Every public getter goes through
 * getParams, which queries with no filter and selects only the requested field. Each call is
 * therefore a separate query, and nothing is cached. A missing record makes a switch false and a
 * text setting the empty string.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>系统参数：mdr_sysparams 中的一条记录，没有记录时参数为关闭或空
 */
public class SysParamsUtil {

	private static final String ENTITY = "mdr_sysparams";

	/**
	 * The empty filter array leaves the query unrestricted, so the parameters are expected to live
	 * in a single record. If there are several records, nothing here chooses which one is
	 * returned.
	 */
	private static DynamicObject getParams(String field) {
		return QueryServiceHelper.queryOne(ENTITY, field, new QFilter[0]);
	}

	private static boolean getBoolean(String field) {
		DynamicObject params = getParams(field);
		return params != null && params.getBoolean(field);
	}

	private static String getString(String field) {
		DynamicObject params = getParams(field);
		return params == null ? "" : params.getString(field);
	}

	/** 是否启用EAS同步 */
	public static boolean isOpenEasSync() {
		return getBoolean("isopeneassync");
	}

	/** 同步的单据：saleorder 销售订单，dispatchorder 配货订单 */
	public static String getTosyncbill() {
		return getString("tosyncbill");
	}

	/** 收款控制策略：控制的操作KEY（submit、audit），空为不控制 */
	public static String getCashControl() {
		return getString("cashcontrol");
	}

	/** 提交后自动审核 */
	public static boolean isSubmitThenAudit() {
		return getBoolean("issubmitthenaudit");
	}

	/** 审核后同步 */
	public static boolean isAuditThenSync() {
		return getBoolean("isauditthensync");
	}

	/** 订单是否启用分货（调度） */
	public static boolean isDispatch() {
		return getBoolean("isdispatch");
	}

	/** 变更需客户确认 */
	public static boolean isCustomerConfirmChange() {
		return getBoolean("iscustomerconfirmchange");
	}

	/** 是否启用促销 */
	public static boolean isUsePromotion() {
		return getBoolean("isusepromotion");
	}

	/** 提交时校验促销政策是否失效 */
	public static boolean getIsCheckPromotion() {
		return getBoolean("ischeckpromotion");
	}

	/** 退货单审核时自动退回收款余额 */
	public static boolean getIsAutoReturnBalance() {
		return getBoolean("isautoreturnbalance");
	}

	/** 退货单审核后自动退回返利 */
	public static boolean isAutoReturnRebate() {
		return getBoolean("isautoreturnrebate");
	}
}
