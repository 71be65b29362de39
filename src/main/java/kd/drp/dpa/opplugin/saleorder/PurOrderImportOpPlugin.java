/*
 * Before each row is imported, fills in a purchase-order bill number from the code rule when the
 * row has none, and resolves item numbers that match more than one item record. It reads the row's
 * owner number and looks up that customer. For each detail entry whose item number is ambiguous,
 * getItemid picks the item linked to that customer, and the entry is then rewritten to refer to
 * that item by id.
 */
package kd.drp.dpa.opplugin.saleorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class PurOrderImportOpPlugin extends AbstractBasePlugIn{
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> data = e.getSourceData();	
		// A null, empty or whitespace-only billno triggers numbering, and the model entity gets
		// its dates before getNumber reads it.
		if(data.get("billno")==null || data.get("billno").toString().trim().isEmpty()) {
			DynamicObject obj  = this.getModel().getDataEntity();
			obj.set("createtime", new Date());
			obj.set("orderdate", new Date());
			// 获取编码规则
			CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("dpa_purorder", BusinessDataServiceHelper.newDynamicObject("dpa_purorder"), null);
			if(codeRuleInfo!=null) {
				String number = CodeRuleServiceHelper.getNumber(codeRuleInfo, obj);
				// With no code rule found, billno is left as it was.
				data.put("billno", number);				
			}
		}

	// 客户和物料引入
	 Map	owner = (Map)data.get("owner");
	 List<Map> itementrys = (List<Map>)data.get("itementry");
	 if(owner==null || owner.isEmpty()||itementrys==null|| itementrys.isEmpty()) {
			return;
	 }
	 // The owner map must contain a non-null number, or toString throws.
	 String ownernumber = owner.get("number").toString();
	 if(ownernumber.isEmpty()) return;
	 QFilter qFilter = new QFilter("number", "=", ownernumber);
	 DynamicObject ownerinfo = QueryServiceHelper.queryOne("mdr_customer", "id,name", qFilter.toArray());
 	 if(ownerinfo==null) return;
	 String itemnumber ;
	 long fid = 0;
	 Map item = null;
	 DynamicObject[] items ;
	 String itemtableName="mdr_item_info";
	  for (Map entry : itementrys) {
		   item =(Map)entry.get("item");
		  // 如果明细物料有值
		  if((item==null) || item.isEmpty()) continue;

			  // Each non-empty item map must carry a non-null number.
			  itemnumber = item.get("number").toString();
			  qFilter = new QFilter("number", "=", itemnumber);
			  items = BusinessDataServiceHelper.load(itemtableName, "name", qFilter.toArray());
			  // 如果有多个物料
				if(items!=null && items.length>1) {
					fid = getItemid(items,ownerinfo);
					if(fid>0) {
						// The entry is marked to be matched by the chosen id rather than by its
						// number.
						item.put("importprop", "id");
						item.put("id", fid);
						
					}
				}

					
			}

	}

	private long getItemid(DynamicObject[] items, DynamicObject ownerinfo) {

		long fid = 0;
		if(items!=null && items.length>1) {	
			 StringBuilder sql =	new StringBuilder();
			 // Builds one placeholder per item, so three items give "IN(?,?,?)" with four
			 // parameters, the customer id first.
			 sql.append(" SELECT FID FROM T_MDR_ITEM_CUSTOMERS WHERE FBASEDATAID =? AND FID IN(");
			 int size = items.length;
			 List<Object> ids = new ArrayList<>(size+1);
			 ids.add(ownerinfo.getLong("id"));
			 // 多个匹配可能,判断经销商和那个物料匹配
			 for (int i=0;i<size;i++) {
					 ids.add(items[i].getPkValue());
					if(i==size-1) {
						  sql.append("?)");
					}else {
						sql.append("?,");  
					}
			 }
					DataSet set = DB.queryDataSet(PurOrderImportOpPlugin.class.getName(), new DBRoute("mdr"), sql.toString(), ids.toArray());
					// If several rows match, the last one read wins; if none match, 0 is returned
					// and the caller leaves the entry alone.
					while(set.hasNext()) {
						Row row = set.next();
						fid= row.getLong("fid");
					}			 
					set.close();


		 }
		 return fid;
	}
}
