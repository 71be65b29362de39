/*
 * Cancels the voiding of sales orders. Before the transaction, every entity gets bill status "A",
 * an empty invalid reason and the temp-save order status, and its modifier and modify time are
 * taken from CurrentInfo.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.drp.mdr.common.model.CurrentInfo;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 销售订单取消作废插件
 */
public class SaleOrderValidPlugin extends MdrBaseOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("orderstatus");
        fieldKeys.add("invalidreason");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Unlike the other order plugins, this one works on all entities passed in, not only the
        // validated list.
        DynamicObject[] datas = e.getDataEntities();
        // One CurrentInfo instance supplies the user id and the current time for every order in
        // the batch.
        CurrentInfo current = new CurrentInfo();
        int len = datas.length;
        for (int i = 0; i < len; i++) {
            datas[i].set("billstatus", "A");
            datas[i].set("invalidreason", "");
            datas[i].set("orderstatus", SaleOrderStatus.TEMP_SAVE.getFlagStr());
            datas[i].set("modifier", current.getUserId());
            datas[i].set("modifytime", current.getNow());
        }
    }
}
