/*
 * Runs a named platform operation on bills by primary key and turns any failure into a
 * KDBizException.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationUtil {

	/**
	 * <p>按主键对单据执行操作，失败时抛出其错误信息
	 */
	public static void invokeOperation(DynamicObject[] bills, String key) {
		Object[] pks = new Object[bills.length];
		for (int i = 0; i < bills.length; i++) {
			pks[i] = bills[i].getPkValue();
		}
		// The entity name comes from the first bill, so the array must be non-empty and all bills
		// must share that entity.
		OperationResult result = OperationServiceHelper.executeOperate(key, bills[0].getDataEntityType().getName(), pks, OperateOption.create());
		if (!result.isSuccess()) {
			StringBuilder msg = new StringBuilder();
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				msg.append(info.getMessage()).append('\n');
			}
			// Error and validation messages are joined one per line and trimmed. The result's
			// general message is used only when there are none.
			throw new KDBizException(msg.length() > 0 ? msg.toString().trim() : result.getMessage());
		}
	}
}
