/*
 * Voids return orders inside the operation transaction. Each bill is reloaded in full by its id
 * and entity name, then marked with status D, the current user and the current time. All reloaded
 * bills are saved together in one call.
 */
package kd.drp.dpa.opplugin.returnorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * FileName: ReturnOrderInvalidPlugin
 * 退货单作废
 */
public class ReturnOrderInvalidPlugin extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);	
		
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> list = new ArrayList<>(dataEntities.length);//声明并定义一个动态对象集合
		
		for (DynamicObject dynamicObject : dataEntities) {
			IDataEntityType dataEntityType = dynamicObject.getDataEntityType();//获取动态对象实体
			// The stored copy is changed and saved, not the operation's own entity object.
			DynamicObject dyobj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dataEntityType.getName());//查询主键对应的动态对象实体
			
			dyobj.set("billstatus", "D");//设置单据状态为作废
			dyobj.set("invaliduser", UserUtil.getUserID());//设置作废人员
			dyobj.set("invaliddate", new Date());//设置作废日期
			
			list.add(dyobj);
		}
		// The list is copied into an array because the save call used here takes an array.
		DynamicObject[] dyn = new DynamicObject[list.size()];
		for (int i = 0; i < list.size(); i++) {
			dyn[i] = list.get(i);
		}
		SaveServiceHelper.save(dyn);
		
	}
	
}
