// Stand-in for the platform's data column (kd.bos.entity): a column showing one field of each row.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IColumn extends IBaseColumn {
    String getFieldKey();

    boolean isHide();

    boolean isPicture();

    /** The width, e.g. "120px". */
    LocaleString getWidth();

    Object getValue(DynamicObject row, NumberFormatProvider numberFormatProvider);
}
