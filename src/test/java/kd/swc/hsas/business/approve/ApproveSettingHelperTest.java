/*
 * Tests ApproveSettingHelper against a FormView of the approval template form. The view records
 * what the helper did: control visibility, messages, confirm listeners, page cache entries, entry
 * rows, sent actions and tree state. The assertions read those records back. Each test gets a
 * fresh view from setUp, holding the three page containers and the scheme tree the helper looks up
 * by key. Static helpers at the end save records, add overview, scheme and rule rows, build
 * serialized filter conditions and flatten the preview cards into "description=figure" strings.
 */
package kd.swc.hsas.business.approve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.ListDataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsas.common.dto.ApproveSettingDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class ApproveSettingHelperTest {
    /**
     * Recreated before every test, so visibility, messages and entries do not carry over between
     * tests.
     */
    private FormView view;
    /**
     * Registered in the view under schemetreeviewap; buildLeftTree and addShowColumn work on it
     * through the view.
     */
    private TreeView schemeTree;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        view = new FormView("hsas_approvebilltpl");
        // These containers are added because the tests read the helper's calls on them, such as
        // the collapse state of pageone.
        for (String key : new String[] {"pageone", "pagetwo", "viewsetflex"}) {
            view.addControl(new Container(key));
        }
        schemeTree = new TreeView("schemetreeviewap");
        view.addControl(schemeTree);
    }

    // A1 页面向导、工具栏
    @Test
    public void wizardShowsOnePageAtATimeThenAllPagesForEditing() {
        // The init toolbar hides tbmain and shows tbmainop, and the wizard shows one page at a
        // time. Moving to page three hides page one again and hides ruletitle as well.
        ApproveSettingHelper.showInitToolbar(view);
        ApproveSettingHelper.showPageOne(view);
        assertEquals(Boolean.FALSE, view.visible.get("tbmain"));
        assertEquals(Boolean.TRUE, view.visible.get("tbmainop"));
        assertEquals(Boolean.TRUE, view.visible.get("pageone"));
        assertEquals(Boolean.FALSE, view.visible.get("pagetwo"));
        ApproveSettingHelper.showPageThree(view);
        assertEquals(Boolean.TRUE, view.visible.get("pagethree"));
        assertEquals(Boolean.FALSE, view.visible.get("pageone"));
        assertEquals(Boolean.FALSE, view.visible.get("ruletitle"));

        // Edit mode shows every page and the main toolbar at once and hides the wizard parts. Page
        // one is collapsible but left expanded, the preview tab flag is cached as the string
        // "true", and the view records a single save operation.
        ApproveSettingHelper.showEditView(view);
        for (String page : new String[] {"pageone", "pagetwo", "pagethree", "pagefour", "carddesc", "ruletitle",
            "tbmain", "creator"}) {
            assertEquals(page, Boolean.TRUE, view.visible.get(page));
        }
        for (String hidden : new String[] {"wizardap", "flexpanelap_show", "tbmainop", "abstractflex"}) {
            assertEquals(hidden, Boolean.FALSE, view.visible.get(hidden));
        }
        Container pageOne = view.getControl("pageone");
        assertTrue(pageOne.isCollapseable());
        assertFalse(pageOne.isCollapse());
        assertEquals("true", view.getPageCache().get("isShowPreviewTab"));
        assertEquals(Collections.singletonList("save"), view.operations);
    }

    // A1 查看工具栏与表头卡片
    @Test
    public void viewToolbarFillsTheHeaderCard() {
        // createtime carries 09:30, but the header card must show only the date. An enable value
        // of "1" shows lab_enable, and issharescheme false hides lab_share.
        DynamicObject tpl = view.getModel().getDataEntity();
        tpl.set("name", "月度薪资审批单");
        tpl.set("number", "TPL-001");
        tpl.set("createtime", Timestamp.valueOf("2026-11-05 09:30:00"));
        tpl.set("enable", "1");
        tpl.set("issharescheme", Boolean.FALSE);

        ApproveSettingHelper.showViewToolbar(view);

        assertEquals(Boolean.TRUE, view.visible.get("toolbarap"));
        assertEquals(Boolean.FALSE, view.visible.get("operationcolumnap"));
        assertEquals(Boolean.TRUE, view.visible.get("abstractflex"));
        assertEquals("月度薪资审批单", view.getModel().getValue("lab_name"));
        assertEquals("TPL-001", view.getModel().getValue("lab_number"));
        assertEquals("2026-11-05", view.getModel().getValue("lab_createtime"));
        assertEquals(Boolean.TRUE, view.visible.get("lab_enable"));
        assertEquals(Boolean.FALSE, view.visible.get("lab_share"));

        // On the history form only abstractflex is hidden. toolbarap is never touched (null) and
        // no header label is filled.
        FormView his = new FormView("hsas_approvebilltplhis");
        ApproveSettingHelper.showViewToolbar(his);
        assertEquals(Boolean.FALSE, his.visible.get("abstractflex"));
        assertNull(his.visible.get("toolbarap"));
        assertNull(his.getModel().getValue("lab_name"));
    }

    // A1 退出确认与字段提示
    @Test
    public void leavingAnUnfinishedTemplateAsksForConfirmation() {
        // An empty anonymous plugin is enough; the test only checks that the confirm listener is
        // bound to it with the continue_close callback id.
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        ApproveSettingHelper.showChangeForm(view, plugin);
        assertEquals("continue_close", view.confirmListeners.get(0).getCallBackId());
        assertEquals(plugin, view.confirmListeners.get(0).getPlugin());
        assertTrue(view.messages.get(0).startsWith("confirm: 检测到您尚未维护完成审批单模板信息"));

        // A failed check carries the message and field key, while a successful one carries no tip
        // text even when a message is passed in.
        FieldTip tip = ApproveSettingHelper.showValidateTip(false, "名称已存在", "name");
        assertFalse(tip.isSuccess());
        assertEquals("name", tip.getFieldKey());
        assertEquals("名称已存在", tip.getTip());
        assertNull(ApproveSettingHelper.showValidateTip(true, "名称已存在", "name").getTip());
    }

    // A2 概览项
    @Test
    public void overviewItemsGetTheirDefaultRowsAndSalaryItemNames() {
        // The third item has enable "0", and the map must leave it out. An item with no data type
        // gets the text prefix, so the value reads like "text-item_" plus its id.
        long gross = salaryItem("应发工资", "amount", "1");
        long days = salaryItem("出勤天数", null, "1");
        salaryItem("停用项目", "amount", "0");

        Map<String, String> fieldMap = ApproveSettingHelper.setFieldMap();
        assertEquals("amount-item_" + gross, fieldMap.get("应发工资"));
        assertEquals("text-item_" + days, fieldMap.get("出勤天数"));
        assertFalse(fieldMap.containsKey("停用项目"));
        assertEquals("text-other_personv.empnumber", fieldMap.get("人员编号"));

        // The default settings give four overview rows. The first counts personv.empnumber and the
        // fourth is an enabled amount row with value type "2".
        ApproveSettingDTO dto = new ApproveSettingDTO();
        ApproveSettingHelper.setDefaultApproveSettingView(dto);
        ApproveSettingHelper.setDataFromObject((AbstractFormDataModel) view.getModel(), dto);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("overviewentryentity");
        assertEquals(4, rows.size());
        assertEquals("总人数", rows.get(0).getString("displayname"));
        assertEquals("personv.empnumber", rows.get(0).getString("selectfield"));
        assertEquals("salaryfilev.number", rows.get(1).getString("selectfield"));
        assertEquals("2", rows.get(3).getString("valuetype"));
        assertEquals("amount", rows.get(3).getString("fieldtype"));
        assertEquals(Boolean.TRUE, rows.get(3).get("isenable"));

        // Adds one row for a salary item and one scheme that refers to report "1", to check how
        // showDetail resolves both kinds of reference.
        DynamicObject itemRow = rows.addNew();
        itemRow.set("selectfield", "item_" + gross);
        DynamicObject scheme = view.getModel().getEntryEntity("schemeentryentity").addNew();
        scheme.set("id", 11L);
        scheme.set("schemename", "部门审批");
        scheme.set("referreport", "1");
        scheme.set("reportscheme", save("hsas_salaryrptdisplayschm", "name", "部门明细方案"));

        // showDetail turns each selectfield into a display name: personv.empnumber becomes 人员编号
        // and item_<id> becomes the item's name. It caches the item names under fieldValueMap,
        // names the report and report scheme, adds the scheme to the tree and hides the wizard.
        ApproveSettingHelper.showDetail(view, new ArrayList<>());

        assertEquals("人员编号", rows.get(0).getString("fieldvalue"));
        assertEquals("净薪资", rows.get(3).getString("fieldvalue"));
        assertEquals("应发工资", itemRow.getString("fieldvalue"));
        Map<?, ?> cached = new SWCPageCache(view).get("fieldValueMap", Map.class);
        assertEquals("应发工资", cached.get("item_" + gross));
        assertEquals("薪资明细表", scheme.getString("referreportname"));
        assertEquals("部门明细方案", scheme.getString("reportschemename"));
        assertEquals("部门审批", schemeTree.getNodes().get(0).getText());
        assertEquals(Boolean.FALSE, view.visible.get("wizardap"));
    }

    // A3 预览卡片
    @Test
    public void previewCardsShowPlaceholdersFourToALine() {
        // The preview has no data, so fixed sample figures stand in: 8,888 for int, ￥88,888.88 for
        // amount and 8,888.88 for decimal. The disabled fourth row is skipped and a blank card
        // fills the line of four.
        DynamicObjectCollection rows = view.getModel().getEntryEntity("overviewentryentity");
        overviewRow(rows, "1", "总人数", "1", "int", true);
        overviewRow(rows, "1", "总薪资合计", "2", "amount", true);
        overviewRow(rows, "2", "出勤天数", "2", "decimal", true);
        overviewRow(rows, "1", "净薪资合计", "2", "amount", false);

        ApproveSettingHelper.setPreviewText(view, rows);

        assertEquals(Arrays.asList("总人数=8,888", "总薪资合计=￥88,888.88", "出勤天数=8,888.88", "blank"),
            figures(view));
    }

    // A3 概览卡片：合计取自数据集，金额按币别精度，薪酬项目按其精度
    @Test
    public void overviewCardsShowTheBillTotalsInTheTaskCurrency() {
        // The item's data precision has scale 1, so 21.75 shows as 21.8. The task currency has
        // amtprecision 2, so 123456.789 shows as $123456.79, with no thousands separators, unlike
        // the preview.
        long itemId = salaryItem("出勤天数", "decimal", "1");
        save("hsbs_salaryitem", "id", itemId, "dataprecision", save("hsbs_dataprecision", "scale", 1));
        FormView bill = billView();
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("overviewentryentity");
        overviewRow(rows, "1", "总人数", "1", "int", true);
        overviewRow(rows, "1", "总薪资合计", "2", "amount", true);
        overviewRow(rows, "2", "出勤天数", "2", "decimal", true);
        overviewRow(rows, "1", "净薪资合计", "2", "amount", false);
        Map<String, String> selectFields = new HashMap<>();
        selectFields.put("总人数", "personv.empnumber");
        selectFields.put("总薪资合计", "totalsalary");
        selectFields.put("出勤天数", "item_" + itemId);
        // The select field totalsalary is paired with the dataset column sys_totalsalary, and the
        // count row takes the value 12 from its own column.
        ListDataSet dataSet = new ListDataSet(new String[] {"personv.empnumber", "sys_totalsalary", "item_" + itemId},
            Collections.singletonList(new Object[] {12L, new BigDecimal("123456.789"), new BigDecimal("21.75")}));

        ApproveSettingHelper.setOverViewText(bill, rows, dataSet, selectFields);

        assertEquals(Arrays.asList("总人数=12", "总薪资合计=$123456.79", "出勤天数=21.8", "blank"), figures(bill));
        assertEquals(Boolean.FALSE, bill.visible.get("overviewshow"));
        // The task currency is kept in the page cache as a Base64-serialized object under
        // calcurrency.
        DynamicObject currency = SerializationUtils.deSerializeFromBase64(bill.getPageCache().get("calcurrency"));
        assertEquals("$", currency.getString("sign"));
    }

    @Test
    public void overviewCardsShowZerosForAnEmptyBillAndOneLineWhenAsked() {
        FormView bill = billView();
        bill.getPageCache().put("showOneLine", "true");
        DynamicObjectCollection rows = bill.getModel().getEntryEntity("overviewentryentity");
        overviewRow(rows, "1", "总人数", "1", "int", true);
        for (String name : new String[] {"总薪资合计", "净薪资合计", "实发合计", "扣款合计"}) {
            overviewRow(rows, "1", name, "2", "amount", true);
        }
        Map<String, String> selectFields = new HashMap<>();
        selectFields.put("总人数", "personv.empnumber");
        ListDataSet empty = new ListDataSet(new String[] {"personv.empnumber"}, new ArrayList<>());

        ApproveSettingHelper.setOverViewText(bill, rows, empty, selectFields);

        assertEquals(Arrays.asList("总人数=0", "总薪资合计=$0.00", "净薪资合计=$0.00", "实发合计=$0.00",
            "blank", "blank", "blank"), figures(bill));
        assertEquals(Boolean.TRUE, bill.visible.get("overviewshow"));
    }

    // A4 方案树与默认审批规则
    @Test
    public void checkedSchemesBecomeDefaultRuleRows() {
        // Three schemes, but only scheme 12 has a default rule row, so after buildLeftTree only
        // node "12" is checked.
        DynamicObjectCollection schemes = view.getModel().getEntryEntity("schemeentryentity");
        scheme(schemes, 11L, "部门审批");
        scheme(schemes, 12L, "财务审批");
        scheme(schemes, 13L, "总经理审批");
        DynamicObjectCollection defaults = view.getModel().getEntryEntity("defaultruleentity");
        defaultRow(defaults, 12L, "财务审批");
        List<TreeNode> nodes = new ArrayList<>();

        ApproveSettingHelper.buildLeftTree(view, nodes);
        assertEquals(3, schemeTree.getNodes().size());
        assertEquals(Collections.singletonList("12"), schemeTree.getTreeState().getCheckedNodeIds());

        // nodes.get(2) is scheme 13. Checking it and calling addShowColumn appends one row for 13
        // and keeps the row for 12, so there are two rows, and one form action is sent for the
        // view.
        schemeTree.checkNode(nodes.get(2));
        ApproveSettingHelper.addShowColumn(view, schemeTree, "defaultruleentity");
        assertEquals(2, defaults.size());
        assertEquals(13L, defaults.get(1).getLong("defaultschemeentry"));
        assertEquals("总经理审批", defaults.get(1).getString("defaultschemename"));
        assertEquals(Collections.singletonList(view), view.sentActions);

        // Removing the rule row for scheme 12 unchecks node 12 and leaves only 13 checked.
        ApproveSettingHelper.removeShowColumn(schemeTree, Collections.singletonList(defaults.get(0)),
            "defaultruleentity");
        assertEquals(Collections.singletonList("13"), schemeTree.getTreeState().getCheckedNodeIds());

        // With nothing checked, addShowColumn only shows a tip, and the rule rows stay at two.
        schemeTree.uncheckNodes(Arrays.asList("13"));
        ApproveSettingHelper.addShowColumn(view, schemeTree, "defaultruleentity");
        assertEquals("tip: 请先选中数据！", view.messages.get(0));
        assertEquals(2, defaults.size());
    }

    // A4 规则行置顶、置底
    @Test
    public void selectedRuleRowsMoveToTopAndBottom() {
        DynamicObjectCollection defaults = view.getModel().getEntryEntity("defaultruleentity");
        defaultRow(defaults, 11L, "A");
        defaultRow(defaults, 12L, "B");
        defaultRow(defaults, 13L, "C");
        IClientViewProxy.EntryState state =
            ((IClientViewProxy) view.getService(IClientViewProxy.class)).getEntryState("defaultruleentity");

        // Selecting row 2 (C) and moving it to the top gives C, A, B. Moving row 0 (C) down puts
        // it last, so moveEntryDown moves a row to the bottom, not one step. The scheme ids travel
        // with their rows.
        state.setSelectedRows(new int[] {2});
        ApproveSettingHelper.moveEntryTop(view, defaults, "defaultruleentity");
        assertEquals(Arrays.asList("C", "A", "B"), names(defaults));

        state.setSelectedRows(new int[] {0});
        ApproveSettingHelper.moveEntryDown(view, defaults, "defaultruleentity");
        assertEquals(Arrays.asList("A", "B", "C"), names(defaults));
        assertEquals(11L, defaults.get(0).getLong("defaultschemeentry"));
    }

    @Test
    public void movingRefusesTheEdgeRowsAndAnEmptySelection() {
        DynamicObjectCollection defaults = view.getModel().getEntryEntity("defaultruleentity");
        defaultRow(defaults, 11L, "A");
        defaultRow(defaults, 12L, "B");
        IClientViewProxy.EntryState state =
            ((IClientViewProxy) view.getService(IClientViewProxy.class)).getEntryState("defaultruleentity");

        // Moving the first row up, moving the last row down, and moving with no selection each
        // produce one tip, in that order, and the row order stays A, B.
        state.setSelectedRows(new int[] {0});
        ApproveSettingHelper.moveEntryTop(view, defaults, "defaultruleentity");
        state.setSelectedRows(new int[] {1});
        ApproveSettingHelper.moveEntryDown(view, defaults, "defaultruleentity");
        state.setSelectedRows(new int[0]);
        ApproveSettingHelper.moveEntryTop(view, defaults, "defaultruleentity");

        assertEquals(Arrays.asList("tip: 选中行包含首行，无法置顶。", "tip: 选中行包含末行，无法置底。",
            "tip: 请选中一行再进行操作。"), view.messages);
        assertEquals(Arrays.asList("A", "B"), names(defaults));
    }

    // A4 特殊规则：审批人、代理人方案与条件说明
    @Test
    public void specialRulesShowTheirSchemesAndConditionText() {
        // The first rule has two approver schemes and no agent scheme. The second has one agent
        // scheme, so its agent text is that scheme's name, not the fallback.
        DynamicObjectCollection specials = view.getModel().getEntryEntity("specialentryentity");
        DynamicObject own = specials.addNew();
        own.set("seq", 1);
        own.set("condition", condition(filterRow("hbss_personrolerelhis.role.name", "经理", "主管"),
            filterRow("hers_empjobrel.position.name", "出纳")));
        own.getDynamicObjectCollection("approvespecialruleentity").addNew().set("apvspecialschename", "部门审批");
        own.getDynamicObjectCollection("approvespecialruleentity").addNew().set("apvspecialschename", "财务审批");
        DynamicObject agent = specials.addNew();
        agent.set("seq", 2);
        agent.set("condition", condition(filterRow("hbss_employee.person.number", "E001")));
        agent.getDynamicObjectCollection("approvespecialruleentity").addNew().set("apvspecialschename", "部门审批");
        agent.getDynamicObjectCollection("agentspecialruleentity").addNew().set("agespecialschename", "行政代理");

        // Schemes are joined with a full-width semicolon. Each condition row shows its field label
        // in 【】 with its values joined by 、, and rows are joined by 、 as well. executeseq copies
        // seq, and the special entry is refreshed on the view.
        ApproveSettingHelper.initSpecialEntity(view, specials);

        assertEquals("部门审批；财务审批", own.getString("approveschemeset"));
        assertEquals("与审批人一致", own.getString("agentschemeset"));
        assertEquals("【工作角色】=经理、主管、【岗位】=出纳", own.getString("conditiontxt"));
        assertEquals(1, own.getInt("executeseq"));
        assertEquals("行政代理", agent.getString("agentschemeset"));
        assertEquals("【人员编号】=E001", agent.getString("conditiontxt"));
        assertEquals(Collections.singletonList("specialentryentity"), view.updatedViews);
    }

    // A5 树关键字搜索
    @Test
    public void treeSearchMovesToTheNextMatchOnEachCall() {
        // The search reads the root nodes and an id-to-node map from the page cache, both
        // serialized to Base64. Node 3 is checked beforehand to show that a plain search leaves
        // the check state alone.
        FormView picker = new FormView("hsas_approveitemselect");
        TreeView tree = new TreeView("treeviewap");
        picker.addControl(tree);
        TreeNode root = new TreeNode("", "SL", "薪酬项目");
        TreeNode base = new TreeNode("SL", "1", "基本工资");
        TreeNode post = new TreeNode("SL", "2", "岗位工资");
        TreeNode overtime = new TreeNode("SL", "3", "加班费");
        root.setChildren(new ArrayList<>(Arrays.asList(base, post, overtime)));
        Map<String, TreeNode> all = new HashMap<>();
        for (TreeNode node : Arrays.asList(root, base, post, overtime)) {
            all.put(node.getId(), node);
        }
        SWCPageCache cache = new SWCPageCache(picker);
        cache.put("rootnode", SerializationUtils.serializeToBase64(new ArrayList<>(Collections.singletonList(root))));
        cache.put("tree", SerializationUtils.serializeToBase64(new HashMap<>(all)));
        tree.checkNode(overtime);

        // The first call focuses node 1 and colours it #ff0000. The second moves to node 2 and
        // resets node 1's colour to "". The third finds no further match and reports the search
        // finished, and the fourth starts again from node 1.
        ApproveSettingHelper.searchTreeNode("工资", picker, false);
        assertEquals("1", tree.focusedNode.getId());
        assertEquals("#ff0000", tree.updatedNodes.get(0).getColor());
        ApproveSettingHelper.searchTreeNode("工资", picker, false);
        assertEquals("2", tree.focusedNode.getId());
        TreeNode cleared = tree.updatedNodes.get(tree.updatedNodes.size() - 1);
        assertEquals("1", cleared.getId());
        assertEquals("", cleared.getColor());
        assertEquals(Collections.singletonList("3"), tree.getTreeState().getCheckedNodeIds());
        ApproveSettingHelper.searchTreeNode("工资", picker, false);
        assertEquals("tip: 已完成搜索。", picker.messages.get(0));
        ApproveSettingHelper.searchTreeNode("工资", picker, false);
        assertEquals("1", tree.focusedNode.getId());

        // With the last argument true, the match becomes the only checked node and one click is
        // recorded with the path "SL/2", parent id then node id.
        ApproveSettingHelper.searchTreeNode("岗位", picker, true);
        assertEquals(Collections.singletonList("2"), tree.getTreeState().getCheckedNodeIds());
        assertEquals(Collections.singletonList("SL/2"), tree.clicks);

        // A keyword with no match at all gives a different tip from the end-of-search one.
        ApproveSettingHelper.searchTreeNode("奖金", picker, false);
        assertEquals("tip: 已完成搜索,没有找到搜索项。", picker.messages.get(1));
    }

    // A6 共享、取消共享
    @Test
    public void sharingAndUnsharingCountTheTemplatesAlreadyThatWay() {
        // setHasShareScheme returns 1, the number of templates already shared. It shares the other
        // one, setting modifytime and leaving the name as it was.
        long shared = save("hsas_approvebilltpl", "name", "A", "issharescheme", Boolean.TRUE).getLong("id");
        long own = save("hsas_approvebilltpl", "name", "B", "issharescheme", Boolean.FALSE).getLong("id");

        assertEquals(1, ApproveSettingHelper.setHasShareScheme(Arrays.asList(shared, own)));
        DynamicObject nowShared = Store.find("hsas_approvebilltpl", own);
        assertTrue(nowShared.getBoolean("issharescheme"));
        assertNotNull(nowShared.getDate("modifytime"));
        assertEquals("B", nowShared.getString("name"));

        // Unsharing returns 0 because the selected template was not yet unshared. Only that
        // template changes.
        assertEquals(0, ApproveSettingHelper.setShareScheme(Collections.singletonList(shared)));
        assertFalse(Store.find("hsas_approvebilltpl", shared).getBoolean("issharescheme"));
        assertTrue(Store.find("hsas_approvebilltpl", own).getBoolean("issharescheme"));

        // The result form opens modal without a title, hasMore is false, and the message is
        // wrapped in markup that ends with <br/></div>.
        FormShowParameter result = ApproveSettingHelper.getOperationResultParameter("共享成功1个");
        assertEquals("hsbp_operationresult", result.getFormId());
        assertEquals(ShowType.Modal, result.getOpenStyle().getShowType());
        assertFalse(result.isShowTitle());
        assertEquals(Boolean.FALSE, result.getCustomParam("hasMore"));
        String errorMsg = result.getCustomParam("errorMsg");
        assertTrue(errorMsg.contains("共享成功1个<br/></div>"));
    }

    /**
     * Saves a currency with sign $ and amtprecision 2, a pay subject holding it and a payroll task
     * holding that, then sets the task as caltask. The overview tests expect the $ sign and
     * two-decimal amounts this chain provides.
     */
    private FormView billView() {
        DynamicObject currency = save("bd_currency", "sign", "$", "amtprecision", 2);
        DynamicObject paySubject = save("hsas_paysubjecthis", "currency", currency);
        DynamicObject task = save("hsas_calpayrolltask", "paysubjectv", paySubject);
        FormView bill = new FormView("hsas_approvebill");
        bill.getModel().getDataEntity().set("caltask", task);
        return bill;
    }

    private static long salaryItem(String name, String storageType, String enable) {
        // A null storage type saves the item with no data type at all, the case that setFieldMap
        // shows as text.
        DynamicObject dataType = storageType == null ? null : save("hsbs_datatype", "storagetype", storageType);
        return save("hsbs_salaryitem", "name", name, "status", "C", "enable", enable, "datatype", dataType)
            .getLong("id");
    }

    /**
     * keyValues alternates field name and value, so it must have an even length. The saved object
     * is returned so that its id and fields can be read.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static void overviewRow(DynamicObjectCollection rows, String dataSource, String displayName,
        String valueType, String fieldType, boolean enable) {
        // The data source is "1" or "2", and the value type "1" or "2" is passed through as given.
        // The enable flag decides whether a card appears.
        DynamicObject row = rows.addNew();
        row.set("datasource", dataSource);
        row.set("displayname", displayName);
        row.set("valuetype", valueType);
        row.set("fieldtype", fieldType);
        row.set("isenable", enable);
    }

    private static void scheme(DynamicObjectCollection rows, long id, String name) {
        DynamicObject row = rows.addNew();
        row.set("id", id);
        row.set("schemename", name);
    }

    private static void defaultRow(DynamicObjectCollection rows, long schemeId, String name) {
        DynamicObject row = rows.addNew();
        row.set("defaultschemeentry", schemeId);
        row.set("defaultschemename", name);
    }

    private static List<String> names(DynamicObjectCollection rows) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : rows) {
            names.add(row.getString("defaultschemename"));
        }
        return names;
    }

    /**
     * Builds an "in" row with one FilterValue per value. initSpecialEntity joins these values with
     * 、 in the condition text.
     */
    private static SimpleFilterRow filterRow(String field, String... values) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType("in");
        for (String v : values) {
            row.getValue().add(new FilterValue(v));
        }
        return row;
    }

    /**
     * Serializes the rows to the same JSON held in a special rule's condition field.
     */
    private static String condition(SimpleFilterRow... rows) {
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(new ArrayList<>(Arrays.asList(rows)));
        return SerializationUtils.toJsonString(condition);
    }

    /** The preview panel's cards as "description=figure", "blank" for a filler. */
    @SuppressWarnings("unchecked")
    private static List<String> figures(FormView view) {
        List<String> out = new ArrayList<>();
        // Each card's labels hold the description first and the figure second. A card with no
        // labels is a line filler and is reported as "blank".
        for (Map<String, Object> card : (List<Map<String, Object>>) view.controlMetadata.get("flexpanelap_text")
            .get("items")) {
            List<Map<String, Object>> labels = (List<Map<String, Object>>) card.get("items");
            out.add(labels.isEmpty() ? "blank" : labels.get(0).get("name") + "=" + labels.get(1).get("name"));
        }
        return out;
    }
}
