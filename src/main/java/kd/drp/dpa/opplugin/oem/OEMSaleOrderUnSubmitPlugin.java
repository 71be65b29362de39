/*
 * On unsubmit, each OEM order's production status returns to 'A', and its stored line quantities
 * are removed from allotenqty of the matching source sale order lines, reversing what submit
 * added. Lines are reloaded from the database by the order id and matched to sale order lines by
 * comparing sourcebillentryid with the line key as text. A result below zero aborts the operation;
 * otherwise the sale order is saved once per OEM order.
 */
package kd.drp.dpa.opplugin.oem;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 
 * OEM按钮---反提交
 *
 */
public class OEMSaleOrderUnSubmitPlugin extends MdrBaseOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("productstatus");
		e.getFieldKeys().add("sendstatus");
		e.getFieldKeys().add("SOURCEBILLID");
		e.getFieldKeys().add("sourcebillentryid");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject dynamicObject : e.getDataEntities()) {
			dynamicObject.set("productstatus", 'A');
			this.alterqtyToAllotenqty(dynamicObject);
		}
	}

	/**
	 * OEMSaleOrderUnSubmitPlugin是反提交插件，逻辑应为：将OEM订单指定两数量减去到销售订单的已分配数量中
	 */
	public void alterqtyToAllotenqty(DynamicObject dynamicObject) {

		// 构造OEM订单数据包，并获取数据包中的明细
		DynamicObject OemInfo = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "bbc_oemsaleorder",
				"itementry.alterqty,itementry.sourcebillentryid");

		// Reading the stored lines means the quantity subtracted is the one saved with the order,
		// independent of what the in-memory entity holds.
		DynamicObjectCollection OEMItemEntryCollection = OemInfo.getDynamicObjectCollection("itementry");

		// 获取来源单据销售订单的id
		String sourceBillID = (String) dynamicObject.get("SOURCEBILLID");
		// 构造销售订单数据包，并获取数据包中明细
		DynamicObject orderInfo = BusinessDataServiceHelper.loadSingle(sourceBillID, "bbc_saleorder",
				"itementry.allotenqty,itementry.qty");
		DynamicObjectCollection saleOrderItemEntrycollection = orderInfo.getDynamicObjectCollection("itementry");

		// 通过sourcebillentryid 来关联项目行ID
		// 比较销售订单Id和OEMOrder的项目行sourcebillentryid id
		for (int i = 0; i < OEMItemEntryCollection.size(); i++) {
			for (int j = 0; j < saleOrderItemEntrycollection.size(); j++) {

				String sourceBillEntryID = OEMItemEntryCollection.get(i).getString("sourcebillentryid");
				long saleOrderEntryID = (long) saleOrderItemEntrycollection.get(j).getPkValue();

				if (sourceBillEntryID.equals(String.valueOf(saleOrderEntryID))) {

					// 在前台更改数量后，存入数据库的数量实际值
					BigDecimal dbEntryAlterqty = (BigDecimal) OEMItemEntryCollection.get(i).get("alterqty");

					// 销售订单已分配数量allotenqty
					BigDecimal oldAllotenqty = (BigDecimal) saleOrderItemEntrycollection.get(j).get("allotenqty");
					// 判断 销售订单已分配数量-OEM订单指定行项目数量
					BigDecimal newAllotenqty = oldAllotenqty.subtract(dbEntryAlterqty);
					// Example: allotenqty 3 and alterqty 5 give -2, so unsubmit fails and the
					// message ends with 3; allotenqty 7 would instead become 2.
					if (newAllotenqty.compareTo(BigDecimal.ZERO) < 0) {
						// 减后小于0
						throw new KDBizException(ResManager.loadKDString("下达数量不能超过", "OEMSaleOrderUnSubmitPlugin_0",
								"drp-dpa-opplugin", new Object[0]) + oldAllotenqty);
					} else {
						// 修改销售订单的已分配数量
						saleOrderItemEntrycollection.get(j).set("allotenqty", newAllotenqty);
					}
				}
			}
		}
		// Lines with no matching sale order line are skipped, and the sale order is still saved
		// even when nothing matched.
		SaveServiceHelper.save(new DynamicObject[] { orderInfo });
	}

}
