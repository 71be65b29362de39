// Stand-in of the host platform: the import of source rows, as far as the form plug-ins see it.
package kd.bos.host;

import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Importer {
	/** Runs beforeImportData of the entity's form plug-ins, each with a model on a new bill; gives the row as the import would save it. */
	public static Map<String, Object> importRow(String entity, Map<String, Object> row) {
		for (String name : Metadata.get(entity).getFormPlugins()) {
			AbstractBasePlugIn plugin;
			try {
				plugin = (AbstractBasePlugIn) Class.forName(name).newInstance();
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException(ex);
			}
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
			plugin.setModel(() -> bill);
			plugin.beforeImportData(new BeforeImportDataEventArgs(row));
		}
		return row;
	}
}
