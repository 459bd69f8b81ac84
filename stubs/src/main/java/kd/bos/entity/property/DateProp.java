// Stand-in for the platform's date property (kd.bos.entity.property): a date-only kind of date and time property.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;

    public DateProp() {
    }

    public DateProp(String name) {
        super(name);
    }
}
