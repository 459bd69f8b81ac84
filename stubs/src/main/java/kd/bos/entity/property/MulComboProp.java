// Stand-in for the platform's multi-select combo property (kd.bos.entity.property).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    private static final long serialVersionUID = 1L;

    public MulComboProp() {
    }

    public MulComboProp(String name) {
        super(name);
    }
}
