/*
 * Applies a saved OEM completion report to its source OEM sales order. Each report is marked with
 * status C and its entries are matched to the order's entries. The report's per-entry running
 * total and the order's completed and deliverable quantities are then advanced by this report's
 * completed quantity. Finally the order's production status is recomputed and the order saved. An
 * entry whose new completed quantity would exceed alterqty less existing stock stops the save with
 * an error.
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

public class OEMCompleteReportSavePlugin extends MdrBaseOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add(OEMSaleOrderOPConstants.ITEMENTRY);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 得到当前要操作的单据
        DynamicObject[] completeReportInfo = e.getDataEntities();
        // Per report, the order is reloaded, updated and saved before the next one. The billstatus
        // change stays on the report entity itself and is not saved by this method.
        for (int i = 0; i < completeReportInfo.length; i++) {

            // 改变状态 生成
            completeReportInfo[i].set("billstatus","C");
            // 得到源单id
            String sourcebillid = (String)completeReportInfo[i].get("sourcebillid");
            // 加载OEM销售订单信息
            DynamicObject oemOrderInfo = BusinessDataServiceHelper.loadSingle(
                    sourcebillid,
                    "bbc_oemsaleorder",
                    "itementry.completeqty,itementry.existstoreqty,itementry.deliverableqty,itementry.alterqty,productstatus");

            // The field key is passed in, so the order field written as completed quantity is
            // "completeqty"; the stock and deliverable keys are fixed inside the method.
            toCompleteqty(completeReportInfo[i],oemOrderInfo, "completeqty");
            // 更新产出状态
            productstatusChange(oemOrderInfo);
            // 执行更新操作
            SaveServiceHelper.save(new DynamicObject[]{ oemOrderInfo });
        }

    }

    /**
     * Walks every report entry against every order entry and acts where the report's sourceentryid
     * string equals the order entry's primary key as text. Changes land on both objects: on the
     * report entries in memory, and on the order entries that the caller then saves.
     */
    private void toCompleteqty(DynamicObject dynamicObject, DynamicObject oemOrderInfo,String completeqty) {
        DynamicObjectCollection oemCompleteReportItemEntryCollection =
                dynamicObject.getDynamicObjectCollection("itementry");
        DynamicObjectCollection oemSaleOrderItemEntrycollection =
                oemOrderInfo.getDynamicObjectCollection("itementry");

        for (int i = 0; i < oemCompleteReportItemEntryCollection.size(); i++) {
            for (int j = 0; j < oemSaleOrderItemEntrycollection.size(); j++) {

                String sourceEntryID = oemCompleteReportItemEntryCollection.get(i).getString("sourceentryid");
                long oemSaleOrderEntryID = (long) oemSaleOrderItemEntrycollection.get(j).getPkValue();

                if (sourceEntryID.equals(String.valueOf(oemSaleOrderEntryID))){

                    // 取本次完工数量
                    BigDecimal nowcompleteqty =
                            (BigDecimal)oemCompleteReportItemEntryCollection.get(i).get("nowcompleteqty");
                    // 得到字段旧值
                    BigDecimal oldValueCompleteqty =
                            (BigDecimal) oemSaleOrderItemEntrycollection.get(j).get("completeqty");

                    BigDecimal oldTotalcompleteqty =
                            (BigDecimal) oemCompleteReportItemEntryCollection.get(i).get("totalcompleteqty");

                    // The order's completed quantity wins over the total the report was built
                    // with. Example: report total 10, order completeqty 15 after another report
                    // was applied, and this report 5 give a new report total of 20, matching the
                    // order's new completeqty.
                    if (oldTotalcompleteqty.compareTo(oldValueCompleteqty)!=0){
                        oldTotalcompleteqty = oldValueCompleteqty;
                    }
                    // 反写完工汇报单据体累计完工数量

                    oemCompleteReportItemEntryCollection.get(i).set("totalcompleteqty",oldTotalcompleteqty.add(nowcompleteqty));

                    // 计算值
                    BigDecimal newValueCompleteQty =
                            oldValueCompleteqty.add(nowcompleteqty);

                    // 判断字段值是否大于其他字段值
                    BigDecimal alterqty =
                            oemSaleOrderItemEntrycollection.get(j).getBigDecimal("alterqty");
                    // Completed quantity may not exceed alterqty less existing stock. With
                    // alterqty 100 and existstoreqty 30 the cap is 70, so completeqty 65 plus 10
                    // gives 75 and throws, and the message names all three figures.
                    if (newValueCompleteQty.compareTo(alterqty.subtract(oemSaleOrderItemEntrycollection.get(j).getBigDecimal("existstoreqty"))) > 0){
                        throw new KDBizException(ResManager.loadKDString("并发操作下,反写的累计已完工数量：","OEMCompleteReportSavePlugin_0","drp-dpa-opplugin")
                                +newValueCompleteQty+
                                ResManager.loadKDString("不能大于下达数量：","OEMCompleteReportSavePlugin_1","drp-dpa-opplugin")+ alterqty+
                                ResManager.loadKDString("和现有库存量","OEMCompleteReportSavePlugin_2","drp-dpa-opplugin")+oemSaleOrderItemEntrycollection.get(j).getBigDecimal("existstoreqty")+
                                ResManager.loadKDString("之差,请点击退出重新生成完工汇报","OEMCompleteReportSavePlugin_3","drp-dpa-opplugin"));
                    }
                    // 将值赋值回去
                    oemSaleOrderItemEntrycollection.get(j).set(completeqty,newValueCompleteQty);

                    // 完工汇报反写的同时,累计可发货数量同步进行反写
                    BigDecimal existstoreqty =
                            oemSaleOrderItemEntrycollection.get(j).getBigDecimal("existstoreqty");
                    // Deliverable is rebuilt from stock plus the new completed total, for example
                    // 30 + 70 = 100.
                    oemSaleOrderItemEntrycollection.get(j).set("deliverableqty",
                            existstoreqty.add(newValueCompleteQty));
                }
            }
        }
    }

    /**
     * Same three-way rule as the delete plugin: D when total deliverable is above 0 and below
     * total alterqty, C when it is exactly 0, otherwise E. Since deliverable has just grown, an
     * order with alterqty 100 and deliverable 100 moves to E.
     */
    private void productstatusChange(DynamicObject oemOrderInfo){

        DynamicObjectCollection oemItemEntryInfo =
                oemOrderInfo.getDynamicObjectCollection("itementry");

        BigDecimal totalalterqty = BigDecimal.ZERO;
        BigDecimal totaldeliverableqty = BigDecimal.ZERO;
        // 得到单据体中累计下达数量,累计可发货数量字段值,并且计算之和
        for (DynamicObject itemEntry : oemItemEntryInfo) {
            totalalterqty = totalalterqty.add(itemEntry.getBigDecimal("alterqty"));
            totaldeliverableqty = totaldeliverableqty.add(itemEntry.getBigDecimal("deliverableqty"));
        }
        // 判断订单状态
        if(totaldeliverableqty.compareTo(BigDecimal.ZERO)>0 && totaldeliverableqty.compareTo(totalalterqty)<0){
            oemOrderInfo.set("productstatus","D");
        }else if (totaldeliverableqty.compareTo(BigDecimal.ZERO) == 0){
            oemOrderInfo.set("productstatus","C");
        } else {
            oemOrderInfo.set("productstatus","E");
        }
    }

}
