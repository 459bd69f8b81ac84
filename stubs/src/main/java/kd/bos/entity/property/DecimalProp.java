// Stand-in for the platform's decimal property (kd.bos.entity.property).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
