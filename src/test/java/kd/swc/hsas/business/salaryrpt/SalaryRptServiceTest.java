/*
 * Tests SalaryRptService across the salary report pages: display settings cached per user and
 * report type, the salary-item picker limited by org permission, the field catalog and first tree
 * nodes, tree search, editing a scheme's column entry, and saving, copying, sharing and deleting
 * display schemes. schemeView builds the scheme page: a tree control, an entry grid named
 * entryentity and a serialized node map under "tree" in the page cache. addColumn turns the nodes
 * checked with check into rows using that map. Move, sort, freeze and remove all act on row
 * indexes, so each step's assertions depend on the row order left by the step before. Users are
 * switched through RequestContext, which decides whose schemes and settings are read.
 */
package kd.swc.hsas.business.salaryrpt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;
import kd.swc.hsas.business.salaryrpt.entity.QueryColumnEntity;

public class SalaryRptServiceTest {
    /**
     * Display-scheme entity and the detail report form id; hsas_salarysumrpt is used inline for
     * the summary report.
     */
    private static final String SCHM = "hsas_salaryrptdisplayschm";
    private static final String DETAIL = "hsas_salarydetailrpt";

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void displaySettingIsCachedPerUserFromDefaultsOrTheStoreAndUpdated() {
        SalaryRptService service = new SalaryRptService();
        FormView view = new FormView(DETAIL);
        // With nothing stored, report type 0 defaults to sumtype 2; buildReportForm keeps only
        // reporttype and sumtype.
        assertEquals(map("reporttype", 0, "sumtype", 2), service.buildReportForm(service.getDisplaySetting(view, 0)));
        // The second read comes from the cache made by the first and carries isshowtotal TRUE as
        // well.
        Map<String, Object> cached = service.getDisplaySetting(view, 0);
        assertEquals(2, cached.get("sumtype"));
        assertEquals(Boolean.TRUE, cached.get("isshowtotal"));
        service.updateDisplaySettingCache(view, 0, 3, false);
        Map<String, Object> changed = service.getDisplaySetting(view, 0);
        assertEquals(Boolean.FALSE, changed.get("isshowtotal"));
        assertEquals(map("reporttype", 0, "sumtype", 3), service.buildReportForm(changed));
        // An empty setting map builds sumtype 1, not the 2 that getDisplaySetting defaults to.
        assertEquals(map("reporttype", 0, "sumtype", 1), service.buildReportForm(new HashMap<>()));

        // A stored setting for user 1 and report type 1 with sumtype 4 is read for type 1 and is
        // then also returned from the cache.
        DynamicObject saved = obj("hsas_salaryrptdisset", "operateuser", 1L, "reporttype", 1, "sumtype", 4,
            "isshowtotal", false);
        SaveServiceHelper.save(new DynamicObject[] {saved});
        assertEquals(4, service.getDisplaySetting(view, 1).get("sumtype"));
        assertEquals(4, service.getDisplaySettingCache(view, 1).get("sumtype"));
    }

    @Test
    public void salaryItemPickerKeepsTheItemsOfPermittedOrgs() {
        // User 1 is not a super user; its only department entry is org 10.
        user(1L, false, 10L);
        long num = save(obj("hsbs_datatype", "name", "数值", "storagetype", "num", "showtype", "num"));
        long text = save(obj("hsbs_datatype", "name", "文本", "storagetype", "text", "showtype", "text"));
        long type = save(obj("hsbs_salaryitemtype", "name", "应发", "number", "01"));
        // SI02 is saved before SI01, but the picker returns SI01 then SI02, which follows index
        // order and not save order.
        item("SI02", 2, num, type, 10L, "1");
        item("SI01", 1, num, type, 10L, "0");
        // SI03 (org 20), SI04 (text type) and SI05 (enable "2") are all left out; SI01 with enable
        // "0" is kept.
        item("SI03", 3, num, type, 20L, "1");
        item("SI04", 4, text, type, 10L, "1");
        item("SI05", 5, num, type, 10L, "2");
        FormView view = new FormView(DETAIL);
        DataSet items = SalaryRptService.getSalaryItem(view, Arrays.asList("num"), DETAIL);
        List<String> numbers = new ArrayList<>();
        for (Row row : items) {
            numbers.add(row.getString("number"));
            assertEquals("应发", row.getString("salaryitemtypename"));
            assertEquals(10L, (long) row.getLong("createorgid"));
        }
        assertEquals(Arrays.asList("SI01", "SI02"), numbers);
        // The permission outcome is also left in the page cache: no all-org permission, and the
        // permitted org ids as "[10]".
        assertEquals("false", view.getPageCache().get("hasAllOrgPerm"));
        assertEquals("[10]", view.getPageCache().get("HasPermOrgs"));
    }

    @Test
    public void salaryItemPickerForAllOrgsOrNone() {
        long num = save(obj("hsbs_datatype", "storagetype", "num"));
        item("SI01", 1, num, 0L, 10L, "1");
        item("SI02", 2, num, 0L, 20L, "1");
        // A super user sees items of both orgs 10 and 20; a non-super user with no department rows
        // sees none.
        user(1L, true);
        assertEquals(2, count(SalaryRptService.getSalaryItem(new FormView(DETAIL), Arrays.asList("num"), DETAIL)));
        user(1L, false);
        assertEquals(0, count(SalaryRptService.getSalaryItem(new FormView(DETAIL), Arrays.asList("num"), DETAIL)));
    }

    @Test
    public void fieldCatalogAndFirstTreeNodes() {
        // Tree id hsas_person.name maps to query alias personv.name, left-aligned, width 120, and
        // counts as a dimension ("1").
        QueryColumnEntity name = SalaryRptService.getSelectFieldAtt("hsas_person.name");
        assertEquals("personv.name", name.getFieldAlias());
        assertEquals("left", name.getAlignment());
        assertEquals(120, name.getColumnWidth());
        assertEquals("1", name.getIsDimension());
        // personnum is looked up by alias and is a non-dimension integer column.
        QueryColumnEntity personNum = SalaryRptService.getFieldAliasAtt("personnum");
        assertEquals("0", personNum.getIsDimension());
        assertEquals("integer", personNum.getFieldType());
        assertEquals("salaryfile", SalaryRptService.getRelationMap().get("hsas_empposorgrelentry"));
        assertEquals("caltable", SalaryRptService.getRelationMap().get("hsas_calpayrolltask"));
        // First-level nodes are keyed by alias; salaryperson has entity number "1" and salaryfile
        // is named 发薪档案.
        Map<String, QueryEntityTreeNode> nodes = SalaryRptService.buildQueryEntityFirstTreeNode();
        assertEquals("1", nodes.get("salaryperson").getEntityNumber());
        assertEquals("发薪档案", nodes.get("salaryfile").getEntityName());
        assertEquals("caltable", nodes.get("caltable").getEntityAlias());
    }

    @Test
    public void searchTreeNodeStepsThroughTheMatches() {
        FormView view = new FormView(SCHM);
        TreeView tree = new TreeView("treeviewap");
        view.addControl(tree);
        // Two of the three children contain the search text: n1 (部门编码) and n3 (部门).
        TreeNode root = new TreeNode("", "hsas_empposorgrel", "档案内任职信息");
        root.setChildren(Arrays.asList(new TreeNode("hsas_empposorgrel", "n1", "部门编码"),
            new TreeNode("hsas_empposorgrel", "n2", "岗位"), new TreeNode("hsas_empposorgrel", "n3", "部门")));
        // The search reads its tree from the "rootnode" page-cache entry, so the list is
        // serialized there first.
        view.getPageCache().put("rootnode", SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(root))));

        // Each call with the same text moves focus to the next match: n1, then n3, which is also
        // checked; clicks record each as parent/id.
        SalaryRptService.searchTreeNode("部门", view, true);
        assertEquals("n1", tree.focusedNode.getId());
        SalaryRptService.searchTreeNode("部门", view, true);
        assertEquals("n3", tree.focusedNode.getId());
        assertEquals(Arrays.asList("n3"), tree.getTreeState().getCheckedNodeIds());
        assertEquals(Arrays.asList("hsas_empposorgrel/n1", "hsas_empposorgrel/n3"), tree.clicks);
        // A third call has no further match and only tips that the search is done; a text with no
        // match at all gives the not-found tip as the second message.
        SalaryRptService.searchTreeNode("部门", view, true);
        assertEquals(Arrays.asList("tip: 已完成搜索。"), view.messages);
        SalaryRptService.searchTreeNode("职级", view, true);
        assertEquals("tip: 已完成搜索,没有找到搜索项。", view.messages.get(1));
    }

    @Test
    public void editsTheColumnListOfAScheme() {
        FormView view = schemeView(DETAIL);
        TreeView tree = view.getControl("treeviewap");
        // Checks the group node, two of its fields and one salary item.
        check(tree, "hsas_person", "hsas_person.empnumber", "hsas_person.name", "item_1001");
        SalaryRptService.addColumn(view);
        // Two adds still give three rows: the group node makes no row, and the second add adds no
        // duplicates.
        SalaryRptService.addColumn(view);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(Arrays.asList("hsas_person.empnumber", "hsas_person.name", "item_1001"), column(rows, "fieldvalue"));
        // Person fields take alias and group from the field catalog; the item takes its type
        // "amount" from the node data and uses its id as alias.
        assertEquals("personv.name", rows.get(1).getString("fieldalias"));
        assertEquals("hsas_person", rows.get(1).getString("fieldgroup"));
        assertEquals("amount", rows.get(2).getString("fieldtype"));
        assertEquals(120, rows.get(2).getInt("columnwidth"));
        assertEquals("item_1001", rows.get(2).getString("fieldalias"));

        // Moves the row at index 2 (基本工资) to row number 1, the top; the grid selection follows it
        // to index 0.
        SalaryRptService.moveToSpecLocation(map("rownumber", 1), 2, view);
        assertEquals(Arrays.asList("基本工资", "人员编号", "姓名"), column(rows, "fieldname"));
        assertArrayEquals(new int[] {0}, view.<EntryGrid>getControl("entryentity").getSelectRows());

        // After the move, index 2 is 姓名; its stale sort 1 is later cleared.
        rows.get(2).set("sort", 1);
        DynamicObject sortRow = new DynamicObject(rows.getDynamicObjectType());
        sortRow.set("fieldvalue", "item_1001");
        sortRow.set("sort", 1);
        sortRow.set("sorttype", 2);
        DynamicObjectCollection sorted = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        sorted.add(sortRow);
        // Only item_1001 is in the passed sort list, so it takes sort 1 and sorttype 2 and every
        // other row's sort is reset to 0, giving [1, 0, 0].
        SalaryRptService.setSortColumn(map("sortColumnEntryEntity", sorted), view);
        assertEquals(Arrays.asList(1, 0, 0), column(rows, "sort"));
        assertEquals(2, rows.get(0).getInt("sorttype"));

        // Freezing at 2 freezes indexes 0 and 1 and records secondaryheader#2 as disabled.
        SalaryRptService.freeze(rows, 2, view);
        assertEquals(Arrays.asList(true, true, false), column(rows, "freeze"));
        assertEquals(Boolean.FALSE, view.enabled.get("secondaryheader#2"));
        // Unfreezing at 1 clears index 1 onwards and keeps index 0 frozen.
        SalaryRptService.unFreeze(rows, 1, view);
        assertEquals(Arrays.asList(true, false, false), column(rows, "freeze"));

        // With row 0 selected, searching 姓名 moves the selection to its row, index 2.
        view.getService(IClientViewProxy.class).getEntryState("entryentity").setSelectedRows(new int[] {0});
        SalaryRptService.searchFieldName("姓名", view);
        assertArrayEquals(new int[] {2}, view.<EntryGrid>getControl("entryentity").getSelectRows());
        rows.get(2).set("sort", 2);
        view.<EntryGrid>getControl("entryentity").selectRows(0, true);
        // Sorts were [1, 0, 2]; removing the selected row 0 drops its sort 1, and the rest are
        // renumbered to [0, 1] so no gap is left.
        SalaryRptService.removeColumn(view);
        assertEquals(Arrays.asList("人员编号", "姓名"), column(rows, "fieldname"));
        assertEquals(Arrays.asList(0, 1), column(rows, "sort"));
    }

    @Test
    public void protectedColumnsStayAndASumReportTakesTenDimensions() {
        FormView view = schemeView(DETAIL);
        check(view.getControl("treeviewap"), "hsas_person.name", "item_1001");
        SalaryRptService.addColumn(view);
        view.<EntryGrid>getControl("entryentity").selectRows(0, true);
        // Row 0 is 姓名, which may not be removed: a tip is shown and both rows stay.
        SalaryRptService.removeColumn(view);
        assertEquals("tip: 姓名行不能移除。", view.messages.get(0));
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());

        FormView sum = schemeView("hsas_salarysumrpt");
        IDataModel model = sum.getModel();
        // Nine dimension rows are preset, so the summary report has room for one more.
        for (int i = 0; i < 9; i++) {
            model.setValue("isdimension", "1", model.createNewEntryRow("entryentity"));
        }
        check(sum.getControl("treeviewap"), "item_1001", "hsas_person.name");
        // The item is added first as non-dimension row 9 ("0"), and 姓名 becomes the tenth
        // dimension; 11 rows in all.
        SalaryRptService.addColumn(sum);
        assertEquals(11, model.getEntryEntity("entryentity").size());
        assertEquals("0", model.getValue("isdimension", 9));
        check(sum.getControl("treeviewap"), "hsas_person.empnumber");
        // A further person field would be an eleventh dimension and is refused with the
        // ten-dimension tip, so the row count stays 11.
        SalaryRptService.addColumn(sum);
        assertEquals("tip: 最多存在10个汇总维度。", sum.messages.get(0));
        assertEquals(11, model.getEntryEntity("entryentity").size());
    }

    @Test
    public void freezeIsRefusedOverASecondaryHeader() {
        FormView view = schemeView(DETAIL);
        check(view.getControl("treeviewap"), "hsas_person.empnumber", "hsas_person.name", "item_1001");
        SalaryRptService.addColumn(view);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Index 1 (row 2) gets a secondary header, and index 2 is preset frozen.
        rows.get(1).set("secondaryheader", "基本信息");
        rows.get(2).set("freeze", true);
        // Freezing over row 2 is refused with a tip naming that row, and all freeze flags end up
        // false, including index 2's preset true.
        SalaryRptService.freeze(rows, 2, view);
        assertEquals("tip: 第2行的二级表头列设置了值，无法冻结。", view.messages.get(0));
        assertEquals(Arrays.asList(false, false, false), column(rows, "freeze"));
    }

    @Test
    public void savesCopiesQueriesAndDeletesDisplaySchemes() {
        // The created scheme has no columns; fields are added to a loaded copy and saved, and
        // renaming keeps both entry rows.
        DynamicObject schemeA = SalaryRptService.addDisplayScheme(DETAIL, map("name", "方案A", "schemedesc", "说明"));
        long idA = (Long) schemeA.getPkValue();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(idA, SCHM);
        addField(stored, "hsas_person.name", "姓名");
        addField(stored, "item_1001", "基本工资");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        SalaryRptService.updateDisplayScheme(String.valueOf(idA), map("name", "方案A1", "schemedesc", "说明1"));
        assertEquals("方案A1", Store.find(SCHM, idA).getString("name"));
        assertEquals(2, Store.find(SCHM, idA).getDynamicObjectCollection("entryentity").size());

        RequestContext.get().setUserId("2");
        // As user 2, the copy takes the new name, creator 2, and the entries in order with seq 1
        // and 2 and new entry pks.
        DynamicObject copy = SalaryRptService.copyDisplayScheme(DETAIL, String.valueOf(idA), map("name", "方案B"));
        DynamicObject storedCopy = Store.find(SCHM, copy.getPkValue());
        assertEquals("方案B", storedCopy.getString("name"));
        assertEquals("2", storedCopy.getDynamicObject("creator").getString("id"));
        DynamicObjectCollection copied = storedCopy.getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList("姓名", "基本工资"), column(copied, "fieldname"));
        assertEquals(Arrays.asList(1, 2), column(copied, "seq"));
        assertFalse(copied.get(0).getPkValue().equals(stored.getDynamicObjectCollection("entryentity").get(0).getPkValue()));
        // The overload copying by id into hsas_salarysumrpt keeps the source name.
        DynamicObject again = SalaryRptService.copyDisplayScheme(copy.getLong("id"), "hsas_salarysumrpt");
        assertEquals("方案B", Store.find(SCHM, again.getPkValue()).getString("name"));

        long defaultId = (Long) SalaryRptService.addDisplayScheme(DETAIL, map("name", "方案C")).getPkValue();
        // Two schemes are flagged default directly in the store; cancelOtherDefaultScheme clears
        // every flag but defaultId's, which queryDefaultScheme then returns.
        Store.find(SCHM, defaultId).set("defaultscheme", true);
        Store.find(SCHM, copy.getPkValue()).set("defaultscheme", true);
        SalaryRptService.cancelOtherDefaultScheme(DETAIL, defaultId);
        assertFalse(Store.find(SCHM, copy.getPkValue()).getBoolean("defaultscheme"));
        assertEquals(defaultId, SalaryRptService.queryDefaultScheme(DETAIL).getLong("id"));
        // User 2's personal detail schemes are the default one then the copy; scheme A (user 1)
        // and the summary copy are not listed.
        DynamicObject[] personal = SalaryRptService.queryPersonalScheme(DETAIL);
        assertEquals(Arrays.asList(defaultId, copy.getLong("id")),
            Arrays.asList(personal[0].getLong("id"), personal[1].getLong("id")));
        assertTrue(SalaryRptService.querySalaryDetailRptScheme(defaultId).getBoolean("defaultscheme"));
        // Deleting removes the scheme row from the store.
        SalaryRptService.deleteSalaryDetailRptScheme(defaultId);
        assertNull(Store.find(SCHM, defaultId));
    }

    @Test
    public void importsASharedSchemeUnlessTheNameIsTaken() {
        // User 2 creates and shares a scheme with one column; selecting it from user 2's own page
        // returns that same scheme without copying.
        RequestContext.get().setUserId("2");
        DynamicObject shared = SalaryRptService.addDisplayScheme(DETAIL, map("name", "共享方案"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(shared.getPkValue(), SCHM);
        stored.set("sharescheme", true);
        addField(stored, "hsas_person.name", "姓名");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(shared.getPkValue()));
        FormView own = schemeView(DETAIL);
        assertEquals(shared.getPkValue(), SalaryRptService.setShareSchemeAfterSelectedOne(selected, own).getPkValue());

        RequestContext.get().setUserId("1");
        FormView view = schemeView("hsas_salarysumrpt");
        // As user 1 on the summary page, importing makes a copy with the same name, the page's
        // report form id, sharing off and the one column.
        DynamicObject imported = SalaryRptService.setShareSchemeAfterSelectedOne(selected, view);
        DynamicObject copy = Store.find(SCHM, imported.getPkValue());
        assertEquals("共享方案", copy.getString("name"));
        assertEquals("hsas_salarysumrpt", copy.getString("reportformid"));
        assertFalse(copy.getBoolean("sharescheme"));
        assertEquals(1, copy.getDynamicObjectCollection("entryentity").size());

        // A cached scheme node with the same name blocks the import: null is returned, the id
        // waits in the page cache and a confirm with the name-exists callback is registered.
        view.getPageCache().put("schmNodes", SerializationUtils.serializeToBase64(
            new ArrayList<>(Arrays.asList(new TreeNode("", "1", "共享方案")))));
        assertNull(SalaryRptService.setShareSchemeAfterSelectedOne(selected, view));
        assertEquals(String.valueOf(shared.getPkValue()), view.getPageCache().get("waitImportSchmId"));
        assertEquals("importShareSchemeCheckNameExists", view.confirmListeners.get(0).getCallBackId());
    }

    @Test
    public void dateFormatIsTheUsersFormat() {
        // Date format comes from the user's stored dateformat, read through getUserFormat with
        // user id 1L.
        save(obj("bos_user", "id", 1L, "dateformat", "yyyy/MM/dd"));
        assertEquals("yyyy/MM/dd", SalaryRptService.getDateFormat().getDateFormat().getFormat());
        assertEquals(1L, ServiceCalls.calls("getUserFormat").get(0).args[0]);
    }

    /**
     * Scheme page for the given report form, pk 1; addColumn resolves checked ids through the node
     * map cached under "tree".
     */
    private static FormView schemeView(String reportFormId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(1L);
        parameter.setCustomParam("reportformid", reportFormId);
        FormView view = new FormView(SCHM, parameter);
        view.addControl(new TreeView("treeviewap"));
        view.addControl(new EntryGrid("entryentity"));
        Map<String, TreeNode> nodes = new HashMap<>();
        TreeNode person = new TreeNode("", "hsas_person", "计薪人员基本信息");
        List<TreeNode> children = new ArrayList<>();
        children.add(new TreeNode("hsas_person", "hsas_person.empnumber", "人员编号"));
        children.add(new TreeNode("hsas_person", "hsas_person.name", "姓名"));
        person.setChildren(children);
        nodes.put(person.getId(), person);
        for (TreeNode child : children) {
            nodes.put(child.getId(), child);
        }
        // The item node's data "amount" becomes the row's fieldtype.
        TreeNode item = new TreeNode("item", "item_1001", "基本工资");
        item.setData("amount");
        nodes.put(item.getId(), item);
        view.getPageCache().put("tree", SerializationUtils.serializeToBase64(nodes));
        return view;
    }

    /**
     * Unchecks everything and then checks the given ids; the nodes carry only ids, and names such
     * as 姓名 in the rows come from the cached map.
     */
    private static void check(TreeView tree, String... ids) {
        tree.uncheckNodes(tree.getTreeState().getCheckedNodeIds());
        for (String id : ids) {
            tree.checkNode(new TreeNode("", id, id));
        }
    }

    /**
     * Appends an entry row directly to a loaded scheme, outside the page.
     */
    private static void addField(DynamicObject scheme, String value, String name) {
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("fieldvalue", value);
        row.set("fieldname", name);
    }

    /**
     * freeze is read as boolean and sort or seq as int so the lists compare equal to Boolean and
     * Integer literals; other fields are read as stored.
     */
    private static List<Object> column(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add("freeze".equals(field) ? (Object) row.getBoolean(field)
                : "sort".equals(field) || "seq".equals(field) ? (Object) row.getInt(field) : row.get(field));
        }
        return values;
    }

    /**
     * Data type and item type are linked as stored objects; org is the createorg that permission
     * filtering checks.
     */
    private static void item(String number, int index, long dataType, long itemType, long org, String enable) {
        save(obj("hsbs_salaryitem", "number", number, "name", number, "index", index, "enable", enable,
            "datatype", Store.find("hsbs_datatype", dataType), "salaryitemtype",
            Store.find("hsbs_salaryitemtype", itemType), "createorg", org));
    }

    /**
     * Each org becomes a dpt in a new entryentity row of the user.
     */
    private static void user(long id, boolean superUser, long... orgs) {
        DynamicObject user = obj("bos_user", "id", id, "issuperuser", superUser);
        for (long org : orgs) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", org);
        }
        save(user);
    }

    private static int count(DataSet dataSet) {
        int n = 0;
        for (Row ignored : dataSet) {
            n++;
        }
        return n;
    }

    /**
     * Created through BusinessDataServiceHelper without an id; save supplies the pk.
     */
    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Returns the pk assigned on save, cast to Long.
     */
    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    /**
     * Keeps key order; Map equality in the asserts does not depend on it.
     */
    private static Map<String, Object> map(Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            map.put((String) values[i], values[i + 1]);
        }
        return map;
    }
}
