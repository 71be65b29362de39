/*
 * Before sales orders are voided, asks the sync utility to cancel each one by its id. The first
 * failed result throws with the returned message, which ends the void for all orders in the
 * operation.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.drp.mdr.common.model.SynResult;
import kd.drp.mdr.common.util.SynSaleOrderUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 销售单作废时同步请求插件
 * 
 */
public class SaleOrderCancelSyncPlugin extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		SynResult result = null;
		for (DynamicObject data : datas) {
			result = SynSaleOrderUtil.CancelSynOrder(data.get("id"));
			if(!result.isSuccess()){
				throw new KDBizException(result.getMsg());
			}
		}
	}
}
