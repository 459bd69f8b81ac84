// Stand-in for the platform's multi-language text property (kd.bos.entity.property).
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        super(name);
    }
}
