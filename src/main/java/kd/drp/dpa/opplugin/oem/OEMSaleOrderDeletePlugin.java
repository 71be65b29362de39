/*
 * Hooks the delete operation of an OEM sales order: it asks for the status and source keys to be
 * loaded, and its transaction step does nothing. The private routine here subtracts each OEM
 * entry's alterqty from the matching source sales order entry's allotenqty and saves the sales
 * order. It refuses with an error when that would go below zero.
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

public class OEMSaleOrderDeletePlugin extends MdrBaseOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(OEMSaleOrderOPConstants.PRODUCTSTATUS);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.SENDSTATUS);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.SOURCEBILLID);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.SOURCEBILLENTRYID);
    }

    /**
     * Empty, so deleting an OEM order through this plugin changes no sales order quantity.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    /**
     * Loads the OEM entries by the entity's id and the source sales order by SOURCEBILLID, then
     * matches sourcebillentryid text to each sales entry's primary key.
     */
    @Deprecated
    private void alterqtyToAllotenqty(DynamicObject dynamicObject, String allotenqty) {
        DynamicObject OemInfo =
                BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"),
                        "bbc_oemsaleorder",
                        "itementry.alterqty,itementry.sourcebillentryid");

        DynamicObjectCollection OEMItemEntryCollection =
                OemInfo.getDynamicObjectCollection(OEMSaleOrderOPConstants.ITEMENTRY);

        // 加载销售订单信息
        String sourceBillID = (String)dynamicObject.get(OEMSaleOrderOPConstants.SOURCEBILLID);

        DynamicObject orderInfo =
                BusinessDataServiceHelper.loadSingle(sourceBillID,
                        "bbc_saleorder",
                        "itementry.allotenqty");

        DynamicObjectCollection saleOrderItemEntrycollection =
                orderInfo.getDynamicObjectCollection(OEMSaleOrderOPConstants.ITEMENTRY);

        for (int i = 0; i < OEMItemEntryCollection.size(); i++) {
            for (int j = 0; j < saleOrderItemEntrycollection.size(); j++) {

                String sourcebillentryid = OEMItemEntryCollection.get(i).getString(OEMSaleOrderOPConstants.SOURCEBILLENTRYID);
                long saleOrderEntryId = (long) saleOrderItemEntrycollection.get(j).getPkValue();

                if (sourcebillentryid.equals(String.valueOf(saleOrderEntryId))){
                    BigDecimal alterqty = (BigDecimal)OEMItemEntryCollection.get(i).get(OEMSaleOrderOPConstants.ALTERQTY);

                    // 得到字段旧值
                    BigDecimal fieldOldValue = (BigDecimal) saleOrderItemEntrycollection.get(j).get(allotenqty);

                    // 反写情况下，反写的值不能大于原值，不能为负
                    if (fieldOldValue.compareTo(alterqty)<0){
                        // Keeps allotenqty at or above zero: a held 30 with alterqty 40 throws,
                        // while a held 50 leaves 10.
                        throw new KDBizException(ResManager.loadKDString("反写销售订单已分货数量不能小于0",
                                "OEMSaleOrderDeletePlugin_0", "drp-dpa-opplugin"));
                    }
                    // 扣减已分货数量
                    saleOrderItemEntrycollection.get(j).set(allotenqty,fieldOldValue.subtract(alterqty));
                }
            }
        }
        // The sales order is saved once, after all matched entries are reduced.
        SaveServiceHelper.save(new DynamicObject[]{ orderInfo });
    }
}
