// Stand-in of the host platform: a form plug-in of a base data or bill page.
package kd.bos.base;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;

public class AbstractBasePlugIn {
	private IDataModel model;

	public IDataModel getModel() { return model; }

	public void setModel(IDataModel model) { this.model = model; }

	public void beforeImportData(BeforeImportDataEventArgs e) { }
}
