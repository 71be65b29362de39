/*
 * Guards saving of channel invoicing records and keeps older records from staying default. Before
 * the transaction, each bill is checked against stored mdr_receipt rows with the same customer,
 * tax number and invoice type, and the first clash cancels the whole batch with a localized
 * message. Inside the transaction, each bill flagged as default clears the default flag on every
 * other stored record of the same customer.
 */
package kd.drp.dpa.opplugin.receipt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 我的开票信息保存插件
 */
public class MyReceiptSavePlugin extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		CheckResult checkCanSave = null;
    	// Stops at the first failing bill, so later bills in the batch are not checked and the
    	// message names only that one clash.
    	for(int i=0,len=datas.length;i<len;i++) {
    		checkCanSave = checkCanSave(datas[i]);
    		if(!checkCanSave.isSuccess()) {
    			e.cancel = true;
    			e.setCancelMessage(checkCanSave.getMsg());
    			break;
    		}
    	}
	}
	
	/**
	 * 校验是否存在重复开票信息(渠道+税号+开票类型)
	 * @param data
	 * @return
	 */
	private CheckResult checkCanSave(DynamicObject data) {
		// The duplicate key is channel plus tax number plus invoice type. For example, the same
		// customer and tax number with type 1 and with type 2 are two separate records, and both
		// pass.
		QFilter f = new QFilter("customer","=",data.get("customer_id")).and("taxnum","=",data.get("taxnum"))
				.and("taxtype","=",data.get("taxtype"));
		if(!DynamicObjectUtils.isNewCreate(data)) {
			f.and("id","!=",data.get("id"));	//非新建时,则排除自身
		}
		// Only existence is queried, so no rows are loaded. On an edited record, the id condition
		// keeps it from matching its own stored row.
		boolean exists = QueryServiceHelper.exists("mdr_receipt", f.toArray());
		if(exists) {
			return CheckResult.returnFalse(getExistMsg(data));
		}
		return CheckResult.returnTrue();
	}
	
	/**
	 * 更新默认
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		//去除所有默认
		DynamicObject[] datas = e.getDataEntities();
		boolean isDefault = false;
		// Bills not flagged as default leave other records untouched.
		for(int i=0,len=datas.length;i<len;i++) {
			isDefault = datas[i].getBoolean("default");
			if(isDefault) {
				setUnDefault(datas[i]);
			}
		}
	}
	
	/**
	 * 去除该渠道已有的默认记录
	 * @param data
	 */
	private void setUnDefault(DynamicObject data) {
		// Loads every other record of the channel, including ones already not default. All of them
		// are set to "0" and saved in one call.
		QFilter f = new QFilter("customer","=",data.get("customer_id")).and("id","!=",data.get("id"));
		DynamicObject[] allInfo = BusinessDataServiceHelper.load("mdr_receipt","id,default", f.toArray());
		for(int i=0,len=allInfo.length;i<len;i++) {
			allInfo[i].set("default","0");
		}
		SaveServiceHelper.save(allInfo);
	}
	
	private String getExistMsg(DynamicObject data) {
		StringBuilder msg = new StringBuilder();
		DynamicObject customer = data.getDynamicObject("customer");
		//【渠道：{0}】税号：{1},开票类型：{2}的开票信息已存在
		msg.append(ResManager.loadKDString("【渠道：", "MyReceiptSavePlugin_0", "drp-dpa-opplugin"))					
			.append(customer.get("name")).append('】')
			.append(ResManager.loadKDString("税号：", "MyReceiptSavePlugin_1", "drp-dpa-opplugin"))
			.append(data.get("taxnum"))
			.append(ResManager.loadKDString(",开票类型：", "MyReceiptSavePlugin_2", "drp-dpa-opplugin"))
			.append(getTaxType(data.getInt("taxtype")))
			.append(ResManager.loadKDString("的开票信息已存在", "MyReceiptSavePlugin_3", "drp-dpa-opplugin"));
		return msg.toString();
	}
	
	/**
	 * Maps the stored invoice type code to its display name: 1 ordinary, 2 special, 3 electronic.
	 * Any other code yields null.
	 */
	private String getTaxType(int type) {
		switch(type) {
		case 1:
			return "普通发票";
		case 2:
			return "专用发票";
		case 3:
			return "电子发票";
		}
		return null;
	}

}
