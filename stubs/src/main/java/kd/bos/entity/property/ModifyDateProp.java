// Stand-in for the platform's modification time property (kd.bos.entity.property).
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;

    public ModifyDateProp() {
    }

    public ModifyDateProp(String name) {
        super(name);
    }
}
