// Stand-in for the platform's data set (kd.bos.algo): rows read once, in order.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    void close();

    @Override
    Iterator<Row> iterator();
}
