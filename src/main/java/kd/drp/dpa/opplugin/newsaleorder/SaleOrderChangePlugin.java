/*
 * Starts a change to a sales order. Before the transaction, the selection is checked, and if the
 * change is not allowed the operation is cancelled with a message. Inside the transaction, the
 * bill status and order status are set to mark the order as changing, then saved. The two status
 * fields are added to the loaded properties so that they can be written.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * Desc:<销售订单变更插件>
 */
public class SaleOrderChangePlugin extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("orderstatus");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		CheckResult result = checkCanChange(datas);
		if(!result.isSuccess()){
			// Cancelling through the event args stops the operation and shows the message to the
			// user, without throwing.
			e.setCancelMessage(result.getMsg());
			e.cancel = true;
			return;
		}
	}
	
	/**检查订单是否能够变更
	 */
	private CheckResult checkCanChange(DynamicObject[] datas){
		// The checks run in order and the first failure wins: more than one order, then the sync
		// setting, then an existing promotion execution for the order.
		if(datas.length > 1){
			return CheckResult.returnFalse(ResManager.loadKDString("只能选择一个订单！", "SaleOrderChangePlugin_0", "drp-dpa-opplugin"));
		}
		if(SysParamsUtil.isOpenEasSync()){
			return CheckResult.returnFalse(ResManager.loadKDString("开启同步后只能在线下变更！", "SaleOrderChangePlugin_1", "drp-dpa-opplugin"));
		}
		// Only the first order is looked up; after the length check above, that is the single
		// selected order.
		QFilter f = new QFilter("order","=",datas[0].get("id"));
		if(QueryServiceHelper.exists("dpm_execution", f.toArray())){
			return CheckResult.returnFalse(ResManager.loadKDString("订单已执行促销不允许变更","SaleOrderChangePlugin_2", "drp-dpa-opplugin"));
		}
		return CheckResult.returnTrue();
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		String status = SaleOrderStatus.CHANGING.getFlagStr();
		int len = datas.length;
		for (int i = 0; i < len; i++) {
			// 单据状态置为A，订单状态设置为变更中
			datas[i].set("billstatus", "A");
			datas[i].set("orderstatus", status);
		}
		SaveServiceHelper.save(datas);
	}
	
}
