// Stand-in of the host platform: runs an operation and the events of its plug-ins.
package kd.bos.servicehelper.operation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Metadata;
import kd.bos.host.OperationMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

	/** As a list page: the stored bills of these primary keys. */
	public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
		return execute(operationKey, entity, pks, null, option);
	}

	/** As the edit page: the bill objects themselves. */
	public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] bills,
			OperateOption option) {
		return execute(operationKey, entity, null, bills, option);
	}

	private static OperationResult execute(String key, String entity, Object[] pks, DynamicObject[] bills,
			OperateOption option) {
		OperationResult result = new OperationResult();
		result.setBillCount(pks != null ? pks.length : bills.length);
		if (option == null) {
			option = OperateOption.create();
		}
		option.setVariableValue(OperateOption.LIST_PAGE, String.valueOf(pks != null));
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		DynamicObject[] current;
		Object snap = null;
		try {
			OperationMeta op = Metadata.get(entity).getOperation(key);
			if (op == null) {
				result.addErrorInfo(error("operation not found: " + key));
				return result;
			}
			if (pks != null) {
				List<DynamicObject> loaded = new ArrayList<>();
				for (Object pk : pks) {
					DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
					if (bill != null) {
						loaded.add(bill);
					}
				}
				bills = loaded.toArray(new DynamicObject[loaded.size()]);
			}
			for (String className : op.plugins) {
				AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className)
						.newInstance();
				plugin.setOperationResult(result);
				plugin.setOption(option);
				plugins.add(plugin);
			}
			PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.onPreparePropertys(prepareArgs);
			}

			// Validators: a bill that gets a message leaves the valid set.
			List<ExtendedDataEntity> selected = new ArrayList<>();
			for (int i = 0; i < bills.length; i++) {
				selected.add(new ExtendedDataEntity(bills[i]));
			}
			List<ExtendedDataEntity> valid = new ArrayList<>(selected);
			AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(bills);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.onAddValidators(validatorArgs);
			}
			// Only validators that plug-ins add in onAddValidators run here; this stub has none of
			// the platform's own operation validators configured in the metadata.
			for (AbstractValidator validator : validatorArgs.getValidators()) {
				validator.setDataEntities(valid.toArray(new ExtendedDataEntity[valid.size()]));
				validator.setOperateKey(key);
				validator.setOption(option);
				validator.validate();
				validator.getErrors().forEach(result::addErrorInfo);
				valid.removeAll(validator.getFailed());
			}
			if (valid.isEmpty()) {
				return result;
			}

			BeforeOperationArgs beforeArgs = new BeforeOperationArgs(key, selected, valid);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beforeExecuteOperationTransaction(beforeArgs);
				if (beforeArgs.cancel) {
					result.setMessage(beforeArgs.getCancelMessage());
					result.addErrorInfo(error(beforeArgs.getCancelMessage()));
					return result;
				}
			}

			// The transaction: any exception from here on restores the store as it was.
			snap = Store.snapshot();
			BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(key,
					beforeArgs.getDataEntities());
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beginOperationTransaction(beginArgs);
			}
			current = beginArgs.getDataEntities();
			for (DynamicObject bill : current) {
				for (Map.Entry<String, Object> value : op.set.entrySet()) {
					bill.set(value.getKey(), value.getValue());
				}
			}
			if (current.length > 0 && "persist".equals(op.action)) {
				SaveServiceHelper.save(current);
			} else if (current.length > 0 && "delete".equals(op.action)) {
				List<Object> ids = new ArrayList<>();
				for (DynamicObject bill : current) {
					ids.add(bill.getPkValue());
				}
				DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
			}
			EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(key, current);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.endOperationTransaction(endArgs);
			}
		} catch (Exception ex) {
			if (snap != null) {
				Store.restore(snap);
			}
			result.addErrorInfo(error(ex));
			return result;
		}

		List<Object> successPkIds = new ArrayList<>();
		for (DynamicObject bill : current) {
			successPkIds.add(bill.getPkValue());
		}
		result.setSuccessPkIds(successPkIds);
		AfterOperationArgs afterArgs = new AfterOperationArgs(key, current);
		try {
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.afterExecuteOperationTransaction(afterArgs);
			}
		} catch (Exception ex) {
			result.addErrorInfo(error(ex));
		}
		return result;
	}

	private static OperateErrorInfo error(Throwable ex) {
		while (ex instanceof InvocationTargetException && ex.getCause() != null) {
			ex = ex.getCause();
		}
		return error(ex.getMessage() != null ? ex.getMessage() : ex.toString());
	}

	private static OperateErrorInfo error(String message) {
		return new OperateErrorInfo(message);
	}
}
