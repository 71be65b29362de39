/*
 * Sets the production status of OEM sales orders in the inventory report operation by the same
 * three-way rule as the completion report plugins. It sums alterqty and deliverableqty over each
 * order's entries and saves orders one at a time. Entry quantities are not changed; only the
 * header status moves.
 */
package kd.drp.dpa.opplugin.oem;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * Inventory report operation: recomputes each entity's production status from its own in-memory
 * entries, without reloading, and saves it.
 */
public class OEMSaleOrderInventoryReportPlugin extends MdrBaseOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(OEMSaleOrderOPConstants.PRODUCTSTATUS);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.SENDSTATUS);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.SOURCEBILLID);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.SOURCEBILLENTRYID);
        // ITEMENTRY, ALTERQTY and DELIVERABLEQTY must be loaded here, because the status is
        // computed from the entity in hand.
        e.getFieldKeys().add(OEMSaleOrderOPConstants.ITEMENTRY);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.ALTERQTY);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.DELIVERABLEQTY);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 得到当前要操作的单据
        for (DynamicObject oemOrderInfo : e.getDataEntities()) {
            // 得到当前OEM销售订单单据体集合
            DynamicObjectCollection oemOrderItemEntryInfo =
                    oemOrderInfo.getDynamicObjectCollection(OEMSaleOrderOPConstants.ITEMENTRY);
            // 更新产出状态
            productstatusChange(oemOrderInfo,oemOrderItemEntryInfo);
            // 执行更新操作
            SaveServiceHelper.save(new DynamicObject[]{ oemOrderInfo });
        }
    }

    /**
     * D when 0 < total deliverable < total alterqty, C when total deliverable is 0, E otherwise.
     * With no entries both totals stay 0 and the order becomes C; alterqty 80 with deliverable 80
     * gives E.
     */
    private void productstatusChange(DynamicObject oemOrderInfo,DynamicObjectCollection oemOrderItemEntryInfo){

        BigDecimal totalalterqty = BigDecimal.ZERO;
        BigDecimal totaldeliverableqty = BigDecimal.ZERO;
        // 得到单据体中累计下达数量,累计可发货数量字段值,并且计算之和
        for (DynamicObject itemEntry : oemOrderItemEntryInfo) {
            totalalterqty = totalalterqty.add(itemEntry.getBigDecimal(OEMSaleOrderOPConstants.ALTERQTY));
            totaldeliverableqty = totaldeliverableqty.add(itemEntry.getBigDecimal(OEMSaleOrderOPConstants.DELIVERABLEQTY));
        }
        // 判断订单状态
        if(totaldeliverableqty.compareTo(BigDecimal.ZERO)>0 && totaldeliverableqty.compareTo(totalalterqty)<0){
            oemOrderInfo.set(OEMSaleOrderOPConstants.PRODUCTSTATUS,"D");
        }else if (totaldeliverableqty.compareTo(BigDecimal.ZERO) == 0){
            oemOrderInfo.set(OEMSaleOrderOPConstants.PRODUCTSTATUS,"C");
        } else {
            oemOrderInfo.set(OEMSaleOrderOPConstants.PRODUCTSTATUS,"E");
        }
    }
}
