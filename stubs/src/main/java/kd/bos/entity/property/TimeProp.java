// Stand-in for the platform's time property (kd.bos.entity.property).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TimeProp() {
    }

    public TimeProp(String name) {
        super(name);
    }
}
