// Stand-in for the platform's data set row (kd.bos.algo): values by column name (any case) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);

    RowMeta getRowMeta();
}
