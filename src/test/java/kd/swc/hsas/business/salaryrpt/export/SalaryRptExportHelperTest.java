/*
 * Exports a two-row salary report through SalaryRptExportHelper and reads the workbook back from
 * the temp file cache to check the sheet layout. The column list holds one grouped column, so the
 * header takes two rows, and the amount formatter supplies a number precision for each field and
 * row. One test puts a title block into every row's org field and expects title and filter rows
 * above a header that starts two rows below them. The other test leaves org null and expects the
 * header at the top. Both tests compare cell text and merged regions, and the first also checks
 * values, number formats and a column width.
 */
package kd.swc.hsas.business.salaryrpt.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.IColumnGroup;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.standin.Host;

public class SalaryRptExportHelperTest {
    // 报表宿主给出的金额精度：两位小数，带货币符号
    private static final NumberFormatProvider AMOUNTS = (fieldKey, row) -> {
        // Wraps the row's BigDecimal for the requested field key, so one provider serves both
        // amount columns.
        NumberPrecision precision = new NumberPrecision(row.getBigDecimal(fieldKey));
        precision.setPrecision(2);
        precision.setSign("¥");
        return precision;
    };

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        // The user name set here is the suffix the export file name is checked for.
        RequestContext.get().setUserName("administrator");
    }

    @Test
    public void exportsTitleGroupedHeaderAndFormattedAmounts() throws IOException {
        // The org value is a JSON array holding a title, then caption/value pairs, so three
        // entries give a title row and two filter rows.
        DynamicObjectCollection data = rows("[\"薪资明细表\",[\"薪资核算组\",\"总部\"],[\"期间\",\"2026-11\"]]");
        String url = new SalaryRptExportHelper<IBaseColumn>().export(columns(), data, AMOUNTS);
        assertTrue(url, url.contains("薪资明细表-") && url.endsWith("-administrator.xlsx"));

        XSSFSheet sheet = read(url);
        assertEquals("薪资明细表", text(sheet, 0, 0));
        // A filter pair puts its caption in column A and its value in column B.
        assertEquals("总部", text(sheet, 1, 1));
        assertEquals("期间", text(sheet, 2, 0));
        // 表头自第5行起（标题行数 + 2），两层
        assertEquals(Arrays.asList("姓名", "发薪状态", "应发", "应发", "人数"), texts(sheet.getRow(5)));
        assertEquals(Arrays.asList("姓名", "发薪状态", "基本工资", "奖金", "人数"), texts(sheet.getRow(6)));
        List<String> merged = regions(sheet);
        // The title spans A1:B1, and each leaf column is merged down both header rows. The group
        // caption is merged across its two children, and filter rows stay unmerged, which makes
        // five regions.
        assertTrue(merged.toString(), merged.containsAll(Arrays.asList("A1:B1", "A6:A7", "B6:B7", "C6:D6", "E6:E7")));
        assertEquals(5, merged.size());

        // Data starts right under the header: row 5 plus two header levels gives row 7.
        Row first = sheet.getRow(7);
        assertEquals("张三", first.getCell(0).getStringCellValue());
        // The combo value "1" is written as its item caption.
        assertEquals("在职发薪", first.getCell(1).getStringCellValue());
        assertEquals(1234.56, first.getCell(2).getNumericCellValue(), 0);
        // The amount stays numeric with two decimals from precision 2, and the currency sign is
        // not part of the format string.
        assertEquals("_( #,##0.00_);_( -#,##0.00_)", first.getCell(2).getCellStyle().getDataFormatString());
        // A zero amount is written as 0, not left blank.
        assertEquals(0, first.getCell(3).getNumericCellValue(), 0);
        assertEquals(1, first.getCell(4).getNumericCellValue(), 0);
        assertEquals(2, sheet.getRow(8).getCell(4).getNumericCellValue(), 0);
        // The name column's 120px width becomes 4800, which is 40 units per pixel for this value.
        assertEquals(4800, sheet.getColumnWidth(0));
    }

    @Test
    public void withoutTitleBlockTheHeaderStartsAtTheTopUnmerged() throws IOException {
        // A null org in every row means no title block is written.
        XSSFSheet sheet = read(new SalaryRptExportHelper<IBaseColumn>().export(columns(), rows(null), AMOUNTS));
        assertEquals(Arrays.asList("姓名", "发薪状态", "应发", "应发", "人数"), texts(sheet.getRow(0)));
        // Only the four header merges exist, now starting at row 1.
        assertEquals(Arrays.asList("A1:A2", "B1:B2", "C1:D1", "E1:E2"), regions(sheet));
        assertEquals("张三", text(sheet, 2, 0));
    }

    /**
     * Gives five leaf columns A to E: name, pay status, the two amounts under one group, and
     * person count.
     */
    private static List<IBaseColumn> columns() {
        ComboProp payStatus = new ComboProp("paystatus");
        Map<String, String> items = new HashMap<>();
        items.put("1", "在职发薪");
        payStatus.setItems(items);
        ReportColumn name = column("name", "姓名", new TextProp("name"));
        name.setWidth(new LocaleString("120px"));
        // The group has no key or property of its own, and its children form the second header
        // row.
        IColumnGroup group = new IColumnGroup() {
            public LocaleString getCaption() {
                return new LocaleString("应发");
            }

            public List<IBaseColumn> getChildren() {
                return Arrays.asList(column("item_1001", "基本工资", new AmountProp("item_1001")),
                    column("item_1002", "奖金", new AmountProp("item_1002")));
            }
        };
        return Arrays.asList(name, column("paystatus", "发薪状态", payStatus), group,
            column("personnum", "人数", new IntegerProp("personnum")));
    }

    private static ReportColumn column(String key, String caption, DynamicProperty property) {
        return new ReportColumn(key, caption, property);
    }

    private static DynamicObjectCollection rows(String org) {
        DynamicObjectType type = new DynamicObjectType("hsas_salarydetailrpt");
        type.setDisplayName(new LocaleString("薪资明细表"));
        DynamicObjectCollection data = new DynamicObjectCollection(type, null);
        String[] names = {"张三", "李四"};
        for (int i = 0; i < names.length; i++) {
            DynamicObject row = new DynamicObject(type);
            // Every row carries the same org value.
            row.set("org", org);
            row.set("name", names[i]);
            row.set("paystatus", "1");
            row.set("item_1001", new BigDecimal("1234.56"));
            row.set("item_1002", BigDecimal.ZERO);
            // The person count is 1 for the first row and 2 for the second.
            row.set("personnum", i + 1);
            data.add(row);
        }
        return data;
    }

    private static XSSFSheet read(String url) throws IOException {
        // The url returned by export is the key into the temp file cache, and only the first sheet
        // is read.
        return new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))
            .getSheetAt(0);
    }

    private static String text(XSSFSheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        // The iteration covers only cells that exist in the row.
        for (Cell cell : row) {
            texts.add(cell.getStringCellValue());
        }
        return texts;
    }

    private static List<String> regions(XSSFSheet sheet) {
        List<String> regions = new ArrayList<>();
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            regions.add(region.formatAsString());
        }
        return regions;
    }
}
