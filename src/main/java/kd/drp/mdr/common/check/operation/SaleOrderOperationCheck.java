/*
 * Validates a sales order before a change is saved by walking its itementry rows in order. It
 * rejects the first row whose qty is below either allotedqty or allotenqty, and reports that row's
 * 1-based number.
 */
package kd.drp.mdr.common.check.operation;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.drp.mdr.common.model.CheckResult;

public class SaleOrderOperationCheck {

	/**
	 * <p>变更保存校验：分录数量不能小于已分配数量
	 */
	public static CheckResult checkCanSaveChange(DynamicObject order) {
		DynamicObjectCollection entries = order.getDynamicObjectCollection("itementry");
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			BigDecimal qty = entry.getBigDecimal("qty");
			if (qty.compareTo(entry.getBigDecimal("allotedqty")) < 0 || qty.compareTo(entry.getBigDecimal("allotenqty")) < 0) {
				// i + 1 fills the %s placeholder, so the third row reports row 3.
				return CheckResult.returnFalse(ResManager.loadKDString("第%s行商品数量不能小于已分配数量！",
						"SaleOrderOperationCheck_0", "drp-mdr-common"), i + 1);
			}
		}
		return CheckResult.returnTrue();
	}
}
