// Stand-in for the platform's modifier property (kd.bos.entity.property): a reference to a user.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public ModifierProp() {
        setBaseEntityId("bos_user");
    }
}
