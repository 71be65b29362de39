/*
 * Closes and reopens sales orders. For the header close and unclose keys, records coming from the
 * list page are filtered: only accepted ones get the new close status, the others add error
 * entries, and the event's records are replaced with the accepted ones. The entry-row keys update
 * their records without any filtering.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
 * Desc:<销售订单关闭/反关闭插件>
 */
public class SaleOrderClosePlugin extends MdrBaseOperationServicePlugIn {
	
	protected static final String CLOSEORDER = "closeorder";// 表单【关闭】按钮
	protected static final String UNCLOSEORDER = "uncloseorder";// 表单【反关闭】按钮
	protected static final String ENTRYCLOSE = "entryclose";// 单据体行【关闭订单】按钮
	protected static final String ENTRYUNCLOSE = "entryunclose";// 单据体行【反关闭订单】按钮
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("closestatus");
		fieldKeys.add("billno");
		fieldKeys.add("usedbalance");
		fieldKeys.add("usedrebate");
		fieldKeys.add("orderstatus");
	}
	
	/**
	 * 对关闭状态更新做处理
	 * 
	 * 过滤出符合条件的订单，有更改关闭状态才继续更新;否则，返回提示
	 * (条件：有关闭状态更新、订单状态（包括了关闭状态及变更状态）、使用的返利、使用的余额)
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		
		switch (key) {
		case CLOSEORDER:// 关闭订单
			// The last argument is the target close status: 0 for close, 1 for unclose.
			handleBeginSaveClose(e, datas, "关闭", "0");
			// Re-reads the records because handleBeginSaveClose may have replaced them with the
			// accepted subset; if none were accepted, nothing is updated.
			datas = e.getDataEntities();
			if(datas.length > 0){
				SaveServiceHelper.update(datas);
			}
			break;
		case UNCLOSEORDER:// 反关闭订单
			handleBeginSaveClose(e, datas, "反关闭", "1");
			datas = e.getDataEntities();
			if(datas.length > 0){
				SaveServiceHelper.update(datas);
			}
			break;
		case ENTRYCLOSE:// 单据体行关闭订单
			if(datas.length > 0){
				SaveServiceHelper.update(datas);
			}
			break;
		case ENTRYUNCLOSE:// 单据体行反关闭订单
			if(datas.length > 0){
				SaveServiceHelper.update(datas);
			}
			break;
		}
	}

	private void handleBeginSaveClose(BeginOperationTransactionArgs e, DynamicObject[] datas, String operateKey,
			String closestatus) {
		// Filtering happens only for list-page operations; from other sources, the records reach
		// the update unchanged.
		if(isFromListPage()){
			if(datas.length == 0){
				throw new KDBizException("请先选择要操作的数据。");
			}
			List<DynamicObject> successObjs = new ArrayList<>();
			DynamicObject data = null;
			String errorStr = "%s："+"订单状态=暂存、已提交、变更中、已作废、已完成或使用返利、预付款"+"或者已经是关闭状态，无需再关闭。";
			if(closestatus.compareTo("1") == 0){
				errorStr = "%s："+"关闭状态是正常状态，无需再反关闭。";
			}
			int len = datas.length;
			for (int i = 0; i < len; i++) {
				data = datas[i];
				SaleOrderStatus status = SaleOrderUtil.getOrderStatus(data);
				// Example: closing an order with close status 1, none of the five excluded
				// statuses, and balance and rebate both 0 accepts it and sets the status to 0; the
				// same order with a rebate of 5 is rejected.
				if(data.getString("closestatus").compareTo(closestatus) != 0
						&& !SaleOrderStatus.TEMP_SAVE.equals(status)//暂存
						&& !SaleOrderStatus.SUBMITTED.equals(status)//已提交
						&& !SaleOrderStatus.CHANGING.equals(status)//变更中
						&& !SaleOrderStatus.COMPLETED.equals(status)//已完成
						&& !SaleOrderStatus.INVALID.equals(status)//已作废
						&& data.getBigDecimal("usedbalance").compareTo(BigDecimal.ZERO) == 0//未使用余额
						&& data.getBigDecimal("usedrebate").compareTo(BigDecimal.ZERO) == 0){//未使用返利
					successObjs.add(data);
					data.set("closestatus", closestatus);
				} else {
					// The error names the record by its key and by its position i in the original
					// array, and fills the bill number into the message.
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", data.getPkValue(), i, i+1, "1001", operateKey, String.format(errorStr, data.getString("billno")), ErrorLevel.Error);
					operationResult.addErrorInfo(errorInfo);
				}
			}
			
			// Rejected records are dropped here, so the later update writes only the accepted
			// ones.
			e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
		}
	}
}
