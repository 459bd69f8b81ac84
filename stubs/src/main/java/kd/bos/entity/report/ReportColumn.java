// Stand-in for the platform's report column (kd.bos.entity.report): a field of the report's rows with its caption,
// width, property, scale (-1: not set) and the user's format.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.IColumn;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.format.FormatObject;

public class ReportColumn implements IColumn {
    private String fieldKey;
    private LocaleString caption;
    private LocaleString width;
    private boolean hide;
    private boolean picture;
    private DynamicProperty fieldProperty;
    private int scale = -1;
    private FormatObject userFormat = new FormatObject();

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey, String caption, DynamicProperty fieldProperty) {
        this.fieldKey = fieldKey;
        this.caption = new LocaleString(caption);
        this.fieldProperty = fieldProperty;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isPicture() {
        return picture;
    }

    public void setPicture(boolean picture) {
        this.picture = picture;
    }

    public DynamicProperty getFieldProperty() {
        return fieldProperty;
    }

    public void setFieldProperty(DynamicProperty fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public FormatObject getUserFormat() {
        return userFormat;
    }

    public void setUserFormat(FormatObject userFormat) {
        this.userFormat = userFormat;
    }

    /** The row's value of the field. */
    public Object getValue(DynamicObject row, NumberFormatProvider numberFormatProvider) {
        return row.get(fieldKey);
    }
}
