// Stand-in for the platform's text field metadata (kd.bos.metadata.entity.commonfield).
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    private Object defValue;

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
