// Stand-in for the platform's list/report exporter (kd.bos.export): writes the columns and rows to a file, gives its url.
package kd.bos.export;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public interface IExporter<T> {
    String export(List<T> columns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider);
}
