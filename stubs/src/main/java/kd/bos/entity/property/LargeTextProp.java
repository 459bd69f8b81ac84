// Stand-in for the platform's large text property (kd.bos.entity.property).
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public LargeTextProp() {
    }

    public LargeTextProp(String name) {
        super(name);
    }
}
