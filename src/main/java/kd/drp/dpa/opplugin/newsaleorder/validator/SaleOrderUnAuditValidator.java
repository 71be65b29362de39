/*
 * Checks each sales order in a batch before unaudit and adds a fatal error naming the first
 * condition that failed. The required order status depends on the dispatch system parameter:
 * pending dispatch when it is on, pending delivery when it is off. In both cases the sync status
 * must be one of two allowed values. Orders that pass are then rejected if they have a positive
 * sales receipt amount, or if any bill has been pushed downstream from them.
 */
package kd.drp.dpa.opplugin.newsaleorder.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.status.SaleOrderSyncStatus;
import kd.drp.mdr.common.util.ReceivingbillUtil;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.validator.BatchFastValidator;

public class SaleOrderUnAuditValidator extends BatchFastValidator {
    public void unaudit(ExtendedDataEntity[] extendedDataEntities) {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            CheckResult checkResult = checkCanUnAudit(extendedDataEntity.getDataEntity());
            if (!checkResult.isSuccess()) {
                addFatalErrorMessage(extendedDataEntity, checkResult.getMsg());
            }
        }
    }

    /**
     * 判断订单是否能反审核
     *
     * @param order
     * @return
     */
    private CheckResult checkCanUnAudit(DynamicObject order) {

        // 判断是否开启了（订单是否启用分货）
        boolean isDispatch = SysParamsUtil.isDispatch();
        // 启用分货后，按分货状态为待分货
        if (isDispatch) {
            // With dispatch enabled, the order must be pending dispatch, and its sync status must
            // be NO_SYNC or NOT_SYNC. Failing either condition gives the same message.
            if (!SaleOrderUtil.isThisStatus(order, SaleOrderStatus.PENDING_DISPATCH)
                // 不能为同步中或同步失败
                || !(SaleOrderUtil.isThisStatus(order, SaleOrderSyncStatus.NO_SYNC)
                || SaleOrderUtil.isThisStatus(order, SaleOrderSyncStatus.NOT_SYNC))) {
                return CheckResult.returnFalse(ResManager.loadKDString("只有待分货且待同步或同步状态为空的单据才能反审核", "SaleOrderUnAuditValidator_0", "drp-dpa-opplugin", new Object[0]));
            }
        } else {
            // Without dispatch, the same rule applies with pending delivery as the required
            // status.
            if (!SaleOrderUtil.isThisStatus(order, SaleOrderStatus.PENDING_DELIVERY)
                // 不能为同步中或同步失败
                || !(SaleOrderUtil.isThisStatus(order, SaleOrderSyncStatus.NO_SYNC)
                || SaleOrderUtil.isThisStatus(order, SaleOrderSyncStatus.NOT_SYNC))) {
                return CheckResult.returnFalse(ResManager.loadKDString("只有待发货且待同步或同步状态为空的单据才能反审核", "SaleOrderUnAuditValidator_1", "drp-dpa-opplugin", new Object[0]));
            }
        }
        BigDecimal salePayAmount = ReceivingbillUtil.getBillSalePayAmount(order.get("id"), "saleorder");
        // Only a positive receipt total blocks unaudit, so an amount of zero passes.
        if (salePayAmount.compareTo(BigDecimal.ZERO) > 0) {
            return CheckResult.returnFalse(ResManager.loadKDString("订单已有销售回款，请先处理销售回款后再反审核", "SaleOrderUnAuditValidator_2", "drp-dpa-opplugin", new Object[0]));
        }

        // Asks the push tracker whether any downstream bill was generated from this bbc_saleorder
        // id. This runs only after the status and receipt checks pass.
        if (BFTrackerServiceHelper.isPush("bbc_saleorder", order.getLong("id"))) {
            return CheckResult.returnFalse(ResManager.loadKDString("订单已存在下游单据，请先删除下游单据再反审核", "SaleOrderUnAuditValidator_3","drp-dpa-opplugin", new Object[0]));
        }
        return CheckResult.returnTrue();
    }
}
