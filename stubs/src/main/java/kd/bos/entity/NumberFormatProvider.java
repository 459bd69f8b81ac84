// Stand-in for the platform's number format provider (kd.bos.entity): the precision and currency sign of a numeric
// field in a row, as the report's host works them out.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.NumberPrecision;

public interface NumberFormatProvider {
    NumberPrecision getFormatPrecision(String fieldKey, DynamicObject row);
}
