/*
 * Maps an operation key to its localized display name for save, submit, audit and unsubmit; any
 * other key comes back unchanged.
 */
package kd.drp.mdr.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>操作
 */
public class OP {

	/**
	 * <p>操作名称，未知的操作返回操作KEY
	 */
	public static String getName(String opKey) {
		// A null opKey throws NullPointerException at the switch.
		switch (opKey) {
			case "save":
				return ResManager.loadKDString("保存", "OP_0", "drp-mdr-common");
			case "submit":
				return ResManager.loadKDString("提交", "OP_1", "drp-mdr-common");
			case "audit":
				return ResManager.loadKDString("审核", "OP_2", "drp-mdr-common");
			case "unsubmit":
				return ResManager.loadKDString("撤销提交", "OP_3", "drp-mdr-common");
			default:
				return opKey;
		}
	}
}
