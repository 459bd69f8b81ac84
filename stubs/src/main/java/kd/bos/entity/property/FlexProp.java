// Stand-in for the platform's flexible field property (kd.bos.entity.property).
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public FlexProp() {
    }

    public FlexProp(String name) {
        super(name);
    }
}
