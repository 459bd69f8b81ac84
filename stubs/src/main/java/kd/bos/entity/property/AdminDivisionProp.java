// Stand-in for the platform's administrative division property (kd.bos.entity.property).
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public AdminDivisionProp() {
    }

    public AdminDivisionProp(String name) {
        super(name);
    }
}
