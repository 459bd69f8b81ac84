// Working replacement of the salary base module's grid utilities (kd.swc.hsbp.common.util): cell styles and cell locks
// of an entry grid, sent to the client as the grid's "setCellStyle" / "lockCell" calls with maps {row, fieldKey, ..}.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class SWCGridUtils {

    /** Colours the text (fc) of one cell. */
    public static void setGridStyle(IClientViewProxy clientViewProxy, String entryKey, int row, String fieldKey,
        String color) {
        Map<String, Object> style = new HashMap<>(3);
        style.put("row", row);
        style.put("fieldKey", fieldKey);
        style.put("fc", color);
        List<Map<String, Object>> rowStyle = new ArrayList<>(1);
        rowStyle.add(style);
        clientViewProxy.invokeControlMethod(entryKey, "setCellStyle", new Object[] {rowStyle});
    }

    /** The style maps {row, fieldKey, <styleName>: value} of one column's rows, for the grid's "setCellStyle". */
    public static List<Map<String, Object>> setGridStyle(int[] rows, String fieldKey, String value, String styleName) {
        List<Map<String, Object>> rowStyle = new ArrayList<>(rows.length);
        for (int row : rows) {
            Map<String, Object> style = new HashMap<>(3);
            style.put("row", row);
            style.put("fieldKey", fieldKey);
            style.put(styleName, value);
            rowStyle.add(style);
        }
        return rowStyle;
    }

    /** Locks (or unlocks) cells, column key -> rows, sent as the grid's "lockCell" call with maps {row, fieldKey, l}. */
    public static void lockCell(IClientViewProxy clientViewProxy, String entryKey, Map<String, int[]> colRowsMap,
        boolean lock) {
        List<Map<String, Object>> cells = new ArrayList<>();
        for (Map.Entry<String, int[]> col : colRowsMap.entrySet()) {
            for (int row : col.getValue()) {
                Map<String, Object> cell = new HashMap<>(3);
                cell.put("row", row);
                cell.put("fieldKey", col.getKey());
                cell.put("l", lock);
                cells.add(cell);
            }
        }
        if (!cells.isEmpty()) {
            clientViewProxy.invokeControlMethod(entryKey, "lockCell", new Object[] {cells});
        }
    }
}
