/*
 * Completes a confirm-change operation on sale orders inside the operation transaction. Each order
 * is reloaded when the operation comes from a list page, then set to bill status C, passed to
 * SaleOrderHandler for status handling and saved; when EAS sync is on, it is then synced. syncEAS
 * branches on the configured sync bill. For "dispatchorder" it recomputes and saves the changing
 * dispatch orders sourced from this order and sends their ids; otherwise it sends the sale order
 * id. A failed message response throws KDBizException out of the transaction hook.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.handler.DispatchOrderHandler;
import kd.drp.mdr.common.handler.SaleOrderHandler;
import kd.drp.mdr.common.message.send.MessageSendService;
import kd.drp.mdr.common.message.send.model.MessageResponse;
import kd.drp.mdr.common.message.send.model.MsgTypeEnum;
import kd.drp.mdr.common.status.DispatchOrderStatus;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 销售订单确认变更OP插件
 */

public class SaleOrderConfirmChangePlugin extends MdrBaseOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		DynamicObject order;
		int iLen=datas.length;
		for (int i = 0; i < iLen; i++) {
			order=datas[i];
			if(isFromListPage()){
				// On a list page the entity from the args is replaced by a full load by id and
				// entity type name before any field is set or saved.
				order=BusinessDataServiceHelper.loadSingle(order.get("id"),order.getDynamicObjectType().getName());
			}
			order.set("billstatus", "C"); // 确认变更之后 单据状态修改为已审核
			SaleOrderHandler.handleStatusAfterConfirmChanged(order);
			// Each order is saved on its own inside the loop, so the sync below runs after that
			// order's save.
			SaveServiceHelper.save(new DynamicObject[]{order});
			if(SysParamsUtil.isOpenEasSync()){			
				syncEAS(order);
			}		
		}
	}

	private void syncEAS(DynamicObject order) {
		if("dispatchorder".equals(SysParamsUtil.getTosyncbill())){
			// Selects dispatch orders whose item entries have sourcebillid equal to this order's
			// id and whose orderstatus is the CHANGING flag; only the id field is loaded.
			QFilter qfilter=new QFilter("itementry.sourcebillid","=",order.get("id"))
					.and("orderstatus","=",DispatchOrderStatus.CHANGING.getFlagStr());
			DynamicObject[] dispatchInfos=BusinessDataServiceHelper.load("mdr_dispatch_order", "id", qfilter.toArray());
			if(dispatchInfos==null||dispatchInfos.length==0){
				// With no changing dispatch orders, no message is sent.
				return;
			}
			List<String> orderids=new ArrayList<>(dispatchInfos.length);
			for(DynamicObject dispatchOrder:dispatchInfos){
				// Full reload, because the query above loaded only ids.
				dispatchOrder=BusinessDataServiceHelper.loadSingle(dispatchOrder.get("id"), "mdr_dispatch_order");
				// Pay status, status after sign or delivery, and the over-by-quantity flag are
				// recomputed in this order, then the dispatch order is saved.
				DispatchOrderHandler.reHandleOrderPayStatus(dispatchOrder);
				DispatchOrderHandler.handleStatusAfterSignOrDelivery(dispatchOrder);
				DispatchOrderHandler.handleOrderIsOverByQty(dispatchOrder);
				SaveServiceHelper.save(new DynamicObject[]{dispatchOrder});
				orderids.add(dispatchOrder.getString("id"));
			}	
			Map<String, Object> data = new HashMap<>();
			data.put("orderids", orderids);
			// Blocks until the message completes; the payload is one "orderids" list holding every
			// saved dispatch order id.
			MessageResponse result = MessageSendService.sendMessageAndWaitComplete(MsgTypeEnum.WDH_SALEORDER_CONFIRMALTER, data, null, RequestContext.get());
			if (!result.isSuccess()) {
				throw new KDBizException(result.getErrorMessage());
			}
		}else{
			// Any other sync bill sends a one-element list holding the sale order id.
			Map<String, Object> data = new HashMap<>();
			List<String> orderids=new ArrayList<>();
			orderids.add(order.getString("id"));
			data.put("orderids", orderids);
			MessageResponse result = MessageSendService.sendMessageAndWaitComplete(MsgTypeEnum.WDH_SALEORDER_CONFIRMALTER, data, null, RequestContext.get());
			if (!result.isSuccess()) {
				throw new KDBizException(result.getErrorMessage());
			}
		}
	}
}
