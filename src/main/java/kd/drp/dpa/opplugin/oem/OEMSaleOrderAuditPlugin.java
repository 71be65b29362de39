/*
 * On audit, sets an OEM sales order's production status to C. It copies each entry's alterqty onto
 * the matching entry of the source sales order as that entry's allotedqty, then saves the sales
 * order. The OEM entries are reloaded from storage by id rather than read from the audited entity,
 * and the sales order is found through the SOURCEBILLID key.
 */
package kd.drp.dpa.opplugin.oem;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

public class OEMSaleOrderAuditPlugin extends MdrBaseOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // SOURCEBILLID is read from the audited entity in alterqtyToAllotedqty, so it must be
        // among the loaded fields.
        e.getFieldKeys().add(OEMSaleOrderOPConstants.PRODUCTSTATUS);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.SENDSTATUS);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.SOURCEBILLID);
        e.getFieldKeys().add(OEMSaleOrderOPConstants.SOURCEBILLENTRYID);
    }

    /**
     * Each data entity is processed.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 得到当前要操作的单据
        for (DynamicObject dynamicObject : e.getDataEntities()) {

            // 设置产出状态
            dynamicObject.set(OEMSaleOrderOPConstants.PRODUCTSTATUS,"C");

            // 将OEM订单中的下达数量反写给销售订单中的已下达数量
            alterqtyToAllotedqty(dynamicObject, OEMSaleOrderOPConstants.ALLOTEDQTY);
        }

    }

    /**
     * Pairs OEM entries with sales order entries by comparing sourcebillentryid text to the sales
     * entry's primary key. The value is overwritten, not added: an OEM entry with alterqty 40 sets
     * the matched sales entry's allotedqty to 40 whatever it held. If two OEM entries point at one
     * sales entry, the later one in order wins.
     */
    private void alterqtyToAllotedqty(DynamicObject dynamicObject, String allotedqty) {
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
                        "itementry.allotedqty");

        DynamicObjectCollection saleOrderItemEntrycollection =
                orderInfo.getDynamicObjectCollection(OEMSaleOrderOPConstants.ITEMENTRY);

        for (int i = 0; i < OEMItemEntryCollection.size(); i++) {
            for (int j = 0; j < saleOrderItemEntrycollection.size(); j++) {

                String sourcebillentryid = OEMItemEntryCollection.get(i).getString(OEMSaleOrderOPConstants.SOURCEBILLENTRYID);
                long saleOrderEntryId = (long) saleOrderItemEntrycollection.get(j).getPkValue();

                if (sourcebillentryid.equals(String.valueOf(saleOrderEntryId))){
                    BigDecimal alterqty = (BigDecimal)OEMItemEntryCollection.get(i).get(OEMSaleOrderOPConstants.ALTERQTY);
                    saleOrderItemEntrycollection.get(j).set(allotedqty,alterqty);
                }
            }
        }
        // One save per audited OEM order, after all its entries are copied.
        SaveServiceHelper.save(new DynamicObject[]{ orderInfo });
    }
}
