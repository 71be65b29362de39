/*
 * Operation plugin for sale orders that hooks the save, submit, saveworkflow and audit operations
 * at three stages: before the transaction, at its end, and after it. Before the transaction it
 * records a version or an operation log, recomputes prepaid balance figures and moves orders to
 * their next status. In the same step it narrows the event's entity array to the orders that pass
 * the deduction, cash-control and limit checks, and reports the rest as validation errors. At
 * transaction end it writes back promotion context, executes limit quantities and triggers rebate
 * handling; after an audit it also syncs orders and accumulates item sale quantities. The two
 * volatile flags are set in the begin-submit and begin-audit steps and read in handleEndAudit, so
 * that end step relies on handleBeginAudit having run first on the same instance.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpa.common.algorithm.SaleOrderAlgorithm;
import kd.drp.dpa.opplugin.newsaleorder.validator.SaleOrderSaveValidator;
import kd.drp.mdr.common.CommonUtils;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.check.operation.SaleOrderOperationCheck;
import kd.drp.mdr.common.constants.OP;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.handler.OrderOperateLogHandler;
import kd.drp.mdr.common.handler.ReceivingBillHandler;
import kd.drp.mdr.common.handler.SaleOrderHandler;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.model.CurrentInfo;
import kd.drp.mdr.common.model.SynResult;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.status.SaleOrderPayStatus;
import kd.drp.mdr.common.status.SaleOrderStatus;
import kd.drp.mdr.common.status.SaleOrderSyncStatus;
import kd.drp.mdr.common.strategy.OrderVersionStrategyFactory;
import kd.drp.mdr.common.util.BalanceUtil;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.common.util.ReceivingbillUtil;
import kd.drp.mdr.common.util.SaleOrderUtil;
import kd.drp.mdr.common.util.SynSaleOrderUtil;
import kd.drp.mdr.common.util.SysParamsUtil;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * <p>销售订单 操作插件
 	<li>保存 编辑页面
 	<li>提交  包含工作流提交
 	<li>审核
 */
public class SaleOrderSavePlugin extends MdrBaseOperationServicePlugIn{
	
	/**
	 * 审核时是否同步
	 */
	private volatile boolean isAuditThenSync = false;
	
	/**
	 * 是否启用eas同步
	 */
	private volatile boolean isOpenEasSync = false;

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Declares the properties that the later steps read, so the entities handed to them carry
		// these values: header amounts and statuses first, then the item entry fields used by the
		// balance, limit and item-info logic.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("isusebalance");
		fieldKeys.add("usedbalance");
		fieldKeys.add("amounttobepaid");
		fieldKeys.add("receivedamount");
		fieldKeys.add("totalorderamount");
		fieldKeys.add("orderstatus");
		fieldKeys.add("paystatus");
		fieldKeys.add("usedbalance");
		fieldKeys.add("usedrebate");
		fieldKeys.add("rebateaccounttype");
		fieldKeys.add("currency");
		fieldKeys.add("amounttobepaid");
		fieldKeys.add("receivedamount");
		fieldKeys.add("totalorderamount");
		fieldKeys.add("orderdate");
		fieldKeys.add("biztype");
		fieldKeys.add("sync");
		fieldKeys.add("customer");
		fieldKeys.add("owner");
		fieldKeys.add("promotioncachekey");
		fieldKeys.add("localcurrency");
		fieldKeys.add("creator");
		// 订单明细
		fieldKeys.add("item");
		fieldKeys.add("unit");
		fieldKeys.add("qty");
		fieldKeys.add("baseqty");
		fieldKeys.add("assistqty");
		fieldKeys.add("assistattr");
		fieldKeys.add("allotedqty");
		fieldKeys.add("allotenqty");
		fieldKeys.add("price");
		fieldKeys.add("taxprice");
		fieldKeys.add("ispresent");
		fieldKeys.add("entrywarehouse");
		fieldKeys.add("alterqty");
		fieldKeys.add("entrytype");
		fieldKeys.add("combitem");
		fieldKeys.add("primprice");
		fieldKeys.add("itemamount");
		fieldKeys.add("alterbaseqty");
		fieldKeys.add("parententryid");
		fieldKeys.add("ispromotional");
		fieldKeys.add("itementry.seq");

		// The limit fields feed the promotion order built for limit checks, and setLimitValue,
		// which compares limitentryid against zero.
		fieldKeys.add("limit");
		fieldKeys.add("limitentryid");
		
		// usablebalance is written by recalUseAbleBalance and then read by recalOtherBalance
		// during submit.
		fieldKeys.add("usablebalance");
	}  
	
	/**
	 * <p>添加校验器，单据具体字段校验
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Adds SaleOrderSaveValidator to the validators the base class registers.
		e.addValidator(new SaleOrderSaveValidator());
	}
	
	
	/**
	 * <p>事务开启前
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		//保存历史版本 并记录操作记录
		this.handleVersionAndOpLog(key, datas);
		// Any operation key other than these four gets only the version or log step above.
		switch (key) {
			// 保存
			case  "save":
				handleBeginSave(datas);
				break;
			// 提交
			case  "submit":
				// Recalculation runs before handleBeginSubmit so the deduction step sees refreshed
				// usablebalance, usedbalance, amounttobepaid and receivedamount values.
				recalBalanceBeforeSubmit(datas, e);
				handleBeginSubmit(datas,e);
				break;
			case "saveworkflow":
				// Workflow submit skips the balance recalculation but shares the deduction,
				// cash-control and limit filtering of submit.
				handleBeginSubmit(datas,e);
				// Persists the changes handleBeginSubmit made to the orders that passed.
				SaveServiceHelper.save(e.getDataEntities());
				break;
				// 审核
			case  "audit":
				handleBeginAudit(datas,e);
				break;
		}
	}
	
	/**
	 * <p>提交之前是否重新计算用到的预收款余额
	 * <p>收款控制策略为当前操作或未设置时才重算
	 */
	private boolean needRecal(BeginOperationTransactionArgs e) {
		String currOperation = e.getOperationKey();
		String cashControl = SysParamsUtil.getCashControl();
		// Example: with the parameter set to "audit", a submit returns false and balances are not
		// recomputed; with it empty, every submit recomputes.
		return currOperation.equals(cashControl) || StringUtils.isEmpty(cashControl);
	}
	
	private void recalBalanceBeforeSubmit(DynamicObject[] datas, BeginOperationTransactionArgs e) {
		if(!needRecal(e)) return;
		recalUseAbleBalance(datas);
		recalOtherBalance(datas);
	}
	
	/**
	 * <p>重新计算 应付款，已收款，用到的预收款
	 */
	private void recalOtherBalance(DynamicObject[] datas) {
		for (DynamicObject saleOrderObj : datas) {
			BigDecimal totalorderamount = saleOrderObj.getBigDecimal("totalorderamount");
			BigDecimal amounttobepaid = saleOrderObj.getBigDecimal("amounttobepaid");
			BigDecimal receivedamount = saleOrderObj.getBigDecimal("receivedamount");
			BigDecimal usablebalance = saleOrderObj.getBigDecimal("usablebalance"); //可用预收款
			BigDecimal paidAmount = ReceivingbillUtil.getBillSalePayAmount(saleOrderObj.getPkValue(), "saleorder"); // 收款单总已收
			// The amount still owed is the order total minus what receiving bills for this order
			// have paid, ignoring the stored amounttobepaid.
			amounttobepaid = totalorderamount.subtract(paidAmount);
			BigDecimal usedbalance = BigDecimal.ZERO;
			boolean isUseBalance = saleOrderObj.getBoolean("isusebalance");
			// When isusebalance is set, the usable prepaid balance covers as much of the owed
			// amount as it can. Example: total 1000, paid 300 and usable 500 give owed 700, used
			// 500, owed after 200 and received 800. With usable 900 they give used 700, owed 0 and
			// received 1000.
			if(isUseBalance) {
				if(amounttobepaid.compareTo(usablebalance) >= 0) {
					amounttobepaid = amounttobepaid.subtract(usablebalance);
					usedbalance = usablebalance;
				} else {
					usedbalance = amounttobepaid;
					amounttobepaid = BigDecimal.ZERO;
				}
			}
			String orderStatus = saleOrderObj.getString("orderstatus");
			// 已收款金额
			if(!orderStatus.equals(SaleOrderStatus.CHANGING.getFlagStr()) || (receivedamount.compareTo(totalorderamount) < 0 )) {
				saleOrderObj.set("receivedamount", paidAmount.add(usedbalance));		
			}
			// 应付款金额
			saleOrderObj.set("amounttobepaid", amounttobepaid);
			saleOrderObj.set("usedbalance", usedbalance);			
		}
	}
	
	/**
	 * <p>重新计算可用预收款
	 * <p>可用预收款需要加上当前订单占用的预收款
	 */
	private void recalUseAbleBalance(DynamicObject[] datas) {
		for (DynamicObject saleOrderObj : datas) {
			DynamicObject balanceInfoObj = BalanceUtil.getBalanceInfo(DynamicObjectUtils.getPkId(saleOrderObj, "owner"),
					DynamicObjectUtils.getPkId(saleOrderObj, "customer"),false);
			// Orders with no balance record for their owner and customer keep their usablebalance
			// unchanged.
			if(balanceInfoObj != null) {
				BigDecimal usableBalance = balanceInfoObj.getBigDecimal("usable");
				BigDecimal usedBalance = BigDecimal.ZERO;
				boolean isTemp = SaleOrderUtil.isThisStatus(saleOrderObj, SaleOrderStatus.TEMP_SAVE);
				// 暂存状态肯定还没占用
				if(usedBalance != null && !isTemp) {
					usedBalance = saleOrderObj.getBigDecimal("usedbalance");
				}
				// Example: a balance record with usable 200 and an order already occupying 300
				// give usablebalance 500; a temp-saved order adds zero.
				usableBalance = usableBalance.add(usedBalance);
				saleOrderObj.set("usablebalance", usableBalance);
			}
		}
	}

	/**
	 * <br> 保存之前操作
	 * <p> 1.构变更后状态
	 * <p> 2.收款单处理
	 */
	protected void handleBeginSave(DynamicObject[] datas) {
		// A save triggered from the list page throws, so the whole batch fails rather than single
		// orders.
		if(isFromListPage()) {
			throw new KDBizException(ResManager.loadKDString("编辑页面不能做保存变更操作！", "SaleOrderSavePlugin_0", "drp-dpa-opplugin", new Object[0])); // 变更默认都是编辑页面保存
		}
		CheckResult result = null;
		boolean isChangeStatus = false;
		CurrentInfo current = new CurrentInfo();
		int len = datas.length;
		for (int i = 0; i < len; i++) {
			// Only orders in the changing status go through the change-save path; every order,
			// changing or not, still has its pay status re-evaluated at the end of the loop.
			isChangeStatus = SaleOrderUtil.isThisStatus(datas[i], SaleOrderStatus.CHANGING);
			if(isChangeStatus) {
				// A failing change check throws and aborts the whole save, not just this order.
				result = SaleOrderOperationCheck.checkCanSaveChange(datas[i]);
				if(!result.isSuccess()) {
					throw new KDBizException(result.getMsg());
				}
				datas[i].set("changer", current.getUserId());
				datas[i].set("changetime", current.getNow());
				SaleOrderUtil.handleStoreForward(datas[i]);
				SaleOrderHandler.handleReceivingBill4Change(datas[i]);
				// The customer-confirm parameter picks the resulting status: without confirmation
				// the change is treated as confirmed at once, otherwise the order moves to the
				// status used after a change save.
				boolean isCustomerConfirmChange = SysParamsUtil.isCustomerConfirmChange();
				// 如果不需要客户确认
				if(!isCustomerConfirmChange) {
					SaleOrderHandler.handleStatusAfterConfirmChanged(datas[i]);
				}else {
					SaleOrderHandler.handleStatusAfterChangeSave(datas[i]);
				}
				datas[i].set("billstatus", "C");
			}
			// 已收款变更了要考虑预收款
			SaleOrderHandler.reHandleOrderPayStatus(datas[i]);
		}
	}

	/**
	 * <br>提交之前操作
	 * <p>1.处理预收款抵扣
	 * <p>2.进入已提交状态
	 */
	protected void handleBeginSubmit(DynamicObject[] datas,BeginOperationTransactionArgs e) {
		//标记是否开启同步
		isOpenEasSync = SysParamsUtil.isOpenEasSync();
		// isChangePayStatus is a per-order flag: a throwing deduction clears it, and the same
		// iteration sets it back to true, so the next order starts clean.
		boolean isChangePayStatus = true;
		DynamicObject data = null;
		StringBuilder errorStr = null;
		String operateKey = "submit";
		List<DynamicObject> successObjs = new ArrayList<>();
		int len = datas.length;
		for (int i = 0; i < len; i++) {
			data = datas[i];
			// 处理预收款抵扣
			try {
				// A deduction failure does not abort the batch; it becomes a validation error for
				// this order, which is then left out of successObjs.
				SaleOrderUtil.handleBalance(data);
			} catch (Exception ex) {
				isChangePayStatus = false;
				errorStr = new StringBuilder();
				errorStr.append(OP.getName(operateKey)).append(ResManager.loadKDString("失败,", "SaleOrderSavePlugin_1", "drp-dpa-opplugin", new Object[0]))
					.append(data.getString("billno")).append(",预收款余额不足，请及时补充预收款。");
				ValidationErrorInfo errorInfo = new ValidationErrorInfo("", data.getPkValue(), i, i + 1,operateKey,
						OP.getName(operateKey), errorStr.toString(),
						ErrorLevel.Error);
				operationResult.addErrorInfo(errorInfo);
			}
			// 如果校验通过，则重新赋予支付状态，预收款抵扣等
			if(isChangePayStatus) {
				//处理已收款金额
				SaleOrderHandler.reHandleOrderPayStatus(data);
				// 当收款控制策略为提交时，需要判断是否可以进行提交操作
				checkCanDoOperationByCashControl(operateKey,new DynamicObject[]{data},e);
				//1.收集提交成功的订单
				if(e.getDataEntities().length > 0) {
					// The cash-control check runs on a one-order array. Only when the cash-control
					// parameter is "submit" does it replace the event's entities with that order
					// or with nothing. Otherwise the event keeps its earlier entities, and this
					// test passes whenever that array is non-empty.
					successObjs.add(data);
				}
				else {
					//2.不需要提交的运行判断是否需要处理不提交才处理的预收款
					SaleOrderUtil.handleBalance4UnSubmit(data);
				}
			}
			else {
				// Resets the flag after a failed deduction so the following order is handled
				// normally.
				isChangePayStatus = true;
			}
			//待同步
			if(isOpenEasSync && "saleorder".equals(SysParamsUtil.getTosyncbill())) {
				// Orders are marked as not yet synced only when sync is enabled and the configured
				// bill to sync is the sale order. The submitted status set next is applied to
				// every order in the loop, including those left out.
				data.set("sync", SaleOrderSyncStatus.NOT_SYNC.getFlagStr());
			}
			//待审核
			data.set("orderstatus", SaleOrderStatus.SUBMITTED.getFlagStr());
		}
		//剩下的需要提交的数据
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
		// From here the event holds only the collected orders; checkLimitResult may shrink it
		// further, but only for list-page operations.
		checkLimitResult("submit",e.getDataEntities(),e);
		
		//如果存在限定，需要更新限定实体中的坐标
		DynamicObject[] dynObjects = e.getDataEntities();
		// setLimitValue acts only when exactly one order remains and the operation comes from the
		// edit page.
		setLimitValue(dynObjects);

		List<Object> ids = new ArrayList<>();
		if(dynObjects !=null&&dynObjects.length>0){
			for (DynamicObject dynamicObject : dynObjects) {
				SaleOrderUtil.handleStoreForward(dynamicObject);
				ids.add(dynamicObject.getPkValue());
			}
		}
		//处理不提交，才处理的预收款
	    if(ids.size() < datas.length){
	    	for (DynamicObject dynamicObject : successObjs) {
	    		if(!ids.contains(dynamicObject.getPkValue())) {
	    			SaleOrderUtil.handleBalance4UnSubmit(dynamicObject);
				}
			}
		}
	}

	/**
	 * <p>审核之前
	 * <p>1.处理预收款抵扣，并处理抵消单
	 * <p>2.进入待发货/待调度
	 * @param datas
	 */
	protected void handleBeginAudit(DynamicObject[] datas,BeginOperationTransactionArgs e) {
		// Both flags are stored on the instance here and read later by handleEndAudit.
		isAuditThenSync = SysParamsUtil.isAuditThenSync();
		//标记是否开启同步
		isOpenEasSync = SysParamsUtil.isOpenEasSync();

		//是否启用了调度
		boolean isDispatch = SysParamsUtil.isDispatch();
		//当收款控制策略为审核时，需要判断是否可以进行审核操作
		checkCanDoOperationByCashControl("audit",datas,e);
		//剩下的需要审核的数据
		DynamicObject[] dynObjects = e.getDataEntities();
		DynamicObject dynObject = null;
		// Only the orders left by the cash-control filter are offset and moved to a new status;
		// the rejected ones drop out of the audit.
		for (int i = 0; i < dynObjects.length; i++) {
			dynObject = dynObjects[i];
			// The offset bill and the pay-status re-evaluation apply only to orders that use the
			// prepaid balance.
			if(dynObject.getBoolean("isusebalance")) {
				// 处理预收款抵扣
				ReceivingBillHandler.handleOffsetBill(dynObject, true,"audit");
				//重新判断一次支付状态，变更的订单需处理预收款
				SaleOrderHandler.reHandleOrderPayStatus(dynObject);
			}
			// The dispatch parameter decides the next status for all audited orders in the batch.
			if (isDispatch) {
				//待调度
				dynObject.set("orderstatus", SaleOrderStatus.PENDING_DISPATCH.getFlagStr());
			}
			else {
				//待发货
				dynObject.set("orderstatus", SaleOrderStatus.PENDING_DELIVERY.getFlagStr());
			}
		}
		
	}

	private void checkLimitResult(String operateKey,DynamicObject[] datas,BeginOperationTransactionArgs e) {

		// Limit validation here runs only for list-page operations; edit-page orders pass through
		// unchanged.
		if(isFromListPage()==false)
			return;

		if(datas.length==0)
			return;

		List<DynamicObject> successObjs = new ArrayList<>();
		for (int i = 0; i < datas.length; i++) {
			DynamicObject saleorder = datas[i];
			//校验限定规则
			PromotionOrder order = new SaleOrderAlgorithm(saleorder,null,null).buildPromotionOrderWithPresent();
			LimitResult limitResult = PromotionServiceHelper.validateLimitRule(order,false);
			// An order whose limit check fails is dropped from the operation. An error is reported
			// only if some entry produced a message, and each message names the item and its
			// remaining quantity.
			if(limitResult.isSuccessExecuteLimit()==false){
				Map<Object, LimitResultEntry> limitResultEntries = limitResult.getLimitResultEntries();
				StringBuilder stringBuilder = new StringBuilder();
				for (LimitResultEntry limitResultEntry : limitResultEntries.values()) {
					if(!limitResultEntry.getExecuteResult()){
						stringBuilder.append(String.format(ResManager.loadKDString("%s，数量已超过限定数量，请调整。可用余量为%s。", "SaleOrderSaveValidator_30", "drp-dpa-opplugin", new Object[0]),limitResultEntry.getItemName(),limitResultEntry.getLeftLimitQty()));
					}
				}
				if(stringBuilder.length()>0){
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("",saleorder.getPkValue(), i, i + 1, operateKey,
							OP.getName(operateKey), stringBuilder.toString(),
							ErrorLevel.Error);
					operationResult.addErrorInfo(errorInfo);
				}
			}else{
				successObjs.add(saleorder);
			}
		}//end for

		//剩下的需要提交的数据
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
	}

	private void setLimitValue(DynamicObject[] datas) {

		// Runs only for a single order on the edit page, copying the limit entry ids already
		// stored for its entries.
		if(datas.length!=1)
			return;
		if(isFromListPage()==true)//从列表页面操作，不更新
			return;

		DynamicObject saleorder = datas[0];

		String selectfileds = "itementry.id,itementry.limitentryid";
		QFilter filter = new QFilter("id","=", saleorder.getPkValue());
		// Only stored entries with a limitentryid greater than 1 are loaded; they are then mapped
		// by entry id.
		filter.and("itementry.limitentryid",">",1);
		DynamicObject[] bbcsaleorders = BusinessDataServiceHelper.load("bbc_saleorder",selectfileds, filter.toArray());

		if(bbcsaleorders==null)
			return;

		DynamicObjectCollection itementrys =null;
		Map<Object,Object> limitqtyidinfo = new HashMap<>();
		for (DynamicObject bbcsaleorder : bbcsaleorders) {
			itementrys = bbcsaleorder.getDynamicObjectCollection("itementry");
			if(itementrys==null||itementrys.isEmpty())
				break;

			for (DynamicObject itementry : itementrys) {
				limitqtyidinfo.put(itementry.getPkValue(),itementry.get("limitentryid"));
			}
		}//end for
		itementrys = saleorder.getDynamicObjectCollection("itementry");
		Object limitentryid =null;
		for (DynamicObject itementry : itementrys) {
			limitentryid = limitqtyidinfo.get(itementry.getPkValue());
			if(limitentryid==null)
				continue;
			// An in-memory entry keeps its own non-zero limitentryid; only a zero value is
			// replaced with the stored one.
			if(itementry.getBigDecimal("limitentryid").compareTo(BigDecimal.ZERO)==0)
			   itementry.set("limitentryid",limitentryid);
		}
	}
	/**
	 * <p>当收款控制策略为审核或者提交时
	 * <p>应该把不满足条件的执行的操作剔除
	 */
	private void checkCanDoOperationByCashControl(String operateKey,DynamicObject[] datas,BeginOperationTransactionArgs e) {
		String cashControl = SysParamsUtil.getCashControl();
		// 当收款控制策略为审核或者提交时，需要判断是否可以进行审核操作
		if(operateKey.equals(cashControl)) {
			List<DynamicObject> successObjs = new ArrayList<>();
			for (int i = 0; i < datas.length; i++) {
				DynamicObject saleorder = datas[i];
				// 需要判断是否可提交/审核
				DynamicObject info = CustomerUtil.getAuthBizInfo(
						saleorder.getDynamicObject("owner").getPkValue(),
						saleorder.getDynamicObject("customer").getPkValue());
				// Customers without the onlycash restriction always pass; restricted ones pass
				// only when the order's pay status is fully paid.
				if(!info.getBoolean("onlycash")) {
					successObjs.add(saleorder);
					continue;
				}
				String payStatus = saleorder.getString("paystatus");
				if(!payStatus.equals(SaleOrderPayStatus.ALREADY_PAID.getFlagStr())) {
					String billNo = saleorder.getString("billno");
					StringBuilder errorStr = new StringBuilder();
					errorStr.append(OP.getName(operateKey)).append(ResManager.loadKDString("失败,", "SaleOrderSavePlugin_1", "drp-dpa-opplugin", new Object[0]))
					.append(billNo).append(ResManager.loadKDString(",预收款余额不足，请及时补充预收款!", "SaleOrderSavePlugin_2", "drp-dpa-opplugin", new Object[0]));
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", saleorder.getPkValue(), i, i + 1,operateKey,
							OP.getName(operateKey), errorStr.toString(),
							ErrorLevel.Error);
					operationResult.addErrorInfo(errorInfo);

					//1.订单在列表页面操作的时候则不处理
					//2.订单在编辑页面，需要回滚
					if(!isFromListPage()) {
						PromotionServiceHelper.rollbackLimit(saleorder.getPkValue(),true);
					}
				}else {
					successObjs.add(saleorder);
				}
			}
			// Rejected orders keep their error entries in operationResult but are removed from the
			// operation.
			e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
		}
	}

	/**
	 * <p>保存当前订单为历史订单
	 * @param datas 需要保存的订单
	 * @param key     操作KEY
	 */
	protected void handleVersionAndOpLog(String key,DynamicObject[] datas) {
		// 若是编辑页面操作，且操作是保存、提交时，保存历史版本
		if(!isFromListPage()) {
			// Every order gets an entry, whatever operation key triggered the begin step, because
			// the key is passed through to the version strategy or the log handler.
			for (DynamicObject data : datas) {
				OrderVersionStrategyFactory.saveVersion(data, key);
			}
		}
		// 若是列表页面操作，则表现为审核、作废、变更创建、退货等操作
		else {
			for (DynamicObject data : datas) {
				OrderOperateLogHandler.save(data, key);
			}
		}
	}
	
	/**
	 * <p> 事务处理之后操作
	 * @param e       事务参数
	 */
	public void endOperationTransaction(EndOperationTransactionArgs e){
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		// Only save, submit and audit have end-of-transaction work; saveworkflow has none here.
		switch (key) {
			// 保存：
			case "save":
				this.handleEndSave(datas);
				break;
			// 提交：关联促销回写，处理应退货退款
			case "submit":
				this.handleEndSubmit(datas,e);
				break;
			case "audit":
				this.handleEndAudit(datas);
				break;
		}
	}

	/**
	 * <P>事务结束后操作
	 * <P>提交后按参数自动审核；审核后同步时调整单张审核的成功记录
	 * @param e       事务参数
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		switch (key) {
			// 提交：如果屏蔽了审核则提交后需要执行审核操作，
			case "submit":
				// Auto-audit after submit runs only when the parameter is on and at least one
				// order survived the submit.
				if(SysParamsUtil.isSubmitThenAudit()) {
					if (datas.length > 0) {
						handleCommitOrderThenAudit(
								datas,
								this.operationResult,
								this.operateOption,
								this.isFromListPage());
					}
				}
				break;
			case "audit":
				if(SysParamsUtil.isAuditThenSync()) {
					//判断是否单张
					if(operationResult.getBillCount() == 1){
						//成功的和校验失败的数量相加大于1时清空成功记录
						int size = operationResult.getSuccessPkIds().size() + operationResult.getAllErrorOrValidateInfo().size();
						// Example: a single audited order that also got a sync error counts 1
						// success plus 1 error, so the success list is emptied and the order is
						// not reported as succeeded.
						if (size > 1){
							operationResult.setSuccessPkIds(new ArrayList<>());
						}
					}
				}
				break;
		}
	}

	/**
	 * <P>同步提交审核：
	 * 单据提交成功后  立即安全的执行一次审核操作
	 * 如果审核失败、则将错误信息添加到当次操作的信息中
	 * @param datas
	 * @param operationResult
	 * @param operateOption
	 */
	public void handleCommitOrderThenAudit(DynamicObject[] datas, OperationResult operationResult, OperateOption operateOption,boolean isfromList) {
		// The parameter is checked again here, so a direct call with it off does nothing.
		boolean isSubmitThensAudit = SysParamsUtil.isSubmitThenAudit();
		if(isSubmitThensAudit){
			List<Object> successPkIds = Arrays.asList(datas)
					.stream()
					.map(v->v.get("id"))
					.collect(Collectors.toList());
			operateOption.setVariableValue("isStrict","false");
			OperationResult result = null;
			// List-page submits audit by primary key values, while edit-page submits pass the
			// entities themselves. The entity type name comes from the first order, which is why
			// the caller requires a non-empty array.
			if(isfromList){
				result = OperationServiceHelper.executeOperate("audit", datas[0].getDataEntityType().getName(),
						successPkIds.toArray(), operateOption);
			}else{
				result = OperationServiceHelper.executeOperate("audit", datas[0].getDataEntityType().getName(), datas,
						operateOption);
			}
			// Audit errors are copied into the submit's result, so one message list covers both
			// steps.
			if(result!=null&&!CollectionUtils.isEmpty(result.getAllErrorOrValidateInfo())){
				for (IOperateInfo iOperateInfo : result.getAllErrorOrValidateInfo()) {
					operationResult.addErrorInfo((OperateErrorInfo) iOperateInfo);
				}
			}
			// For more than one bill, the success list is replaced with every order id passed in,
			// whatever the audit outcome.
			if (operationResult.getBillCount()>1) {
				operationResult.setSuccessPkIds(successPkIds);
			}
		}
	}
	/**
	 * <p>保存后操作
	 * @param datas
	 */
	protected void handleEndSave(DynamicObject[] datas) {
		// 一订单一操作
		if(!isFromListPage() && datas.length > 0) {
			// 存在促销
			savePromotionContext(datas[0]);
		}
	}
	
	
	/**
	 * <p>提交后操作
	 * <p>1.回写促销信息
	 * <p>2.回写退调信息
	 * @param datas
	 */
	protected void handleEndSubmit(DynamicObject[] datas,EndOperationTransactionArgs e) {
		// 一订单一操作
		if(!isFromListPage() && datas.length > 0) {
			// 存在促销
			savePromotionContext(datas[0]);
		}
		// Limits are executed order by order, and the set tracks the orders whose limits have
		// already been executed so that a later failure can undo them.
		Set<Object> sucessorderids = new HashSet<>();
		for (DynamicObject order : datas) {
			executeLimit(order,sucessorderids);
		}
		//处理订单发起应退货退款
		SaleOrderUtil.handleRebate4EndSubmit(datas);
	}
	
	/**
	 * <p>保存促销上下文
	 * @param saleOrder 销售订单
	 */
	private void savePromotionContext(DynamicObject saleOrder) {
		// 是否存在促销标识
		if(!SysParamsUtil.isUsePromotion()) {
			// Nothing is written back when promotions are off or when the order has no cache key.
			return;
		}
		String key = null;
		//是否存在促销字段
		boolean isProExist = CommonUtils.checkPropertyIsExist(saleOrder, "promotioncachekey");
		if (isProExist) {
			key = saleOrder.getString("promotioncachekey");
		}
		if(StringUtils.isEmpty(key)) {
			return;
		}
		//单据提交成功后，回写促销缓存结果，同时处理提交之后的促销逻辑，记录促销信息
		PromotionServiceHelper.savePromotionExecution(key, saleOrder.getPkValue());
	}

	//单张执行限定量
	//如果存在限定失败的则将已经执行的限定回退
	private void executeLimit(DynamicObject saleOrder,Set<Object> sucessorderids) {

		PromotionOrder order = new SaleOrderAlgorithm(saleOrder,null,null).buildPromotionOrderWithPresent();
		LimitResult result = PromotionServiceHelper.executeLimitRule(saleOrder.getPkValue(),order,false);
		// A failed result whose entries all report success builds no message, so that order is
		// neither thrown on nor added to the set.
		if(result.isSuccessExecuteLimit()==false){
			Map<Object, LimitResultEntry> limitResultEntries = result.getLimitResultEntries();
			StringBuilder stringBuilder = new StringBuilder();
			for (LimitResultEntry limitResultEntry : limitResultEntries.values()) {
				if(!limitResultEntry.getExecuteResult()){
					stringBuilder.append(String.format(ResManager.loadKDString("%s，数量已超过限定数量，请调整。可用余量为%s。", "SaleOrderSavePlugin_11", "drp-dpa-opplugin", new Object[0]),limitResultEntry.getItemName(),limitResultEntry.getLeftLimitQty()));
				}
			}
			if(stringBuilder.length()>0){
				//抛出异常回滚事务
				if(sucessorderids.size()>0){
					for (Object orderid : sucessorderids) {
						PromotionServiceHelper.rollbackLimit(orderid,false);
					}
				}
				// Example: with three orders where the first two execute and the third fails, both
				// earlier ids are rolled back and the exception aborts the submit transaction.
				throw new KDBizException(stringBuilder.toString());
			}
		}else{
			sucessorderids.add(saleOrder.getPkValue());
		}

	}
	
	/**
	 * <p>审核后操作
	 * @param datas
	 */
	protected void handleEndAudit(DynamicObject[] datas) {
		//如果eas同步，开启审核后同步，且设置了同步至销售订单，才会进行同步操作
		Boolean doSync = Boolean.TRUE;
		// doSync is true only when sync is on, audit-then-sync is on and the sync target is the
		// sale order; both flags come from handleBeginAudit.
		if (!(isOpenEasSync && isAuditThenSync && "saleorder".equals(SysParamsUtil.getTosyncbill()))) {
			doSync = Boolean.FALSE;
		}
		// Item sale quantities are recorded for every audited order, whether or not it was synced.
		for (int i = 0; i < datas.length; i++) {
			DynamicObject order = datas[i];
			if (doSync) {
				try {
					// A sync exception is caught per order and recorded as an error, and the loop
					// moves on; the audit is not undone here.
					syncOrder(i, order);
				} catch (Exception e) {
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", order.getPkValue(), i, i + 1, "500",
							ResManager.loadKDString("同步 ", "SaleOrderSavePlugin_7", "drp-dpa-opplugin", new Object[0]),
							ResManager.loadKDString("审核成功,同步失败: ", "SaleOrderSavePlugin_8", "drp-dpa-opplugin", new Object[0]) +order.getString("billno") + ":"+
									e.getMessage(), ErrorLevel.Error);
					operationResult.addErrorInfo(errorInfo);
					
				}
			}
			// 记录字段：订单明细
			recordItemInfo(order);
		}
		//处理已审核的退货退款
		SaleOrderUtil.handleRebate4EndAudit(datas);
	}
	
	private void syncOrder(int i, DynamicObject order) {
		// The full stored order is loaded by id and handed to both sync calls.
		DynamicObject saleorderdata = BusinessDataServiceHelper.loadSingle(order.get("id"), "bbc_saleorder");
		//同步数据至京东
		SynResult jdresult = SynSaleOrderUtil.SynSaleOrderToJD(saleorderdata);
		// A null result counts as success; a failed one adds an error but does not stop the second
		// sync.
		if (jdresult != null && !jdresult.isSuccess()) {
			operationResult.addErrorInfo(new ValidationErrorInfo("", order.getPkValue(), i, 0, "500",
					ResManager.loadKDString(" 同步京东 ", "SaleOrderSavePlugin_9", "drp-dpa-opplugin", new Object[0]),
					ResManager.loadKDString("审核成功,同步京东失败:", "SaleOrderSavePlugin_10", "drp-dpa-opplugin", new Object[0]) + order.getString("billno") + ":" +
							jdresult.getMsg(),
					ErrorLevel.Error));
		}
		SynResult easresult = SynSaleOrderUtil.SynSaleOrder(saleorderdata);
		if (easresult != null && !easresult.isSuccess()) {
			operationResult.addErrorInfo(new ValidationErrorInfo("", order.getPkValue(), i, 0, "500",
					ResManager.loadKDString("同步eas", "SaleOrderSavePlugin_5", "drp-dpa-opplugin", new Object[0]),
					ResManager.loadKDString("审核成功,同步eas失败:", "SaleOrderSavePlugin_6", "drp-dpa-opplugin", new Object[0]) + order.getString("billno") + ":" +
							easresult.getMsg(),
					ErrorLevel.Error));
		}
	}
	
	/**
	 * <p>记录物料信息在订单过程中的数量变化，如累计销售数量，最后更新时间等信息
	 * @param order
	 */
	private void recordItemInfo(DynamicObject order) {
		DynamicObjectCollection itementry = order.getDynamicObjectCollection("itementry");
		Map<Object,BigDecimal> baseQtyMap = new HashMap<Object, BigDecimal>(); // 物料 -> 基本数量
		Map<Object,BigDecimal> assistQtyMap = new HashMap<Object, BigDecimal>();
		// Combination entries are skipped, and the remaining entries' quantities are summed per
		// item id. Example: two entries for the same item with baseqty 2 and 3 add 5 to its
		// saleqty.
		for (DynamicObject entry : itementry) {
			Object entrytype = entry.get("entrytype");
			if(SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
				continue;
			}
			baseQtyMap.merge(entry.getDynamicObject("item").get("id"),entry.getBigDecimal("baseqty"),BigDecimal::add);
			if(entry.getBigDecimal("assistqty") != null) {
				assistQtyMap.merge(entry.getDynamicObject("item").get("id"),entry.getBigDecimal("assistqty"),BigDecimal::add);
			}
		}
		// Item info records are looked up with the item ids as their own ids, so an item without
		// such a record is not updated.
		DynamicObject[] itemInfo = BusinessDataServiceHelper.load("mdr_item_info", "id,saleqty,updatetime,isassistorder,assistsaleqty", new QFilter("id","in",baseQtyMap.keySet()).toArray());
		if(itemInfo != null) {
			for (DynamicObject item : itemInfo) {
				Object itemId = item.get("id");
				BigDecimal assistQty = assistQtyMap.get(itemId);
				// 辅单信息更新
				if(assistQty != null) {
					BigDecimal assistsaleqty = item.getBigDecimal("assistsaleqty");
					// A missing stored quantity counts as zero before the order's quantity is
					// added.
					if(assistsaleqty == null) {
						assistsaleqty = BigDecimal.ZERO;
					}
					item.set("assistsaleqty",assistsaleqty.add(assistQty));
				}
				BigDecimal baseQty = baseQtyMap.get(itemId);
				// 主单信息更新
				if(baseQty != null) {
					BigDecimal saleqty = item.getBigDecimal("saleqty");
					if(saleqty == null) {
						saleqty = BigDecimal.ZERO;
					}
					item.set("saleqty",saleqty.add(baseQtyMap.get(itemId)));
				}
				//获取当前时间
				item.set("updatetime", new Date());
			}
			// All loaded item info records are saved together, each with updatetime set to the
			// current time.
			SaveServiceHelper.save(itemInfo);
		}
	}

}
