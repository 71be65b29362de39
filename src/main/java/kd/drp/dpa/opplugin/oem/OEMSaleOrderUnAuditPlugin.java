/*
 * On unaudit, each OEM order's production status returns to "A", and the quantities it had placed
 * on the source sale order are taken back. The helper reloads the stored OEM lines by id and pairs
 * them with sale order lines by comparing sourcebillentryid with the sale order line key as text.
 * It subtracts each alterqty from both the allotted-goods field and the allocated field, whose
 * keys the caller passes in. The sale order is saved once per OEM order.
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
 * OEM按钮---反审核
 *
 */
public class OEMSaleOrderUnAuditPlugin extends MdrBaseOperationServicePlugIn {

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
			dynamicObject.set("productstatus", "A");
			// The two field keys name the sale order fields to reduce; allotedqty is the one
			// checked against the quantity.
			this.alterqtyToAllotedqty(dynamicObject, "allotedqty", "allotenqty");
		}

	}

	/*
	 * 核心逻辑 1.反审核 将OEM订单指定行数量从销售订单的已分货数量和已分配数量中减去
	 */
	private void alterqtyToAllotedqty(DynamicObject dynamicObject, String allotedqty, String allotenqty) {

		// 构造OEM订单数据包，并获取数据包中的明细
		DynamicObject OemInfo = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "bbc_oemsaleorder",
				"itementry.alterqty,itementry.sourcebillentryid");

		// Lines are taken from the stored OEM order, so the quantities used are the ones last
		// saved, not any in-memory edits.
		DynamicObjectCollection OEMItemEntryCollection = OemInfo.getDynamicObjectCollection("itementry");

		// 获取来源单据销售订单的id
		String sourceBillID = (String) dynamicObject.get("SOURCEBILLID");
		// 构造销售订单数据包，并获取数据包中明细
		DynamicObject orderInfo = BusinessDataServiceHelper.loadSingle(sourceBillID, "bbc_saleorder",
				"itementry.allotedqty,itementry.allotenqty");
		DynamicObjectCollection saleOrderItemEntrycollection = orderInfo.getDynamicObjectCollection("itementry");

		// 通过sourcebillentryid 来关联项目行ID
		// 比较销售订单Id和OEMOrder的项目行sourcebillentryid id
		for (int i = 0; i < OEMItemEntryCollection.size(); i++) {
			for (int j = 0; j < saleOrderItemEntrycollection.size(); j++) {
				String sourcebillentryid = OEMItemEntryCollection.get(i).getString("sourcebillentryid");
				long saleOrderEntryId = (Long) saleOrderItemEntrycollection.get(j).getPkValue();

				if (sourcebillentryid.equals(String.valueOf(saleOrderEntryId))) {

					// 在前台更改数量后，存入数据库的数量实际值
					BigDecimal alterqty = (BigDecimal) OEMItemEntryCollection.get(i).get("alterqty");
					// 销售订单已分货数量allotedqty
					BigDecimal allotedqtyOldValue = (BigDecimal) saleOrderItemEntrycollection.get(j).get(allotedqty);

					// 销售订单已分配数量allotenqty
					BigDecimal allotenqtyOldValue = (BigDecimal) saleOrderItemEntrycollection.get(j).get(allotenqty);

					// 判断 销售订单已分货数量 小于 OEM订单数量
					if (allotedqtyOldValue.compareTo(alterqty) < 0) {
						// Example: allotedqty 3 and alterqty 5 would leave -2, so unaudit fails
						// before anything on this line is changed.
						throw new KDBizException(
								ResManager.loadKDString("反写销售订单已分货数量不能小于0", "OEMSaleOrderUnAuditPlugin_0", "drp-dpa-opplugin", new Object[0]));
					} else {
						saleOrderItemEntrycollection.get(j).set(allotedqty, allotedqtyOldValue.subtract(alterqty));
						// Example: allotedqty 8, allotenqty 10 and alterqty 5 become 3 and 5; both
						// fields drop by the same amount.
						saleOrderItemEntrycollection.get(j).set(allotenqty, allotenqtyOldValue.subtract(alterqty));
					}
				}
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { orderInfo });

	}

}
