/*
 * Before the invalidate transaction, each selected order gets bill status A, order status
 * SaleOrderStatus.INVALID, and a modifier and modify time taken from CurrentInfo.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.drp.mdr.common.model.CurrentInfo;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 作废OP插件
 */

public class SaleOrderInvalidPlugin extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds the four fields written below to the loaded properties.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("orderstatus");
		fieldKeys.add("modifier");
		fieldKeys.add("modifytime");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
		DynamicObject[] datas = e.getDataEntities();
		// Created once and reused for every order in the batch.
		CurrentInfo current = new CurrentInfo();
		int len=datas.length;
		for(int i=0;i<len;i++){
			datas[i].set("billstatus", "A"); // 作废时将审核状态改为未审核
			datas[i].set("orderstatus", SaleOrderStatus.INVALID.getFlagStr());
			datas[i].set("modifier", current.getUserId());
			datas[i].set("modifytime", current.getNow());
		}
	}
}
