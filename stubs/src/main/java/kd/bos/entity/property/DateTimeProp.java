// Stand-in for the platform's date and time property (kd.bos.entity.property).
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name);
    }
}
