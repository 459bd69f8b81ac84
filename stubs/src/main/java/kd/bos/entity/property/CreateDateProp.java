// Stand-in for the platform's creation time property (kd.bos.entity.property).
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;

    public CreateDateProp() {
    }

    public CreateDateProp(String name) {
        super(name);
    }
}
