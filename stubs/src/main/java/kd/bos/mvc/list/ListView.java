// Part of the platform stand-in: a list view as a plain object, a FormView (focused row, page cache, what was shown).
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    public ListView(String formId) {
        super(formId);
    }
}
