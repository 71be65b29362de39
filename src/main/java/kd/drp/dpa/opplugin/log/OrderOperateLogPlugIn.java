/*
 * Writes an operation log entry for each order in an operation, with the order, the operation key
 * and an optional remark. Deletes are logged at the start of the transaction, while the record
 * still exists. Every other operation is logged at the end, after it has been carried out.
 */
package kd.drp.dpa.opplugin.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.drp.mdr.common.handler.OrderOperateLogHandler;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
  * Desc: 订单操作记录
  ****************************************************************************************
*/
public class OrderOperateLogPlugIn extends MdrBaseOperationServicePlugIn {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		
		for (DynamicObject order : datas) {	
			if("delete".equals(operationKey)){
				String remark = "";
				// The property is looked up in the type first, so entity types without
				// operateremark log an empty remark instead of failing in getString.
				if(order.getDynamicObjectType().getProperties().get("operateremark") != null){
					remark = order.getString("operateremark");
				}
				OrderOperateLogHandler.save(order, operationKey,remark);
			}
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		
		for (DynamicObject order : datas) {	
			// Mirrors the begin step: delete was already logged there, so it is skipped here to
			// avoid a second entry.
			if(!"delete".equals(operationKey)){	
				String remark = "";
				if(order.getDynamicObjectType().getProperties().get("operateremark") != null){
					remark = order.getString("operateremark");
				}
				OrderOperateLogHandler.save(order, operationKey,remark);
			}
		}
	}
}
