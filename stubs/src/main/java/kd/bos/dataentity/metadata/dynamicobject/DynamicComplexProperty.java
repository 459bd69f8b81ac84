// Stand-in for the platform's reference property (kd.bos.dataentity.metadata.dynamicobject): its value is another object.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** Entity number of the referenced objects, where known. */
    public String getRefEntityName() {
        return complexType == null ? null : complexType.getName();
    }
}
