// Stand-in for the platform's long property (kd.bos.entity.property).
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
    }

    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
