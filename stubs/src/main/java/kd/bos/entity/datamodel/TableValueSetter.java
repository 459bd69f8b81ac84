// Stand-in for the platform's batch entry filler (kd.bos.entity.datamodel): named columns and rows of values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fieldNames) {
        for (String f : fieldNames) {
            fields.add(f);
        }
    }

    /** Adds a column, with the values of the first rows. */
    public void addField(String fieldName, Object... values) {
        int col = fields.size();
        fields.add(fieldName);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            set(rows.get(i), col, values[i]);
        }
    }

    /** Adds a row, one value per column in column order. */
    public void addRow(Object... values) {
        List<Object> row = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            set(row, i, values[i]);
        }
        rows.add(row);
    }

    private static void set(List<Object> row, int col, Object value) {
        while (row.size() <= col) {
            row.add(null);
        }
        row.set(col, value);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String fieldName, int row) {
        int col = fields.indexOf(fieldName);
        List<Object> r = rows.get(row);
        return col < 0 || col >= r.size() ? null : r.get(col);
    }

    public void clear() {
        fields.clear();
        rows.clear();
    }
}
