/*
 * Guards operations on debt records. Before the transaction for audit, unaudit, delete, down,
 * submit and save, the stored status of each selected record is reread and compared with what the
 * operation requires. Submit and save also check the required fields and the amount. Any failed
 * check throws, which stops the operation for all selected records, while other operation keys
 * pass through unchecked.
 */
package kd.drp.dpa.opplugin.money;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.ORMUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * Desc: 欠款单操作插件
 ****************************************************************************************
 */
public class MonryDebtOpPlugin extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String opString = e.getOperationKey();
		switch(opString){
		case "audit":
		case "unaudit":
		case "delete":
		case "down":
		case "submit":
		case "save":
			// Save has no status rule in debtstatus, so for save only the field checks below
			// apply.
			debtstatus(e.getSelectedRows(),opString);
			if("submit".equals(opString) || "save".equals(opString)){
				submitcheck(e.getDataEntities());
			}
			break;
		}

	}
	
	/**
	 * 按单据当前状态校验操作是否允许
	 */
	private void debtstatus(List<ExtendedDataEntity> selectRows , String opString) {
		DynamicObject dataEntity = null;
		// One map is reused for every row, with its id entry overwritten each time, so each query
		// filters on the current record only.
		Map<String, Object> params = new HashMap<String, Object>(selectRows.size());
		for (ExtendedDataEntity selectRow : selectRows) {
			dataEntity = selectRow.getDataEntity();
			params.put("id", dataEntity.getPkValue());
			// The status is read fresh from mdr_money_debt rather than from the in-memory entity,
			// so the check uses the stored state; a record that is not found skips all checks.
			dataEntity = ORMUtil.queryOneByPro("mdr_money_debt", "status", params);
			if(dataEntity != null){
				Object statusentity = dataEntity.get("status");
				// Status is compared as a string. Audit requires "1"; submit and delete require "0";
				// unaudit and down require "2".
				if ("audit".equals(opString) && !"1".equals(statusentity))
				{
					throw new KDBizException(ResManager.loadKDString("只有提交状态的才能审核！", "MonryDebtOpPlugin_0", "drp-dpa-opplugin"));
				}
					
				// isdown is computed across all selected rows, so one row with a linked record
				// blocks unaudit of every selected record.
				if (("unaudit".equals(opString) && !"2".equals(statusentity)) ||
						("unaudit".equals(opString) && !isdown(selectRows)))
				{
					throw new KDBizException(ResManager.loadKDString("只有审核且没有下推的才能反审核！", "MonryDebtOpPlugin_1", "drp-dpa-opplugin"));
				}
					
				if ("down".equals(opString) && !"2".equals(statusentity)) 
				{
					throw new KDBizException(ResManager.loadKDString("只有已审核的才能下推！", "MonryDebtOpPlugin_2", "drp-dpa-opplugin"));
				}

				if ("submit".equals(opString ) && !"0".equals(statusentity)) 
				{
					throw new KDBizException(ResManager.loadKDString("已经提交或审核", "MonryDebtOpPlugin_3", "drp-dpa-opplugin"));
				}
					
				if ("delete".equals(opString) && !"0".equals(statusentity)) 
				{
					throw new KDBizException(ResManager.loadKDString("只有保存状态下的，才能撤销该申请！", "MonryDebtOpPlugin_4", "drp-dpa-opplugin"));
				}
			}
		}
	}
	
	
	/**
	 * Returns true only when no selected record has an mdr_money_ensure entry whose debtid equals
	 * its id, and also when the selection is empty. Example: for three rows where the second has
	 * one such entry, it returns false.
	 */
	private boolean isdown(List<ExtendedDataEntity> selectRows) {
		boolean isdown = true;
		DynamicObject dataEntity = null;
		for (ExtendedDataEntity selectRow : selectRows) {
			dataEntity = selectRow.getDataEntity();
			
			// Only id and debtid are loaded, since just the presence of a match matters.
			QFilter qFilter = new QFilter("debtid", "=",dataEntity.getPkValue());
	        QFilter[] filters = {qFilter};
			DynamicObject[] entrys = BusinessDataServiceHelper.load(
					"mdr_money_ensure", "id,debtid",filters);
			if(entrys.length > 0){
				isdown = false;
			}
		}
		return isdown;
	}
	

	private void submitcheck(DynamicObject[] dataEntities ) {
		//申请日期，到期日期，欠款单号不能为空
		if (dataEntities == null){
			throw new KDBizException(ResManager.loadKDString("提交失败，请您重新提交", "MonryDebtOpPlugin_5", "drp-dpa-opplugin"));
		}
		DynamicObject dataentity = null;
		
		// Records are checked in order and the first missing field throws, so only one message is
		// shown even when several fields are missing.
		for (int i = 0; i <dataEntities.length; i++){
			dataentity = dataEntities[i];
			Date applytime = dataentity.getDate("applytime");
			Date expiretime = dataentity.getDate("expiretime");
			String debtnumber = dataentity.getString("debtnumber");
			DynamicObject owner = dataentity.getDynamicObject("owner");
			dataentity.getDynamicObject("user");
			dataentity.getDynamicObject("saler");
			BigDecimal debtmoney = dataentity.getBigDecimal("debtmoney");
			if (applytime == null){
				throw new KDBizException(ResManager.loadKDString("申请日期不能为空！", "MonryDebtOpPlugin_6", "drp-dpa-opplugin"));
			}
			if (expiretime == null){	
				throw new KDBizException(ResManager.loadKDString("到期时间不能为空！", "MonryDebtOpPlugin_7", "drp-dpa-opplugin"));
			}
			if (debtnumber == null || "".equals(debtnumber)){
				throw new KDBizException(ResManager.loadKDString("欠款单号不能为空！", "MonryDebtOpPlugin_8", "drp-dpa-opplugin"));
			}
			if (owner == null){
				throw new KDBizException(ResManager.loadKDString("所属渠道不能为空！", "MonryDebtOpPlugin_9", "drp-dpa-opplugin"));
			}
			// A zero amount fails like a null one: 0 and -5 are both rejected, while 0.01 passes.
			if (debtmoney == null || debtmoney.compareTo(BigDecimal.ZERO) <= 0){
				throw new KDBizException(ResManager.loadKDString("申请欠款金额不能为空且要大于0！", "MonryDebtOpPlugin_10", "drp-dpa-opplugin"));
			}
		}
	}
}
