/*
 * Withdraws the downstream dispatch orders created from sales orders. Before the transaction, the
 * whole operation stops with an exception if any order's status is neither "K" nor "L". In the
 * transaction, each order's dispatch orders are found by matching their entry source bill id to
 * the order's primary key. They are deleted through the delete operation, and the order's confirm
 * status is then cleared and saved.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.status.SaleOrderConfirmStatus;
import kd.drp.mdr.common.util.OperationUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 销售订单撤回下游配货订单
 */

public class SaleOrderWithdrawPlugin extends MdrBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("orderstatus");
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // According to the message, only allocated or partly allocated orders may be
            // withdrawn, and one order outside "K" and "L" blocks the whole batch.
            if (!"K".equals(bill.getString("orderstatus")) && !"L".equals(bill.getString("orderstatus"))) {
                throw new KDBizException(ResManager.loadKDString("非已分货,部分分货状态订单不允许撤回",
                        "SaleOrderWithdrawPlugin_0", "drp-dpa-opplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // The source bill id is compared as a string, so the primary key is converted with
            // toString before filtering.
            QFilter[] qfilters = new QFilter[]{new QFilter("itementry.sourcebillid", "=", bill.getPkValue().toString())};
            DynamicObject[] dispatchInfos = BusinessDataServiceHelper.load("mdr_dispatch_order", "id,billno,orderstatus,itementry", qfilters);
            // When an order has no dispatch orders, the exception ends the loop, and orders after
            // it are never processed.
            if (dispatchInfos == null || dispatchInfos.length == 0) {
                throw new KDBizException(ResManager.loadKDString("无配货订单可撤回",
                        "SaleOrderWithdrawPlugin_1", "drp-dpa-opplugin", new Object[0]));
            }
            // The dispatch orders are deleted before the confirm status is cleared, so the status
            // changes only once their deletion call has returned.
            OperationUtil.invokeOperation(dispatchInfos,"delete");
            bill.set("confirmstatus", SaleOrderConfirmStatus.EMPTY.getFlagStr());
            // Each order is saved on its own, right after its dispatch orders have been deleted.
            SaveServiceHelper.save(new DynamicObject[]{bill});

        }
    }


}
