// Stand-in for the platform's amount property (kd.bos.entity.property).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private static final long serialVersionUID = 1L;

    public AmountProp() {
    }

    public AmountProp(String name) {
        super(name);
    }
}
