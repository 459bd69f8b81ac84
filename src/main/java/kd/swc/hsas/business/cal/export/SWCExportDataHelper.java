/*
 * Builds xlsx workbooks from grid data with POI's streaming SXSSF API. It either produces a whole
 * file and returns a temp-cache URL, or fills header and content rows into a sheet the caller
 * supplies. The header map is first flattened into an ordered key/value list without the currency
 * columns, and that list fixes the column order for the header row and every content row. In
 * import mode two extra rows (page and currency identity, then a tip) come before the header at
 * row 2, so data starts at row 3; header cells get input prompts, and the action-type column gets
 * drop-down list validation. Rows are created in ascending order, header first and then content,
 * because SXSSF streams rows out as it goes.
 */
package kd.swc.hsas.business.cal.export;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

/**
 * 导出数据到excel文件工具类
 *
 */
public class SWCExportDataHelper {

    /**
     * Appended by writeFile to the name under which the workbook is saved in the temp file cache.
     */
    private static final String EXCEL_SUFFIX = ".xlsx";

    /**
     * Key inside each gridItemInfo entry that holds the field type; the code checks it against
     * "text", "date", "num" and "amount", and handles any other value the way it handles text.
     */
    private static final Object DATATYPE = "dataType";

    /**
     * Logs date strings that fail to parse (debug) and failures while saving the file (info).
     */
    private static Log logger = LogFactory.getLog(SWCExportDataHelper.class);

    /**
     * Header keys that HeadMapToListMap drops, so these currency fields never become columns in
     * either mode.
     */
    private static List<String> hideField = new ArrayList<>();

    static {
        hideField.add("oricurrency");
        hideField.add("calcurrency");
        hideField.add("payrollcurrency");
    }

    /**
     * Static helper; not meant to be instantiated.
     */
    private SWCExportDataHelper() {}

    /**
     * Writes only the header rows into the caller's sheet: rows 0–2 in import mode, row 0
     * otherwise. The currency message uses the calculation-currency label only when currencyType
     * equals that code; any other code, unknown ones included, gets the original-currency label.
     */
    public static Sheet write2ExportHead(SXSSFSheet sheet, String pageKey, String pageName, Map<String, String> headData,
                                         Map<String, Map<String, Object>> gridItemInfo, int currencyType, boolean isImport) {
        // Column order follows headData's iteration order, so pass an ordered map such as
        // LinkedHashMap if the column order matters.
        List<Map<String, String>> headList = HeadMapToListMap(headData);
        String pageMsg = "";
        if (isImport) {
            pageMsg = pageName + " # " + pageKey;
        }
        String currencyTypeMsg = "";
        if (SWCCurrencyType.CALCURRENCY.getCode() == currencyType) {
            currencyTypeMsg = ResManager.loadKDString("显示核算币别", "SWCExportDataHelper_0", "swc-hsas-business", new Object[0])
                    + " # " + SWCCurrencyType.CALCURRENCY.getField();
        } else {
            currencyTypeMsg =
                    ResManager.loadKDString("显示原币别", "SWCExportDataHelper_1", "swc-hsas-business", new Object[0])
                            + " # " + SWCCurrencyType.ORICURRENCY.getField();
        }
        // Returns the same sheet it was given, so calls can be chained.
        createHeadColumn(sheet.getWorkbook(), sheet, headList, gridItemInfo, isImport, pageMsg, currencyTypeMsg);
        return sheet;
    }

    /**
     * Writes only data rows. beginIndex must be the first row after the header: 3 for import
     * layouts and 1 otherwise, the same values the private overload picks. headData must match the
     * map used for the header, or the columns will not line up.
     */
    public static Sheet write2ExportContent(SXSSFSheet sheet, Integer beginIndex, String pageKey, String pageName,
                                            List<Map<String, Object>> exportDataList, Map<String, String> headData,
                                            Map<String, Map<String, Object>> gridItemInfo, Boolean isShowCurrency, int currencyType, boolean isImport) {
        // beginIndex 为内容数据写入的起始行号
        List<Map<String, String>> headList = HeadMapToListMap(headData);
        // isShowCurrency is unboxed to boolean here, so it must not be null.
        createContentColumn(sheet.getWorkbook(), sheet, beginIndex, exportDataList, headList, gridItemInfo, currencyType, isImport, isShowCurrency);
        return sheet;
    }

    /**
     * Builds a single-sheet workbook named fileName, writes header and content, widens the columns
     * and saves it. Returns the temp-cache URL, or "" if saving fails. The workbook is disposed
     * and closed even when an exception escapes.
     */
    public static String getExportExcelUrl(String fileName, String pageKey, String pageName, List<Map<String, Object>> exportDataList, Map<String, String> headData,
                                           Map<String, Map<String, Object>> gridItemInfo, Boolean isShowCurrency, int currencyType, boolean isImport) throws IOException {
        List<Map<String, String>> headList = HeadMapToListMap(headData);
        SXSSFWorkbook wb = new SXSSFWorkbook();
        try {
            SXSSFSheet sheet = wb.createSheet();
            // fileName doubles as the sheet name, so it must also be a name POI accepts for a
            // sheet.
            wb.setSheetName(0, fileName);
            String pageMsg = "";
            if (isImport) {
                pageMsg = pageName + " # " + pageKey;
            }
            String currencyTypeMsg = "";
            if (SWCCurrencyType.CALCURRENCY.getCode() == currencyType) {
                currencyTypeMsg = ResManager.loadKDString("显示核算币别", "SWCExportDataHelper_0", "swc-hsas-business", new Object[0])
                        + " # " + SWCCurrencyType.CALCURRENCY.getField();
            } else {
                currencyTypeMsg =
                        ResManager.loadKDString("显示原币别", "SWCExportDataHelper_1", "swc-hsas-business", new Object[0])
                                + " # " + SWCCurrencyType.ORICURRENCY.getField();
            }
            createHeadColumn(wb, sheet, headList, gridItemInfo, isImport, pageMsg, currencyTypeMsg);
            createContentColumn(wb, sheet, exportDataList, headList, gridItemInfo, currencyType, isImport, isShowCurrency);
            // Multiplies each header column's current width by four; for example, a default width
            // of 2048 units becomes 8192. Columns beyond headList.size() are left as they are.
            for (int i = 0; i < headList.size(); i++) {
                int columnWidth = sheet.getColumnWidth(i);
                sheet.setColumnWidth(i, columnWidth * 4);
            }
            return writeFile(wb, fileName);
        } finally {
            // dispose removes the temporary files SXSSF used to spill rows, and close releases the
            // workbook.
            if (null != wb) {
                wb.dispose();
                wb.close();
            }
        }
    }

    private static void createContentColumn(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, Object>> exportDataList, List<Map<String, String>> headList,
                                            Map<String, Map<String, Object>> gridItemInfo, int currencyType, boolean isImport, boolean isShowCur) {
        // Row 0 holds the header in a plain export; in import mode rows 0–2 hold the page message,
        // the tip and the header.
        int beginIndex = 1;
        if (isImport) {
            beginIndex = 3;
        }
        createContentColumn(wb, sheet, beginIndex, exportDataList, headList, gridItemInfo, currencyType, isImport, isShowCur);
    }

    private static void createContentColumn(SXSSFWorkbook wb, SXSSFSheet sheet, Integer beginIndex, List<Map<String, Object>> exportDataList, List<Map<String, String>> headList,
                                            Map<String, Map<String, Object>> gridItemInfo, int currencyType, boolean isImport, boolean isShowCur) {
        // An empty list returns before any row is written or any validation is added.
        if (exportDataList.isEmpty()) {
            return;
        }
        // 列单元格样式缓存，避免重复创建增加文件大小
        // key的组成是 ： type + # + scale + # + sign
        Map<String, CellStyle> cellStyleMap = new HashMap<String, CellStyle>(16);
        // Read again for each row from "isallowedit"; MapUtils.getBooleanValue yields false when
        // the key is missing or null, so such rows count as not editable.
        boolean isAllowEdit = false;
        // Collect the action-type cells by editability, so that each group gets one list
        // validation after the loop.
        CellRangeAddressList allowModifyCellList = new CellRangeAddressList();
        CellRangeAddressList forbidModifyCellList = new CellRangeAddressList();
        // The same localized label is used as the cell value and as the first drop-down option, so
        // pre-filled cells pass their own validation.
        String cover = ResManager.loadKDString("覆盖", "SWCExportDataHelper_9", "swc-hsas-business", new Object[0]);
        // Sheet rows run from beginIndex to beginIndex + size - 1 and map back to list positions;
        // for example, beginIndex 3 with 2 records writes rows 3 and 4 from items 0 and 1.
        for (int rowIndex = beginIndex; rowIndex < exportDataList.size() + beginIndex; rowIndex++) {
            SXSSFRow contentRow = sheet.createRow(rowIndex);
            Map<String, Object> exportDataMap = null;
            exportDataMap = exportDataList.get(rowIndex - beginIndex);
            isAllowEdit = MapUtils.getBooleanValue(exportDataMap, "isallowedit");
            for (int columnIndex = 0; columnIndex < headList.size(); columnIndex++) {
                SXSSFCell columnCell = contentRow.createCell(columnIndex);
                // A column whose key is null gets an empty, unstyled cell.
                String key = headList.get(columnIndex).get("key");
                if (null != key) {
                    Object value = exportDataMap.get(key);
                    // 导入时需要设置操作类型字段的校验规则和提示信息
                    if (isImport && "actiontype".equals(key)) {
                        // A one-cell range covering just this row's action-type cell.
                        CellRangeAddress region = new CellRangeAddress(rowIndex, rowIndex, columnIndex, columnIndex);
                        if (isAllowEdit) {
                            // The record's own action-type value is replaced: editable rows show
                            // the overwrite label, all other rows show "--".
                            value = cover;
                            allowModifyCellList.addCellRangeAddress(region);
                        } else {
                            value = "--";
                            forbidModifyCellList.addCellRangeAddress(region);
                        }
                    }
                    // Null values leave the cell blank and without a style.
                    if (null == value) {
                        continue;
                    }
                    // itemInfo is null for keys missing from gridItemInfo; both the style key and
                    // the default style then treat the column as text with scale 0.
                    Map<String, Object> itemInfo = gridItemInfo.get(key);
                    // 加载币别符号
                    String sign = "";
                    // In calculation-currency mode one row-level "calcurrency_sign" applies to
                    // every column; otherwise each column reads its own "<key>_sign", for example
                    // "salary_sign" for key "salary". With currency display off the sign stays "".
                    if (isShowCur) {
                        if (SWCCurrencyType.CALCURRENCY.getCode() == currencyType) {
                            sign = (String) exportDataMap.get("calcurrency_sign");
                        } else {
                            sign = (String) exportDataMap.get(key + "_sign");
                        }
                    }
                    // Styles are shared per type/scale/sign combination; for example, every amount
                    // cell with scale 2 and sign "$" reuses the style stored under "amount#2#$",
                    // so only new combinations add a style to the workbook.
                    String cellStyleKey = getCellStyleKey(itemInfo, sign);
                    CellStyle defaultStyle = cellStyleMap.get(cellStyleKey);
                    if (defaultStyle == null) {
                        defaultStyle = getDefaultCellStyle(itemInfo, sign, wb);
                        cellStyleMap.put(cellStyleKey, defaultStyle);
                    }
                    String dataType = "";
                    // A missing or empty dataType sends parseCellValue to its String.valueOf
                    // branch and makes getCellType return STRING.
                    if (null == itemInfo) {
                        dataType = "";
                    } else {
                        dataType = (String) itemInfo.get(DATATYPE);
                    }
                    // The value is set first and the cell type second; for num and amount the
                    // value is already a double, so the NUMERIC type agrees with it.
                    parseCellValue(columnCell, value, dataType);
                    columnCell.setCellType(getCellType(dataType));
                    columnCell.setCellStyle(defaultStyle);
                }
            }
        }
        // Only import templates get the drop-down rules for the action-type column.
        if (isImport) {
            // 创建校验规则列表
            List<Map<String, Object>> validationList = new ArrayList<Map<String, Object>>(10);
            // 设置可编辑字段的校验和提示
            if (allowModifyCellList.getCellRangeAddresses().length > 0) {
                // Editable cells may hold either overwrite or accumulate. The prompt tells users
                // to clear a cell's data before typing an amount to accumulate.
                Map<String, Object> validationMap = new HashMap<String, Object>(16);
                String[] option =
                        {cover, ResManager.loadKDString("累加", "SWCExportDataHelper_10", "swc-hsas-business", new Object[0])};
                validationMap.put("option", option);
                validationMap.put("celllist", allowModifyCellList);
                validationMap.put("tips",
                        ResManager.loadKDString("操作类型为累加时，请先清空单元格数据再填写累加值。", "SWCExportDataHelper_11", "swc-hsas-business", new Object[0]));
                validationList.add(validationMap);
            }
            // 设置不需编辑字段的校验
            if (forbidModifyCellList.getCellRangeAddresses().length > 0) {
                Map<String, Object> validationMap = new HashMap<String, Object>(16);
                // Non-editable cells accept only the "--" placeholder they were filled with.
                String[] option = {"--"};
                validationMap.put("option", option);
                validationMap.put("celllist", forbidModifyCellList);
                validationList.add(validationMap);
            }
            // 给sheet添加数据有效性校验
            addValidation(sheet, validationList);
        }
    }

    // option：String[]*, cellList：CellRangeAddressList*, tips：String
    private static void addValidation(SXSSFSheet sheet, List<Map<String, Object>> validationList) {
        // Each map becomes one explicit-list validation over its cell ranges; a prompt box is
        // added only when "tips" is non-empty, so the forbid group shows no prompt.
        for (Map<String, Object> validationMap : validationList) {
            String[] option = (String[])validationMap.get("option");
            CellRangeAddressList cellList = (CellRangeAddressList)validationMap.get("celllist");
            String tips = (String)validationMap.get("tips");
            // The options become the drop-down entries, and with the error box on, an entry
            // outside the list is rejected.
            DataValidationConstraint constraint = sheet.getDataValidationHelper().createExplicitListConstraint(option);
            DataValidation validation = sheet.getDataValidationHelper().createValidation(constraint, cellList);
            if (SWCStringUtils.isNotEmpty(tips)) {
                validation.createPromptBox("", tips);
                validation.setShowPromptBox(true);
            }
            // 只在xssf（xlsx）里面才会成功，hssf里面用suppressDropDownArrow属性无效
            if (validation instanceof XSSFDataValidation) {
                validation.setSuppressDropDownArrow(true);
                validation.setShowErrorBox(true);
            } else {
                validation.setSuppressDropDownArrow(false);
            }
            // Validations are attached to the sheet itself, not to individual rows, so they still
            // apply to rows SXSSF has already flushed.
            sheet.addValidationData(validation);
        }
    }

    /**
     * Turns each non-hidden header entry into its own {"key", "value"} map and returns a new list
     * on each call; for example, {name: "Name", oricurrency: "Cur"} becomes [{key: name, value:
     * Name}].
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headData) {
        List<Map<String, String>> list = new LinkedList<Map<String, String>>();
        for (Map.Entry<String, String> entry : headData.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (hideField.indexOf(key) >= 0) {
                continue;
            }
            Map<String, String> temp = new HashMap<String, String>();
            temp.put("key", key);
            temp.put("value", value);
            list.add(temp);
        }
        return list;
    }

    /**
     * 设置单元格key 维度标识为： type + # + scale + # + sign
     * 
     * @param itemInfoMap 字段类型信息
     * @param sign 币别
     * @return 单元格样式缓存key
     */
    public static String getCellStyleKey(Map<String, Object> itemInfoMap, String sign) {
        // A null map or an empty type becomes "text" with scale 0, so the key matches what
        // getDefaultCellStyle builds. For example, num with scale 2 and sign "" gives "num#2#". A
        // null scale or sign is appended as the text "null".
        StringBuilder keyBuilder = new StringBuilder();
        String dataType = "";
        Integer scale = 0;
        if (null == itemInfoMap) {
            dataType = "text";
        } else {
            dataType = (String) itemInfoMap.get(DATATYPE);
            scale = (Integer) itemInfoMap.get("scale");
        }
        if (SWCStringUtils.isEmpty(dataType)) {
            dataType = "text";
        }
        keyBuilder.append(dataType);
        keyBuilder.append('#');
        keyBuilder.append(scale);
        keyBuilder.append('#');
        keyBuilder.append(sign);
        return keyBuilder.toString();
    }

    /**
     * Writes the value according to dataType. text uses toString; date becomes a yyyy-MM-dd
     * string, not an Excel date value; num and amount become doubles; anything else uses
     * String.valueOf. The text, date, num and amount branches call toString, so callers must pass
     * a non-null value, as createContentColumn does.
     */
    public static void parseCellValue(SXSSFCell cell, Object value, String dataType) {
        if (SWCStringUtils.equals(dataType, "text")) {
            cell.setCellValue(value.toString());
        } else if (SWCStringUtils.equals(dataType, "date")) {
            String fmt = "yyyy-MM-dd";
            if (value instanceof Date) {
                String dateStr = SWCDateTimeUtils.format((Date)value, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof Number) {
                // A Number is read as epoch milliseconds through its decimal string, so it must be
                // an integral type such as Long.
                long dataLong = Long.parseLong(value.toString());
                Date dateValue = new Date(dataLong);
                String dateStr = SWCDateTimeUtils.format(dateValue, fmt);
                cell.setCellValue(dateStr);
            } else if (value instanceof String) {
                String valueStr = (String) value;
                try {
                    // The string is parsed and formatted again so the cell holds the yyyy-MM-dd
                    // form; a string that does not parse is written unchanged and the error is
                    // logged at debug level.
                    Date dateValue = SWCDateTimeUtils.parseDate(valueStr, fmt);
                    cell.setCellValue(SWCDateTimeUtils.format(dateValue, fmt));
                } catch (ParseException e) {
                    cell.setCellValue(valueStr);
                    logger.debug(e.getMessage());
                }
            } else {
                cell.setCellValue(value.toString());
            }
        } else if (SWCStringUtils.equals(dataType, "num") || SWCStringUtils.equals(dataType, "amount")) {
            // Goes through the string form, so a value that is not numeric throws
            // NumberFormatException to the caller.
            cell.setCellValue(Double.parseDouble(value.toString()));
        } else {
            cell.setCellValue(String.valueOf(value));
        }
    }

    /**
     * Only num and amount give NUMERIC cells; date stays STRING because parseCellValue writes
     * dates as formatted text.
     */
    public static CellType getCellType(String dataType) {
        if (SWCStringUtils.isEmpty(dataType)) {
            return CellType.STRING;
        } else if (SWCStringUtils.equals(dataType, "num")) {
            return CellType.NUMERIC;
        } else if (SWCStringUtils.equals(dataType, "date")) {
            return CellType.STRING;
        } else if (SWCStringUtils.equals(dataType, "amount")) {
            return CellType.NUMERIC;
        } else {
            return CellType.STRING;
        }
    }

    /**
     * Centered style with a yyyy-MM-dd display format for date columns.
     */
    private static void getDateCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat format = wb.createDataFormat();
        String styleStr = "yyyy-MM-dd";
        cellStyle.setDataFormat(format.getFormat(styleStr));
    }

    /**
     * "@" is Excel's text format, so values typed into these cells stay text, for example keeping
     * leading zeros.
     */
    private static void getStringCellStyle(SXSSFWorkbook wb, CellStyle cellStyle) {
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat format = wb.createDataFormat();
        String styleStr = "@";
        cellStyle.setDataFormat(format.getFormat(styleStr));
    }

    /**
     * Adds one zero per decimal place; for example, scale 2 gives "#,##0.00", and scale 0 or less
     * gives "#,##0". The caller unboxes scale, so a num field's item info must carry "scale".
     */
    private static void getNumberCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, int scale) {
        DataFormat format = wb.createDataFormat();
        String styleStr = "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    /**
     * Puts the currency sign in front as a literal; for example, sign "$" with scale 2 gives
     * "$#,##0.00". A null or empty sign gives the plain number format.
     */
    private static void getAmountCellStyle(SXSSFWorkbook wb, CellStyle cellStyle, String sign, int scale) {
        if (SWCStringUtils.isEmpty(sign)) {
            sign = "";
        }
        DataFormat format = wb.createDataFormat();
        String styleStr = sign + "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        if (scale > 0) {
            sb.append('.');
            for (int i = 0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    /**
     * Writes the header at row 0, or at row 2 after the page message and tip rows in import mode.
     * Each header cell gets a new style of its own. Mandatory columns get a font with indexed
     * color 10 in both modes, the same color as the tip row.
     */
    private static void createHeadColumn(SXSSFWorkbook wb, SXSSFSheet sheet, List<Map<String, String>> headList,
                                         Map<String, Map<String, Object>> gridItemInfo, boolean isImport, String pageMsg, String currencyTypeMsg) {
        int row = 0;
        if (isImport) {
            // 页标识信息
            SXSSFRow headRow = sheet.createRow(0);
            createPageMsg(pageMsg, currencyTypeMsg, headRow);
            // 输入提示信息
            headRow = sheet.createRow(1);
            createTips(headRow, wb);
            row = 2;
        }
        SXSSFRow headRow = sheet.createRow(row);
        int headSize = headList.size();
        // Mandatory import columns: they are marked with "* " and get the colored font.
        Set<String> mustColumn = Sets.newHashSet("salaryfileNum", "actiontype", "belongstartdate", "belongenddate");
        for (int i = 0; i < headSize; i++) {
            if (null != headList.get(i)) {
                SXSSFCell cell = headRow.createCell(i);
                String headString = headList.get(i).get("value");
                String headKey = headList.get(i).get("key");
                if (isImport) {
                    // In import mode the field key follows the label; for example, label "Start"
                    // and key "belongstartdate" give "* Start # belongstartdate".
                    headString += " # " + headList.get(i).get("key");
                    if (mustColumn.contains(headKey)) {
                        headString = "* " + headString;
                    }
                    // The prompt validation is fixed to row 2, so it only fits the import layout,
                    // where the header sits on that row.
                    addDataformatTips(i, headKey, sheet, gridItemInfo);
                }
                cell.setCellValue(headString);
                CellStyle headColumnStyle = getHeadColumnStyle(wb);
                if (mustColumn.contains(headKey)) {
                    Font font = wb.createFont();
                    font.setColor((short) 10);
                    headColumnStyle.setFont(font);
                }
                cell.setCellStyle(headColumnStyle);
            }
        }
    }

    /**
     * Creates a new CellStyle on every call, so callers should cache the result as
     * createContentColumn does. The defaults for a null map or an empty type match
     * getCellStyleKey, so a style and its cache key always agree.
     */
    public static CellStyle getDefaultCellStyle(Map<String, Object> itemInfoMap, String sign, SXSSFWorkbook wb) {
        String dataType = "";
        Integer scale = 0;
        CellStyle cellStyle = wb.createCellStyle();
        if (null == itemInfoMap) {
            dataType = "text";
        } else {
            dataType = (String) itemInfoMap.get(DATATYPE);
            scale = (Integer) itemInfoMap.get("scale");
        }
        if (SWCStringUtils.isEmpty(dataType)) {
            dataType = "text";
        }
        if (SWCStringUtils.equals(dataType, "num")) {
            getNumberCellStyle(wb, cellStyle, scale);
        } else if (SWCStringUtils.equals(dataType, "date")) {
            getDateCellStyle(wb, cellStyle);
        } else if (SWCStringUtils.equals(dataType, "amount")) {
            getAmountCellStyle(wb, cellStyle, sign, scale);
        } else {
            getStringCellStyle(wb, cellStyle);
        }
        return cellStyle;
    }

    /**
     * 为表头单元格添加字段录入格式提示
     * 
     * @param index 列索引
     * @param headKey 字段标识
     * @param sheet 工作表
     * @param gridItemInfo 字段类型信息
     */
    private static void addDataformatTips(int index, String headKey, SXSSFSheet sheet, Map<String, Map<String, Object>> gridItemInfo) {
        // 导入模板的表头位于第3行（索引为2）
        int headRow = 2;
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // A custom-formula constraint on the single header cell; what users see is its prompt box
        // when they select that cell.
        DataValidationConstraint constraint = helper.createCustomConstraint("B1");
        CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(headRow, headRow, index, index);
        DataValidation dataValidation = helper.createValidation(constraint, cellRangeAddressList);
        Map<String, Object> itemInfoMap = gridItemInfo.get(headKey);
        String dataType;
        // These two columns get the date prompt even when they have no gridItemInfo entry.
        Set<String> dateColumn = Sets.newHashSet("belongstartdate", "belongenddate");
        if (null == itemInfoMap) {
            if (dateColumn.contains(headKey)) {
                dataType = "date";
            } else {
                dataType = "";
            }
        } else {
            dataType = (String) itemInfoMap.get(DATATYPE);
        }
        // An empty or unrecognized type gets the text prompt; the date prompt shows an example of
        // the expected input format.
        if (SWCStringUtils.isEmpty(dataType)) {
            dataValidation.createPromptBox("", ResManager.loadKDString("文本", "SWCExportDataHelper_2", "swc-hsas-business", new Object[0]));
        } else if (SWCStringUtils.equals(dataType, "date")) {
            dataValidation.createPromptBox("",
                    ResManager.loadKDString("日期类型，如2016/08/25", "SWCExportDataHelper_3", "swc-hsas-business", new Object[0]));
        } else if (SWCStringUtils.equals(dataType, "amount")) {
            dataValidation.createPromptBox("", ResManager.loadKDString("金额", "SWCExportDataHelper_4", "swc-hsas-business", new Object[0]));
        } else if (SWCStringUtils.equals(dataType, "num")) {
            dataValidation.createPromptBox("", ResManager.loadKDString("数字", "SWCExportDataHelper_5", "swc-hsas-business", new Object[0]));
        } else {
            dataValidation.createPromptBox("", ResManager.loadKDString("文本", "SWCExportDataHelper_2", "swc-hsas-business", new Object[0]));
        }
        dataValidation.setShowPromptBox(true);
        sheet.addValidationData(dataValidation);
    }

    /**
     * Writes the page identity into column A and the currency message ("label # field") into
     * column B of row 0.
     */
    private static void createPageMsg(String pageMsg, String currencyTypeMsg, SXSSFRow headRow) {
        SXSSFCell cell;
        cell = headRow.createCell(0);
        cell.setCellValue(pageMsg);
        cell = headRow.createCell(1);
        cell.setCellValue(currencyTypeMsg);
    }

    /**
     * Writes the instruction text into column A of row 1, using the colored font also applied to
     * mandatory headers. The text tells users to select the grey header row to see each field's
     * input requirements.
     */
    private static void createTips(SXSSFRow headRow, SXSSFWorkbook wb) {
        SXSSFCell cell;
        cell = headRow.createCell(0);
        CellStyle style = wb.createCellStyle();
        style = wb.createCellStyle();
        Font font = wb.createFont();
        font.setColor((short) 10);
        style.setFont(font);
        cell.setCellStyle(style);
        cell.setCellValue(ResManager.loadKDString(
            "请用鼠标选中灰色标题行查看字段录入要求，引入薪酬项目的金额值核算结果时，小K将自动按照此项的原币别识别项目金额值，并将结果引入原币别中。",
            "SWCExportDataHelper_8", "swc-hsas-business", new Object[0]));
    }

    /**
     * Thin borders, solid 25% grey fill and centered text; this is the grey header row the tip
     * text points users to.
     */
    private static CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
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
     * Serializes the whole workbook into memory and saves it to the temp file cache as fileName
     * plus ".xlsx", then returns the URL. Any exception while writing or saving is logged at info
     * level and "" is returned; only closing the streams can still throw IOException.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            fileName = fileName + EXCEL_SUFFIX;
            // The 10000 is passed to saveAsUrl as given.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } catch (Exception e) {
            logger.info(e.getMessage());
        } finally {
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
        return "";
    }

}
