// Stand-in for the platform's data set columns (kd.bos.algo); names match regardless of case.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return i;
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("no field " + name);
        }
        return -1;
    }
}
