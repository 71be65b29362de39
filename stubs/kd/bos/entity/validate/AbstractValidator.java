// Stand-in of the host platform: a validator an operation plug-in adds.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	/** The bills still valid when this validator runs. */
	protected ExtendedDataEntity[] dataEntities;

	private String operateKey;
	private OperateOption option;
	private final List<ValidationErrorInfo> errors = new ArrayList<>();
	private final Set<ExtendedDataEntity> failed = new HashSet<>();

	public abstract void validate();

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		errors.add(new ValidationErrorInfo("", dataEntity.getBillPkId(), 0, 0, "", operateKey, message, ErrorLevel.Error));
		failed.add(dataEntity);
	}

	public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addErrorMessage(dataEntity, message);
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	/** The host sets these before it calls validate(). */
	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	/** What validate() reported, for the host. */
	public List<ValidationErrorInfo> getErrors() {
		return errors;
	}

	/** The bills that got a message; they leave the valid set. */
	public Set<ExtendedDataEntity> getFailed() {
		return failed;
	}
}
