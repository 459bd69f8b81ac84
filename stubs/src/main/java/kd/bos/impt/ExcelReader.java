// Stand-in for the platform's Excel import reader (kd.bos.impt): reads the first sheet of a workbook with Apache POI
// and hands each row to a SheetHandler as text (dates as yyyy-MM-dd, numbers in plain notation), then the sheet's
// list validations and endDocument. What the handler throws comes back wrapped, the handler's exception as the cause.
package kd.bos.impt;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) {
        try (Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            handler.setRowCount(sheet.getLastRowNum() + 1);
            // read before the rows so that, as with the platform's streaming reader, the end follows the last row
            Set<SheetHandler.CellValidation> validations = validations(sheet);
            for (Row row : sheet) {
                if (handler.isInterrupt()) {
                    break;
                }
                handler.handleRow(parse(book, row));
            }
            if (!validations.isEmpty()) {
                handler.handleDataValidation(validations);
            }
            handler.endDocument();
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("impt.read", String.valueOf(e.getMessage())));
        }
    }

    private static SheetHandler.ParsedRow parse(Workbook book, Row row) {
        SheetHandler.ParsedRow parsed = new SheetHandler.ParsedRow(row.getRowNum());
        for (Cell cell : row) {
            String text = text(cell, cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType()
                : cell.getCellType());
            if (text == null || text.isEmpty()) {
                continue;
            }
            parsed.getData().put(cell.getColumnIndex(), text);
            parsed.getStyles().put(cell.getColumnIndex(), style(book, cell));
        }
        return parsed;
    }

    private static String text(Cell cell, CellType type) {
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    Date date = cell.getDateCellValue();
                    String time = new SimpleDateFormat("HH:mm:ss").format(date);
                    return new SimpleDateFormat("00:00:00".equals(time) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss")
                        .format(date);
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            default:
                return null;
        }
    }

    private static JSONObject style(Workbook book, Cell cell) {
        JSONObject style = new JSONObject();
        CellStyle cs = cell.getCellStyle();
        if (cell.getCellType() == CellType.NUMERIC && !DateUtil.isCellDateFormatted(cell)) {
            style.put("fmt", cs.getDataFormatString());
        }
        style.put("align", cs.getAlignment().name().toLowerCase());
        if (cs.getFillForegroundColor() != 0 && cs.getFillPattern() != null
            && cs.getFillPattern() != org.apache.poi.ss.usermodel.FillPatternType.NO_FILL) {
            style.put("bg", cs.getFillForegroundColor());
        }
        Font font = book.getFontAt(cs.getFontIndexAsInt());
        if (font.getColor() != Font.COLOR_NORMAL && font.getColor() != 0) {
            style.put("color", font.getColor());
        }
        return style;
    }

    private static Set<SheetHandler.CellValidation> validations(Sheet sheet) {
        Set<SheetHandler.CellValidation> set = new LinkedHashSet<>();
        for (DataValidation dv : sheet.getDataValidations()) {
            DataValidationConstraint c = dv.getValidationConstraint();
            if (c.getExplicitListValues() == null) {
                continue;
            }
            StringBuilder range = new StringBuilder();
            for (CellRangeAddress a : dv.getRegions().getCellRangeAddresses()) {
                range.append(range.length() == 0 ? "" : " ").append(a.formatAsString());
            }
            set.add(new SheetHandler.CellValidation(String.join(",", c.getExplicitListValues()), range.toString()));
        }
        return set;
    }
}
