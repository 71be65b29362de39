/*
 * Subclasses provide one public method per operation, named after the operation key and taking
 * ExtendedDataEntity[]. validate finds that method by reflection and runs it on the current data
 * entities. An operation key with no such method gets no checks.
 */
package kd.drp.mdr.validator;

import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>批量校验器基类：按操作KEY调用同名的公共方法 method(ExtendedDataEntity[])
 */
public abstract class BatchFastValidator extends AbstractValidator {

	@Override
	public void validate() {
		try {
			// The array is wrapped in an Object[] so it reaches the method as its single argument
			// instead of being spread out as varargs.
			getClass().getMethod(getOperateKey(), ExtendedDataEntity[].class).invoke(this, new Object[] { dataEntities });
		} catch (NoSuchMethodException e) {
			// 该操作无校验
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Unchecked exceptions from the method are rethrown as they are, while checked ones
			// are wrapped.
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * <p>是否从列表页面操作
	 */
	protected boolean isFromListPage() {
		return "true".equals(getOption().getVariableValue(OperateOption.LIST_PAGE));
	}
}
