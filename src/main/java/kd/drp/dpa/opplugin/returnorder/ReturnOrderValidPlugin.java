/*
 * Restores voided return orders to a usable state. Each bill is reloaded in full by id and entity
 * name and set back to status A. Its void reason, void user and void date are cleared. All
 * reloaded bills are then saved in one call.
 */
package kd.drp.dpa.opplugin.returnorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * FileName: ReturnOrderValidPlugin
 * 退货单生效
 */
public class ReturnOrderValidPlugin extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);	
		
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> list = new ArrayList<>(dataEntities.length);//声明并定义一个动态对象集合
		
		for (DynamicObject dynamicObject : dataEntities) {
			IDataEntityType dataEntityType = dynamicObject.getDataEntityType();//获取动态对象实体
			// Changes go to the freshly loaded copy, not to the operation's own entity.
			DynamicObject dyobj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dataEntityType.getName());//查询主键对应的动态对象实体
			
			dyobj.set("billstatus", "A");//设置单据状态为创建状态
			dyobj.set("invalidreason", null);//清除作废原因
			dyobj.set("invaliduser", null);//清除作废人员
			dyobj.set("invaliddate", null);//清除作废日期
			
			list.add(dyobj);
		}
		// Copied to an array for the array-taking save call.
		DynamicObject[] dyn = new DynamicObject[list.size()];
		for (int i = 0; i < list.size(); i++) {
			dyn[i] = list.get(i);
		}
		SaveServiceHelper.save(dyn);
		
	}
	
}
