/*
 * Base for operation plug-ins. It offers a list-page check and a save step that leaves a record as
 * the only default among its peers. Subclasses narrow the peer group by overriding
 * setDefaultFields.
 */
package kd.drp.mdr.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>操作插件基类
 */
public abstract class MdrBaseOperationServicePlugIn extends AbstractOperationServicePlugIn {

	/**
	 * <p>是否从列表页面操作
	 */
	protected boolean isFromListPage() {
		return "true".equals(operateOption.getVariableValue(OperateOption.LIST_PAGE));
	}

	/**
	 * <p>保存默认：设为默认的记录，去除同实体中默认字段值相同的其他记录的默认
	 */
	protected void defaultBaseSave(BeginOperationTransactionArgs e) {
		for (DynamicObject data : e.getDataEntities()) {
			if (!data.getBoolean("default")) {
				continue;
			}
			// For each record flagged as default, other stored records of the same entity are
			// loaded and cleared if they are default and share the value of every field from
			// setDefaultFields. With the base's empty field list the peer group is the whole
			// entity, so one default per entity remains.
			QFilter filter = new QFilter("default", "=", true).and("id", "!=", data.getPkValue());
			for (String field : setDefaultFields()) {
				filter.and(field, "=", data.get(field));
			}
			DynamicObject[] others = BusinessDataServiceHelper.load(data.getDataEntityType().getName(), "id,default", filter.toArray());
			for (DynamicObject other : others) {
				other.set("default", false);
			}
			SaveServiceHelper.save(others);
		}
	}

	/**
	 * <p>默认按这些字段值区分，默认无
	 */
	protected String[] setDefaultFields() {
		return new String[0];
	}
}
