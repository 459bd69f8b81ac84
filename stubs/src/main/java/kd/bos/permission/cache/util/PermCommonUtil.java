// Stand-in for the platform's permission filter utilities (kd.bos.permission.cache.util): a filter condition as a
// QFilter, rows joined left to right by their logic.
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

    public static QFilter getQFilterFromFilterCondition(QueryEntityType type, FilterCondition fc) {
        QFilter result = null;
        for (SimpleFilterRow row : fc.getFilterRow()) {
            String cp = row.getCompareType() == null ? "=" : row.getCompareType();
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            Object value = cp.toLowerCase().contains("in") ? values : (values.isEmpty() ? null : values.get(0));
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            if (result == null) {
                result = f;
            } else if ("1".equals(row.getLogic())) {
                result.or(f);
            } else {
                result.and(f);
            }
        }
        return result;
    }
}
