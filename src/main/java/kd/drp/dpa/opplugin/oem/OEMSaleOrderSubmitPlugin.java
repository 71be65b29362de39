/*
 * On submit, each OEM order's production status is set to 'B', and every OEM line's alterqty is
 * added to allotenqty of the matching line of the source sale order. onPreparePropertys makes sure
 * the status, source and line fields are loaded. The transaction hook then runs the allocation
 * once per order, loading and saving that order's sale order separately. A line whose new total
 * would exceed the sale order line's qty aborts the operation with a message.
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
 * OEM按钮---提交
 *
 */
public class OEMSaleOrderSubmitPlugin extends MdrBaseOperationServicePlugIn {

	/**
	 * These load the status fields, the source keys, the lines and their alterqty. The keys are
	 * used to find the sale order and to match its lines.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("productstatus");
		e.getFieldKeys().add("sendstatus");
		e.getFieldKeys().add("SOURCEBILLID");
		e.getFieldKeys().add("sourcebillentryid");
		e.getFieldKeys().add("itementry");
		e.getFieldKeys().add("alterqty");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject dynamicObject : e.getDataEntities()) {
			// The status is set before the allocation runs. If the allocation throws, the
			// exception leaves the loop and later orders are not processed.
			dynamicObject.set("productstatus", 'B');
			// 主表productstatus:生产状态--生产中
			// 更改数量 已分配数量allotenqty

			this.alterqtyToAllotenqty(dynamicObject);
		}

	}

	/*
	 * 提交时把OEM订单行的alterqty加到来源销售订单行的已分配数量allotenqty中，
	 * 加上后超出销售订单行数量则提示不能下达。
	 */
	public void alterqtyToAllotenqty(DynamicObject dynamicObject) {
		// 动态对象赋值；面值
		DynamicObjectCollection OEMItemEntryCollection = dynamicObject.getDynamicObjectCollection("itementry");

		// 获取来源单据的id
		String sourceBillID = (String) dynamicObject.get("SOURCEBILLID");
		// 创建存入数据的集合
		// 销售订单id;
		DynamicObject orderInfo = BusinessDataServiceHelper.loadSingle(sourceBillID, "bbc_saleorder",
				"itementry.allotenqty,itementry.qty");
		DynamicObjectCollection saleOrderItemEntrycollection = orderInfo.getDynamicObjectCollection("itementry");
		// 通过sourcebillentryid 来关联项目行ID
		// 比较销售订单Id和OEMOrder的项目行sourcebillentryid id
		for (int i = 0; i < OEMItemEntryCollection.size(); i++) {
			for (int j = 0; j < saleOrderItemEntrycollection.size(); j++) {
				// 获取oem销售订单来源单据id
				String sourceBillEntryID = OEMItemEntryCollection.get(i).getString("sourcebillentryid");

				// 销售订单项目行id
				long saleOrderEntryID = (long) saleOrderItemEntrycollection.get(j).getPkValue();

				if (sourceBillEntryID.equals(String.valueOf(saleOrderEntryID))) {

					// The quantity comes from the in-memory entity, that is, the value being
					// submitted, not from the stored OEM order.
					BigDecimal pageEntryAlterqty = (BigDecimal) OEMItemEntryCollection.get(i).get("alterqty");
					// 销售订单数量qty
					BigDecimal qty = (BigDecimal) saleOrderItemEntrycollection.get(j).get("qty");
					// 销售订单已分配数量allotenqty
					BigDecimal oldAllotenqty = (BigDecimal) saleOrderItemEntrycollection.get(j).get("allotenqty");

					BigDecimal newAllotenqty = pageEntryAlterqty.add(oldAllotenqty);

					// Example: qty 10, allotenqty 7 and alterqty 4 give 11 > 10, so submit fails
					// and the message ends with 3, the quantity still free.
					if (newAllotenqty.compareTo(qty) > 0) {
						throw new KDBizException(ResManager.loadKDString("下达数量不能超过", "OEMSaleOrderSubmitPlugin_0",
								"drp-dpa-opplugin", new Object[0]) + qty.subtract(oldAllotenqty));
					} else {
						// 修改销售订单的已分配数量
						saleOrderItemEntrycollection.get(j).set("allotenqty", newAllotenqty);
					}

				}
			}
		}
		// The save happens after both loops, so a failing line also leaves earlier lines' new
		// allotenqty unsaved by this call.
		SaveServiceHelper.save(new DynamicObject[] { orderInfo });
	}
}
