// Stand-in of the host platform: the event before the transaction; a plug-in may cancel here.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {

	public boolean cancel;
	private String cancelMessage;
	private final List<ExtendedDataEntity> selectedRows;
	private final List<ExtendedDataEntity> validExtDataEntities;

	/** The data entities are the valid ones. */
	public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> selectedRows,
			List<ExtendedDataEntity> validExtDataEntities) {
		super(operationKey, validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity)
				.toArray(DynamicObject[]::new));
		this.selectedRows = selectedRows;
		this.validExtDataEntities = validExtDataEntities;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}

	/** Every bill the operation got, valid or not. */
	public List<ExtendedDataEntity> getSelectedRows() {
		return selectedRows;
	}

	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}
}
