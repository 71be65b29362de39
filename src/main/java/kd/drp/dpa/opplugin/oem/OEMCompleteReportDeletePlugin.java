/*
 * Takes a deleted OEM completion report back off its source OEM sales order. For each report, the
 * report entries and the order are reloaded from storage. Each matched order entry has the
 * report's completed quantity subtracted and its deliverable quantity rebuilt. The order's
 * production status is then recomputed and the order saved. The delete is refused with an error
 * when taking the quantity back would leave less deliverable than has already been shipped on an
 * entry.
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

public class OEMCompleteReportDeletePlugin extends MdrBaseOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields requested here are loaded onto the entities passed to beginOperationTransaction;
        // sourcebillid is what locates the OEM order below.
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add(OEMSaleOrderOPConstants.ITEMENTRY);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.DELIVERABLEQTY);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.ALTERQTY);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 得到当前要操作的单据
        DynamicObject[] dynamicObject = e.getDataEntities();
        // Each report is handled on its own: its order is loaded, changed and saved before the
        // next report is read.
        for (int i = 0; i < dynamicObject.length; i++) {
            // 加载OEM完工汇报单据信息
            DynamicObject completeReportInfo = BusinessDataServiceHelper.loadSingle(
                    dynamicObject[i].get("id"),
                    "bbc_oemcompletereport",
                    "itementry.totalcompleteqty,itementry.sourceentryid,itementry.nowcompleteqty");
            // 加载OEM销售订单信息
            DynamicObject oemOrderInfo = BusinessDataServiceHelper.loadSingle(
                    dynamicObject[i].get("sourcebillid"),
                    "bbc_oemsaleorder",
                    "itementry.planproductqty,itementry.completeqty,itementry.deliverableqty,itementry.deliveredqty,itementry.alterqty,itementry.existstoreqty,productstatus");

            // Order matters: productstatusChange sums the deliverableqty values that writeBack
            // has just rewritten.
            writeBack(completeReportInfo,oemOrderInfo);
            productstatusChange(oemOrderInfo);
            // 执行更新操作
            SaveServiceHelper.save(new DynamicObject[] { oemOrderInfo });
        }
    }

    /**
     * Matches entries by comparing the report's sourceentryid text with the order entry's primary
     * key as a string. Every pair is compared, so the work is report entries times order entries,
     * and an order entry with no match is left untouched.
     */
    private void writeBack(DynamicObject completeReportInfo, DynamicObject oemOrderInfo) {
        DynamicObjectCollection completeInfoEntry =
                completeReportInfo.getDynamicObjectCollection("itementry");
        DynamicObjectCollection oemInfoEntry =
                oemOrderInfo.getDynamicObjectCollection("itementry");

        for (int i = 0; i < completeInfoEntry.size(); i++) {
            for (int j = 0; j < oemInfoEntry.size(); j++) {
                String sourceentryid = completeInfoEntry.get(i).getString("sourceentryid");
                long oemInfoEntryId = (long) oemInfoEntry.get(j).getPkValue();

                if (sourceentryid.equals(String.valueOf(oemInfoEntryId))) {

                    BigDecimal deliveredqty = oemInfoEntry.get(j).getBigDecimal("deliveredqty");
                    BigDecimal deliverableqty = oemInfoEntry.get(j).getBigDecimal("deliverableqty");
                    BigDecimal nowcompleteqty = completeInfoEntry.get(i).getBigDecimal("nowcompleteqty");
                    // 如果删除完工汇报的已完工数量大于当前OEM订单的累计可发货数量减去已发货数量,则不给予删除，且报错提示
                    if (nowcompleteqty.subtract(deliverableqty.subtract(deliveredqty)).compareTo(BigDecimal.ZERO)>0){
                        throw new KDBizException(ResManager.loadKDString("需满足本次完工数量小于等于OEM订单的累计可发货数量-累计已发货数量才允许删除","OEMCompleteReportDeletePlugin_0","drp-dpa-opplugin"));
                    }
                    // 得到OEM订单中已完工的数量
                    BigDecimal oldValueCompleteQty = (BigDecimal) oemInfoEntry.get(j).get("completeqty");
                    // 计算反写后的值
                    BigDecimal newValueCompleteQty = oldValueCompleteQty.subtract(nowcompleteqty);
                    // 将值赋值回去
                    oemInfoEntry.get(j).set("completeqty",newValueCompleteQty);

                    // 完工汇报反写的同时,累计可发货数量同步进行反写
                    BigDecimal existstoreqty = (BigDecimal) oemInfoEntry.get(j).get("existstoreqty");
                    // Deliverable is rebuilt as existing stock plus completed quantity rather than
                    // decremented, so existstoreqty 10 with the new 40 gives 50.
                    oemInfoEntry.get(j).set("deliverableqty",existstoreqty.add(newValueCompleteQty));

                }
            }
        }
    }

    /**
     * Sets productstatus from entry totals: D when 0 < total deliverable < total alterqty, C when
     * total deliverable is exactly 0, and E otherwise, which covers reaching or passing alterqty
     * and a negative total. With alterqty totalling 100, deliverable 40 gives D and 100 gives E.
     */
    private void productstatusChange(DynamicObject oemOrderInfo){

        DynamicObjectCollection oemItemEntryInfo = oemOrderInfo.getDynamicObjectCollection("itementry");
        BigDecimal totalalterqty = BigDecimal.ZERO;
        BigDecimal totaldeliverableqty = BigDecimal.ZERO;
        // 得到单据体中累计下达数量,累计可发货数量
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
