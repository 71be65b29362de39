/*
 * Runs the sync operation only when the configured sync bill is "saleorder"; otherwise it throws
 * KDBizException. handleBeginSync first drops closed orders and orders with no open entry,
 * recording an error for each. Each remaining order is reloaded as bbc_saleorder and synced to JD,
 * then to EAS when the EAS switch is on. Sync errors are added to operationResult rather than
 * thrown. The data entities are then replaced by the orders whose EAS sync succeeded, so later
 * stages see only those.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.model.SynResult;
import kd.drp.mdr.common.util.SynSaleOrderUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * 同步OP插件
 */

public class SaleOrderSyncPlugin extends MdrBaseOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e){
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("itementry");
		fieldKeys.add("closestatus");
		fieldKeys.add("entryclosestatus");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
		super.beforeExecuteOperationTransaction(e);
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if("saleorder".equals(SysParamsUtil.getTosyncbill())){
			// Must run first: it narrows the args' entities, which the loop below reads.
			handleBeginSync(e);
			DynamicObject[] datas = e.getDataEntities();
			List<DynamicObject> successObjs=new ArrayList<>();
			for(int i=0;i<datas.length;i++){
				// Reloaded under the entity name "bbc_saleorder" whatever the operated entity type
				// is.
				DynamicObject saleorderdata=BusinessDataServiceHelper.loadSingle(datas[i].get("id"),"bbc_saleorder");
				SynResult jdresult = SynSaleOrderUtil.SynSaleOrderToJD(saleorderdata);
				// A null JD result counts as success and the order moves on to EAS.
				if (jdresult != null && !jdresult.isSuccess()) {
					operationResult.addErrorInfo(new ValidationErrorInfo("", datas[i].getPkValue(), i, 0,"500", ResManager.loadKDString(" 同步京东 ", "SaleOrderSyncPlugin_1", "drp-dpa-opplugin", new Object[0]), datas[i].getString("billno")+":"+jdresult.getMsg(), ErrorLevel.Error));
				}else{
					if (!SysParamsUtil.isOpenEasSync()) {
						// With EAS sync off, every order that passed JD gets an error and is not
						// kept, so the entity list ends up empty.
						operationResult.addErrorInfo(new ValidationErrorInfo("", datas[i].getPkValue(), i, 0, "500", ResManager.loadKDString(" 同步EAS ", "SaleOrderSyncPlugin_2", "drp-dpa-opplugin", new Object[0]), datas[i].getString("billno")+":"+ResManager.loadKDString("\"EAS\"同步参数未开启，请开启后重试", "SaleOrderSyncPlugin_4", "drp-dpa-opplugin", new Object[0]), ErrorLevel.Error));
						continue;
					}
					 // Exceptions from the EAS call are caught per order and recorded, so the loop
					 // continues with the next order.
					 try {
						 
							SynResult result = SynSaleOrderUtil.SynSaleOrder(saleorderdata);
							if (!result.isSuccess()) {
								operationResult.addErrorInfo(new ValidationErrorInfo("", datas[i].getPkValue(), i, 0, "500", ResManager.loadKDString(" 同步EAS ", "SaleOrderSyncPlugin_2", "drp-dpa-opplugin", new Object[0]), datas[i].getString("billno")+":"+result.getMsg(), ErrorLevel.Error));
							}else{
								successObjs.add(datas[i]);
							}
						 
							
					}catch(Exception ex){
						operationResult.addErrorInfo(new ValidationErrorInfo("", datas[i].getPkValue(), i, 0, "500", ResManager.loadKDString(" 同步EAS ", "SaleOrderSyncPlugin_2", "drp-dpa-opplugin", new Object[0]), datas[i].getString("billno")+":"+ex.getMessage(), ErrorLevel.Error));
					}
				}
			}
			// An order that passed JD but failed EAS is still left out.
			e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
		}else{
			throw new KDBizException(
					ResManager.loadKDString("当前同步单据不为销售订单，不允许从销售订单同步数据！", "SaleOrderSyncPlugin_0", "drp-dpa-opplugin", new Object[0]));
		}
		
	}
	
	private void handleBeginSync(BeginOperationTransactionArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		List<DynamicObject> successObjs=new ArrayList<>();
		DynamicObject data=null;
		String errorStr="%s:单据关闭，不可继续同步。";
		String entryErrorStr="%s:所有商品分录已关闭，不可继续同步。";
		String operateKey="同步";
		int len=datas.length;
		for (int i = 0; i < len; i++) {
			data = datas[i];
			// Any closestatus other than "0" counts as not closed, the same rule the delivery
			// check uses.
			if (data.getString("closestatus").compareTo("0") != 0) {
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("itementry");
				boolean hasOpenEntry = false;
				for (DynamicObject entry : entrys) {
					if (entry.getString("entryclosestatus").compareTo("1") == 0) {
						hasOpenEntry = true;
						break;
					}
				}
				if (!hasOpenEntry) {
					// Close failures use code 1001, while sync failures above use 500.
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", data.getPkValue(), i, i + 1, "1001",
							operateKey, String.format(entryErrorStr, data.getString("billno")), ErrorLevel.Error);
					this.operationResult.addErrorInfo(errorInfo);
				} else {
					successObjs.add(data);
				}
			} else {
				ValidationErrorInfo errorInfo = new ValidationErrorInfo("", data.getPkValue(), i, i + 1, "1001",
						operateKey, String.format(errorStr, data.getString("billno")), ErrorLevel.Error);
				this.operationResult.addErrorInfo(errorInfo);
			}
		}
		
		// Orders that pass keep their relative order.
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
	}
}
