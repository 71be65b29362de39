/*
 * Posts follow-up money movements when return orders are audited or unaudited. Property
 * preparation adds the header and entry fields that the later steps read. In the transaction, the
 * first step runs for each order whose first entry row comes from a sale order, if the
 * auto-balance parameter is on. On audit it creates and audits a receiving bill, and on unaudit it
 * deletes it. The second step runs if the auto-rebate parameter is on and the rebate amount is
 * positive. It calls the remote rebate service with the matching audit or unaudit method.
 */
package kd.drp.dpa.opplugin.returnorder;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.drp.mdr.common.handler.ReceivingBillHandler;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

public class ReturnOrderAuditOp extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
	}
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		final List<String> fieldKeys = e.getFieldKeys();
		
		fieldKeys.add("itementry");
		fieldKeys.add("itementry.srcbillid");
		fieldKeys.add("itementry.srcbillnumber");
		fieldKeys.add("totalamountandtax");
		fieldKeys.add("billno");
		fieldKeys.add("billstatus");
		fieldKeys.add("owner");
		fieldKeys.add("customer");		
		fieldKeys.add("srcbillentity");
		// Rebate amount being returned on this order; the rebate step compares it with zero.
		fieldKeys.add("currentbackrebamount");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);	
		
		DynamicObject[] returnOrderObjs = e.getDataEntities();//获取当前单据对象数据
		String operationKey = e.getOperationKey();//获取当前操作
		
		// Both system parameters are read again for every order. The two steps are independent, so
		// one order may trigger both.
		for (int i = 0; i < returnOrderObjs.length; i++) {
			
			//退货单自动退回收款余额反写设置  自动对冲退货单与收款单
			if(SysParamsUtil.getIsAutoReturnBalance()) {//如果退货单生成、审核时，自动对冲退货单与收款单（已参数控制）							
				//如果退货单单据分录数据的原退货申请源单实体是 销货申请单且当前操作是审核操作 (审核事件)
				if(isFromSaleOrder(returnOrderObjs[i]) && "audit".equals(operationKey)) {
					ReceivingBillHandler.newReceivingBillThenAudit(returnOrderObjs[i]);//新建收款单据，审核，并反写
				}else if(isFromSaleOrder(returnOrderObjs[i]) && "unaudit".equals(operationKey)){
					ReceivingBillHandler.deleteReceivingBill(returnOrderObjs[i]);//根据退货单删除对应收款单据
				}				
			}
			
			if(SysParamsUtil.isAutoReturnRebate()) {//如果退货单审核后，自动退回返利
				BigDecimal currentbackrebamount = returnOrderObjs[i].getBigDecimal("currentbackrebamount");//本次退回返利金额
				// Only a strictly positive amount triggers the rebate call, so zero skips it.
				if(isFromSaleOrder(returnOrderObjs[i]) && currentbackrebamount.compareTo(BigDecimal.ZERO)>0) {					
					final JSONArray ids = new JSONArray();
					// The array carries only this order's id as text, so id 123 is sent as
					// ["123"]. This gives one service call per order.
					ids.add(returnOrderObjs[i].get("id").toString());	
					
					if("audit".equals(operationKey)) {//审核事件
						DispatchServiceHelper.invokeBizService("drp","drm","RebateService", "handleAccount4ReturnOrderAudit", new Object[] {ids.toString()});
					}else if("unaudit".equals(operationKey)){
						DispatchServiceHelper.invokeBizService("drp","drm","RebateService", "handleAccount4ReturnOrderUnAudit", new Object[] {ids.toString()});
					}
				}
			}
		}
	}
	
	/**
	 * Only the first entry row decides, and its source entity is compared case-insensitively. An
	 * order with no entry rows counts as not coming from a sale order.
	 */
	private static boolean isFromSaleOrder(DynamicObject returnOrderObj) {
		DynamicObjectCollection itemEntry = returnOrderObj.getDynamicObjectCollection("itementry");//获取单据内的分录数据
		//单据分录有数据，并且首行分录的来源实体是 bbc_saleorder
		return itemEntry.size() > 0
				&& "bbc_saleorder".equalsIgnoreCase(itemEntry.get(0).getString("srcbillentity"));
	}
	
}
