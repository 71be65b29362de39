/*
 * Resets the production and send status of each OEM order to "A" when it is saved. The file also
 * keeps a deprecated routine that reconciles the source sale order's allocated quantity
 * (allotenqty) with the OEM lines' alterqty. For a new order it adds the quantities; for a saved
 * order it applies only the difference from the stored lines. Either way the sale order is saved
 * once at the end. Lines are paired by comparing each OEM line's sourcebillentryid with the sale
 * order line's primary key in text form.
 */
package kd.drp.dpa.opplugin.oem;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 
 * OEM按钮---保存
 *
 */
public class OEMSaleOrderSavePlugin extends MdrBaseOperationServicePlugIn {

	/**
	 * Every entity of the operation is updated. Both production and send status go back to "A" on
	 * every save, and no quantities are written back.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject dynamicObject : e.getDataEntities()) {
			dynamicObject.set("productstatus", "A");
			dynamicObject.set("sendstatus", "A");
		}
	}

	/**
	 * Reads only the first data entity of the operation. From the sale order named by SOURCEBILLID
	 * it loads just allotenqty and qty, so no other field of that order is available here.
	 */
	@Deprecated
	public void alterqtyToAllotenqty(BeginOperationTransactionArgs e) {
		DynamicObject dynamicObject = e.getDataEntities()[0];

		DynamicObjectCollection OEMItemEntryCollection = dynamicObject.getDynamicObjectCollection("itementry");
		// 获取来源单据的id
		String sourceBillID = (String) dynamicObject.get("SOURCEBILLID");
		//创建存入数据的集合
		DynamicObject orderInfo = BusinessDataServiceHelper.loadSingle(sourceBillID,"bbc_saleorder","itementry.allotenqty,itementry.qty");
		DynamicObjectCollection saleOrderItemEntrycollection = orderInfo.getDynamicObjectCollection("itementry");
		// 通过sourcebillentryid 来关联项目行ID
		// 比较销售订单Id和OEMOrder的项目行sourcebillentryid id
		for (int i = 0; i < OEMItemEntryCollection.size(); i++) {
			// Every OEM line is compared against every sale order line, so the work grows with the
			// product of the two line counts.
			for (int j = 0; j < saleOrderItemEntrycollection.size(); j++) {
				// 获取oem销售订单来源单据id
				String sourceBillEntryID = OEMItemEntryCollection.get(i).getString("sourcebillentryid");

				// 销售订单项目行id
				long saleOrderEntryID = (long) saleOrderItemEntrycollection.get(j).getPkValue();

				if (sourceBillEntryID.equals(String.valueOf(saleOrderEntryID))) {
					// 判断当前的单据的状态
					
						if (DynamicObjectUtils.isNewCreate(dynamicObject)) {//新增，未保存
							BigDecimal qty = (BigDecimal) saleOrderItemEntrycollection.get(j).get("qty");
							// 已分配数量allotenqty
							BigDecimal allotenqty = (BigDecimal) saleOrderItemEntrycollection.get(j).get("allotenqty");
							// 当前OEM下单实际数量
							BigDecimal alterqty = (BigDecimal) OEMItemEntryCollection.get(i).get("alterqty");
							// 判断数量是否超出上限

							if (qty.subtract(allotenqty).subtract(alterqty).compareTo(BigDecimal.ZERO) < 0) {
								// Example: qty 10, allotenqty 6 and alterqty 5 give 10 - 6 - 5 =
								// -1, so the save fails and the message ends with the remaining 4.
								throw new KDBizException(ResManager.loadKDString("下达数量不能超过", "OEMSaleOrderSavePlugin_0",
										"drp-dpa-opplugin", new Object[0]) + qty.subtract(allotenqty));
							} else {
								// 修改销售订单的已分配数量
								saleOrderItemEntrycollection.get(j).set("allotenqty",
										allotenqty.add(alterqty));
							}
						} else {// 非新建，之前已保存
							// For an order already stored, the previous alterqty is read from the
							// database, so only the change since the last save is applied to
							// allotenqty.
							DynamicObject dbDobject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(),
									"bbc_oemsaleorder", "itementry.alterqty");
							// 已保存OEMorder 指定行项数量
							DynamicObjectCollection dbDobjectCollection = dbDobject
									.getDynamicObjectCollection("itementry");
							// Stored lines are looked up by the same index i as the page lines, so
							// this relies on both collections holding the lines in the same order.
							BigDecimal dbEntryAlterqty = (BigDecimal) dbDobjectCollection.get(i).get("alterqty");
							// 当前页面值oem订单指定行项数量
							BigDecimal PageEntryAlterqty = (BigDecimal) OEMItemEntryCollection.get(i).get("alterqty");

							// 页面值与数据库变化 判断值对数据库中对应数量单据的变化情况
							// 默认按持多不持少
							// 判断当前单据已分配数量变化
							if (PageEntryAlterqty.compareTo(dbEntryAlterqty) < 0) {
								// 当前数量实际变小，回写销售订单
								// 销售订单已分配数量allotenqty
								BigDecimal allotenqty = (BigDecimal) saleOrderItemEntrycollection.get(j).get("allotenqty");
								// 修改销售订单的已分配数量

								allotenqty = allotenqty.subtract(dbEntryAlterqty.subtract(PageEntryAlterqty));
								// Example: stored 5, page 3 and allotenqty 8 give 8 - (5 - 3) = 6.
								saleOrderItemEntrycollection.get(j).set("allotenqty", allotenqty);
							} else {
								// 当前数量变大判断大于上限不行，变大不超出上限可行。
								// 销售订单数量qty
								BigDecimal qty = (BigDecimal) saleOrderItemEntrycollection.get(j).get("qty");
								// 销售订单已分配数量allotenqty
								BigDecimal allotenqty = (BigDecimal) saleOrderItemEntrycollection.get(j).get("allotenqty");

								// 判断如果allotenqty + 变化值 超过数量，不允许下达
								// 判断数量是否超出上限

								// 假设当前单据可分配数量为5；原来单据下达数量和现在实际值差值为4
								BigDecimal tmp = (PageEntryAlterqty.subtract(dbEntryAlterqty)).add(allotenqty);
								// Example: qty 10, allotenqty 8, stored 3 and page 6 give tmp = 3
								// + 8 = 11 > 10, so the save fails. The message shows 10 - 8 + 3 =
								// 5, the largest page value that would pass.
								if (tmp.compareTo(qty) > 0) {
									// 超过上限
									throw new KDBizException(ResManager.loadKDString("下达数量不能超过", "OEMSaleOrderSavePlugin_0",
											"drp-dpa-opplugin", new Object[0]) + qty.subtract(allotenqty).add(dbEntryAlterqty));
								} else {
									// 假设当前单据可分配数量为5；原来单据下达数量和现在实际值差值为2<5
									allotenqty = allotenqty.add(PageEntryAlterqty.subtract(dbEntryAlterqty));
									// 修改销售订单的已分配数量
									saleOrderItemEntrycollection.get(j).set("allotenqty",
											allotenqty);
								}
							}
						}
				}
			}
		}

		// The sale order is saved only after all lines pass. Any exception above leaves before
		// this call, so this method writes no partial change of allotenqty.
		SaveServiceHelper.save(new DynamicObject[] { orderInfo });	}

}
