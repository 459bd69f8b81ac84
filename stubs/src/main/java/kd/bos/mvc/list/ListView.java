// Part of the platform stand-in: a list view as a plain object, a FormView (focused row, page cache, what was shown).
package kd.bos.mvc.list;

public class ListView extends AbstractListView {

    public ListView(String formId) {
        super(formId);
    }
}
