// Stand-in for the platform's data set column (kd.bos.algo).
package kd.bos.algo;

public class Field {
    private final String name;
    private final String alias;

    public Field(String name) {
        this(name, name);
    }

    public Field(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
