/*
 * Guards the delivery operation before its transaction runs. The operation is cancelled with a
 * message unless exactly one order is selected, its closestatus is not "0", and at least one item
 * entry has entryclosestatus "1".
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * @description :发货
 */
public class SaleOrderDeliveryPlugin extends MdrBaseOperationServicePlugIn {

	/**
	 * Adds the entry and close-status fields so checkCanDeliver can read them from the loaded
	 * order.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("itementry");
		fieldKeys.add("closestatus");
		fieldKeys.add("entryclosestatus");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		CheckResult result = checkCanDeliver(datas);
		if (!result.isSuccess()) {
			e.setCancelMessage(result.getMsg());
			// Setting cancel stops the operation; the message from checkCanDeliver is shown to the
			// user.
			e.cancel = true;
			return;
		}
	}

	private CheckResult checkCanDeliver(DynamicObject[] datas) {
		// Selecting zero orders also fails this check.
		if (datas.length != 1) {
			return CheckResult.returnFalse(ResManager.loadKDString("只能选择一个订单！", "SaleOrderDeliveryPlugin_0", "drp-dpa-opplugin", new Object[0]));
		}
		DynamicObject data = datas[0];
		// closestatus "0" is treated as closed; any other value passes.
		if(data.getString("closestatus").compareTo("0")==0){
			return CheckResult.returnFalse("单据关闭，不可继续发货。");
		}
		DynamicObjectCollection entrys = data.getDynamicObjectCollection("itementry");
		boolean hasOpenEntry=false;
		for(DynamicObject entry:entrys){
			// An entry counts as open only when entryclosestatus is "1", so an order with no
			// entries at all also fails.
			if(entry.getString("entryclosestatus").compareTo("1")==0){
				hasOpenEntry=true;
				break;
			}		
		}
		if(!hasOpenEntry){
			return CheckResult.returnFalse("所有商品分录已关闭，不可继续发货。");
		}
		
		return CheckResult.returnTrue();
	}
}
