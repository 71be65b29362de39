// Stand-in of the host platform: runs a JSON file's steps as list pages, edit pages and imports would, and prints what happened.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Runner {
	public static void main(String[] args) throws Exception {
		JSONObject json = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField);
		RequestContext.get().setCurrUserId(json.getLongValue("user"));
		JSONObject sql = json.getJSONObject("sql");
		for (String route : sql == null ? new String[0] : sql.keySet().toArray(new String[0])) {
			for (Object st : sql.getJSONArray(route)) {
				// a statement alone, or [statement, parameter, ...]
				List<?> l = st instanceof List ? (List<?>) st : null;
				DB.execute(new DBRoute(route), l == null ? (String) st : (String) l.get(0), l == null ? null : l.subList(1, l.size()).toArray());
			}
		}
		JSONObject seed = json.getJSONObject("seed");
		for (String entity : seed == null ? new String[0] : seed.keySet().toArray(new String[0])) {
			JSONArray rows = seed.getJSONArray(entity);
			DynamicObject[] bills = new DynamicObject[rows.size()];
			for (int i = 0; i < bills.length; i++) {
				bills[i] = fill(BusinessDataServiceHelper.newDynamicObject(entity), rows.getJSONObject(i));
			}
			SaveServiceHelper.save(bills);
		}
		JSONArray steps = json.getJSONArray("steps");
		for (int i = 0; steps != null && i < steps.size(); i++) {
			JSONObject step = steps.getJSONObject(i);
			DispatchServiceHelper.CALLS.clear();
			System.out.println("step " + (i + 1) + ": " + step.toJSONString());
			try {
				run(step);
			} catch (RuntimeException ex) {
				System.out.println("  exception: " + ex);
			}
			for (String call : DispatchServiceHelper.CALLS) System.out.println("  call: " + call);
		}
		System.out.println("stored:");
		for (String entity : Store.entities()) {
			for (DynamicObject bill : Store.all(entity)) System.out.println("  " + entity + " " + bill);
		}
	}

	private static void run(JSONObject step) {
		String entity = step.getString("entity");
		if (step.containsKey("import")) {
			for (Object row : step.getJSONArray("rows")) {
				System.out.println("  row: " + JSON.toJSONString(Importer.importRow(step.getString("import"), (JSONObject) row)));
			}
			return;
		}
		OperationResult result;
		if (step.containsKey("ids")) {
			// the list page: the selected bills' keys
			result = OperationServiceHelper.executeOperate(step.getString("op"), entity, step.getJSONArray("ids").toJavaList(Long.class).toArray(), OperateOption.create());
		} else {
			// the edit page: a new bill, or the stored bill with the given fields changed
			JSONObject values = step.getJSONObject("bill");
			DynamicObject bill = values.containsKey("id") ? BusinessDataServiceHelper.loadSingle(values.getLong("id"), entity)
					: BusinessDataServiceHelper.newDynamicObject(entity);
			result = OperationServiceHelper.executeOperate(step.getString("op"), entity, new DynamicObject[] { fill(bill, values) }, OperateOption.create());
		}
		System.out.println("  success: " + result.getSuccessPkIds());
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) System.out.println("  error: " + info.getMessage());
	}

	/** Sets the given fields; an entry's given row with an id changes that row, one without is added. */
	private static DynamicObject fill(DynamicObject data, JSONObject values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (!(e.getValue() instanceof JSONArray)) {
				data.set(e.getKey(), e.getValue());
				continue;
			}
			DynamicObjectCollection rows = data.getDynamicObjectCollection(e.getKey());
			for (Object v : (JSONArray) e.getValue()) {
				JSONObject rowValues = (JSONObject) v;
				DynamicObject row = null;
				for (DynamicObject old : rows) {
					if (String.valueOf(old.getPkValue()).equals(String.valueOf(rowValues.get("id")))) row = old;
				}
				fill(row != null ? row : rows.addNew(), rowValues);
			}
		}
		return data;
	}
}
