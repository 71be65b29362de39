/*
 * Returns audited sales orders to a temporarily saved, unaudited state and undoes what auditing
 * changed. Before the transaction, each order that passed validation gets the temp-save order
 * status and bill status "A". Inside the transaction, store is reversed, receiving bills are
 * handled for orders that used balance, and pay status is recomputed. When the transaction ends,
 * item cumulative sales quantities are reduced, purchase limits are rolled back and rebates are
 * handled, using the entry fields listed in onPreparePropertys.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpa.opplugin.newsaleorder.validator.SaleOrderUnAuditValidator;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.handler.ReceivingBillHandler;
import kd.drp.mdr.common.handler.SaleOrderHandler;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * 销售订单反审核执行后插件
 */
public class SaleOrderUnAuditPlugin extends MdrBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each key listed here is loaded onto the order entities the later steps read, such as
        // isusebalance in beginOperationTransaction and the itementry baseqty, assistqty and
        // entrytype values in recordItemInfo.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("orderstatus");
        fieldKeys.add("biztype");
        fieldKeys.add("sync");
        fieldKeys.add("customer");
        fieldKeys.add("owner");
        fieldKeys.add("paystatus");
        fieldKeys.add("usedbalance");
        fieldKeys.add("isusebalance");
        fieldKeys.add("amounttobepaid");
        fieldKeys.add("receivedamount");
        fieldKeys.add("totalorderamount");
        fieldKeys.add("itementry.item");
        fieldKeys.add("itementry.unit");
        fieldKeys.add("itementry.qty");
        fieldKeys.add("itementry.baseqty");
        fieldKeys.add("itementry.assistqty");
        fieldKeys.add("itementry.entrywarehouse");
        fieldKeys.add("itementry.baseqty");
        fieldKeys.add("itementry.assistqty");
        fieldKeys.add("itementry.entrywarehouse");

        fieldKeys.add("itementry.entrytype");
        fieldKeys.add("itementry.combitem");
        fieldKeys.add("itementry.combqty");
        fieldKeys.add("itementry.alterbaseqty");

        fieldKeys.add("usedrebate");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The unaudit validator is registered here, so only orders it accepts appear in the valid
        // entity list read before the transaction.
        e.addValidator(new SaleOrderUnAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only validated entities are reset, and the new status values are set on the in-memory
        // orders before the transaction begins.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (int i = 0; i < validExtDataEntities.size(); i++) {
            DynamicObject order = validExtDataEntities.get(i).getDataEntity();
            order.set("orderstatus", SaleOrderStatus.TEMP_SAVE.getFlagStr());
            order.set("billstatus", "A");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (int i = 0; i < datas.length; i++) {
            // Store reversal runs for every order, before any balance handling.
            SaleOrderUtil.handleStoreReverse(datas[i]);
            // Refund and offset receiving-bill handling runs only when isusebalance is true; other
            // orders go straight to the pay status step.
            if (datas[i].getBoolean("isusebalance")) {
                ReceivingBillHandler.handleRefundsBill(datas[i], null, false);
                ReceivingBillHandler.handleOffsetBill(datas[i], false, null);
            }
            // Pay status is recomputed last for every order, after the store and balance steps
            // have run.
            SaleOrderHandler.reHandleOrderPayStatus(datas[i]);
        }
    }

    /**
     * Sales quantities and purchase limits are restored order by order first, then rebates are
     * handled for the whole batch in one call.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] datas = e.getDataEntities();
        //还原商品累计销量
        this.handleAfterUnAudit(datas);
        //返利处理
        SaleOrderUtil.handleRebate4EndUnAudit(datas);
    }

    /**
     * 还原商品累计销量
     *
     * @param datas 反审核的订单
     */
    private void handleAfterUnAudit(DynamicObject[] datas) {
        for (int i = 0; i < datas.length; i++) {
            recordItemInfo(datas[i]);
            //还原限购
            PromotionServiceHelper.rollbackLimit(datas[i].getPkValue(), false);
        }
    }

    /**
     * 还原商品累计销量
     */
    private void recordItemInfo(DynamicObject order) {
        DynamicObjectCollection itementry = order.getDynamicObjectCollection("itementry");
        for (DynamicObject entry : itementry) {
            Object entrytype = entry.get("entrytype");
            //组合商品单独明细行不计算
            if(SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
                continue;
            }
            // Null quantities count as zero, so an entry with no base quantity leaves saleqty
            // unchanged.
            BigDecimal baseqty = (BigDecimal) entry.get("baseqty");
            BigDecimal assistqty = (BigDecimal)entry.get("assistqty");
            if(baseqty == null) {
                baseqty = BigDecimal.ZERO;
            }
            if(assistqty == null) {
                assistqty = BigDecimal.ZERO;
            }

            //更新商品信息
            DynamicObject item = (DynamicObject) entry.get("item");
            Object itemId = item.get("id");
            // Item info is loaded and saved once per entry, so two entries for the same item each
            // subtract from the value the previous entry saved: saleqty 50 with base quantities 3
            // and 2 ends at 45.
            DynamicObject itemInfo = BusinessDataServiceHelper.loadSingle(itemId, "mdr_item_info",
                    "id,isassistorder,assistsaleqty,saleqty,updatetime");

            BigDecimal saleqty = BigDecimal.ZERO;
            if(itemInfo.get("saleqty") != null) {
                saleqty = (BigDecimal)itemInfo.get("saleqty");
            }
            // Subtracts the entry's base quantity from the cumulative count: saleqty 100 and
            // baseqty 8 give 92, and a missing saleqty counts as 0, giving -8.
            itemInfo.set("saleqty", saleqty.subtract(baseqty));

            BigDecimal assistsaleqty = BigDecimal.ZERO;
            if(itemInfo.get("assistsaleqty") != null) {
                assistsaleqty = itemInfo.getBigDecimal("assistsaleqty");
            }
            // The assist quantity is reduced the same way, independently of the base quantity.
            itemInfo.set("assistsaleqty", assistsaleqty.subtract(assistqty));

            itemInfo.set("updatetime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {itemInfo});
        }
    }
}
