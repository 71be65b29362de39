/*
 * Sends submitted channel return requests back to the created state. The validator rejects bills
 * whose status is not B, or whose bill type, when set, is neither of the two channel types.
 * Passing bills get status A before the transaction, and the end of the transaction saves them
 * again.
 */
package kd.drp.dpa.opplugin.returnorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * FileName: ReturnOrderRejectPlugin
 * 退货申请单(渠道)的【审核驳回】操作.
 */
public class ReturnOrderRejectPlugin extends MdrBaseOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads both fields, and the status is also rewritten before the
        // transaction.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billtype");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ReturnOrderRejectValidator());
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Status A is written on the in-memory bills; endOperationTransaction saves them.
            dataEntity.set("billstatus", "A");
        }
    }
    
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Saves the bills carrying the status set before the transaction.
        SaveServiceHelper.save(e.getDataEntities());
    }

    static class ReturnOrderRejectValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.dataEntities;
            for(ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject entity = dataEntity.getDataEntity();

                // The status check is case-insensitive, and one bill can collect both error
                // messages.
                if(!"B".equalsIgnoreCase(entity.getString("billstatus"))) {
                    this.addErrorMessage(dataEntity, "只有已提交的数据才允许打回！");
                }

                DynamicObject billtype = entity.getDynamicObject("billtype");
                // A bill without a bill type skips the channel check and is judged by status
                // alone.
                if(null != billtype) {
                    String number = billtype.getString("number");
                    if("mdr_returnorder_sys005".equalsIgnoreCase(number)
                     || "mdr_returnorder_req_sys005".equalsIgnoreCase(number)) {
                        // 渠道单据
                    }else {
                        this.addErrorMessage(dataEntity, "只有渠道下的退货申请单才允许打回！");
                    }
                }
            }
        }
    }
}
