/*
 * Checks that SWCExportDataHelper.getExportExcelUrl writes a workbook into the temp file cache,
 * then reads its first sheet back through POI from the returned URL and checks its layout in two
 * modes. Both tests share the fixtures built in setUp: two salary item descriptors and two data
 * rows. In import-template mode the sheet gains a title row, a header row at index 2, per-cell
 * number styles and drop-down validations. In plain mode the headers sit in row 0 and the data
 * follows straight after.
 */
package kd.swc.hsas.business.cal.export;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.standin.Host;
import kd.swc.hsbp.common.enums.SWCCurrencyType;

public class SWCExportDataHelperTest {
    /**
     * Currency mode passed to every export, taken from the enum code. With it, the template test
     * expects the amount column's format to start with the row's calcurrency_sign.
     */
    private static final int CAL = SWCCurrencyType.CALCURRENCY.getCode();

    /**
     * Item descriptors keyed by column key, each holding a dataType and a scale. The expected
     * formats show that scale 2 gives #,##0.00 and scale 1 gives #,##0.0.
     */
    private final Map<String, Map<String, Object>> items = new HashMap<>();
    /**
     * Data rows in sheet order; the row whose isallowedit is false is expected to get '--' as its
     * only action choice.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();

    @Before
    public void setUp() {
        // Resets the shared host state, so cache and record contents from other tests do not leak
        // in.
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        // JB.001 is an amount item with two decimals; NUM is a number item with one.
        items.put("JB.001", item("amount", 2));
        items.put("NUM", item("num", 1));
        rows.add(row("SF001", true));
        rows.add(row("SF002", false));
    }

    @Test
    public void writesTheImportTemplate() throws Exception {
        // calcurrency is in the head, yet the expected header row leaves it out. In import mode
        // that key moves into the title row as the currency label at cell B1.
        Sheet sheet = export(true, "actiontype", "salaryfileNum", "calcurrency", "belongstartdate", "JB.001", "NUM");

        assertEquals("核算结果列表 # hsas_caltablelist", text(sheet.getRow(0).getCell(0)));
        assertEquals("显示核算币别 # calcurrency", text(sheet.getRow(0).getCell(1)));
        // Each header cell reads 'label # key'. Only actiontype, salaryfileNum and belongstartdate
        // carry the '* ' required mark; the item columns do not.
        assertEquals(Arrays.asList("* 操作类型 # actiontype", "* 档案编号 # salaryfileNum", "* 起始日期 # belongstartdate",
            "JB.001名 # JB.001", "NUM名 # NUM"), texts(sheet.getRow(2)));
        Row first = sheet.getRow(3);
        assertEquals("覆盖", text(first.getCell(0)));
        assertEquals("SF001", text(first.getCell(1)));
        assertEquals("2026-11-01", text(first.getCell(2)));
        // The amount stays a numeric value, and only the cell style adds the sign and the two
        // decimals that come from scale 2.
        assertEquals(355.5, first.getCell(3).getNumericCellValue(), 0);
        assertEquals("¥#,##0.00", first.getCell(3).getCellStyle().getDataFormatString());
        assertEquals("#,##0.0", first.getCell(4).getCellStyle().getDataFormatString());
        // Row 4 holds SF002, whose isallowedit is false, so its action cell shows '--' instead of
        // an editable choice.
        assertEquals("--", text(sheet.getRow(4).getCell(0)));
        Map<String, List<String>> lists = new HashMap<>();
        // Collects only explicit-list validations, keyed by their first region. A4 is the first
        // data row: row index 3, column A.
        for (DataValidation validation : sheet.getDataValidations()) {
            String[] values = validation.getValidationConstraint().getExplicitListValues();
            if (values != null) {
                lists.put(validation.getRegions().getCellRangeAddresses()[0].formatAsString(), Arrays.asList(values));
            }
        }
        // The editable row may choose overwrite or accumulate, while the locked row is limited to
        // '--'.
        assertEquals(Arrays.asList("覆盖", "累加"), lists.get("A4"));
        assertEquals(Arrays.asList("--"), lists.get("A5"));
    }

    @Test
    public void writesThePlainExportFromTheFirstRow() throws Exception {
        // Plain mode writes only the given keys, with bare labels that have no '# key' suffix and
        // no required mark.
        Sheet sheet = export(false, "salaryfileNum", "JB.001");

        assertEquals(Arrays.asList("档案编号", "JB.001名"), texts(sheet.getRow(0)));
        assertEquals("SF001", text(sheet.getRow(1).getCell(0)));
        assertEquals(355.5, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
        // A last row index of 2 means one header row plus both data rows, with no title or spacer
        // rows.
        assertEquals(2, sheet.getLastRowNum());
    }

    /**
     * Puts the labels of the requested keys into a LinkedHashMap, so column order follows the
     * varargs order. Then it runs the export and opens sheet 0 of the file cached under the
     * returned URL.
     */
    private Sheet export(boolean isImport, String... keys) throws Exception {
        Map<String, String> labels = new HashMap<>();
        labels.put("actiontype", "操作类型");
        labels.put("salaryfileNum", "档案编号");
        labels.put("calcurrency", "核算币别");
        labels.put("belongstartdate", "起始日期");
        labels.put("JB.001", "JB.001名");
        labels.put("NUM", "NUM名");
        Map<String, String> head = new LinkedHashMap<>();
        for (String key : keys) {
            head.put(key, labels.get(key));
        }
        String url = SWCExportDataHelper.getExportExcelUrl("核算结果", "hsas_caltablelist", "核算结果列表", rows, head, items,
            true, CAL, isImport);
        return WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))
            .getSheetAt(0);
    }

    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        for (Cell cell : row) {
            texts.add(text(cell));
        }
        return texts;
    }

    /**
     * Every cell read through this helper must be a string cell, because POI throws
     * IllegalStateException for a numeric one.
     */
    private static String text(Cell cell) {
        return cell.getStringCellValue();
    }

    private static Map<String, Object> item(String dataType, int scale) {
        Map<String, Object> item = new HashMap<>();
        item.put("dataType", dataType);
        item.put("scale", scale);
        return item;
    }

    /**
     * All rows carry the same values except the file number and the edit flag. So any difference
     * between sheet rows 3 and 4 comes only from isallowedit.
     */
    private static Map<String, Object> row(String fileNumber, boolean allowEdit) {
        Map<String, Object> row = new HashMap<>();
        row.put("salaryfileNum", fileNumber);
        row.put("calcurrency", "CNY");
        row.put("belongstartdate", "2026-11-01");
        row.put("JB.001", 355.5);
        row.put("NUM", 2.5);
        row.put("isallowedit", allowEdit);
        row.put("calcurrency_sign", "¥");
        return row;
    }
}
