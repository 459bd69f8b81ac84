// Stand-in for the platform's date-time field metadata (kd.bos.metadata.entity.commonfield).
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field {
    private String fieldName;
    private boolean mustInput;
    private boolean useRegion;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isUseRegion() {
        return useRegion;
    }

    public void setUseRegion(boolean useRegion) {
        this.useRegion = useRegion;
    }
}
