// Stand-in for the platform's import sheet handler (kd.bos.impt): ExcelReader hands it the first sheet's rows one by
// one (0-based row numbers, cell values as text, cell styles), then the sheet's list validations, then endDocument.
package kd.bos.impt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SheetHandler extends DefaultHandler {
    private int rowCount;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    /** The sheet's list validations (drop-downs); handed over after the rows. */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    /** Rows in the sheet (last row number + 1). */
    public int getRowCount() {
        return rowCount;
    }

    void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** Stops the reader handing over further rows. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** One row: cell values as text by column index, and each cell's style (fmt, align, bg, color). */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data = new LinkedHashMap<>();
        private final Map<Integer, JSONObject> styles = new LinkedHashMap<>();

        public ParsedRow(int rowNum) {
            this.rowNum = rowNum;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        public String get(int col) {
            return data.get(col);
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }

    /** A list validation: its comma-separated items and the cell ranges (space-separated, e.g. "B4:B100") it covers. */
    public static class CellValidation {
        private final String validation;
        private final String range;

        public CellValidation(String validation, String range) {
            this.validation = validation;
            this.range = range;
        }

        public String getValidation() {
            return validation;
        }

        public String getRange() {
            return range;
        }
    }

    /** The kinds of cell value in a sheet's XML. */
    public enum XSSFDataType {
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER
    }
}
