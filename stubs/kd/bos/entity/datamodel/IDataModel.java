// Stand-in of the host platform: the data model of a form, holding the bill being edited.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
	DynamicObject getDataEntity();
}
