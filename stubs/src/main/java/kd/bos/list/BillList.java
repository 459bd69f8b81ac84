// Stand-in for the platform's bill list control (kd.bos.list): the rows of its list view's entity that pass the list's
// filter (the host sets it), in id order, a page at a time.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BillList extends Control {
    private QFilter filter;

    public BillList(String key) {
        super(key);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QueryResult queryBatchData(int start, int limit) {
        String entity = ((AbstractListView) getView()).getEntityTypeId();
        DynamicObjectCollection all = Store.query(entity, "id", new QFilter[] {filter}, "id", 0);
        List<DynamicObject> page = new ArrayList<>();
        for (int i = start; i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        return new QueryResult(new DynamicObjectCollection(all.getDynamicObjectType(), null, page), all.size());
    }
}
