/*
 * Exercises CalSchemeViewHelper on the scheme-view designer grid and on saved views. setUp builds
 * a fresh FormView with a columnentryentity grid. The designer test runs the move, width, colour
 * and sort calls one after another on the same rows, so each assertion depends on the steps before
 * it. The other tests cover the index arithmetic for moving a selection, the search cursor,
 * default and shared views with their permission checks, and the system default view a calculation
 * rule generates.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class CalSchemeViewHelperTest {
    private final CalSchemeViewHelper helper = new CalSchemeViewHelper();
    private FormView view;
    private DynamicObject grey;
    private DynamicObject red;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        // Grey is the colour column() gives every row; the system-view test also expects it on the
        // generated item columns.
        grey = save(obj("hsas_calcolor", "number", "#333333"));
        red = save(obj("hsas_calcolor", "number", "#FF0000"));
        view = new FormView("hsas_calschemeview");
        // Registers the grid whose selected rows and style actions the assertions read back
        // through the client proxy.
        view.addControl(new EntryGrid("columnentryentity"));
    }

    @Test
    public void designerMovesColumnsAndSetsWidthColourAndSort() {
        // Only 公司 starts frozen, and seq numbers run from 1 in insertion order.
        column("公司", true, "1", "1");
        column("部门", false, "0", "0");
        column("岗位", false, "2", "2");
        column("职位", false, "0", "0");

        // Moving row 2 (岗位) to row number 1 puts it first and shifts the others down, and the
        // selection follows it to index 0. After the move, row 0 reads as frozen although 岗位 was
        // added unfrozen.
        helper.setCalSchemeViewMove(map("rownumber", 1), new int[] {2}, view);
        assertEquals(Arrays.asList("岗位", "公司", "部门", "职位"), fieldNames());
        assertTrue(rows().get(0).getBoolean("isfreezecolumn"));
        assertArrayEquals(new int[] {0}, proxy().getEntryState("columnentryentity").getSelectedRows());

        // Width 200 lands only on the selected rows 1 and 3; row 2 keeps the 120 set by column().
        helper.setCalSchemeViewColumnWidth(map("columnWidthNum", 200), new int[] {1, 3}, view);
        assertEquals(200, rows().get(1).getInt("columnwidth"));
        assertEquals(120, rows().get(2).getInt("columnwidth"));
        assertEquals(200, rows().get(3).getInt("columnwidth"));

        // Clears earlier actions, so the loop below sees only the style calls made by the colour
        // change.
        proxy().getActions().clear();
        // Only row 2 turns red, but the expected actions show every row's font colour re-sent,
        // each taken from its own calcolor number.
        helper.setCalSchemeViewColor(map("colorId", red.getPkValue()), new int[] {2}, view);
        assertEquals("#FF0000", rows().get(2).getString("calcolor.number"));
        List<String> colours = new ArrayList<>();
        for (Object[] action : proxy().getActions()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> style = ((List<Map<String, Object>>) ((Object[]) action[2])[0]).get(0);
            colours.add(style.get("row") + " " + style.get("fieldKey") + " " + style.get("fc"));
        }
        assertEquals(Arrays.asList("0 color #333333", "1 color #333333", "2 color #FF0000", "3 color #333333"),
            colours);

        // The sort entry names its column by fieldname. 职位 gets sort 2 and priority 1, while every
        // other column, including 岗位 which had "2", is reset to "0".
        DynamicObjectCollection sorts = new DynamicObjectCollection();
        DynamicObject sort = sorts.addNew();
        sort.set("fieldname", "职位");
        sort.set("sort", 2);
        sort.set("sortpriority", "1");
        helper.setCalSchemeViewSortColumn(map("sortEntryEntity", sorts), view);
        assertEquals(Arrays.asList("0", "0", "0", "2"), field("sort"));
        assertEquals(Arrays.asList("0", "0", "0", "1"), field("sortpriority"));
        // The last view update is the column grid, so the new sort values reach the client.
        assertEquals("columnentryentity", view.updatedViews.get(view.updatedViews.size() - 1));
    }

    @Test
    public void movesASelectionToTheTopOrBottomKeepingItsGaps() {
        // The result lists old indexes by new position. Moving {2,4} of 6 up shifts both by 2 to
        // positions 0 and 2, keeping their gap, and 0,1,3,5 fill the free positions in order.
        // Moving them down shifts both by 1 to positions 3 and 5.
        assertArrayEquals(new int[] {2, 0, 4, 1, 3, 5}, helper.moveIndexUp(new int[] {2, 4}, 6));
        assertArrayEquals(new int[] {0, 1, 3, 2, 5, 4}, helper.moveIndexDown(new int[] {2, 4}, 6));
        // A single selected index just rotates to the end it moves towards.
        assertArrayEquals(new int[] {3, 0, 1, 2}, helper.moveIndexUp(new int[] {3}, 4));
        assertArrayEquals(new int[] {1, 2, 3, 0}, helper.moveIndexDown(new int[] {0}, 4));
    }

    @Test
    public void searchSelectsTheNextMatchingColumn() {
        column("公司", false, "0", "0");
        column("部门", false, "0", "0");
        column("岗位", false, "0", "0");
        column("部门编码", false, "0", "0");
        // 部门 matches both 部门 and 部门编码 by substring, so successive searches select row 1, then row
        // 3, then wrap back to row 1.
        view.getModel().getDataEntity().set("searchcontent", "部门");
        helper.dealSearchInfo(view);
        assertArrayEquals(new int[] {1}, proxy().getEntryState("columnentryentity").getSelectedRows());
        helper.dealSearchInfo(view);
        assertArrayEquals(new int[] {3}, proxy().getEntryState("columnentryentity").getSelectedRows());
        helper.dealSearchInfo(view);
        assertArrayEquals(new int[] {1}, proxy().getEntryState("columnentryentity").getSelectedRows());

        // A term with no match and an empty term each add one tip message, in call order.
        view.getModel().getDataEntity().set("searchcontent", "工号");
        helper.dealSearchInfo(view);
        view.getModel().getDataEntity().set("searchcontent", "");
        helper.dealSearchInfo(view);
        assertEquals(Arrays.asList("tip: 已完成搜索,没有找到搜索项", "tip: 请输入搜索内容"), view.messages);
    }

    @Test
    public void defaultAndSharedViews() {
        // The first view starts as default and the second does not; both have calrule 77, calrulev
        // 78 and owner 1.
        long first = save(schemeView("视图1", "1")).getLong("id");
        DynamicObject second = schemeView("视图2", "0");
        second.getDynamicObjectCollection("columnentryentity").addNew().set("fieldkey", "company");
        save(second);
        long secondId = second.getLong("id");
        // The arguments 77, 78 and 1 match the views' calrule, calrulev and owner. Making the
        // second view default clears the flag on the first.
        helper.dealDefaultViewCommonInfo(77L, 78L, 1L, secondId);
        assertEquals("0", Store.find("hsas_calschemeview", first).getString("isdefault"));
        assertEquals("1", Store.find("hsas_calschemeview", secondId).getString("isdefault"));

        // Sharing writes the view into hsas_calshareview under the same id, with its name,
        // calrulev and column entries, and flags the source view as shared.
        helper.setCalViewToShare(Store.copy(Store.find("hsas_calschemeview", secondId)), null);
        DynamicObject shared = Store.find("hsas_calshareview", secondId);
        assertEquals("视图2", shared.getString("name"));
        assertEquals("1", shared.getString("isshare"));
        assertEquals(78L, shared.getLong("calrulev"));
        assertEquals("company", shared.getDynamicObjectCollection("columnentryentity").get(0).getString("fieldkey"));
        assertEquals("1", Store.find("hsas_calschemeview", secondId).getString("isshare"));
        // A copynumber of 3 set on the shared record must survive a second share of the same view.
        DynamicObject copied = Store.copy(shared);
        copied.set("copynumber", 3);
        save(copied);
        helper.setCalViewToShare(Store.copy(Store.find("hsas_calschemeview", secondId)), null);
        assertEquals(3, Store.find("hsas_calshareview", secondId).getInt("copynumber"));

        // User 1 is not a superuser and holds one permission item on the scheme-view entity, which
        // the assertions show grants share but not default permission.
        DynamicObject user = obj("bos_user", "issuperuser", false);
        user.set("id", 1L);
        DynamicObject perm = user.getDynamicObjectCollection("permitementry").addNew();
        perm.set("entity", "hsas_calschemeview");
        perm.set("permitem", "0R2P7A34Q/HC");
        save(user);
        assertTrue(helper.checkSharePerm());
        assertFalse(helper.checkDefaultPerm());
    }

    @Test
    public void aCalRuleGetsItsSystemDefaultView() {
        // A history rule with bo 77 and two salary items; its views are found by calrule 77.
        DynamicObject rule = obj("hsas_calrulehis", "bo", 77L);
        rule.set("name", "规则A");
        rule.set("number", "R01");
        for (String number : new String[] {"JB.001", "JB.002"}) {
            rule.getDynamicObjectCollection("calruleitementry").addNew()
                .set("salaryitem", save(obj("hsbs_salaryitem", "number", number)));
        }
        save(rule);
        helper.saveCalRuleSysView(rule);
        // The second call adds another view instead of replacing the first. Numbers and names take
        // the rule's number or name with a counter suffix: _1, then _2.
        helper.saveCalRuleSysView(rule);

        DynamicObject[] views = BusinessDataServiceHelper.load("hsas_calschemeview", null,
            new QFilter[] {new QFilter("calrule", "=", 77L)}, "number");
        assertEquals(2, views.length);
        assertEquals("R01_1", views[0].getString("number"));
        assertEquals("规则A_2", views[1].getString("name"));
        DynamicObject sysView = views[0];
        assertEquals(rule.getPkValue(), sysView.get("calrulev"));
        assertEquals("1", sysView.getString("issysdefault"));
        assertEquals("计算规则产生", sysView.getString("description"));
        DynamicObjectCollection columns = sysView.getDynamicObjectCollection("columnentryentity");
        // The 33 columns are 30 fixed ones, then one per salary item (indexes 30 and 31), then
        // description last. The first fixed column, salaryfileNum, is frozen with sort priority
        // "5".
        assertEquals(33, columns.size());
        assertEquals("salaryfileNum", columns.get(0).getString("fieldkey"));
        assertEquals("档案编号", columns.get(0).getString("fieldname"));
        assertEquals(1, columns.get(0).getInt("isfreezecolumn"));
        assertEquals("5", columns.get(0).getString("sortpriority"));
        assertEquals("salaryitem", columns.get(30).getString("fieldkey"));
        assertEquals("JB.002", columns.get(31).getString("salaryitem.number"));
        assertEquals(grey.getPkValue(), columns.get(31).get("calcolor"));
        assertEquals("description", columns.get(32).getString("fieldkey"));

        // A main rule with no items takes calrulev from its vid. It gets only the 30 fixed columns
        // plus description, 31 in total.
        DynamicObject mainRule = obj("hsas_calrule", "vid", 79L);
        mainRule.set("name", "规则B");
        mainRule.set("number", "R02");
        save(mainRule);
        helper.saveCalRuleSysView(mainRule);
        DynamicObject mainView = BusinessDataServiceHelper.load("hsas_calschemeview", null,
            new QFilter[] {new QFilter("calrule", "=", mainRule.getPkValue())})[0];
        assertEquals(79L, mainView.getLong("calrulev"));
        assertEquals(31, mainView.getDynamicObjectCollection("columnentryentity").size());
    }

    private DynamicObject schemeView(String name, String isDefault) {
        DynamicObject schemeView = obj("hsas_calschemeview", "name", name);
        schemeView.set("number", name);
        schemeView.set("calrule", 77L);
        schemeView.set("calrulev", 78L);
        schemeView.set("owner", 1L);
        schemeView.set("isdefault", isDefault);
        return schemeView;
    }

    /**
     * Appends a displayed column whose seq is its 1-based position, with width 120, grey colour
     * and a fieldkey equal to its name.
     */
    private void column(String name, boolean frozen, String sort, String priority) {
        DynamicObjectCollection rows = rows();
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        row.set("fieldname", name);
        row.set("color", "■");
        row.set("isfreezecolumn", frozen);
        row.set("columnwidth", 120);
        row.set("sort", sort);
        row.set("sortpriority", priority);
        row.set("isdisplay", true);
        row.set("fieldkey", name);
        row.set("calcolor", grey);
    }

    private DynamicObjectCollection rows() {
        return view.getModel().getEntryEntity("columnentryentity");
    }

    private List<String> fieldNames() {
        return field("fieldname");
    }

    private List<String> field(String name) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : rows()) {
            values.add(row.getString(name));
        }
        return values;
    }

    private IClientViewProxy proxy() {
        return view.getService(IClientViewProxy.class);
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static DynamicObject obj(String entity, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(field, value);
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
