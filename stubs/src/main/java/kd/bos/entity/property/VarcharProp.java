// Stand-in for the platform's varchar property (kd.bos.entity.property).
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public VarcharProp() {
    }

    public VarcharProp(String name) {
        super(name);
    }
}
