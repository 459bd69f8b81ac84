// Stand-in for the platform's flexible field formatting (kd.bos.form.flex): the row's value of the flex field as text.
package kd.bos.form.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {

    public static Object getReportDisplayValue(DynamicObject row, FlexProp flexProp) {
        Object value = row.get(flexProp.getName());
        return value == null ? null : String.valueOf(value);
    }
}
