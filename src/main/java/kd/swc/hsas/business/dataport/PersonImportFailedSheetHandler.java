/*
 * Streams the rows of an uploaded import sheet and writes a copy holding the header rows and only
 * those data rows that have logged errors, with the error text in a new first column and every
 * source column moved one to the right. Rows 0 to 2 are header rows and are always copied; from
 * row 3 on, a row is copied only if the logger holds messages for it. Identical error text is
 * written in full once and later rows point back to that row. When the document ends, the workbook
 * is uploaded, the file URL is stored on the logger and reported as progress, and the handler
 * drops its references.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.xml.sax.SAXException;

/**
 * 人员引入失败记录文件生成handler：复制模板表头，首列输出错误原因，只输出有错误的数据行
 */
public class PersonImportFailedSheetHandler extends SheetHandler {

    private static Log log = LogFactory.getLog(PersonImportFailedSheetHandler.class);

    /**
     * Created when row 0 arrives; later rows and endDocument rely on row 0 having come first.
     */
    private SXSSFWorkbook book;

    private SXSSFSheet sheet;

    /**
     * Cell styles cached by a key built from format, background, color and alignment, so each
     * combination creates one style in the workbook.
     */
    private Map<String, CellStyle> styles = new HashMap<>();

    private PersonImportLogger importLogger;

    private FileService service;

    private PersonImportConfig conf;

    /**
     * Next output row to write; it advances only for rows that are written, so skipped rows leave
     * no gaps.
     */
    private int cursorRowNum;

    private ParsedRow currentRow;

    /**
     * Joined error text mapped to the one-based output row where it was first written.
     */
    private Map<String, Integer> logsHash = new HashMap<>();

    PersonImportFailedSheetHandler(PersonImportConfig conf, PersonImportLogger importLogger, FileService service) {
        this.conf = conf;
        this.importLogger = importLogger;
        this.service = service;
    }

    @Override
    public void handleRow(ParsedRow row) {
        currentRow = row;
        int currRowNum = row.getRowNum();
        if (currRowNum > 2) {
            // 日志中的行号为excel行号加1, 没有错误信息的行引入成功, 跳过
            List<ImportLog> logs = importLogger.getLogCache().get(currRowNum + 1);
            // Returning here skips the cursor increment, so the row is not copied at all.
            if (logs == null || logs.isEmpty()) {
                return;
            }

            // Messages are joined with a newline and tab and capped at 4000 characters: once
            // longer, the last three kept characters become ... and the rest is cut. For example,
            // a 4010-character buffer keeps characters 0 to 3996 followed by ...
            StringBuilder sb = new StringBuilder();
            for (ImportLog log : logs) {
                sb.append(log).append("\n\t");
                if (sb.length() > 4000) {
                    sb.replace(3997, 4000, "...").setLength(4000);
                    break;
                }
            }

            // 同种错误只保存1次
            String mergeLogStr = sb.toString();
            // For a repeat of earlier text, the cell gets a localized same-as-row note instead,
            // and the list obtained from the logger is cleared and given that single note.
            Integer logCursorRow = logsHash.get(mergeLogStr);
            if (logCursorRow != null) {
                mergeLogStr = String.format(ResManager.loadKDString("同第%s行",
                    "PersonImportFailedSheetHandler_0", "swc-hsas-business", new Object[0]), logCursorRow);

                logs.clear();
                logs.add(new ImportLog(mergeLogStr));
            } else {
                // Stores cursorRowNum + 1, the one-based row number a user sees in the
                // spreadsheet, for later repeats to cite.
                logsHash.put(mergeLogStr, cursorRowNum + 1);
            }

            // 在第一个单元格输出日志
            SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
            // Only a color key is set, so the style falls back to the text format and general
            // alignment.
            JSONObject styleObj = new JSONObject();
            styleObj.put("color", IndexedColors.RED.getIndex());
            cell.setCellStyle(getCellStyle(styleObj));
            cell.setCellValue(mergeLogStr);
        } else if (currRowNum == 2) {
            // 如果是表头行，则在首单元格输出错误原因列名
            SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
            // Row 2 holds the field captions, so the new first column is titled here; the copy
            // loop below still styles and sizes the other header cells.
            cell.setCellValue(ResManager.loadKDString("错误原因", "PersonImportFailedSheetHandler_1",
                "swc-hsas-business", new Object[0]));
        } else if (currRowNum == 0) {
            // 如果是第一行，则初始化输出器
            book = new SXSSFWorkbook(1000);
            // The workbook keeps a 1000-row window in memory and flushes older rows to temp files;
            // compressing them saves disk space.
            book.setCompressTempFiles(true);
            sheet = book.createSheet("sheet1");

            // 首列列宽设置为固定值
            sheet.setColumnWidth(0, 10000);
        }

        // 遍历复制数据
        for (Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            // Every copied column is expected to have a style entry; for header cells the object
            // is edited in place below.
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());

            SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(entry.getKey() + 1);// 注意从第1列开始

            // Header cells get a grey fill, captions starting with * get red text, and width is
            // the UTF-8 byte length times 320, so a 6-byte caption gives 1920 units, about 7.5
            // characters.
            if (currRowNum == 2) {
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                if (entry.getValue().startsWith("*")) {
                    styleObj.put("color", IndexedColors.RED.getIndex());
                }

                // 自动调整列宽
                sheet.setColumnWidth(entry.getKey() + 1,
                    entry.getValue().getBytes(Charset.forName("utf-8")).length * 2 * 160);
            }

            cell.setCellStyle(getCellStyle(styleObj));

            // A non-blank fmt writes the value as a number when it parses as a BigDecimal and as
            // text otherwise, so 12.50 becomes 12.5 and N/A stays text.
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

        // Reached by every row that is not skipped, including header rows 0 and 1.
        cursorRowNum++;
    }

    /**
     * @param style 样式表KV对象
     * @return 单元格样式
     */
    private CellStyle getCellStyle(JSONObject style) {
        // A missing fmt defaults to the text format @, and String.format prints null for absent
        // keys, so a red-only style keys as @, null, the red index and null joined by _-_.
        String fmt = style.getOrDefault("fmt", "@").toString();
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort("color");

        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = styles.get(styleStr);
        if (cellStyle == null) {
            // A new style, data format and font are created only on a cache miss, which keeps the
            // workbook's style count down.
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
            // Any failure, including a null align or an unknown name, falls back to GENERAL.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
        }
        return HorizontalAlignment.GENERAL;
    }

    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        // Reuses a row already created, so the error cell and the copied cells of one row land in
        // the same row.
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }

        return row;
    }

    @Override
    public void endDocument() throws SAXException {
        // The parent's end handling runs first, then the copy is written out.
        super.endDocument();

        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // The whole file is built in memory before upload.
            book.write(os);
            byte[] data = os.toByteArray();

            String mainEntityId = conf.getImportEntityRel().getMainEntity().getEntityId();
            LocalDate now = LocalDate.now();
            // The file name is a localized prefix, the main entity display name and the current
            // month and day, so March 5 ends in _0305.xlsx.
            String fileName = ResManager.loadKDString("引入失败_", "PersonImportFailedSheetHandler_2",
                "swc-hsas-business", new Object[0])
                + EntityMetadataCache.getDataEntityType(mainEntityId).getDisplayName() + "_"
                + String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";

            RequestContext ctx = RequestContext.getOrCreate();
            // The path is tenant, account, import, entity id joined with a random UUID, then the
            // file name; the UUID keeps files of the same day and entity apart.
            String path = String.join("/", ctx.getTenantId(), ctx.getAccountId(), "import",
                mainEntityId + UUID.randomUUID().toString(), fileName);
            String uploadUrl = service.upload(new FileItem(fileName, path, new ByteArrayInputStream(data)));
            importLogger.setErrFile(uploadUrl);
            // Progress 0 never lowers the cached progress, so this call only publishes the error
            // file URL and the logger counts.
            conf.feedbackProgress(0, this.importLogger, "");
        } catch (IOException e) {
            // IO failures are rethrown as a business exception; the finally block still closes and
            // disposes the workbook.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            try {
                book.close();
            } catch (IOException e) {
                log.error(e);
            }
            // dispose deletes the SXSSF temp files, which close alone does not remove.
            book.dispose();
            // References are cleared so the workbook, logger and config can be released once the
            // document ends.
            conf = null;
            sheet = null;
            book = null;
            importLogger = null;
        }
    }
}
