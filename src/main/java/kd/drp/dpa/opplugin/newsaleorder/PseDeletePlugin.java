/*
 * Marks records as deleted instead of removing them. For each record in the operation, a fresh
 * copy is loaded by id, flagged and stamped with the current user and time, and all copies are
 * saved together in one call.
 */
package kd.drp.dpa.opplugin.newsaleorder;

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
 * 删除插件，将数据设置为删除状态
 *
 */
public class PseDeletePlugin extends MdrBaseOperationServicePlugIn {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> list = new ArrayList<DynamicObject>(dataEntities.length);
		for (DynamicObject dynamicObject : dataEntities) {		
	          IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
	          // The copy is loaded by id, with the entity type's string form used as the entity
	          // name, so the save writes the full stored record and not the operation's loaded
	          // copy.
	          DynamicObject dyobj = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), dataEntityType.toString());
	          dyobj.set("isdelete", "1");
	          dyobj.set("modifier", UserUtil.getUserID());
	          dyobj.set("modifytime", new Date());
	          list.add(dyobj);
		}
		// Copies the list into an array because the save helper takes an array.
		DynamicObject[] dyn = new DynamicObject[list.size()];
		for(int i = 0 ; i < list.size() ; i++){
			dyn[i] = list.get(i);
		}
		SaveServiceHelper.save(dyn);
		}
}
