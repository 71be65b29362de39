/*
 * Undoes the submission of sales orders. Before the transaction, each valid order is given
 * temp-save status, and the whole operation is cancelled with a message as soon as one order's
 * data has changed. In the transaction, each order's balance is handled and then its store is
 * reversed. An order whose balance step throws gets an error record and is dropped from the entity
 * set, so only the remaining orders reach rebate reversal at transaction end and purchase limit
 * rollback afterwards.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.drp.mdr.common.constants.OP;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * 销售订单撤销提交执行后插件
 */
public class SaleOrderUnSubmitPlugin extends MdrBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys supply the order and entry values used by the balance, store and rebate steps
        // that follow.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("orderstatus");
        fieldKeys.add("biztype");
        fieldKeys.add("sync");
        fieldKeys.add("customer");
        fieldKeys.add("owner");
        fieldKeys.add("paystatus");
        fieldKeys.add("isusebalance");
        fieldKeys.add("usedbalance");
        fieldKeys.add("amounttobepaid");
        fieldKeys.add("receivedamount");
        fieldKeys.add("totalorderamount");
        fieldKeys.add("itementry.item");
        fieldKeys.add("itementry.unit");
        fieldKeys.add("itementry.qty");
        fieldKeys.add("itementry.entrytype");
        fieldKeys.add("itementry.entrywarehouse");

        fieldKeys.add("usedrebate");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (int i = 0; i < validExtDataEntities.size(); i++) {
            DynamicObject order = validExtDataEntities.get(i).getDataEntity();
            // The status is set before the change check, so an order that triggers cancellation
            // already carries temp-save status in memory.
            order.set("orderstatus", SaleOrderStatus.TEMP_SAVE.getFlagStr());
            //判断订单信息是否已经改变
            if (SaleOrderUtil.isDataChangeWhenDoOperation(order)) {
                e.cancel = true;
                e.setCancelMessage(ResManager.loadKDString("订单相关字段已经改变，请先提交后撤销！", "SaleOrderUnSubmitPlugin_0", "drp-dpa-opplugin", new Object[0]));
                return;
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        DynamicObject data = null;
        StringBuilder errorStr = null;

        //记录错误
        String operateKey = "unsubmit";
        //操作行异常处理
        List<DynamicObject> successObjs = new ArrayList<>();// 存储处理成功的单据
        // The store reversal runs outside the try block, so a failure there ends the whole batch.
        // A balance failure drops only that order, and its store is not reversed.
        for (int i = 0; i < datas.length; i++) {
            data = datas[i];
            try {
                SaleOrderUtil.handleBalance4UnSubmit(data);
                successObjs.add(data);//记录处理成功的单据
            } catch (Exception ex) {
                errorStr = new StringBuilder();
                errorStr.append(OP.getName(operateKey)).append("失败").append(data.getString("billno"))
                        .append(",更新预收款三次重试全部失败。请稍后重试。");
                // The error is tied to the order's primary key, using the loop index i as the
                // start row and i + 1 as the end row.
                ValidationErrorInfo errorInfo = new ValidationErrorInfo("",
                        data.getPkValue(), i, i + 1, operateKey,
                        OP.getName(operateKey), errorStr.toString(), ErrorLevel.Error);
                operationResult.addErrorInfo(errorInfo);
                // Skipping here keeps the failed order out of successObjs and leaves its store
                // unreversed.
                continue;
            }
            SaleOrderUtil.handleStoreReverse(datas[i]);
        }
        // Only orders whose balance update succeeded stay in the entity set, and only they have had
        // their store reversal.
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //撤销提交时反冲返利
        DynamicObject[] orders = e.getDataEntities();
        // Rebates are reversed only for the orders left in the entity set by
        // beginOperationTransaction.
        SaleOrderUtil.handleRebate4EndUnSubmit(orders);
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // Runs after the transaction for the same narrowed set of orders.
        for (int i = 0; i < datas.length; i++) {
            //限购处理
            PromotionServiceHelper.rollbackLimit(datas[i].getPkValue(), false);
        }
    }
}
