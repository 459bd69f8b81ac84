/*
 * Turns report columns and row data into an .xlsx workbook with POI's streaming SXSSF API, then
 * stores it in the temp file cache and returns the download URL. export fixes the order of steps.
 * First comes an optional title block, parsed as JSON from the first row's "org" field. Next come
 * the header rows, built recursively from column groups, and then one body row per data row,
 * written from the flattened leaf columns. Column widths and cell merges are applied last.
 * titleRowCount, headRows, colIndex and the style caches are instance fields that one step fills
 * and later steps read, so later steps rely on that order.
 */
package kd.swc.hsas.business.salaryrpt.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.IColumn;
import kd.bos.entity.IColumnGroup;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.export.IExporter;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Per-export state lives in instance fields. export sets these fields but never resets them.
 */
public class SalaryRptExportHelper<T extends IBaseColumn> implements IExporter<T>  {

    /** Constant for Excel file name suffix. */
    private static final String EXCEL_SUFFIX = ".xlsx";

    private static Log LOG = LogFactory.getLog(SalaryRptExportHelper.class);

    /** 总标题行数 */
    private int titleRowCount = 0;

    /**
     * Returns null when data is null or columns is null or empty; otherwise it returns the URL
     * from writeFile.
     */
    public String export(List<T> columns, DynamicObjectCollection data,NumberFormatProvider numberFormatProvider){
        if(data==null){
            return null;
        }else if(columns==null||columns.isEmpty()){
            return null;
        }
        // The streaming workbook keeps only a window of rows in memory. createBodyColumn widens
        // that window so the header rows can still be read back by mergeTableHead after the body
        // is written.
        SXSSFWorkbook wb = new SXSSFWorkbook();
        try {
        SXSSFSheet sheet = wb.createSheet();
        // The workbook has this single sheet, and every step below writes to it.
        wb.setSheetName(0,"sheet1");

        // 创建表格左上角标题列
        createTitleColumn(wb, sheet, data);

        // 生成表头
        createHeadColumn(wb, sheet, columns, titleRowCount);

        // 生成表格内容
        List<IColumn> cols = new ArrayList<>();
        // Headers are built from the nested column tree, but body cells and widths need one leaf
        // per visible sheet column.
        toReportColumns(columns, cols);
        createBodyColumn(wb,sheet, cols, data,numberFormatProvider);

        // 调整列宽
        adjustColumnWidth(wb, sheet, cols);

        // 表格列标题合并
        if (titleRowCount > 0) {
            mergeTableTitle(wb, sheet);
        }

        // TableHead列合并
        mergeTableHead(wb, sheet);

        try {
            // The file name starts with the display name of the data's entity type.
            String formName = data.getDynamicObjectType().getDisplayName().getLocaleValue();
            return writeFile(wb, formName);
        } catch (IOException e) {
            // Write failures surface as a KDException with the system error code.
            throw new KDException(e, BosErrorCode.systemError);
        }
        } finally {
            // dispose removes the temporary files behind the streamed sheet, whether export
            // returned or threw.
            wb.dispose();
        }
    }

    private void mergeTableTitle(SXSSFWorkbook wb, SXSSFSheet sheet) {
        // Row 0, columns 0 to 1: the title text written at (0,0) by createTitleColumn spans the
        // label and value columns below it.
        CellRangeAddress rang = new CellRangeAddress(0, 0, 0, 1);
        sheet.addMergedRegion(rang);
    }

    protected int createRptHead(SXSSFWorkbook wb, SXSSFSheet sheet){

        return 0;
    }

    /**
     * Returns the row index after the last written row. Writing stops at row index 65535. For
     * example, with 5 title rows and 2 header rows the body starts at row 7, so at most 65528 data
     * rows are written.
     */
    protected int createBodyColumn(SXSSFWorkbook wb,SXSSFSheet sheet,List<IColumn> cols,DynamicObjectCollection data,NumberFormatProvider numberFormatProvider){
        SXSSFRow row=null;
        // Body rows start directly below the title block and all header rows.
        int rowIndex = headRows.size()+titleRowCount;
        // The window matches the 65535-row cap, so the header rows are still in memory when
        // mergeTableHead and getTableHeadCells read them later.
        sheet.setRandomAccessWindowSize(65535);
        for(DynamicObject rowData: data){
            if(rowIndex >= 65535){
                break;
            }
            row = sheet.createRow(rowIndex++);
            setRowData(wb,row,rowData,cols,numberFormatProvider);
        }
        return rowIndex;
    }

    //将列树形结构转化为平级结构
    private void toReportColumns(List<T> acols, List<IColumn> cols) {
        // The walk is depth-first, so the leaves come out in the same left-to-right order that
        // createHeadColumn assigns header columns. Hidden, picture and "fseq" columns are kept
        // here; every consumer skips them itself.
        for (T acol : acols) {
            if (acol instanceof IColumn) {
                cols.add((IColumn) acol);
            }else if(acol instanceof IColumnGroup){
                List<T> children = ((IColumnGroup)acol).getChildren();
                toReportColumns(children,cols);
            }
        }
    }

    /**
     * Holds one style per field key. It is built when a column is first seen, which is on the
     * first data row, and every later row reuses it.
     */
    private Map<String,CellStyle> mapCellStyle=new HashMap<String,CellStyle>(16);

    /**
     * cellIndex advances only for visible columns, so body cells line up with the header columns
     * numbered by colIndex in createHeadColumn.
     */
    protected void setRowData(SXSSFWorkbook wb,SXSSFRow row,DynamicObject rowData,List<IColumn> columns,NumberFormatProvider numberFormatProvider){
        SXSSFCell cell = null;
        int cellIndex=0;
        int size=columns.size();
        for (int i = 0; i < size; i++) {
            IColumn col = columns.get(i);
            // 组件隐藏时不显示
            if(col.isHide() || col.isPicture() || isSeqColumn(col)) {
                continue;
            }
            cell = row.createCell(cellIndex);

            NumberPrecision numberPrecision = null;
            //同个列的所有单元格使用同一种样式
            CellStyle cellStyle;
            // The style is decided from the first row alone. If that row's value is not a Number,
            // for example null, the column gets left alignment and no number format for every row.
            if(!mapCellStyle.containsKey(col.getFieldKey())) {
                cellStyle = getCellStyle(wb, IndexedColors.WHITE.index);
                mapCellStyle.put(col.getFieldKey(), cellStyle);
                //设置数字对齐方式
                if (rowData.getDynamicObjectType().getProperties().containsKey(col.getFieldKey()) && rowData.get(col.getFieldKey()) instanceof Number) {
                    // Fields not prefixed "item_" take their precision from the maximum fraction
                    // digits of the column's user format. The code casts the column to
                    // ReportColumn for this. "item_" fields get their precision from the provider
                    // instead.
                    if (!col.getFieldKey().startsWith("item_")) {
                        numberPrecision = new NumberPrecision();
                        numberPrecision.setFormatObject(((ReportColumn) col).getUserFormat());
                        numberPrecision.setPrecision(numberPrecision.getFormatObject().getNumberFormat().getMaximumFractionDigits());
                        numberPrecision.setResult(rowData.getBigDecimal(col.getFieldKey()));
                    } else {
                        numberPrecision = numberFormatProvider.getFormatPrecision(col.getFieldKey(), rowData);
                    }
                    // This style is used only as a check. A number format is applied only when
                    // getDecimalStyle returns a style, which for a non-null precision happens only
                    // when its sign is set.
                    CellStyle style = this.getDecimalStyle(wb, numberPrecision, "default");
                    if (style != null && numberPrecision != null) {
                        //结果置零后生成格式串
                        BigDecimal originResult = numberPrecision.getResult();
                        numberPrecision.setResult(new BigDecimal("0"));
                        DataFormat format = wb.createDataFormat();
                        cellStyle.setDataFormat(format.getFormat(numberPrecision.toString()));
                        // The row's own result is put back after the pattern is built. This
                        // precision object is passed on to setCellValueAndStyle for the first row
                        // only; later rows pass null.
                        numberPrecision.setResult(originResult);
                        cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                    }
                } else {
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);
                }
            }
            else{
                cellStyle= mapCellStyle.get(col.getFieldKey());
            }

            setCellValueAndStyle(wb,col,cell,rowData,numberFormatProvider,cellStyle,numberPrecision);
            cellIndex++;
        }
    }

    private boolean isSeqColumn(IColumn col) {
        return "fseq".equals(col.getFieldKey());
    }

    protected void setCellValueAndStyle(SXSSFWorkbook wb,IColumn col,SXSSFCell cell,DynamicObject rowData,NumberFormatProvider numberFormatProvider, CellStyle cellStyle, NumberPrecision numPrecision){
        // The cell content depends on the field property type. Flex and date columns are written
        // as text, and integer, decimal, big-int, amount and price columns as numbers. Every other
        // type is written as text.
        Object value = col.getValue(rowData, numberFormatProvider);

        int scale = 0;
        if(col instanceof ReportColumn && ((ReportColumn) col).getFieldProperty() instanceof ComboProp){
            if(value!=null) {
                ComboProp combo = (ComboProp) ((ReportColumn) col).getFieldProperty();
                // For a combo column the displayed value is replaced by the combo item looked up
                // by that name.
                value = combo.getItemByName((String) value);
            }
        }

        if(col instanceof ReportColumn && ((ReportColumn)col).getFieldProperty() instanceof FlexProp){
            value = FlexValueFormatUtils.getReportDisplayValue(rowData,(FlexProp)((ReportColumn)col).getFieldProperty());
            cell.setCellValue(value==null ? "" : value.toString());
            cell.setCellStyle(getTextStyle(wb, "default"));

        } else if(col instanceof ReportColumn && (((ReportColumn)col).getFieldProperty() instanceof IntegerProp || ((ReportColumn)col).getFieldProperty() instanceof DecimalProp
                || ((ReportColumn)col).getFieldProperty() instanceof BigIntProp || ((ReportColumn)col).getFieldProperty() instanceof AmountProp
                || ((ReportColumn)col).getFieldProperty() instanceof PriceProp)){
            // 数值类型
            NumberPrecision numberPrecision = null;
            // With a provider present, "item_" fields always ask the provider for their precision.
            // Other numeric fields use the precision from setRowData, which is non-null only on a
            // column's first row.
            if(numberFormatProvider != null) {
                String scaleFieldKey= ((ReportColumn)col).getFieldProperty().getName();
                BigDecimal val3 = rowData.getBigDecimal(scaleFieldKey );
                if (col.getFieldKey().startsWith("item_")) {
                    if (BigDecimal.ZERO.compareTo(val3) == 0) {
                        //强制取大度量或者使用实际精度
                        rowData.set(scaleFieldKey, new BigDecimal(1));
                        numberPrecision = numberFormatProvider.getFormatPrecision(scaleFieldKey, rowData);
                        numberPrecision.setResult(val3);//重置回原值
                        rowData.set(scaleFieldKey, val3);
                    } else {
                        numberPrecision = numberFormatProvider.getFormatPrecision(scaleFieldKey, rowData);
                    }
                }else {
                    numberPrecision = numPrecision;
                }
            }
            // The fallback builds the precision from the value itself.
            if(numberPrecision == null) {
                Object realValue = value;
                if (value instanceof Object[]) {
                    Object[] val = (Object[]) value;
                    realValue = val[0];
                    //单位转换只解析原始值
                }

                // checkIsNumric accepts text like "12", "-3" or "12.5". Null values and text like
                // ".5", "+1" or "1e3" fail the check and are treated as 0.
                if (realValue == null || !checkIsNumric(realValue.toString())) {
                    realValue = new BigDecimal(0);
                }

                try {
                    // Values that are neither String nor Number leave numberPrecision null here.
                    if (realValue instanceof String) {
                        BigDecimal bd = new BigDecimal((String) realValue);
                        numberPrecision = new NumberPrecision(bd);
                    }else if(realValue instanceof Number){
                        BigDecimal bd = new BigDecimal(realValue.toString());
                        numberPrecision = new NumberPrecision(bd);
                    }
                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.systemError, realValue);
                }
            }

            if(value!=null && numberPrecision!=null) {
                // "item_" cells always get a numeric value, even zero. Other numeric cells are
                // written only when the value is non-zero, so a zero there leaves an empty cell
                // that still carries the decimal style.
                if (col.getFieldKey().startsWith("item_")) {//如果度量单位会大于1 ， 则需要使用单位转换前的数据
                    cell.setCellValue(numberPrecision.getResult().doubleValue());
                }else if(numberPrecision.getResult().doubleValue() != 0){
                    cell.setCellValue(numberPrecision.getResult().doubleValue());
                }
            }

            scale = ((ReportColumn)col).getScale(); // 如果没有指定展示位数，默认不显示，否则按指定值显示
            // A negative scale keeps the precision worked out above.
            if (numberPrecision != null && scale >= 0){
                numberPrecision.setPrecision(scale);
            }
            // A null precision gives the general-format style. A precision whose sign is null
            // makes getDecimalStyle return null.
            cell.setCellStyle(getDecimalStyle(wb, numberPrecision, "default"));

        } else if(col instanceof ReportColumn && (((ReportColumn)col).getFieldProperty() instanceof DateProp
                || ((ReportColumn)col).getFieldProperty() instanceof DateTimeProp)) {
            // 日期列按文本输出
            if(value instanceof Object[]){
                Object[] val = (Object[])value;
                cell.setCellValue(val[0].toString());
                cell.setCellStyle(getTextStyle(wb, "default"));
            }else{
                cell.setCellValue(value==null ? "" : value.toString());
            }
        } else {
            //设置为文本
            cell.setCellValue(value==null ? "" : value.toString());
            cell.setCellStyle(getTextStyle(wb, "default"));
        }
    }

    private boolean checkIsNumric(String str){
        // String.matches needs the whole string to match: an optional leading minus, digits, an
        // optional dot and optional trailing digits.
        return str.matches("-?[0-9]+\\.?[0-9]*");
    }

    private CellStyle getTextStyle(SXSSFWorkbook wb, String align) {
        // Styles are cached per alignment name. Every caller in this class passes "default", which
        // getAlignment maps to GENERAL, so one shared text style is created.
        String style = "TEXT_" + align;
        CellStyle cs = textStyles.get(style);
        if (cs == null) {
            cs = wb.createCellStyle();
            // The "@" format makes Excel treat the content as text.
            cs.setDataFormat(wb.createDataFormat().getFormat("@"));//"@" 文本格式
            cs.setAlignment(getAlignment(align));
            textStyles.put(style, cs);
        }
        return cs;
    }

    /**
     * Keys are " " plus the alignment for the general-format style, and sign, precision and
     * alignment joined by spaces for patterned styles.
     */
    private Map<String, CellStyle> decimalStyles = new HashMap<String, CellStyle>();
    private Map<String, CellStyle> textStyles = new HashMap<String, CellStyle>();

    /**
     * Returns a general-format style for a null precision and a patterned style when the precision
     * has a sign; otherwise it returns null.
     */
    private CellStyle getDecimalStyle(SXSSFWorkbook wb,
                                      NumberPrecision numberPrecision, String align) {
        CellStyle style = null;
        if (numberPrecision == null) {
            style = decimalStyles.get(" " + align);
            if (style == null) {
                style = wb.createCellStyle();
                style.setDataFormat((short) 0);//通用格式
                style.setAlignment(getAlignment(align));
                decimalStyles.put(" " + align, style);
            }
        } else if (numberPrecision.getSign() != null) {
            //考虑到其他类型的精度没有设置精度和货币符号
            numberPrecision.setSign("￥");
            String sign = numberPrecision.getSign();
            int precision = numberPrecision.getPrecision();
            style = decimalStyles.get(sign + " " + precision + " " + align);
            if (style == null) {
                String format = "_(:ccy #,##0.00_);_(:ccy -#,##0.00_)";
                format = format.replace(":ccy","");
                // Precision 3 turns ".00" into ".000", giving "_( #,##0.000_);_( -#,##0.000_)".
                // Precision 0 or less drops the decimals, giving "_( #,##0_);_( -#,##0_)". In
                // Excel, "_(" and "_)" pad by the width of a parenthesis.
                format = format.replaceAll("\\.00", precision > 0 ? String.format(".%0" + precision + "d", 0) : "");
                style = wb.createCellStyle();
                style.setDataFormat(wb.createDataFormat().getFormat(format));
                style.setAlignment(getAlignment(align));
                decimalStyles.put(sign + " " + precision + " " + align, style);
            }
        }
        return style;
    }

    private HorizontalAlignment getAlignment(String align) {
        try {
            // Only names of HorizontalAlignment constants succeed. "default", null and any other
            // text fall back to GENERAL.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable th) {
            return HorizontalAlignment.GENERAL;
        }
    }

    // 总标题内容解析
    private JSONArray buildTitleMsg(DynamicObjectCollection data){
        // An empty collection gives no title block, and titleRowCount then keeps its previous
        // value.
        if(data == null || data.size()==0){
            return null;
        }
        JSONObject jsonObj = new JSONObject();
        DynamicObject dynaRow = (DynamicObject)data.get(0);
        JSONArray jsonArray=null;
        try{
            // The first row's "org" value must be JSON text for an array. If the field is absent,
            // the JSON is invalid or it parses to something other than an array, there is no
            // title. For ["Report",["Org","A"],["Scheme","B"]] the size is 3, so titleRowCount is
            // 5: rows 0 to 2 are filled, rows 3 and 4 stay empty, and the header starts at row 5.
            jsonArray = (com.alibaba.fastjson.JSONArray) JSONObject.parse(dynaRow.get("org").toString());
            titleRowCount = jsonArray.size()+2;
        }catch (Exception ex){
            titleRowCount = 0;
            return null;
        }
        return jsonArray;
    }

    // 创建总标题列
    private void createTitleColumn(SXSSFWorkbook wb, SXSSFSheet sheet, DynamicObjectCollection data){

        // Row 0 holds the first array element. Each nested pair that follows becomes its own row,
        // with the label in column 0 in header style and the value in column 1 in title style.
        JSONArray jsonArray = buildTitleMsg(data);
        if(jsonArray == null){
            return;
        }

        SXSSFRow row=sheet.createRow(0);
        SXSSFCell cell = row.createCell(0);
        cell.setCellValue(jsonArray.get(0).toString());
        cell.setCellStyle(getHeadColumnStyle(wb));
        int i=1;
        for(Object key : jsonArray){
            // Only nested arrays become rows, so the leading string is skipped here after being
            // written to row 0.
            if(!(key instanceof JSONArray)){
                continue;
            }
            row = sheet.createRow(i);
            JSONArray value = (JSONArray)key;

            cell = row.createCell(0);
            cell.setCellValue(value.getString(0));
            cell.setCellStyle(getHeadColumnStyle(wb));

            cell = row.createCell(1);
            cell.setCellValue(value.getString(1));
            cell.setCellStyle(getTitleColumnStyle(wb));
            i++;
        }
    }

    // 创建表头列
    private List<SXSSFRow> headRows = new ArrayList<>();
    /**
     * Holds the next free leaf column of the header. Once the headers are built it equals the
     * number of visible leaf columns, which sets the width of the merge grid.
     */
    private int colIndex = 0;
    /**
     * rowIndex is an absolute sheet row, and rowIndex minus titleRowCount indexes headRows. A
     * group writes its caption at the current column and recurses one row down, where its children
     * start at that same column. Only leaves advance colIndex. Hidden checks apply to leaf columns
     * only.
     */
    private void createHeadColumn(SXSSFWorkbook wb, SXSSFSheet sheet,List<T> columns,int rowIndex){
        for (T col : columns) {
            // 组件隐藏时不显示
            if(col instanceof IColumn
                    && (((IColumn) col).isHide()
                    || ((IColumn) col).isPicture()
                    || isSeqColumn((IColumn) col))) {
                continue;
            }
            SXSSFRow row;
            // A header row is created the first time the recursion reaches this depth. Shallower
            // calls reuse the stored row.
            if (rowIndex - titleRowCount >= headRows.size()) {
                row = sheet.createRow(rowIndex);
                headRows.add(row);
            } else {
                row = headRows.get(rowIndex - titleRowCount);
            }
            // Before a caption is written, gaps to its left and above are filled with copies of
            // neighbouring text, so every header position has a cell for getTableHeadCells and
            // mergeTableHead.
            setTempCell(sheet, rowIndex);
            SXSSFCell cell = row.createCell(colIndex);
            LocaleString caption = col.getCaption();
            String value = caption == null ? "" : caption.getDefaultItem();
            cell.setCellValue(value);
            cell.setCellType(CellType.STRING);
            cell.setCellStyle(getHeadColumnStyle(wb));
            if (isColumnGroup(col)) {
                List<T> children = ((IColumnGroup) col).getChildren();
                createHeadColumn(wb, sheet, children, rowIndex + 1);
            } else {
                // A leaf's caption is copied down into each deeper header row that already exists.
                // For [G{B,C}, A], A is copied from row 0 to row 1 at column 2, and the merge pass
                // later joins the two copies vertically.
                for (int r = rowIndex; r < headRows.size() + titleRowCount - 1; ) {
                    row = headRows.get(++r - titleRowCount);
                    copyCell(sheet.getRow(rowIndex).getCell(colIndex), row.createCell(colIndex));
                }
                colIndex++;
            }
        }
    }

    /**
     * 将表头上那一行的空单元格，补充成本行的单元格，以便合并单元格
     * @param sheet
     * @param rowIndex
     */
    private void setTempCell(SXSSFSheet sheet, int rowIndex) {
        // For [A, G{B,C}]: when B is written in header row 1, column 0 of that row is empty, so
        // "A" is copied down there. When C is written, header row 0 lacks column 2, so "G" is
        // copied across from column 1. The grid then reads A G G over A B C.
        SXSSFRow row = sheet.getRow(rowIndex);
        setTempCell(sheet, row, rowIndex, colIndex - 1);
        for (int i = 0; i < rowIndex - titleRowCount; i++) {
            SXSSFRow r = headRows.get(i);
            SXSSFCell cell = r.getCell(colIndex);
            if(cell == null) {
                copyCell(r.getCell(colIndex-1), r.createCell(colIndex));
            }
        }
    }

    /**
     * 判断当前行的第i列cell的上一行的值和上一行的第i-1列的cell是否相同，
     * 不同则补上，相同则去判断第i-1列...,直到到title行停止
     * @param sheet
     * @param row
     * @param rowIndex
     * @param colIndex
     */
    private void setTempCell(SXSSFSheet sheet, SXSSFRow row, int rowIndex, int colIndex) {
        // Stops at the first header row, where there is no header row above to copy from, or past
        // column 0. It recurses leftward only while cells are missing, so it stops at the first
        // cell that already exists.
        if(rowIndex == titleRowCount || colIndex < 0) {
            return;
        }

        SXSSFCell cell = row.getCell(colIndex);
        if(cell == null && colIndex >= 0) {
            copyCell(sheet.getRow(rowIndex-1).getCell(colIndex), row.createCell(colIndex));
            if(colIndex > 0) {
                setTempCell(sheet, row, rowIndex, colIndex-1);
            }
        }
    }

    private boolean isColumnGroup(T col) {
        return col instanceof IColumnGroup;
    }

    private void copyCell(SXSSFCell cell, SXSSFCell newCell){
        // The source is read as a string, so only string cells can be copied. The text, cell type
        // and style are all carried over.
        newCell.setCellValue(cell.getStringCellValue());
        newCell.setCellType(cell.getCellTypeEnum());
        newCell.setCellStyle(cell.getCellStyle());
    }

    private CellStyle headColumnStyle = null;
    private CellStyle titleColumnStyle = null;
    /**
     * Created once and shared by all header captions and title labels: thin borders, a solid 40%
     * grey fill and centred text.
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb){
        if(headColumnStyle == null){
            headColumnStyle =  wb.createCellStyle();
            headColumnStyle.setBorderBottom(BorderStyle.THIN);//下边框
            headColumnStyle.setBorderTop(BorderStyle.THIN);//上边框
            headColumnStyle.setBorderLeft(BorderStyle.THIN);//左边框
            headColumnStyle.setBorderRight(BorderStyle.THIN);//右边框
            headColumnStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
            headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headColumnStyle.setAlignment(HorizontalAlignment.CENTER);//居中
            headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);

            headColumnStyle.setHidden(false);
        }
        return headColumnStyle;
    }

    /**
     * Created once for the title values in column 1: thin borders, a white fill and left-aligned
     * text.
     */
    private CellStyle getTitleColumnStyle(SXSSFWorkbook wb){
        if(titleColumnStyle == null){
            titleColumnStyle =  wb.createCellStyle();
            titleColumnStyle.setBorderBottom(BorderStyle.THIN);//下边框
            titleColumnStyle.setBorderTop(BorderStyle.THIN);//上边框
            titleColumnStyle.setBorderLeft(BorderStyle.THIN);//左边框
            titleColumnStyle.setBorderRight(BorderStyle.THIN);//右边框
            titleColumnStyle.setFillForegroundColor(IndexedColors.WHITE.index);
            titleColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            titleColumnStyle.setAlignment(HorizontalAlignment.LEFT);//居左
            titleColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            titleColumnStyle.setHidden(false);
        }
        return titleColumnStyle;
    }

    /**
     * index counts only visible columns, so widths land on the same sheet columns as the header
     * and body. POI widths are in 1/256 of a character, with 255*256 as the limit checked here.
     */
    private void adjustColumnWidth(SXSSFWorkbook wb, SXSSFSheet sheet, List<IColumn> cols){
        int index = 0;
        for (IColumn col : cols) {
            // 组件隐藏时不显示
            if(col.isHide() || col.isPicture() || isSeqColumn(col)) {
                continue;
            }
            if (col.getWidth() != null) {
                String width = col.getWidth().getDefaultItem();
                if (!StringUtils.isEmpty(width)) {
                    // "120px" gives 120*40 = 4800. Anything above 1632 px would pass 65280, so
                    // 6000 is used instead. The text before "px" is passed to Integer.parseInt.
                    if (width.endsWith("px")) {
                        width = width.substring(0, width.length() - 2);
                        if(!StringUtils.isEmpty(width)){
                            int w = Integer.parseInt(width.trim());
                            if(w * 40 > 255 * 256){
                                sheet.setColumnWidth(index, 6000);
                            }else {
                                sheet.setColumnWidth(index, w * 40);
                            }
                        }
                    }else if (IsIntNumber(width)) {
                        int w = Integer.parseInt(width.trim());
                        if (w * 40 > 255 * 256) {
                            sheet.setColumnWidth(index, 6000);
                        } else {
                            sheet.setColumnWidth(index, w * 40);
                        }
                    }
                }
            }else if(col.getCaption() != null && col.getCaption().getLocaleValue() != null){
                int w = 0;
                try {
                    // Without a set width, the caption's UTF-8 byte length is used. "Name" is 4
                    // bytes, giving 1280, while four CJK characters are 12 bytes, giving 3840.
                    // Captions over 204 bytes fall back to 6000.
                    w = col.getCaption().getLocaleValue().getBytes("UTF-8").length;
                } catch (UnsupportedEncodingException e) {
                    LOG.error(e.getMessage());
                }
                if(w * 2 * 160 > 255 * 256){
                    sheet.setColumnWidth(index, 6000);
                }else {
                    sheet.setColumnWidth(index, w * 2 * 160);
                }
            }else {
                sheet.setColumnWidth(index, 6000);
            }

            // The first two visible columns get a width of at least 3500.
            if(index < 2 && sheet.getColumnWidth(index) < 3500){//小于2个字节宽度则有被隐藏
                sheet.setColumnWidth(index, 3500);
            }
            index ++;
        }
    }

    private boolean match(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    private boolean IsIntNumber(String str) {
        // Accepts an optional plus sign followed by digits with no leading zero, so "0" and "012"
        // are rejected.
        String regex = "^\\+?[1-9][0-9]*$";
        return match(regex, str);
    }

    private void mergeTableHead(SXSSFWorkbook wb, SXSSFSheet sheet){
        // The grid covers only the header rows, with columns 0 to colIndex-1. An empty header, as
        // when every top-level column is hidden, raises reportHeadEmpty.
        MergeExcelCell[][] cells = getTableHeadCells(sheet);
        int rowCount = cells.length;
        if(rowCount == 0) {
            throw new KDException(BosErrorCode.reportHeadEmpty);
        }
        int colCount = cells[0].length;
        // 扫描合并范围
        int beginRow = 0;
        int beginCol = 0;
        int endRow = 0;
        int endCol = 0;
        // 如果整体扫描结束，退出循环
        while(endRow != rowCount - 1 || endCol != colCount - 1) {
            for(int i = beginRow; i < rowCount; i++){
                for(int j = beginCol; j < colCount; j++){
                    if(cells[i][j].isMerged) {
                        break;
                    }
                    if(!cells[i][j].getValue().equals(cells[beginRow][beginCol].getValue())){
                        break;
                    }
                    endRow = i;
                    endCol = j;
                    cells[i][j].setMerged(true);
                }
            }
            if(beginRow != endRow || beginCol != endCol) {
                // Grid rows are shifted by titleRowCount to reach sheet rows.
                CellRangeAddress rang = new CellRangeAddress(beginRow + titleRowCount, endRow + titleRowCount, beginCol, endCol);
                sheet.addMergedRegion(rang);
            }
            // The next anchor is the first unmarked cell in row-major order. When every cell is
            // marked the scan ends.
            int[] beginRowCol = getBeginRowCol(cells);
            if(beginRowCol == null){
                break;
            }
            beginRow = beginRowCol[0];
            beginCol = beginRowCol[1];
        }
    }

    private int[] getBeginRowCol(MergeExcelCell[][] titles) {
        int rowCount = titles.length;
        int colCount = titles[0].length;
        for(int i = 0; i < rowCount; i++){
            for(int j = 0; j < colCount; j++){
                if(!titles[i][j].isMerged) {
                    int[] rowCol = new int[2];
                    rowCol[0] = i;
                    rowCol[1] = j;
                    return rowCol;
                }
            }
        }
        return null;
    }

    private CellStyle getCellStyle(SXSSFWorkbook wb, short bgcolor){

        // Returns a new style with no settings; setRowData then adds the format and alignment.
        CellStyle numberStyle = wb.createCellStyle();
        return  numberStyle;

    }

    private MergeExcelCell[][] getTableHeadCells(SXSSFSheet sheet){
        int headRowSize = headRows.size();
        // Every position must hold a cell, as guaranteed by the filling in createHeadColumn and
        // setTempCell, because each cell's text is read directly.
        MergeExcelCell[][] cells = new MergeExcelCell[headRowSize][colIndex];
        for (int i  = 0; i < headRowSize; i ++) {
            SXSSFRow row = sheet.getRow(i + titleRowCount);
            for (int j = 0; j < colIndex; j ++) {
                cells[i][j] = new MergeExcelCell((row.getCell(j)).getStringCellValue());
            }
        }
        return cells;
    }

    private String writeFile(SXSSFWorkbook wb, String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is written to memory first. The cache then receives it as an
            // input stream under the generated file name, and the URL it returns goes back to the
            // caller.
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(getTempFilename(formName), inStream, 10000);
        }finally {
            if(outStream != null) {
                outStream.close();
            }
            if(inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Get download file name ,use report name + current time + user name as default file name.
     * @return The default file name.
     */
    protected String getTempFilename(String formName) {
        // Get current date time
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String currDateTime = dateFormat.format(new Date());

        // Get user name
        String userName = RequestContext.get().getUserName();

        // The name is the form name, a 17-digit timestamp and the current user's name, joined by
        // hyphens and ending in ".xlsx".
        return formName + "-" +currDateTime + "-" + userName  + EXCEL_SUFFIX;
    }
}
