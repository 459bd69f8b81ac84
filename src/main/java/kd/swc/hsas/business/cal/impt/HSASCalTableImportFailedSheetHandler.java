/*
 * Writes the rows that failed an import into a new .xlsx workbook, uploads it and stores its
 * download URL on the import logger. The parser feeds each source row to handleRow in order: row 0
 * creates the workbook and sheet, row 2 is the header and gains an error-reason column at index 0,
 * and rows from 3 on are skipped when the logger lists them as succeeded. Rows that are kept get
 * their reason in column 0, and their data is shifted one column right. cursorRowNum counts output
 * rows, so skipped rows leave no gaps. handleDataValidation needs the sheet, so it can only run
 * after row 0 and before endDocument, which writes, uploads and releases everything.
 */
package kd.swc.hsas.business.cal.impt;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportFailedSheetHandler;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.xml.sax.SAXException;

/**
 * 失败记录文件生成handler
 *
 */
public class HSASCalTableImportFailedSheetHandler extends SheetHandler {

    private static Log log = LogFactory.getLog(ImportFailedSheetHandler.class);

    /**
     * Streaming workbook. It is null until source row 0 arrives and is set back to null by
     * endDocument.
     */
    private SXSSFWorkbook book;

    private SXSSFSheet sheet;

    /**
     * Cache of created styles, keyed by format, background, font colour and alignment, so that
     * cells with the same combination share one CellStyle.
     */
    private Map<String, CellStyle> styles = new HashMap<>();

    private HSASCalTableImportLogger importLogger;

    private FileService service;

    private HSASCalTableImportConfig conf;

    /**
     * Index of the next output row. It advances only for rows that are written, so output rows are
     * packed together with no gaps.
     */
    private int cursorRowNum;

    private ParsedRow currentRow;

    /**
     * Maps each joined error text to the 1-based output row where it first appeared, so later rows
     * with identical errors can point back to that row.
     */
    private Map<String, Integer> logsHash = new HashMap<>();

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    HSASCalTableImportFailedSheetHandler(HSASCalTableImportConfig conf, HSASCalTableImportLogger importLogger,
                                         FileService service) {
        this.conf = conf;
        this.importLogger = importLogger;
        this.service = service;

        List<int[]> delRows = importLogger.getDelRows();
        // Sorts the logger's own list in place, ascending by source row number (element 0).
        delRows.sort((o1, o2) -> o1[0] - o2[0]);
    }
    @Override
    public void handleRow(ParsedRow row) {
        currentRow = row;
        int currRowNum = row.getRowNum();
        // Source rows 0 and 1 come before the header at row 2, so data rows start at 3.
        if (currRowNum > 2) {
            // 如果当前是数据行，则判断通过性
            // 通过则跳过
            boolean isSucceed = isRowSucceed(importLogger.getDelRows(), currRowNum);
            if (isSucceed) {
                return;
            }

            // 不通过，则输出失败原因
            StringBuilder sb = new StringBuilder();
            // The log cache is keyed by source row number, not output row. If a failed row has no
            // logs, its data is still copied but its reason cell stays empty.
            List<ImportLog> logs = importLogger.getLogCache().get(currRowNum);
            if (logs != null && !logs.isEmpty()) {
                // 当前行日志不为空时，判断是否重复
                sb.setLength(0);
                for (ImportLog log : logs) {
                    sb.append(log).append("\n\t");
                    // Once the text passes 4000 characters it is cut to 3997 characters plus
                    // "...", and the remaining logs are dropped. For example, a length of 4050
                    // becomes exactly 4000.
                    if (sb.length() > 4000) {
                        sb.replace(3997, 4000, "...").setLength(4000);
                        break;
                    }
                }

                // 同种错误只保存1次
                String mergeLogStr = sb.toString();
                Integer logCursorRow = logsHash.get(mergeLogStr);
                // Repeated text is replaced by a "same as row N" message, and the logger's entries
                // for this row are replaced with that single message too.
                if (logCursorRow != null) {
                    mergeLogStr = String.format(ResManager.loadKDString("同第%s行",
                            "HSASCalTableImportFailedSheetHandler_0", "swc-hsas-business", new Object[0]),
                            logCursorRow);

                    logs.clear();
                    logs.add(new ImportLog(mergeLogStr));

                } else {
                    // Stores cursorRowNum + 1 because spreadsheet row labels start at 1. Output
                    // row index 5 is therefore referenced as row 6.
                    logsHash.put(mergeLogStr, cursorRowNum + 1);
                }

                // 在第一个单元格输出日志
                SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
                JSONObject styleObj = new JSONObject();
                styleObj.put("color", IndexedColors.RED.getIndex());
                cell.setCellStyle(getCellStyle(styleObj));
                cell.setCellValue(mergeLogStr);
            }

        } else if (currRowNum == 2) {
            // 如果是表头行，则在首单元格输出错误原因列名
            SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
            cell.setCellValue(ResManager.loadKDString("错误原因", "HSASCalTableImportFailedSheetHandler_1",
                    "swc-hsas-business", new Object[0]));
        } else if (currRowNum == 0) {
            // 如果是第一行，则初始化输出器
            book = new SXSSFWorkbook(1000);
            book.setCompressTempFiles(true);
            sheet = book.createSheet("sheet1");

            // 首列列宽设置为固定值
            sheet.setColumnWidth(0, 10000);
        }

        // 遍历复制数据
        for (Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            // Assumes the parser supplied a style object for every data column: it is dereferenced
            // below without a null check and is mutated for the header row.
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());

            SXSSFCell cell = getRow(sheet, cursorRowNum)
                .createCell(currRowNum == 0 ? entry.getKey() : entry.getKey() + 1);// 注意从第1列开始，首行币别标识不移列

            if (currRowNum == 2) {
                // Header cells get a light grey fill, and names starting with "*" get a red font.
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                if (entry.getValue().startsWith("*")) {
                    styleObj.put("color", IndexedColors.RED.getIndex());
                }

                // 自动调整列宽
                sheet.setColumnWidth(entry.getKey() + 1,
                        entry.getValue().getBytes(Charset.forName("utf-8")).length * 2 * 160);
            }

            // 根据解析的样式对象对目标单元格设置样式
            CellStyle style = getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }

            // A number format means the value should be numeric. For example, "12.50" is stored as
            // 12.5, while "abc" fails parsing and is kept as text.
            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Throwable e) {
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }

        // Reached by every row that is not skipped, including rows 0, 1 and 2.
        cursorRowNum++;
    }

    /**
     * @param style 样式表KV对象
     * @return 单元格样式
     */
    private CellStyle getCellStyle(JSONObject style) {
        // Null bg or color print as "null" in the key. For example, a red font with no other
        // settings gives "@_-_null_-_10_-_null".
        String fmt = style.getOrDefault("fmt", "@").toString();
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort("color");

        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = styles.get(styleStr);
        if (cellStyle == null) {
            // The new style is cached before it is configured, so later lookups get the finished
            // object. Each style is built once per workbook.
            styles.put(styleStr, cellStyle = book.createCellStyle());
            DataFormat poiFormat = book.createDataFormat();

            cellStyle.setDataFormat(poiFormat.getFormat(fmt));
            if (bg != null) {
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            if (color != null) {
                Font font = book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }

            // A null or unknown alignment name resolves to GENERAL.
            cellStyle.setAlignment(getAlignment(align));
        }

        return cellStyle;
    }

    /**
     * @param align 对齐方式
     * @return {@linkplain HorizontalAlignment }
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            // Matches case-insensitively, so "center" gives CENTER. Null or unmatched names throw,
            // and the exception is swallowed, so GENERAL is returned.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
        }
        return HorizontalAlignment.GENERAL;
    }

    /**
     * @param xssfDataType 单元格解析对象
     * @param fmt 样式格式化
     * @return {@linkplain CellType }
     */
    private CellType convertCellType(XSSFDataType xssfDataType, String fmt) {
        // Maps the parser's cell kind to a POI cell type. Inline and shared strings count as
        // numeric when a format is present, in line with handleRow's numeric attempt. A null or
        // unmatched kind gives BLANK.
        if (xssfDataType != null) {
            switch (xssfDataType) {
                case BOOL:
                    return CellType.BOOLEAN;
                case ERROR:
                    return CellType.ERROR;
                case FORMULA:
                    return CellType.FORMULA;
                case INLINESTR:
                case SSTINDEX:
                    return StringUtils.isNotBlank(fmt) ? CellType.NUMERIC : CellType.STRING;
                case NUMBER:
                    return CellType.NUMERIC;
            }
        }
        return CellType.BLANK;
    }

    /**
     * 判断行是否导入成功
     * 
     * @param delRows 通过数据集合
     * @param currRowNum 当前行号
     * @return 若已经通过，则返回true，否则返回false
     */
    private boolean isRowSucceed(List<int[]> delRows, int currRowNum) {
        // Linear scan comparing only element 0 of each entry with the source row number. A match
        // means the row is left out of the failure file.
        for (int[] rs : delRows) {
            if (currRowNum == rs[0]) {
                // 当前行已成功导入，不必添加日志
                return true;
            }
        }
        return false;
    }

    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        // Returns the existing row if there is one, so the reason cell and the data cells written
        // for the same cursor position end up in one row.
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }

        return row;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        // Requires source row 0 to have been handled, since book is created there. The workbook is
        // serialised into memory and placed in the temp cache to get a URL, and that cached stream
        // is then uploaded.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            book.write(os);
            byte[] data = os.toByteArray();
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();

            LocalDate now = LocalDate.now();
            // The name is a localized prefix, the entity display name and the month and day as
            // MMdd, so 7 March gives "0307", then ".xlsx".
            String fileName = ResManager.loadKDString("引入失败_", "HSASCalTableImportFailedSheetHandler_2",
                    "swc-hsas-business", new Object[0]) + conf.getEntityType().getDisplayName() + "_"
                    + String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
            String url = tempFile.saveAsUrl(fileName, data, data.length);

            RequestContext ctx = RequestContext.getOrCreate();
            // A random UUID is appended to the entity name so that repeated exports of the same
            // entity get distinct storage paths.
            String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), conf.getAppId(),
                    conf.getEntityType().getName() + UUID.randomUUID().toString(), fileName);
            String uploadUrl = service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));
            importLogger.setErrFile(UrlService.getAttachmentFullUrl(uploadUrl));
            // Reports progress with the logger, which now carries the error-file URL. The
            // temporary copy is removed only after the upload returns.
            conf.feedbackProgress(0, this.importLogger, "");
            tempFile.remove(url);
        } catch (IOException e) {
            // I/O failures are rethrown as a business exception with an empty code and the
            // exception text as its message.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            try {
                book.close();
            } catch (IOException e) {
                log.error(e);
            }
            // dispose deletes the streaming temp files. After the fields are nulled, this handler
            // cannot be used again.
            book.dispose();
            conf = null;
            sheet = null;
            book = null;
            importLogger = null;
        }
    }

    public void handleDataValidation(Set<CellValidation> cellValidations) {
        DataValidationHelper helper = sheet.getDataValidationHelper();
        for (CellValidation validation : cellValidations) {
            // The limit -1 keeps trailing empty entries, so "A,B," gives three items, the last one
            // empty.
            String[] items = validation.getValidation().split(",", -1);
            // Each space-separated entry is an area reference such as "B3:B10". Columns are moved
            // one to the right to match the inserted reason column, while rows are used as given.
            for (String range : validation.getRange().split(" ")) {
                AreaReference ref = new AreaReference(range, SpreadsheetVersion.EXCEL2007);
                CellRangeAddressList addressList = new CellRangeAddressList(ref.getFirstCell().getRow(),
                        ref.getLastCell().getRow(), ref.getFirstCell().getCol() + 1, ref.getLastCell().getCol() + 1);
                DataValidationConstraint constraint = helper.createExplicitListConstraint(items);
                DataValidation dataValidation = helper.createValidation(constraint, addressList);

                // XSSF validations set the drop-down flag to true and show an error box on invalid
                // input; other implementations set the flag to false.
                if (dataValidation instanceof XSSFDataValidation) {
                    dataValidation.setSuppressDropDownArrow(true);
                    dataValidation.setShowErrorBox(true);
                } else {
                    dataValidation.setSuppressDropDownArrow(false);
                }

                sheet.addValidationData(dataValidation);
            }
        }
    }

}
