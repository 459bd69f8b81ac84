// Stand-in for the platform's integer property (kd.bos.entity.property).
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
    }

    public IntegerProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
