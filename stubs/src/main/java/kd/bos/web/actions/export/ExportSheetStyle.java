// Stand-in for the platform's export sheet styles (kd.bos.web.actions.export): the title style of a workbook.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    private final SXSSFWorkbook workbook;

    public ExportSheetStyle(SXSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /** Bold text on a yellow fill. */
    public CellStyle getTitleStyle() {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }
}
