// Part of the platform stand-in: the data model of a FormView.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(String entityId) {
        super(entityId);
    }
}
