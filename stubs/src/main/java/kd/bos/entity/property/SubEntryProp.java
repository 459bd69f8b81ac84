// Stand-in for the platform's sub-entry property (kd.bos.entity.property).
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    private static final long serialVersionUID = 1L;

    public SubEntryProp() {
    }
}
