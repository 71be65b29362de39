/*
 * On the submit operation, checks each order's item entries against the sale contract entries they
 * came from. For an entry with both a source bill id and a source entry id, the order amounts
 * summed for that contract entry must not exceed the contract entry amount; otherwise
 * KDBizException names the bill number and row. submitBefor chooses between the entity as passed
 * and a copy reloaded with the getSelector fields. checkSubmit walks the entries, and
 * getOrderAmount and getContractAmt query the two sides.
 */
package kd.drp.dpa.opplugin.newsaleorder;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

//销售订单 提交
public class SaleOrderSubmitOpPlugin extends MdrBaseOperationServicePlugIn {
	
	/**
	 * Order status flags whose entries count toward a contract entry's total; orders in unlisted
	 * statuses such as A are not summed.
	 */
	private static String[] status = new String[]{
		"B","C","D","E","F","G","H","J","K","L","M"
	};
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String opKey = e.getOperationKey();
		if("submit".equals(opKey)){
			submitBefor(e);
		}
	}
	
	protected void  submitBefor(BeforeOperationArgs e){
		DynamicObject[] objs=e.getDataEntities();
		for(int i=0;i<objs.length;i++){
			DynamicObject dny=objs[i];
			// When the entry collection is not loaded on the passed order, it is reloaded with the
			// selector fields instead.
			if(isContainsField(dny,"itementry")){
				DynamicObjectCollection dnyEntryCol=dny.getDynamicObjectCollection("itementry");
				if(dnyEntryCol!=null&&dnyEntryCol.size()!=0){
					DynamicObject entry=dnyEntryCol.get(0);
					
					boolean isAddNew=isAddNew(dny);//是否是新增  true新增
					// A new order has no stored record to reload, so it is checked only when its
					// first entry already carries sourcebillid; otherwise no check runs.
					if(isAddNew){//如果是新增的情况
						if(isContainsField(entry,"itementry.sourcebillid")){
							checkSubmit(dny);
						}
					}else{
						// Only the first entry is probed; its loaded properties stand for the
						// whole collection.
						if(isContainsField(entry,"itementry.sourcebillid")){
							checkSubmit(dny);
						}else{
							// Reloading checks the stored order, not any in-memory edits.
							StringBuilder  selector=getSelector();
							DynamicObject checkInfo = BusinessDataServiceHelper.loadSingle(dny.getPkValue(),dny.getDataEntityType().getName(),selector.toString());
							checkSubmit(checkInfo);
						}
					}																					
				}
			}else{
				StringBuilder  selector=getSelector();
				DynamicObject checkInfo = BusinessDataServiceHelper.loadSingle(dny.getPkValue(),dny.getDataEntityType().getName(),selector.toString());
				checkSubmit(checkInfo);
			}
		}
	}
   
	/**
	 * Comma-separated property list for loadSingle; the last field carries no trailing comma.
	 */
	private StringBuilder getSelector() {
		StringBuilder  selector=new StringBuilder();
		selector.append("id,");
		selector.append("billno,");
		selector.append("itementry,");
		selector.append("itementry.sourcebillid,");
		selector.append("itementry.sourcebillentryid,");
		selector.append("itementry.orderamount,");
		selector.append("itementry.item,");
		selector.append("itementry.item.id,");
		selector.append("itementry.item.number,");
		selector.append("itementry.item.name");
		return selector;
	}

	protected void  checkSubmit(DynamicObject dny){
		String sourcebillid;
		String sourcebillentryid;
		String number = dny.getString("billno");
		DynamicObjectCollection entryCol = dny.getDynamicObjectCollection("itementry");
		if(entryCol==null||entryCol.size()==0){
			return;
		}
		for(int i=0;i<entryCol.size();i++){
			DynamicObject entry = entryCol.get(i);
			sourcebillid = entry.getString("sourcebillid");
			sourcebillentryid = entry.getString("sourcebillentryid");
			
			// Entries without a source bill id or source entry id are skipped.
			if(sourcebillid == null || sourcebillid.trim().length()==0){
				continue;
			}
			if(sourcebillentryid==null||sourcebillentryid.trim().length()==0){
				continue;
			}
			BigDecimal totalAmount  = getOrderAmount(entry, sourcebillid, sourcebillentryid);
			BigDecimal contractAmt = getContractAmt(sourcebillid,sourcebillentryid);
			// Example: contract entry 1000, other saved entries 600, this entry 500 gives a total
			// of 1100, which is over 1000 and throws; a total of exactly 1000 passes, because only
			// greater fails.
			if(totalAmount.compareTo(contractAmt)>0){
				// Row number in the message is 1-based.
				int rowNumber=i+1;
				throw new KDBizException(
						MessageFormat.format
						(ResManager.loadKDString("销售订单[{0}]第{1}行，销售单的金额不能大于合同分录金额", "SaleOrderSubmitOpPlugin_3", "drp-dpa-opplugin", new Object[0]), number,rowNumber));
			}
			
		}
	}
	
	private BigDecimal getOrderAmount(DynamicObject entry,String sourcebillid,String sourcebillentryid){
		List<QFilter> filterList = new ArrayList<>();
		filterList.add(new QFilter("sourcebillid", "=", sourcebillid));
		filterList.add(new QFilter("sourcebillentryid", "=", sourcebillentryid));
		filterList.add(new QFilter("order.orderstatus", "in",status));
		// Excludes this entry's own stored row by primary key, so only the in-memory amount below
		// counts for it; with a null key, no exclusion is added.
		if (entry.getPkValue()!=null) {
			filterList.add(new QFilter(entry.getDynamicObjectType().getPrimaryKey().getName(), "<>", entry.getPkValue()));
		}

		DynamicObject[] saleorderEntryCol =  BusinessDataServiceHelper.load
				("mdr_saleorder_entry", "orderamount", filterList.toArray(new QFilter[1]));
		
		// Starts from this entry's current amount, reading null as zero, and adds every other
		// matching entry's amount, again reading null as zero.
		BigDecimal totalAmount  = entry.getBigDecimal("orderamount");
		if(totalAmount==null) {
			totalAmount = BigDecimal.ZERO;
		}
		DynamicObject saleorderEntry;
		BigDecimal amount;
		for(int j=0;j<saleorderEntryCol.length;j++){
			saleorderEntry = saleorderEntryCol[j];
			amount = saleorderEntry.getBigDecimal("orderamount");
			if(amount == null) {
				amount = BigDecimal.ZERO;
			}
			totalAmount = totalAmount.add(amount);	
		}	
		return totalAmount;
	}
	
	private  BigDecimal getContractAmt(String sourcebillid,String sourcebillentryid){
		BigDecimal amount = BigDecimal.ZERO;
		QFilter[] filters = new QFilter[1];
		// Loads the contract by id; only the first result is used.
		filters[0] = new QFilter("id", "=", sourcebillid);
		String selector = "id,entryentity,entryentity.amount"; 
		DynamicObject[] contracts = BusinessDataServiceHelper.load("mdr_salecontract", selector, filters);
		if(contracts==null || contracts.length==0) {
			return amount;
		}
		DynamicObjectCollection entryCol = contracts[0].getDynamicObjectCollection("entryentity");
		if(entryCol==null ||entryCol.size()==0) {
			return amount;
		}
		DynamicObject entry;
		for(int i=0;i<entryCol.size();i++) {
			entry = entryCol.get(i);
			// Matches the contract entry by the string form of its primary key; with no match the
			// amount stays zero, so any positive order total then fails the check.
			if(sourcebillentryid.equals(entry.getPkValue().toString())) {
				amount = entry.getBigDecimal("amount");
				if(amount==null) {
					amount = BigDecimal.ZERO;
				}
				return amount;
			}
		}
		
		return amount;
	}
	
	
	
	
	/**
	 * New when the key is null, a Long equal to 0, or a blank string; otherwise new only if no
	 * record of this entity type with that key exists.
	 */
	protected static boolean  isAddNew(DynamicObject obj){
		Object pkValue = obj.getPkValue();
		if(pkValue==null){
			return true;
		}
		if(pkValue instanceof Long){
			Long longValue = (Long)pkValue;
			if(longValue==0){
				return true;
			}
		}else{
			if(pkValue.toString().trim().length()==0){
				return true;
			}
		}
		return	!QueryServiceHelper.exists(obj.getDataEntityType().getName(), pkValue);
	}
	
	/**
	 * Probes by reading the property; any exception from get counts as the field being absent.
	 */
	protected boolean isContainsField(
			DynamicObject info,
			String field){
		boolean rs=true;
		try{
			info.get(field);
		}catch(Exception e){
			rs=false;
		}
		return rs;
	}
}
