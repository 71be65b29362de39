/*
 * Before save or submit, fills an empty bill number from the mdr_returnorder coding rule. It
 * refuses the operation when the owning channel does not allow returns. Other operation keys pass
 * untouched.
 */
package kd.drp.dpa.opplugin.returnorder;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.util.CodeRuleUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

public class ReturnOrderSavePlugin extends MdrBaseOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only entities that passed validation are processed.
		List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
		String operationKey = e.getOperationKey();

		if ("save".equals(operationKey) || "submit".equals(operationKey)) {
			DynamicObject returnOrder = null;
			for (int i = 0; i < dataEntities.size(); i++) {
				returnOrder = dataEntities.get(i).getDataEntity();
				// 如果单据编码为空，自动获取单据编码
				if (StringUtils.isEmpty(returnOrder.getString("billno"))) {
					returnOrder.set("billno", CodeRuleUtil.getCodeRule("mdr_returnorder"));
				}
				DynamicObject owner = returnOrder.getDynamicObject("owner");
				// Reads the isreturn flag from the owner channel's parameters. A missing parameter
				// row is treated the same as a false flag.
				DynamicObject isReturn = QueryServiceHelper.queryOne("mdr_customer_params", "isreturn", new QFilter("owner", "=", owner.get("id")).toArray());
				if(isReturn == null ||  !(boolean)isReturn.get("isreturn")) {					
					// Throwing aborts the operation for the whole batch, not just this bill.
					throw new KDBizException(ResManager.loadKDString("当前销售（供货）渠道不支持退货", "ReturnOrderSavePlugin_0", "drp-dpa-opplugin"));
				}
			}
		}
	}

}
