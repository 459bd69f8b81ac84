// Stand-in for the platform's list view base (kd.bos.mvc.list): a form view over the list of an entity.
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public abstract class AbstractListView extends FormView implements IListView {

    protected AbstractListView(String formId) {
        super(formId);
    }

    /** The listed entity: the list view is opened under its number. */
    public String getEntityTypeId() {
        return getEntityId();
    }
}
