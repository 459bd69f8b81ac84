// Part of the platform stand-in: a data set over rows held in a list.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.standin.Convert;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public ListDataSet(String[] fieldNames, List<Object[]> rows) {
        this(metaOf(fieldNames), rows);
    }

    private static RowMeta metaOf(String[] names) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i]);
        }
        return new RowMeta(fields);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return pos >= rows.size();
    }

    public DataSet copy() {
        return new ListDataSet(meta, new ArrayList<>(rows.subList(pos, rows.size())));
    }

    public void close() {
        pos = rows.size();
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new ArrayRow(meta, rows.get(pos++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    /** The rest of the rows, as value arrays. */
    public List<Object[]> remainingRows() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    public static class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        public ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        public RowMeta getRowMeta() {
            return meta;
        }

        public Object get(int index) {
            return values[index];
        }

        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        public String getString(int index) {
            return Convert.toStr(get(index));
        }

        public String getString(String field) {
            return Convert.toStr(get(field));
        }

        public Long getLong(int index) {
            return get(index) == null ? null : Convert.toLong(get(index));
        }

        public Long getLong(String field) {
            return get(field) == null ? null : Convert.toLong(get(field));
        }

        public Integer getInteger(int index) {
            return get(index) == null ? null : (int) Convert.toLong(get(index));
        }

        public Integer getInteger(String field) {
            return get(field) == null ? null : (int) Convert.toLong(get(field));
        }

        public BigDecimal getBigDecimal(int index) {
            return Convert.toDecimal(get(index));
        }

        public BigDecimal getBigDecimal(String field) {
            return Convert.toDecimal(get(field));
        }

        public Boolean getBoolean(String field) {
            return get(field) == null ? null : Convert.toBool(get(field));
        }

        public Date getDate(String field) {
            return Convert.toDate(get(field));
        }
    }
}
