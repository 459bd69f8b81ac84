// Stand-in for the platform's price property (kd.bos.entity.property).
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    private static final long serialVersionUID = 1L;

    public PriceProp() {
    }

    public PriceProp(String name) {
        super(name);
    }
}
