/*
 * Before the delete transaction commits, collects the primary keys of every order being deleted
 * and passes them in a single call to PromotionServiceHelper.deletePromotionExecution.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * 删除OP插件
 */

public class SaleOrderDeletePlugin extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e){
		super.beginOperationTransaction(e);
		deletePromotionInfo(e.getDataEntities());
	}

	private void deletePromotionInfo(DynamicObject[] objs) {
		// Sized to the entity count; duplicate keys collapse into one entry.
		Set<Object> ids = new HashSet<Object>(objs.length);
		for (DynamicObject o : objs) {
			ids.add(o.getPkValue());
		}
		PromotionServiceHelper.deletePromotionExecution(ids);
	}
}
