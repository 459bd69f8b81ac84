/*
 * Static helpers that fill an SXSSF sheet for the salary-file export. writeHeader chooses between
 * an import-template header, which ExportHelper builds and is then retitled and restyled, and a
 * plain export header with one styled cell per column; either way it returns the number of header
 * rows, which the caller adds to every data row index. writeData writes one row per data map and
 * one cell per header column, in the same column order as the header. It converts each value
 * according to the column's dataType and reuses cell styles by style key within one call.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.dataport.ExportHelper;
import kd.swc.hsas.business.dataport.ImportEntityRel;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导出辅助工具类
 */
public class SalaryFileExportHelper {
    
    /**
     * 写入表头
     * @param wb
     * @param sheet
     * @param isImport
     * @return
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, Object>> headers, boolean isImport, SalaryFileExportConfig config) {
        int title = 0;
        if (isImport) {
            title = writeImportHeader(wb, sheet, config.getEntityRel());
        } else {
            title = writeExportHeader(wb, sheet, headers);
        }
        return title;
    }

    /**
     * 导出第0行标题为“实体显示名称 # 实体标识”
     */
    public static int writeImportHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ImportEntityRel entityRel) {
        // ExportHelper must leave rows 0 and 2 populated, as the title and field-key rows are read
        // back from them below.
        int rowNum = ExportHelper.writeHeader(wb, sheet, entityRel);
        // 设置标题
        String entityId = "hsas_taxfiletmp";
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        SXSSFCell cell = sheet.getRow(0).getCell(0);
        // Cell (0,0) becomes "<entity display name> # hsas_taxfiletmp".
        cell.setCellValue(entityType.getDisplayName() + " # " + entityId);
        
        // 高亮显示
        ExportSheetStyle sheetStyle = new ExportSheetStyle(wb);
        CellStyle cellStyle = sheetStyle.getTitleStyle();
        SXSSFRow row = sheet.getRow(2);
        for (int i = 0; i < row.getLastCellNum(); i++) {
            cell = row.getCell(i);
            String cellValue = cell.getStringCellValue();
            // Rewrites two key paths, so "hsas_salaryfile.number" becomes
            // "hsas_taxfiletmp.salaryfile.number"; after the rewrite these no longer contain
            // "hsas_salaryfile" and are neither highlighted nor stripped of "*".
            cellValue = cellValue.replace("hsas_salaryfile.number", "hsas_taxfiletmp.salaryfile.number");
            cellValue = cellValue.replace("hsas_salaryfile.person.empnumber", "hsas_taxfiletmp.person.empnumber");
            // 仅给发薪档案业务数据列必填高亮显示
            if(cellValue.contains("hsas_salaryfile")) {
                // The remaining salary-file columns lose their "*" marker and get the title style
                // instead.
                cellValue = cellValue.replace("*", "");
                cell.setCellStyle(cellStyle);
            }
            cell.setCellValue(cellValue);
        }
        
        return rowNum;
    }

    /**
     * 写出Excel表头，默认第一行
     * @param wb 
     * @param sheet
     * @param headList
     * @return
     */
    public static int writeExportHeader(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, Object>> headList) {
        // 写入head
        SXSSFRow headRow = sheet.createRow(0);
        CellStyle headColumnStyle = getHeadColumnStyle(wb);
        for (int i = 0; i < headList.size(); i++) {
            
            // A null header skips its cell but keeps its index, so column positions stay aligned
            // with writeData's j.
            if (null != headList.get(i)) {
                SXSSFCell cell = headRow.createCell(i);
                String headValue =  MapUtils.getString(headList.get(i), "displayName");
                // A missing width yields 0 from getIntValue.
                int width = MapUtils.getIntValue(headList.get(i), "width");
                cell.setCellValue(headValue);
                cell.setCellStyle(headColumnStyle);
                // 固定宽度，不采用自适应宽度
                sheet.setColumnWidth(i, width);
            }
        }
        // Only row 0 is created here, so this returns 1.
        return sheet.getLastRowNum() + 1;
    }
    
    private static CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // A new style is created for each call, which happens once per header write.
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }
    
    /**
     * 根据数据信息，写出模板
     * @param sheet
     * @param data
     * @param headers
     */
    public static void writeData(SXSSFWorkbook wb, SXSSFSheet sheet, int rowIndex, List<Map<String, Object>> data, List<Map<String, Object>> headers) {
        // A null page writes nothing, leaving its rows empty.
        if (data == null) return;
        // The cache is local to one call, so each page task builds its own styles, keyed by
        // getCellStyleKey.
        Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> rowData = data.get(i);
            if (rowData == null) continue;
            // 按起始行偏移
            SXSSFRow row = sheet.createRow(i + rowIndex);
            for (int j = 0; j < headers.size(); j++) {
                Map<String, Object> columnInfo = headers.get(j);
                if (columnInfo == null) continue;
                SXSSFCell cell = row.createCell(j);
                // 获取列信息
                String columnCode = MapUtils.getString(columnInfo, "code");
                Object columnValue = MapUtils.getObject(rowData, columnCode);
                String columnType = MapUtils.getString(columnInfo, "dataType");
                String cellStyleKey = SWCExportDataHelper.getCellStyleKey(columnInfo, "");
                CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                if(defaultStyle == null) {
                    defaultStyle = SWCExportDataHelper.getDefaultCellStyle(columnInfo, "", wb);
                    cellStyleMap.put(cellStyleKey, defaultStyle);
                }
                // 字段类型不一致，处理单元格的值
                if (columnValue != null) {
                    parseCellValue(cell, columnValue, columnType, columnInfo);
                }
                
                cell.setCellType(SWCExportDataHelper.getCellType(columnType));
                cell.setCellStyle(defaultStyle);
            }
        }
    }

    /**
     * 根据字段类型设置单元格的值
     * @param cell
     * @param value
     * @param dataType
     */
    private static void parseCellValue(SXSSFCell cell, Object value, String dataType, Map<String, Object> columnInfo) {
        // Dispatches on dataType; a value that cannot be converted throws, which in a page task
        // marks the whole export failed.
        if (SWCStringUtils.equals(dataType, "text")) {
            cell.setCellValue(value.toString());
        } else if (SWCStringUtils.equals(dataType, "date")) {
            // Every date form is written as a yyyy-MM-dd string, not as an Excel date.
            String fmt = "yyyy-MM-dd";
            if (value instanceof Date) {
                String dateStr = SWCDateTimeUtils.format((Date)value, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof Number) {
                // Numbers are treated as epoch milliseconds and must print as integers, since
                // Long.parseLong rejects text such as "1.5".
                long dataLong = Long.parseLong(value.toString());
                Date dateValue = new Date(dataLong);
                String dateStr = SWCDateTimeUtils.format(dateValue, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof String) {
                String valueStr = (String)value;
                try {
                    Date dateValue = SWCDateTimeUtils.parseDate(valueStr, fmt);
                    cell.setCellValue(SWCDateTimeUtils.format(dateValue, fmt));
                } catch (ParseException e) {
                    // An unparseable date string is written unchanged.
                    cell.setCellValue(valueStr);
                }
            } else {
                cell.setCellValue(value.toString());
            }

        } else if (SWCStringUtils.equals(dataType, "num") || SWCStringUtils.equals(dataType, "amount")) {
            // num and amount become numeric cells; a value whose text is not a valid double throws
            // NumberFormatException.
            cell.setCellValue(Double.parseDouble(value.toString()));
        } else if(SWCStringUtils.equals(dataType, "combo")) {
            Map<String, String> options = MapUtils.getMap(columnInfo, "options");
            // Maps the stored option code to its label; a code missing from options is written as
            // the text "null".
            value = options.get(value);
            cell.setCellValue(String.valueOf(value));
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }
    
}
