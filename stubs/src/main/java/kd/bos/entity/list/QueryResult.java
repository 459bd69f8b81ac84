// Stand-in for the platform's list query result (kd.bos.entity.list): the rows of a page and the count of all rows.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private final DynamicObjectCollection collection;
    private final int dataCount;

    public QueryResult(DynamicObjectCollection collection, int dataCount) {
        this.collection = collection;
        this.dataCount = dataCount;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public int getDataCount() {
        return dataCount;
    }
}
