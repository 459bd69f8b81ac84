// Stand-in for the platform's big integer property (kd.bos.entity.property).
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    private static final long serialVersionUID = 1L;

    public BigIntProp() {
    }

    public BigIntProp(String name) {
        super(name);
    }
}
