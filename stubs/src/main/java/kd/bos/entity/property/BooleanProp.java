// Stand-in for the platform's boolean property (kd.bos.entity.property).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
