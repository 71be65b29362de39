/*
 * Test base for operation plug-ins. Before each test it resets the in-memory store, the database,
 * the dispatch call log and the current user. It builds bills from name/value pairs and runs
 * operations either by primary key, as from a list page, or on bill objects, as from an edit page.
 * Assertions then read stored bills back and compare the collected error messages.
 */
package kd.drp.dpa.opplugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试基类：每个测试从空的存储开始，操作经由 OperationServiceHelper 按元数据注册的插件执行。
 */
public abstract class OpTestBase {

	@Before
	public void resetHost() {
		// Resetting here keeps records, service calls and parameters from one test out of the
		// next. User 9 is the modifier the tests expect when they do not set their own.
		Store.reset();
		DB.reset();
		DispatchServiceHelper.CALLS.clear();
		RequestContext.get().setCurrUserId(9);
	}

	/** 新单据，字段按 名称,值 成对给出（引用给id） */
	protected static DynamicObject bill(String entity, Object... fieldValues) {
		return fill(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
	}

	/** 单据新增一行分录 */
	protected static DynamicObject row(DynamicObject bill, String entry, Object... fieldValues) {
		return fill(bill.getDynamicObjectCollection(entry).addNew(), fieldValues);
	}

	protected static DynamicObject fill(DynamicObject obj, Object... fieldValues) {
		// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < fieldValues.length; i += 2) {
			obj.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		return obj;
	}

	/** 直接存入的单据 */
	protected static DynamicObject seed(String entity, Object... fieldValues) {
		return save(bill(entity, fieldValues));
	}

	protected static DynamicObject save(DynamicObject bill) {
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return bill;
	}

	/** 系统参数 */
	protected static void params(Object... fieldValues) {
		// Parameters are a plain mdr_sysparams record, and calling this twice makes two records. A
		// test that changes a parameter later therefore edits the existing record instead.
		seed("mdr_sysparams", fieldValues);
	}

	protected static DynamicObject stored(String entity, Object id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	/** 列表页面操作：按主键 */
	protected static OperationResult list(String op, String entity, Object... ids) {
		return OperationServiceHelper.executeOperate(op, entity, ids, null);
	}

	/** 编辑页面操作：单据对象 */
	protected static OperationResult edit(String op, DynamicObject... bills) {
		// The entity is taken from the first bill, so all bills passed must be of one entity and
		// at least one is needed.
		return OperationServiceHelper.executeOperate(op, bills[0].getDataEntityType().getName(), bills, null);
	}

	protected static List<String> errors(OperationResult result) {
		List<String> messages = new ArrayList<>();
		// Messages keep the order in which the result reports them, and the tests compare them as
		// ordered lists.
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			messages.add(info.getMessage());
		}
		return messages;
	}
}
