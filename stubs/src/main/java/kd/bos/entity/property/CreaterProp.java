// Stand-in for the platform's creator property (kd.bos.entity.property): a reference to a user.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public CreaterProp() {
        setBaseEntityId("bos_user");
    }
}
