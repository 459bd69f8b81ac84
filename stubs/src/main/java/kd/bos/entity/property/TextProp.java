// Stand-in for the platform's text property (kd.bos.entity.property).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp() {
    }

    public TextProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
