/*
 * Holds the static helpers behind the approval bill template settings form. They fill overview and
 * scheme entry rows through TableValueSetter column lists, and draw preview and overview number
 * cards as flex-panel metadata. They also step through tree-search matches using per-page cache
 * state, toggle the template share flag, reorder rule rows, and switch the visibility of wizard
 * pages and toolbars. The rule-entry helpers (addShowColumn, removeShowColumn, showColumn and
 * setColumnInfo) all find their id and name fields through entryMultiValueMap. searchTreeNode
 * needs the page cache to already hold the serialized root nodes under "rootnode" and the
 * id-to-node map under "tree".
 */
package kd.swc.hsas.business.approve;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsas.common.dto.ApproveSettingDTO;
import kd.swc.hsas.common.dto.ApproveSettingViewDTO;
import kd.swc.hsas.common.enums.ApproveBillTplEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Every member is static, so all callers share the field lists below; they are filled once in the
 * static block and only read afterwards.
 */
public class ApproveSettingHelper {

    /**
     * Maps each rule entry entity to its two columns: index 0 is the field holding the scheme id
     * and index 1 the field holding the scheme name. Only these three entry names are registered;
     * passing any other name makes get return null, so the chained get(0) throws
     * NullPointerException.
     */
    private final static Map<String, List<String>> entryMultiValueMap = new HashMap<>(16);
    /**
     * Each list keeps the id field first and the name field second, because callers read positions
     * 0 and 1 directly.
     */
    private final static List<String> defaultValueList = new ArrayList<>(10);
    private final static List<String> approveValueList = new ArrayList<>(10);
    private final static List<String> agentValueList = new ArrayList<>(10);

    private final static String ZERO = "0";

    private final static double DOUBLE_ZERO = 0D;

    static {
        defaultValueList.add("defaultschemeentry");
        defaultValueList.add("defaultschemename");

        approveValueList.add("apvspecialschentry");
        approveValueList.add("apvspecialschename");

        agentValueList.add("agespecialschentry");
        agentValueList.add("agespecialschename");

        entryMultiValueMap.put("defaultruleentity", defaultValueList);
        entryMultiValueMap.put("approvespecialruleentity", approveValueList);
        entryMultiValueMap.put("agentspecialruleentity", agentValueList);
    }

    /**
     * BigDecimal.valueOf(0D) goes through Double.toString, so this zero has scale 1 ("0.0");
     * formatNum always resets the scale before the value is shown.
     */
    private static final BigDecimal BIG_DECIMAL_ZERO = BigDecimal.valueOf(DOUBLE_ZERO);

    // 预览面板显示项，一行4项，为了组成一个flex面板
    private static final int ONE_LINE = 4;

    private static final int ROW_ONE = 1;

    private static final int ROW_TWO = 2;

    private static final int ROW_THREE = 3;

    private static final int ROW_FOUR = 4;

    /**
     * Builds a new map on every call, from filter field paths to localized labels (work role,
     * position, job, job level, job grade, name, person number); getConditionTxt calls it once per
     * filter row. Paths missing from this map are left out of the condition text.
     */
    public static Map<String, String> getMap() {
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        String name = ResManager.loadKDString("工作角色", "CalApproveBillTpl_7", "swc-hsas-business");
        filedNameLangMap.put("hbss_personrolerelhis.role.name", name);
        name = ResManager.loadKDString("岗位", "CalApproveBillTpl_8", "swc-hsas-business");
        filedNameLangMap.put("hers_empjobrel.position.name", name);
        name = ResManager.loadKDString("职位", "CalApproveBillTpl_9", "swc-hsas-business");
        filedNameLangMap.put("hers_empjobrel.job.name", name);
        name = ResManager.loadKDString("职级", "CalApproveBillTpl_10", "swc-hsas-business");
        filedNameLangMap.put("hers_empjobrel.joblevel.name", name);
        name = ResManager.loadKDString("职等", "CalApproveBillTpl_11", "swc-hsas-business");
        filedNameLangMap.put("hers_empjobrel.jobgrade.name", name);
        name = ResManager.loadKDString("姓名", "CalApproveBillTpl_12", "swc-hsas-business");
        filedNameLangMap.put("hbss_employee.person.name", name);
        name = ResManager.loadKDString("人员编号", "CalApproveBillTpl_0", "swc-hsas-business");
        filedNameLangMap.put("hbss_employee.person.number", name);
        return filedNameLangMap;
    }

    /**
     * isHide doubles as the success flag: true marks the field valid and sets no tip text, while
     * false shows msg on the field given by key.
     */
    public static FieldTip showValidateTip(boolean isHide, String msg, String field){
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide){
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    /**
     * Creates one overview entry row per view DTO in a single batch, between the model's beginInit
     * and endInit calls.
     */
    public static void setDataFromObject(AbstractFormDataModel model, ApproveSettingDTO dto){
        TableValueSetter setter = new TableValueSetter();
        setter = createTableSetter(setter);
        model.beginInit();
        // The values passed to addRow are positional and must keep the column order registered in
        // createTableSetter: datasource, displayname, fieldvalue, valuetype, remark, isenable,
        // fieldtype, selectfield.
        for (ApproveSettingViewDTO approveSettingViewDTO : dto.getApproveSettingViewDTOList()){
            String dataSource = approveSettingViewDTO.getDatasource();
            String displayName = approveSettingViewDTO.getDisplayname();
            String fieldValue = approveSettingViewDTO.getFieldvalue();
            String valueType = approveSettingViewDTO.getValuetype();
            String remark = approveSettingViewDTO.getRemark();
            Boolean isEnable = approveSettingViewDTO.getIsenable();
            String fieldType = approveSettingViewDTO.getFieldtype();
            String selectField = approveSettingViewDTO.getSelectfield();
            setter.addRow(dataSource, displayName, fieldValue, valueType, remark, isEnable,fieldType,selectField);
        }
        model.batchCreateNewEntryRow("overviewentryentity", setter);
        model.endInit();
    }

    /**
     * Registers the eight overview columns on the setter passed in and returns that same instance;
     * the registration order fixes which value each addRow position fills.
     */
    public static TableValueSetter createTableSetter(TableValueSetter setter) {

        // 数据来源
        setter.addField("datasource", new Object[0]);
        // 展示名称
        setter.addField("displayname", new Object[0]);
        // 表头字段名称
        setter.addField("fieldvalue", new Object[0]);
        // 值类型
        setter.addField("valuetype", new Object[0]);
        // 计算公式
        setter.addField("remark", new Object[0]);
        // 是否启用
        setter.addField("isenable", new Object[0]);
        // 字段类型
        setter.addField("fieldtype", new Object[0]);
        // 工资项目
        setter.addField("selectfield", new Object[0]);

        return setter;
    }

    /**
     * Column list for scheme entry rows; the two trailing name columns carry display text next to
     * the referreport and reportscheme values.
     */
    public static TableValueSetter createApproveSchemeTableSetter(){

        TableValueSetter setter = new TableValueSetter();

        setter.addField("schemename", new Object[0]);
        setter.addField("referreport", new Object[0]);
        setter.addField("reportscheme", new Object[0]);
        setter.addField("isdisplayzeroitem", new Object[0]);
        setter.addField("isdisplayemptyitem", new Object[0]);
        setter.addField("isdisplaytotal", new Object[0]);
        setter.addField("sumtype", new Object[0]);

        setter.addField("referreportname", new Object[0]);
        setter.addField("reportschemename", new Object[0]);

        return setter;
    }

    /**
     * Adds the name and id columns of a default rule row, matching the two fields registered for
     * defaultruleentity.
     */
    public static TableValueSetter createDefaultEntryTableSetter(TableValueSetter setter) {
        setter.addField("defaultschemename", new Object[0]);
        setter.addField("defaultschemeentry", new Object[0]);
        return setter;
    }

    /**
     * Columns of a special rule row: the readable condition text, the stored condition JSON, the
     * joined approver and agent scheme names, and the issame flag.
     */
    public static TableValueSetter createSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("conditiontxt", new Object[0]);
        setter.addField("condition", new Object[0]);
        setter.addField("approveschemeset", new Object[0]);
        setter.addField("agentschemeset", new Object[0]);
        setter.addField("issame", new Object[0]);
        return setter;
    }

    /**
     * Name and id columns of an approver special scheme row, the pair registered for
     * approvespecialruleentity.
     */
    public static TableValueSetter createApvSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("apvspecialschename", new Object[0]);
        setter.addField("apvspecialschentry", new Object[0]);
        return setter;
    }

    /**
     * Name and id columns of an agent special scheme row, the pair registered for
     * agentspecialruleentity.
     */
    public static TableValueSetter createAgeSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("agespecialschename", new Object[0]);
        setter.addField("agespecialschentry", new Object[0]);
        return setter;
    }

    /**
     * Replaces the DTO's view list with four fixed rows: total headcount (int, from
     * personv.empnumber), total person-times (int, from salaryfilev.number), total gross pay and
     * total net pay (amount, empty select field). showDetail relies on these four being the first
     * rows, in this order.
     */
    public static void setDefaultApproveSettingView(ApproveSettingDTO dto){

        List<ApproveSettingViewDTO> approveSettingViewDTOList = new ArrayList<>(10);

        String displayName1 = ResManager.loadKDString("总人数", "CalApproveBillTpl_13", "swc-hsas-business");
        String fieldValue1 = ResManager.loadKDString("人员编号", "CalApproveBillTpl_0", "swc-hsas-business");
        String remark1 = ResManager.loadKDString("审批单内所有计薪人员合计数。", "CalApproveBillTpl_19", "swc-hsas-business");
        ApproveSettingViewDTO row1 = new ApproveSettingViewDTO("1",displayName1,fieldValue1,"1",remark1,
                Boolean.TRUE,"int","personv.empnumber");

        String displayName2 = ResManager.loadKDString("总人次", "CalApproveBillTpl_14", "swc-hsas-business");
        String fieldValue2 = ResManager.loadKDString("档案编号", "CalApproveBillTpl_3", "swc-hsas-business");
        String remark2 = ResManager.loadKDString("审批单内所有计薪人员的个人发薪档案合计数。", "CalApproveBillTpl_20", "swc-hsas-business");
        ApproveSettingViewDTO row2 = new ApproveSettingViewDTO("1",displayName2,fieldValue2,"1",remark2,
                Boolean.TRUE,"int","salaryfilev.number");

        String displayName3 = ResManager.loadKDString("总薪资合计", "CalApproveBillTpl_15", "swc-hsas-business");
        String fieldValue3 = ResManager.loadKDString("总薪资", "CalApproveBillTpl_17", "swc-hsas-business");
        String remark3 = ResManager.loadKDString("审批单内所有数据总薪资项目合计金额。", "CalApproveBillTpl_21", "swc-hsas-business");
        ApproveSettingViewDTO row3 = new ApproveSettingViewDTO("1",displayName3,fieldValue3,"2",remark3,
                Boolean.TRUE,"amount","");

        String displayName4 = ResManager.loadKDString("净薪资合计", "CalApproveBillTpl_16", "swc-hsas-business");
        String fieldValue4 = ResManager.loadKDString("净薪资", "CalApproveBillTpl_18", "swc-hsas-business");
        String remark4 = ResManager.loadKDString("审批单内所有数据净薪资项目合计金额。", "CalApproveBillTpl_22", "swc-hsas-business");
        ApproveSettingViewDTO row4 = new ApproveSettingViewDTO("1",displayName4,fieldValue4,"2",remark4,
                Boolean.TRUE,"amount","");

        approveSettingViewDTOList.add(row1);
        approveSettingViewDTOList.add(row2);
        approveSettingViewDTOList.add(row3);
        approveSettingViewDTOList.add(row4);
        dto.setApproveSettingViewDTOList(approveSettingViewDTOList);
    }

    /**
     * Moves to the next tree node whose text matches searchText, one match per call. The match
     * list, the last search text, the next index and the last highlighted node are kept in the
     * page cache. isSelected chooses between checking the match and coloring it red. Once the
     * index runs past the last match, a "search finished" tip is shown and the index resets, so
     * the next call starts again from the first match.
     */
    public static void searchTreeNode(String searchText, IFormView iFormView, boolean isSelected) {
        TreeView treeView = iFormView.getControl("treeviewap");
        SWCPageCache swcPageCache = new SWCPageCache(iFormView);
        String rootNode = (String) swcPageCache.get("rootnode", String.class);
        List<TreeNode> rootNodes = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rootNode);
        // 分别保存搜索到的结果和oldsearch，searchIndex
        IPageCache pageCache = (IPageCache) iFormView.getService(IPageCache.class);
        // Every search state key is prefixed with the page id, keeping the state of one form page
        // apart from another.
        String searchNodesCacheKey = iFormView.getPageId() + "_" + "searchNodes";
        String matchNodesCacheKey = iFormView.getPageId() + "_" + "matchNodes";
        String oldSearchTextCacheKey = iFormView.getPageId() + "_" + "oldSearchText";
        String searchIndexCacheKey = iFormView.getPageId() + "_" + "searchIndex";
        String searchKeySetColorCacheKey = iFormView.getPageId() + "_" + "searchKeyColor";
        // The previous text is read before being overwritten, so the comparison below sees what
        // the last call searched for.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        // 判断是否为新的搜索词
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // Cached matches are reused when the text is unchanged, or on a first call with no stored
        // text, provided a match list exists. Example: searching "abc" twice computes the matches
        // on the first call and reuses them on the second; switching to "abd" recomputes them and
        // resets the index to 0.
        boolean flag = (oldSearchText == null || oldSearchText.equals(searchText))
                && !SWCStringUtils.isEmpty(matchNodesCache);
        List<TreeNode> treeNodes;
        if (flag) {
            // 不是新的搜索词，说明之前已经搜索过了，从pagecache中读取
            String treeViewNode = pageCache.get(searchNodesCacheKey);
            // The searchNodes entry is preferred; this method writes the same list to both keys,
            // so falling back to matchNodes gives the same nodes.
            if (SWCStringUtils.isEmpty(treeViewNode)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(treeViewNode, TreeNode.class);
            }
        } else {
            // 是新的搜索词，遍历节点
            treeNodes = getNodes(rootNodes, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, "0");
        }

        // With no match, the list is recomputed against the current roots and cached with index 0.
        // A "search finished, nothing found" tip is shown, and the next call tries again from
        // scratch.
        if (treeNodes.isEmpty()) {
            // 搜索不到
            treeNodes = getNodes(rootNodes, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, "0");
            iFormView.showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项。", "ApproveSettingPlugin_1", "swc-hsas-business"));
            // 如果当前状态搜索不到，就下次在来一轮
        } else {
            if (SWCStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // 从之前的位置进行搜索
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // Example: with three matches, calls with index 0, 1 and 2 visit the matches in
                // turn; the call that finds index 3 visits nothing, shows the finished tip and
                // stores 0.
                if (indexCache >= treeNodes.size()) {
                    iFormView.showTipNotification(ResManager.loadKDString("已完成搜索。", "ApproveSettingPlugin_2", "swc-hsas-business"));
                    pageCache.put(searchIndexCacheKey, "0");
                } else {
                    TreeNode treeNode = treeNodes.get(indexCache);
                    if (isSelected) {
                        keyWordSearchSelected(treeView, iFormView, pageCache, searchIndexCacheKey, indexCache, treeNode);
                    } else {
                        keyWordSearchSetColor(treeView, iFormView, treeNode, pageCache, searchIndexCacheKey, indexCache, searchKeySetColorCacheKey);
                    }
                }
            } else {
                // 从头开始搜索
                treeView.showNode(treeNodes.get(0).getParentid());
                // When no index is cached, the first match is focused but the index stays "0", so
                // the following call visits that same first match again.
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, "0");
            }
            // The list in use is written back so the next call with the same text reads it instead
            // of searching again.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }
    /**
     * 递归查询结果
     */
    private static List<TreeNode> getNodes(List<TreeNode> rootNodes, String searchText) {
        List<TreeNode> nodes = new ArrayList<>(10);

        for (TreeNode rootNode: rootNodes) {
            nodes.addAll(rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText, 0x0010));
        }

        return nodes;
    }

    /**
     * 选择
     */
    private static void keyWordSearchSelected(TreeView treeView, IFormView iFormView, IPageCache pageCache, String searchIndexCacheKey, int indexCache, TreeNode treeNode) {
        // 在搜得的结果中往下再次搜索
        treeView.showNode(treeNode.getParentid());
        // The parent is shown first so the matched node is expanded into view before it is
        // focused.
        treeView.focusNode(treeNode);
        // 先把处于勾选状态的节点取消，再勾选当前匹配的节点
        TreeView tree = iFormView.getControl("treeviewap");
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        treeView.uncheckNodes(checkedNodeIds);
        treeView.checkNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        // The incremented index is stored in the page cache because the int parameter is a local
        // copy; the caller never reads it back.
        indexCache = indexCache + 1;
        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
    }

    /**
     * 设置颜色
     */
    private static void keyWordSearchSetColor(TreeView treeView, IFormView iFormView, TreeNode treeNode, IPageCache pageCache, String searchIndexCacheKey, int indexCache,
                                              String searchKeySetColorCacheKey) {
        treeNode.setColor("#ff0000");
        treeView.updateNode(treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        indexCache = indexCache + 1;
        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));

        // 清除之前搜索关键字节点的颜色
        String preTreeNodeStr = pageCache.get(searchKeySetColorCacheKey);
        // The previous node is rebuilt from JSON and updated with an empty color, removing the red
        // mark from the earlier match.
        if (!SWCStringUtils.isEmpty(preTreeNodeStr)) {
            TreeNode preTreeNode = SerializationUtils.fromJsonString(preTreeNodeStr, TreeNode.class);
            preTreeNode.setColor("");
            treeView.updateNode(preTreeNode);
        }

        // 在树形表中保留已勾选的节点
        TreeView tree = iFormView.getControl("treeviewap");
        // The checked ids are read from the tree state and resolved through the id-to-node map
        // cached under "tree", so each one can be checked again after the node updates above.
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        SWCPageCache swcPageCache = new SWCPageCache(iFormView);
        String allTreeNodeStr = (String) swcPageCache.get("tree", String.class);
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(allTreeNodeStr);
        checkedNodeIds.forEach(selectNodeId -> {
            TreeNode selectNode = nodeMap.get(selectNodeId);
            treeView.checkNode(selectNode);
        });
        // Stored as JSON so the next call can rebuild this node and clear its color.
        pageCache.put(searchKeySetColorCacheKey, SerializationUtils.toJsonString(treeNode));

    }

    /**
     * Rebuilds the scheme tree as flat root-level nodes, one per scheme row, with id from "id" and
     * text from "schemename". schemeNodes is the caller's list and is cleared and refilled in
     * place. An empty collection leaves both the tree and the list untouched.
     */
    public static void buildLeftTree(List<TreeNode> schemeNodes, DynamicObjectCollection schemeEntryEntity, TreeView treeView){
        if (!schemeEntryEntity.isEmpty()) {
            treeView.deleteAllNodes();
            if (!CollectionUtils.isEmpty(schemeNodes)){
                schemeNodes.clear();
            }
            for (DynamicObject scheme : schemeEntryEntity) {
                TreeNode node = new TreeNode("",scheme.getString("id"),scheme.getString("schemename"));
                schemeNodes.add(node);
            }
            treeView.addNodes(schemeNodes);
        }
    }

    /**
     * Appends one rule row for each selected tree node whose scheme id is not already in the
     * entry. The new rows are counted first so they can be created in one batch, then filled
     * starting at the old row count. Example: existing ids 10 and 11 with nodes 11, 12 and 13
     * selected gives two new rows, index 2 for 12 and index 3 for 13.
     */
    public static void addShowColumn(IFormView view, TreeView tree, String entryentityname) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryentityname);
        List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();

        List<Map<String, Object>> resultNodesList = new ArrayList<>(selectedNodesList);

        int selectSize = resultNodesList.size();
        // An empty selection only shows the "please select data first" tip and changes nothing.
        if (selectSize == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选中数据！", "CalSortColumnPlugin_3",
                    "swc-hsas-formplugin"));
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        int count = model.getEntryRowCount(entryentityname);
        Map<Long, String> schemeIdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            // The existing scheme ids are read from the entry's id field (position 0 in
            // entryMultiValueMap) and used as a lookup set.
            Long schemeId = dynamicObject.getLong(entryMultiValueMap.get(entryentityname).get(0));
            schemeIdMap.put(schemeId, "1");
        }
        int newSize = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            // Tree node ids are strings parsed as Long, so a non-numeric id throws
            // NumberFormatException.
            Long schemeId = Long.valueOf((String) selectedNodes.get("id"));
            if (!(schemeIdMap.containsKey(schemeId))) {
                newSize += 1;
            }
        }
        // Returns before creating rows when every selected scheme is already present.
        if (newSize == 0) {
            return;
        }
        model.batchCreateNewEntryRow(entryentityname, newSize);

        // 每个新增行显示不同的字段
        int tag = count;
        // tag starts at the old row count and advances only for new schemes, so each new scheme
        // fills the next newly created row.
        for (Map<String, Object> selectedNodes : resultNodesList) {
            Long schemeId = Long.valueOf((String) selectedNodes.get("id"));
            String schemeName = (String) selectedNodes.get("text");
            if (!(schemeIdMap.containsKey(schemeId))) {
                view.getModel().setValue(entryMultiValueMap.get(entryentityname).get(0), schemeId, tag);
                view.getModel().setValue(entryMultiValueMap.get(entryentityname).get(1), schemeName, tag);
                tag++;
            }
        }

        // Sends the pending form actions so the client receives the added rows.
        view.sendFormAction(view);
    }

    /**
     * Unchecks the tree node of each given row's scheme id; the entry rows themselves are left for
     * the caller to remove.
     */
    public static void removeShowColumn(TreeView tree, List<DynamicObject> entryEntityCollection, String entryEntityName) {
        List<String> schemeIdList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : entryEntityCollection) {
            String schemeId = dynamicObject.getString(entryMultiValueMap.get(entryEntityName).get(0));
            schemeIdList.add(schemeId);
        }
        tree.uncheckNodes(schemeIdList);
    }

    /**
     * Checks the tree node of each row's scheme id. The first row with a blank id ends the whole
     * loop, so rows after it are not checked. Ids without a node in the map are skipped.
     */
    public static void showColumn(TreeView tree, List<DynamicObject> entryEntityCollection, Map<String, TreeNode> treeNodeMap, String entryEntityName){
        for (DynamicObject dynamicObject : entryEntityCollection) {
            String schemeId = dynamicObject.getString(entryMultiValueMap.get(entryEntityName).get(0));
            if (StringUtils.isBlank(schemeId)) {
                return;
            }
            TreeNode node = treeNodeMap.get(schemeId);
            if (null != node) {
                tree.checkNode(node);
            }
        }
    }

    /**
     * Loads the given templates and clears issharescheme on every shared one, then saves all
     * loaded rows. It returns how many were already unshared. Example: flags true, false, true
     * give a result of 1, and both true rows become false. Ids with no record are ignored.
     */
    public static int setShareScheme(List<Long> pkIdList){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter filter = new QFilter("id", "in", pkIdList);
        DynamicObject[] needUpdateCalApvTplDy = helper.query("id, issharescheme", new QFilter[]{filter});
        int notsharenum = 0;
        for (DynamicObject dynamicObject : needUpdateCalApvTplDy){
            boolean isShareScheme = dynamicObject.getBoolean("issharescheme");
            if (isShareScheme){
                dynamicObject.set("issharescheme",Boolean.FALSE);
            } else {
                notsharenum = notsharenum + 1;
            }
        }
        helper.update(needUpdateCalApvTplDy);
        return notsharenum;
    }

    /**
     * The reverse of setShareScheme: unshared templates become shared and get the current time as
     * modifytime. It returns how many were already shared.
     */
    public static int setHasShareScheme(List<Long> pkIdList){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter filter = new QFilter("id", "in", pkIdList);
        DynamicObject[] needUpdateCalApvTplDy = helper.query("id, issharescheme,modifytime", new QFilter[]{filter});
        int sharenum = 0;
        for (DynamicObject dynamicObject : needUpdateCalApvTplDy){
            boolean isShareScheme = dynamicObject.getBoolean("issharescheme");
            if (isShareScheme){
                sharenum = sharenum + 1;
            } else {
                dynamicObject.set("issharescheme",Boolean.TRUE);
                dynamicObject.set("modifytime",new Date());
            }
        }
        helper.update(needUpdateCalApvTplDy);
        return sharenum;
    }

    /**
     * Opens the operation result form as a modal without a title. The message is placed as is
     * inside a centered HTML block, followed by a line break, and passed as errorMsg with hasMore
     * false and no fail list.
     */
    public static FormShowParameter getOperationResultParameter(String message){
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsbp_operationresult");
        parameters.setShowTitle(false);
        // 进行排版设置，使字体居中显示
        final StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;text-align:center;margin-top: 40px;word-wrap:break-word;word-break:break-all;width:100%;font-size:16px'>");
        buf.append(message).append("<br/>");
        parameters.setCustomParam("hasMore", Boolean.FALSE);
        parameters.setCustomParam("errorMsg",  buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", null);
        return parameters;
    }

    /**
     * Sorts the selected row indexes, rejects a selection that includes the first row, and lets
     * CalSchemeViewHelper.moveIndexUp compute an index order. setColumnInfo then rewrites the rows
     * in that order.
     */
    public static void moveEntryTop(IFormView view, DynamicObjectCollection entryEntity, String entryName){
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        int[] rowIndexArr = proxy.getEntryState(entryName).getSelectedRows();
        CalSchemeViewHelper helper = new CalSchemeViewHelper();
        Arrays.sort(rowIndexArr);
        int[] sortSelectedRows = rowIndexArr.clone();
        if (null != sortSelectedRows && 0 != sortSelectedRows.length) {
            // Example: selected rows 2 and 0 sort to [0, 2]; the first is 0, so the "selection
            // includes the first row, cannot move to top" tip is shown.
            if (sortSelectedRows[0] == 0) {
                view.showTipNotification(ResManager.loadKDString("选中行包含首行，无法置顶。", "CalApproveBillTplTips_28",
                        "swc-hsas-formplugin"));
                return;
            }
            int rowCount = view.getModel().getEntryRowCount(entryName);
            int[] upIndexArr = helper.moveIndexUp(sortSelectedRows, rowCount);
            setColumnInfo(view.getFormShowParameter().getFormId(), entryEntity, entryName, upIndexArr);
        } else {
            view.showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CalApproveBillTplTips_7",
                    "swc-hsas-formplugin"));
        }
    }

    /**
     * Mirror of moveEntryTop: rejects a selection that includes the last row and uses
     * moveIndexDown to compute the new index order.
     */
    public static void moveEntryDown(IFormView view, DynamicObjectCollection entryEntity, String entryName){
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        int[] rowIndexArr = proxy.getEntryState(entryName).getSelectedRows();
        CalSchemeViewHelper helper = new CalSchemeViewHelper();
        Arrays.sort(rowIndexArr);
        int[] sortSelectedRows = rowIndexArr.clone();
        if (null != sortSelectedRows && 0 != sortSelectedRows.length) {
            // Example: in five rows, a selection of [1, 4] has 4 + 1 = 5 equal to the row count,
            // so the "selection includes the last row" tip is shown.
            if (sortSelectedRows[sortSelectedRows.length - 1]+1 == entryEntity.size()) {
                view.showTipNotification(ResManager.loadKDString("选中行包含末行，无法置底。", "CalApproveBillTplTips_29",
                        "swc-hsas-formplugin"));
                return;
            }
            int rowCount = view.getModel().getEntryRowCount(entryName);
            int[] downIndexArr = helper.moveIndexDown(sortSelectedRows, rowCount);
            setColumnInfo(view.getFormShowParameter().getFormId(), entryEntity, entryName, downIndexArr);
        } else {
            view.showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "CalApproveBillTplTips_7",
                    "swc-hsas-formplugin"));
        }
    }

    /**
     * Reorders only the id and name fields of the rule rows: new row i takes the values of old row
     * indexArr[i]. The values are first copied into separate entry objects built on an empty
     * object of tplName, because writing straight into entryEntity would overwrite rows not yet
     * read. Example: [1, 0, 2] swaps the first two rows. indexArr needs at least as many entries
     * as entryEntity has rows.
     */
    public static void setColumnInfo(String tplName, DynamicObjectCollection entryEntity, String entryName, int[] indexArr) {
        SWCDataServiceHelper approveBillTplHelper = new SWCDataServiceHelper(tplName);
        DynamicObject approveBillTplDy = approveBillTplHelper.generateEmptyDynamicObject();
        DynamicObjectCollection approveBillTplEntryDys = approveBillTplDy.getDynamicObjectCollection(entryName);
        for (int i = 0; i < indexArr.length; i++) {
            // seq is the copy's size plus one, so the copies are numbered 1, 2, 3 in the new
            // order.
            DynamicObject approveBillTplEntryDy = (DynamicObject) entryEntity.get(indexArr[i]);
            DynamicObject calEntryDynamicObject = approveBillTplHelper.generateEmptyEntryDynamicObject(entryName);
            calEntryDynamicObject.set("seq", approveBillTplEntryDys.size() + 1);
            approveBillTplEntryDy.get("seq");
            calEntryDynamicObject.set(entryMultiValueMap.get(entryName).get(0), approveBillTplEntryDy.get(entryMultiValueMap.get(entryName).get(0)));
            calEntryDynamicObject.set(entryMultiValueMap.get(entryName).get(1), approveBillTplEntryDy.get(entryMultiValueMap.get(entryName).get(1)));
            approveBillTplEntryDys.add(calEntryDynamicObject);
        }

        // Writes the copies back by position, so row i receives the values held by the i-th copy.
        for (int i = 0; i < entryEntity.size(); i++) {
            ((DynamicObject) entryEntity.get(i)).set(entryMultiValueMap.get(entryName).get(0), ((DynamicObject) approveBillTplEntryDys.get(i)).get(entryMultiValueMap.get(entryName).get(0)));
            ((DynamicObject) entryEntity.get(i)).set(entryMultiValueMap.get(entryName).get(1), ((DynamicObject) approveBillTplEntryDys.get(i)).get(entryMultiValueMap.get(entryName).get(1)));
        }
    }

    /**
     * Draws the preview cards with no value, so every card shows its sample placeholder. Only
     * enabled rows get a card, and index counts only those, so card keys stay consecutive.
     * isenable must not be null, because equals is called on it.
     */
    public static void setPreviewText(IFormView view, DynamicObjectCollection entityCollection){
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("flexpanelap_text");
        int index = 0;
        int size = 0;
        for (DynamicObject entity : entityCollection){
            if (entity.get("isenable").equals(true)) {
                cretePreviewTextFlexPanel(view, panelAp,index++, entity.getString("displayname"),
                        entity.getString("fieldtype"), entity.getString("valuetype"),null,null);
                size++;
            }
        }

        // Pads the last line with blank 23% panels until the card count is a multiple of four.
        // Example: six cards leave 6 % 4 = 2, so two blank panels are added; eight cards add none.
        int modFour = size % ONE_LINE;
        if (modFour != 0 ) {
            int addItemNum = ONE_LINE - modFour;
            for (int i = 0; i < addItemNum; i++) {
                FlexPanelAp blankPanelAp = new FlexPanelAp();
                blankPanelAp.setKey("flexpanelap_blank"+i);
                blankPanelAp.setWidth(new LocaleString("23%"));
                panelAp.getItems().add(blankPanelAp);
            }
        }
        view.updateControlMetadata(panelAp.getKey(), panelAp.createControl());
    }

    /**
     * Draws overview cards with real numbers. The currency sign and amount precision come from the
     * payroll task's pay subject currency, and each salary item's scale comes from the salary item
     * table. Each enabled row reads its value from the data set. The outer panel is shown only
     * when more than four rows are enabled.
     */
    public static void setOverViewText(IFormView view, DynamicObjectCollection entityCollection,
                                       DataSet dataSet, Map<String, String> selectFieldMap){
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("flexpanelap_text");
        int index = 0;

        // When showOneLine is "true", at most four cards are drawn.
        String showOne = view.getPageCache().get("showOneLine");
        Long calTaskId = view.getModel().getDataEntity().getLong("caltask.id");

        // The model's caltask must point to an existing task: queryOne's result is used without a
        // null check.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        DynamicObject calTaskDy = taskHelper.queryOne("id,paysubjectv.currency.sign,paysubjectv.currency.amtprecision",
                new QFilter[]{taskFilter});

        // 货币符号
        String currencySign = calTaskDy.getString("paysubjectv.currency.sign");

        // 数据精度，代表保留的小数位数
        Integer amtPrecision = calTaskDy.getInt("paysubjectv.currency.amtprecision");

        // The currency object is cached in Base64 under "calcurrency".
        view.getPageCache().put("calcurrency", SerializationUtils.serializeToBase64(calTaskDy.getDynamicObject("paysubjectv.currency")));

        // All data set column names are recorded, and the salary item ids embedded in them are
        // collected for a single scale lookup.
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        Set<String> fieldSet = new HashSet<>(16);
        List<Long> salaryItems = new ArrayList<>(10);
        Map<String, Integer> scaleMap = new HashMap<>(16);
        for (Field field : fields){
            String name = field.getName();
            fieldSet.add(name);
            // Example: "item_1001" splits into ["", "1001"], so item 1001 is collected; a name
            // without "item_" gives one part and is skipped. The text after "item_" must be
            // numeric for Long.valueOf.
            String[] itemArr = name.split("item_");
            if (itemArr.length > 1){
                salaryItems.add(Long.valueOf(itemArr[1]));
            }
        }

        if(!CollectionUtils.isEmpty(salaryItems)){
            SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
            QFilter salaryItemFilter = new QFilter("id", "in", salaryItems);
            DynamicObject[] salaryItemDyArr = salaryItemHelper.query("id, dataprecision.scale",
                    new QFilter[]{salaryItemFilter});
            if (null != salaryItemDyArr && salaryItemDyArr.length > 0){
                for (DynamicObject salaryItemDy : salaryItemDyArr){
                    // Keyed by the item id as a string, matching the id text taken from the select
                    // field below.
                    scaleMap.put(salaryItemDy.getString("id"), salaryItemDy.getInt("dataprecision.scale"));
                }
            }
        }

        // Falls back to the ￥ sign when the currency has none.
        if (null == currencySign){
            currencySign = "￥";
        }

        for (DynamicObject entity : entityCollection){
            // Each row takes its own copy, so iteration happens on the copy and not on the shared
            // dataSet passed in.
            DataSet data = dataSet.copy();
            if (!entity.get("isenable").equals(true)) {
                continue;
            }
            String num = null;
            // 在数据库中的对应字段 item_id text-selectField 第一个部分取段前面，第二个部分去后面
            String selectField = selectFieldMap.get(entity.getString("displayname"));
            // The select field is looked up by display name. It has the form built by setFieldMap,
            // for example "S-item_1001"; split on "item_" then gives ["S-", "1001"], and "1001"
            // selects the scale.
            String fieldType = entity.getString("fieldtype");
            String[] items = null != selectField? selectField.split("item_") : new String[0];

            // Scale defaults to two decimals and is replaced only when the select field names a
            // salary item.
            Integer scale = 2;
            if (items.length > 1){
                int one = getOne();
                scale = scaleMap.get(items[one]);
            }

            // With no data, count rows show "0" and the others show a formatted zero, for example
            // "0.00" with amount precision 2.
            if (data.isEmpty()){
                if (StringUtils.equals(entity.getString("valuetype"),"1")) {
                    num = Integer.toString(0);
                } else {
                    num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
                }
            } else {
                // num is overwritten on every row, so the value from the last row of the copy is
                // the one shown.
                for (Row row : data) {
                    if (StringUtils.equals(entity.getString("valuetype"), "1")) {
                        // A select field containing the text "null" counts as having no field, and
                        // the card shows 0.
                        if (null != selectField && !selectField.contains("null") && null != row.getLong(selectField)) {
                            num = String.valueOf(row.getLong(selectField));
                        } else {
                            num = Integer.toString(0);
                        }
                    } else {
                        if (null != selectField && !selectField.contains("null")) {
                            // For data source "1" the value is read from the "sys_" prefixed
                            // column, and only if that column exists in the data set; otherwise
                            // the select field column is read directly.
                            String field = "sys_" + selectField;
                            if (StringUtils.equals(entity.getString("datasource"), "1")) {
                                if (!fieldSet.contains(field) || null == row.getBigDecimal(field)) {
                                    num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
                                } else {
                                    num = formatNum(row.getBigDecimal(field), fieldType, scale, amtPrecision);
                                }
                            } else {
                                if (null == row.getBigDecimal(selectField)) {
                                    num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
                                } else {
                                    num = formatNum(row.getBigDecimal(selectField), fieldType, scale, amtPrecision);
                                }
                            }
                        } else {
                            num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
                        }
                    }
                }
            }
            cretePreviewTextFlexPanel(view, panelAp,index++, entity.getString("displayname"),
                    fieldType, entity.getString("valuetype"), currencySign, num);

            // index counts the cards drawn so far; breaking at four leaves exactly one line when
            // showOneLine is "true".
            if (ONE_LINE == index && "true".equals(showOne)){
                break;
            }
        }

        // Counts every enabled row, including rows skipped by the one-line break, so padding and
        // the overview panel follow the full configuration.
        int size = 0;
        for (DynamicObject entity : entityCollection){
            if (entity.get("isenable").equals(true)) {
                size++;
            }
        }

        // The overviewshow panel stays hidden while all enabled rows fit on one line of four.
        if (size <= 4) {
            view.setVisible(Boolean.FALSE, new String[]{"overviewshow"});
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"overviewshow"});
        }

        view.updateView("overviewshow");

        int modFour = size % ONE_LINE;
        if (modFour != 0 ) {
            int addItemNum = ONE_LINE - modFour;
            for (int i = 0; i < addItemNum; i++) {
                FlexPanelAp blankPanelAp = new FlexPanelAp();
                blankPanelAp.setKey("flexpanelap_blank"+i);
                blankPanelAp.setWidth(new LocaleString("23%"));
                panelAp.getItems().add(blankPanelAp);
            }
        }
        view.updateControlMetadata(panelAp.getKey(), panelAp.createControl());
    }

    /**
     * Rounds half up: amount fields use the currency precision and other fields use the item
     * scale. Example: 12.345 with precision 2 gives "12.35"; with scale 0 it gives "12".
     */
    private static String formatNum(BigDecimal num, String fieldType, Integer scale, Integer amtPrecision){
        if (StringUtils.equals(fieldType,"amount")){
            return num.setScale(amtPrecision, RoundingMode.HALF_UP).toString();
        } else {
            return num.setScale(scale, RoundingMode.HALF_UP).toString();
        }
    }

    /**
     * Adds one card to the given outer panel: a column panel 23% wide with an 18px bottom margin,
     * holding a 14px grey name label above a 26px number label. A null selectValue adds nothing.
     * Card and label keys end in index, so each index must be used only once per panel. The outer
     * panel's metadata is pushed after each card.
     */
    public static void cretePreviewTextFlexPanel(IFormView view, FlexPanelAp flexPanelAp, int index,
                                                 String name, String dataType,
                                                 String selectValue, String currencySign, String num) {
        if (null == selectValue) {
            return;
        }
        int textSize = 26;
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("flexpanelap_text"+String.valueOf(index));
        panelAp.setDirection("column");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("18px");
        style.setMargin(margin);
        panelAp.setStyle(style);
        panelAp.setWidth(new LocaleString("23%"));
        LabelAp labelAp = new LabelAp();
        labelAp.setName(new LocaleString(String.format(ResManager.loadKDString("%s", "ApproveSettingPlugin_5", "swc-hsas-business"), name)));
        labelAp.setFontSize(14);
        labelAp.setKey("label_description"+String.valueOf(index));
        labelAp.setForeColor("#666666");
        panelAp.getItems().add(labelAp);
        labelAp = new LabelAp();
        labelAp.setKey("label_description_num"+String.valueOf(index));
        labelAp.setForeColor("#666666");
        labelAp.setFontSize(textSize);
        labelAp.setWidth(new LocaleString("200px"));
        // selectValue "1" shows the value as a plain count. Other values show amounts with the
        // currency sign, or plain decimals. A null num falls back to the sample texts "8,888",
        // "￥88,888.88" or "8,888.88".
        if (selectValue.equals("1")) {
            if (null == num) {
                labelAp.setName(new LocaleString("8,888"));
            } else {
                labelAp.setName(new LocaleString(MessageFormat.format("{0}",num)));
            }
        } else {
            if (dataType.equals("amount")) {
                if (null == num) {
                    labelAp.setName(new LocaleString("￥88,888.88"));
                } else {
                    labelAp.setName(new LocaleString(currencySign + num));
                }
            } else {
                if (null == num) {
                    labelAp.setName(new LocaleString("8,888.88"));
                } else {
                    labelAp.setName(new LocaleString(num));
                }
            }
        }
        panelAp.getItems().add(labelAp);
        flexPanelAp.getItems().add(panelAp);
        view.updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }

    /**
     * Index of the part after "item_" in a split select field, which holds the salary item id.
     */
    private static int getOne(){
        return 1;
    }

    /**
     * Maps display names to select field codes. Each salary item becomes "storagetype-item_id"
     * (for example "S-item_1001"), with "text" used when the storage type is null. Seven person
     * and salary file fields become "text-other_...". Keys are the localized names, so a salary
     * item sharing a name with one of those fields is replaced by the later put.
     */
    public static Map<String, String> setFieldMap(){
        Map<String, String> fieldMap = new HashMap<>(16);
        DataSet salaryItem = ApproveSettingService.getSalaryItem("hsas_approvebilltpl");
        for (Row row : salaryItem){
            if (null == row.getString("datatype.storagetype")){
                fieldMap.put(row.getString("name"), "text-item_"+row.getString("id"));
            } else {
                fieldMap.put(row.getString("name"), row.getString("datatype.storagetype")+
                        "-item_"+row.getString("id"));
            }
        }

        fieldMap.put(ResManager.loadKDString("人员编号","CalApproveBillTpl_0","swc-hsas-business"),
                "text-other_personv.empnumber");
        fieldMap.put(ResManager.loadKDString("姓名","CalApproveBillTpl_1","swc-hsas-business"),
                "text-other_personv.name");
        fieldMap.put(ResManager.loadKDString("国籍","CalApproveBillTpl_2","swc-hsas-business"),
                "text-other_personalinfov.nationality.name");
        fieldMap.put(ResManager.loadKDString("档案编号","CalApproveBillTpl_3","swc-hsas-business"),
                "text-other_salaryfilev.number");
        fieldMap.put(ResManager.loadKDString("支付主体","CalApproveBillTpl_4","swc-hsas-business"),
                "text-other_salaryfilev.paysubject.name");
        fieldMap.put(ResManager.loadKDString("发薪状态","CalApproveBillTpl_5","swc-hsas-business"),
                "text-other_salaryfilev.paystatus");
        fieldMap.put(ResManager.loadKDString("代管员工","CalApproveBillTpl_6","swc-hsas-business"),
                "text-other_salaryfilev.isescrowstaff");

        return fieldMap;
    }

    /**
     * Reverse lookup of setFieldMap without the type prefix: "item_id" and "other_..." codes map
     * to display names. showDetail uses it to fill each row's fieldvalue from its selectfield.
     */
    public static Map<String, String> getFieldValueMap(){
        Map<String, String> fieldMap = new HashMap<>(16);
        DataSet salaryItem = ApproveSettingService.getSalaryItem("hsas_approvebilltpl");
        for (Row row : salaryItem){
            fieldMap.put("item_"+row.getString("id"), row.getString("name"));
        }

        fieldMap.put("other_personv.empnumber",
                ResManager.loadKDString("人员编号","CalApproveBillTpl_0","swc-hsas-business"));
        fieldMap.put("other_personv.name",
                ResManager.loadKDString("姓名","CalApproveBillTpl_1","swc-hsas-business"));
        fieldMap.put("other_personalinfov.nationality.name",
                ResManager.loadKDString("国籍","CalApproveBillTpl_2","swc-hsas-business"));
        fieldMap.put("other_salaryfilev.number",
                ResManager.loadKDString("档案编号","CalApproveBillTpl_3","swc-hsas-business"));
        fieldMap.put("other_salaryfilev.paysubject.name",
                ResManager.loadKDString("支付主体","CalApproveBillTpl_4","swc-hsas-business"));
        fieldMap.put("other_salaryfilev.paystatus",
                ResManager.loadKDString("发薪状态","CalApproveBillTpl_5","swc-hsas-business"));
        fieldMap.put("other_salaryfilev.isescrowstaff",
                ResManager.loadKDString("代管员工","CalApproveBillTpl_6","swc-hsas-business"));

        return fieldMap;
    }

    /**
     * Asks whether to leave a template that is not finished and say that leaving discards the new
     * template. The Cancel and Yes buttons are relabelled "back to editing" and "exit directly",
     * and the answer reaches the plugin under the callback id "continue_close".
     */
    public static void showChangeForm(IFormView view, IFormPlugin plugin){
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑","CalApproveBillTplHelpTips_1","swc-hsas-business"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出","CalApproveBillTplHelpTips_2","swc-hsas-business"));

        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到您尚未维护完成审批单模板信息，是否直接退出？\r\n" +
                "若直接退出，将视为放弃本次新增。","CalApproveBillTplHelpTips_0","swc-hsas-business");
        // The regex matches a literal backslash-r backslash-n written out as text, as a translated
        // resource may contain, and turns it into a real line break.
        msg = (StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg);

        view.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
    }

    /**
     * Each showPage method shows one wizard page and hides the other three; this one also hides
     * the view settings, summary and card description panels.
     */
    public static void showPageOne(IFormView view){
        view.setVisible(Boolean.TRUE, new String[]{"pageone"});
        view.setVisible(Boolean.FALSE, new String[]{"pagetwo", "pagethree", "pagefour",
                "viewsetflex", "abstractflex"});
        view.setVisible(Boolean.FALSE, new String[]{"carddesc"});
    }

    /**
     * Shows the hidden-preview placeholder and hides the live preview panel along with the other
     * pages.
     */
    public static void showPageTwo(IFormView view){
        view.setVisible(Boolean.TRUE, new String[]{"pagetwo", "flexpanelap_hidden"});
        view.setVisible(Boolean.FALSE, new String[]{"pageone", "pagethree", "pagefour",
                "flexpanelap_show"});
    }

    /**
     * Also shows the view settings panel and hides the rule title.
     */
    public static void showPageThree(IFormView view){
        view.setVisible(Boolean.FALSE, new String[]{"pageone", "pagetwo", "pagefour","ruletitle"});
        view.setVisible(Boolean.TRUE, new String[]{"pagethree","viewsetflex"});
    }

    public static void showPageFour(IFormView view){
        view.setVisible(Boolean.FALSE, new String[]{"pageone", "pagetwo", "pagethree"});
        view.setVisible(Boolean.TRUE, new String[]{"pagefour"});
    }

    /**
     * Fills the display data of a saved template and then shows every page at once. The first four
     * overview rows get the fixed labels of the defaults from setDefaultApproveSettingView; later
     * rows look up their label from selectfield. The field-value map is built once and cached in
     * the page cache.
     */
    public static void showDetail(IFormView view, List<TreeNode> schemeNodes){
        DynamicObjectCollection overViewEntryEntity = view.getModel().getEntryEntity("overviewentryentity");
        int index = 0;
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String, String> fieldValueMap = (Map<String, String>)pageCache.get("fieldValueMap", Map.class);
        if (null == fieldValueMap || fieldValueMap.isEmpty()){
            fieldValueMap = ApproveSettingHelper.getFieldValueMap();
            pageCache.put("fieldValueMap", fieldValueMap);
        }
        for (DynamicObject overViewDy : overViewEntryEntity){
            // The pre-increment makes the first row index 1, so indexes 1 to 4 line up with the
            // four default rows.
            if (1 == ++index){
                String fieldValue3 = ResManager.loadKDString("人员编号","CalApproveBillTpl_0","swc-hsas-business");
                overViewDy.set("fieldvalue", fieldValue3);
                continue;
            }
            if (2 == index){
                String fieldValue3 = ResManager.loadKDString("档案编号","CalApproveBillTpl_3","swc-hsas-business");
                overViewDy.set("fieldvalue", fieldValue3);
                continue;
            }
            if (3 == index){
                String fieldValue3 = ResManager.loadKDString("总薪资", "CalApproveBillTpl_17", "swc-hsas-business");
                overViewDy.set("fieldvalue", fieldValue3);
                continue;
            }
            if ( 4 == index){
                String fieldValue4 = ResManager.loadKDString("净薪资","CalApproveBillTpl_18","swc-hsas-business");
                overViewDy.set("fieldvalue",fieldValue4);
                continue;
            }
            // A selectfield missing from the map sets fieldvalue to null.
            String fieldValue = fieldValueMap.get(overViewDy.getString("selectfield"));
            overViewDy.set("fieldvalue",fieldValue);
        }

        view.updateView("overviewentryentity");
        showHiddenPreview(view);
        DynamicObjectCollection schemeDyCollection = view.getModel().getEntryEntity("schemeentryentity");
        for (DynamicObject schemeDy : schemeDyCollection){
            // Scheme rows without a report scheme are skipped and keep their existing name
            // columns.
            String referReportName = ApproveBillTplEnum.getDesc(schemeDy.getString("referreport"));
            DynamicObject reportSchemeDy = schemeDy.getDynamicObject("reportscheme");
            if (null == reportSchemeDy){
                continue;
            }
            String reportSchemeName = reportSchemeDy.getString("name");
            schemeDy.set("referreportname", referReportName);
            schemeDy.set("reportschemename", reportSchemeName);
        }
        // Rebuilds the scheme tree and checks the schemes used by the default rule rows.
        buildLeftTree(view, schemeNodes);
        DynamicObjectCollection specialDyCollection = view.getModel().getEntryEntity("specialentryentity");
        initSpecialEntity(view, specialDyCollection);
        showAllPage(view);
    }

    /**
     * Shows the hidden-preview placeholder unless showAllPage has already stored isShowPreviewTab
     * as "true"; the live preview panel is always hidden.
     */
    public static void showHiddenPreview(IFormView view){
        // 是否展示预览标签，通过控制前端面板是否 visible 实现
        String isShowPreviewTab = view.getPageCache().get("isShowPreviewTab");

        if (!org.apache.commons.lang.StringUtils.equals(isShowPreviewTab,"true")) {
            view.setVisible(Boolean.TRUE, new String[]{"flexpanelap_hidden"});
        }
        view.setVisible(Boolean.FALSE, new String[]{"flexpanelap_show"});
    }

    /**
     * Shows every page and the edit toolbar, then runs the form's "save" operation.
     */
    public static void showEditView(IFormView view){
        showAllPage(view);
        showEditToolbar(view);
        view.invokeOperation("save");
    }

    /**
     * Switches from wizard mode to the full view: all four pages and the preview are shown, the
     * wizard is hidden, and the isShowPreviewTab flag is stored for showHiddenPreview. Three
     * panels are made collapsible but left expanded.
     */
    public static void showAllPage(IFormView view){
        view.setVisible(Boolean.TRUE, new String[]{"pageone", "pagetwo", "pagethree", "pagefour"});
        view.setVisible(Boolean.TRUE, new String[]{"preview_show"});
        view.getPageCache().put("isShowPreviewTab", "true");
        view.setVisible(Boolean.FALSE, new String[]{"wizardap"});
        view.setVisible(Boolean.FALSE, new String[]{"flexpanelap_hidden"});
        view.setVisible(Boolean.FALSE, new String[]{"flexpanelap_show"});
        view.setVisible(Boolean.TRUE, new String[]{"carddesc"});
        view.setVisible(Boolean.TRUE, new String[]{"ruletitle"});
        Container pageOnePanel = view.getControl("pageone");
        pageOnePanel.setCollapseable(true);
        pageOnePanel.setCollapse(false);
        Container pageTwoPanel = view.getControl("pagetwo");
        pageTwoPanel.setCollapseable(true);
        pageTwoPanel.setCollapse(false);
        Container viewSetPanel = view.getControl("viewsetflex");
        viewSetPanel.setCollapseable(true);
        viewSetPanel.setCollapse(false);
        view.updateView("pageone");
        view.updateView("pagetwo");
        view.updateView("viewsetflex");
    }

    /**
     * Initial wizard toolbar: hides the main toolbar on hsas_approvebilltpl, along with the audit
     * fields and preview, and shows the wizard operation bar.
     */
    public static void showInitToolbar(IFormView view){
        String entityId = view.getEntityId();
        if (StringUtils.equals(entityId, "hsas_approvebilltpl")) {
            view.setVisible(Boolean.FALSE, new String[]{"tbmain"});
        }
        view.setVisible(Boolean.FALSE, new String[]{"toolbarap", "preview_show", "creator", "createtime"});
        view.setVisible(Boolean.TRUE, new String[]{"tbmainop"});
    }

    /**
     * Edit mode shows the main toolbar and audit fields whatever the entity, and hides the wizard
     * bar and summary panel.
     */
    public static void showEditToolbar(IFormView view){
        String entityId = view.getEntityId();
        if (StringUtils.equals(entityId, "hsas_approvebilltpl")) {
            view.setVisible(Boolean.TRUE, new String[]{"tbmain"});
        }
        view.setVisible(Boolean.TRUE, new String[]{"tbmain", "creator", "createtime"});
        view.setVisible(Boolean.FALSE, new String[]{"tbmainop", "toolbarap"});
        view.setVisible(Boolean.FALSE, new String[]{"abstractflex"});
    }

    /**
     * View mode on hsas_approvebilltpl shows only the view toolbar; the operation column is hidden
     * on every entity before the summary is refreshed.
     */
    public static void showViewToolbar(IFormView view){
        String entityId = view.getEntityId();
        if (StringUtils.equals(entityId, "hsas_approvebilltpl")) {
            view.setVisible(Boolean.FALSE, new String[]{"tbmain"});
            view.setVisible(Boolean.FALSE, new String[]{"tbmainop"});
            view.setVisible(Boolean.TRUE, new String[]{"toolbarap"});
        }
        view.setVisible(Boolean.FALSE, new String[]{"operationcolumnap"});
        showAbstractFlex(view);
    }

    /**
     * On the history entity the summary panel is hidden. Otherwise the summary labels are filled
     * from the data entity: name, number and creation date as yyyy-MM-dd. The enabled tag shows
     * when enable is "1" and the shared tag when issharescheme is true. createtime must be set,
     * since it is formatted without a null check.
     */
    public static void showAbstractFlex(IFormView view){
        String entityId = view.getEntityId();
        if (StringUtils.equals("hsas_approvebilltplhis", entityId)) {
            view.setVisible(Boolean.FALSE, new String[]{"abstractflex"});
            return;
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"abstractflex"});
        }

        view.getModel().setValue("lab_name", view.getModel().getDataEntity().getString("name"));
        view.getModel().setValue("lab_number", view.getModel().getDataEntity().getString("number"));
        Date createTime = view.getModel().getDataEntity().getDate("createtime");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        view.getModel().setValue("lab_createtime", format.format(createTime));
        if ("1".equals(view.getModel().getDataEntity().getString("enable"))){
            view.setVisible(Boolean.TRUE, new String[]{"lab_enable"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"lab_enable"});
        }
        if (view.getModel().getDataEntity().getBoolean("issharescheme")){
            view.setVisible(Boolean.TRUE, new String[]{"lab_share"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"lab_share"});
        }
    }

    /**
     * Clears the tree and returns when there are no scheme rows, leaving schemeNodes unchanged.
     * Otherwise it rebuilds the tree and checks the nodes of schemes listed in the default rule
     * rows.
     */
    public static void buildLeftTree(IFormView view, List<TreeNode> schemeNodes) {
        TreeView treeView = view.getControl("schemetreeviewap");

        DynamicObjectCollection schemeEntryEntity = view.getModel().getEntryEntity("schemeentryentity");

        if (CollectionUtils.isEmpty(schemeEntryEntity)) {
            treeView.deleteAllNodes();
            return;
        }

        buildLeftTree(schemeNodes, schemeEntryEntity, treeView);

        DynamicObjectCollection defaultDyCollection = view.getModel().getEntryEntity("defaultruleentity");
        if (!CollectionUtils.isEmpty(defaultDyCollection)) {
            List<DynamicObject> defaultDyList = new ArrayList<>(defaultDyCollection);
            // Indexes the new nodes by id; on a duplicate id the first node is kept.
            Map<String, TreeNode> treeNodeMap = schemeNodes.stream().collect(
                    Collectors.toMap(TreeNode::getId, treeNode -> treeNode, (o1, o2) -> o1));
            showColumn(treeView, defaultDyList, treeNodeMap, "defaultruleentity");
        }

    }

    public static void initSpecialEntity(IFormView view, DynamicObjectCollection specialDyCollection){
        if (CollectionUtils.isEmpty(specialDyCollection)){
            return;
        }

        for (DynamicObject specialDy : specialDyCollection){
            // Both joiners use the full-width semicolon. Example: approver schemes A and B give
            // "A；B".
            StringJoiner approveScheme = new StringJoiner("；");
            StringJoiner agentScheme = new StringJoiner("；");

            DynamicObjectCollection apvEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            DynamicObjectCollection ageEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");

            for (DynamicObject apvDy : apvEntryEntity){
                approveScheme.add(apvDy.getString("apvspecialschename"));
            }
            String approveSchemeSet = approveScheme.toString();
            specialDy.set("approveschemeset", approveSchemeSet);

            String agentSchemeSet;

            // With no agent scheme rows, the localized text "same as approver" is stored in place
            // of a list.
            if (!CollectionUtils.isEmpty(ageEntryEntity)){
                for (DynamicObject ageDy : ageEntryEntity){
                    agentScheme.add(ageDy.getString("agespecialschename"));
                }
                agentSchemeSet = agentScheme.toString();
            } else {
                agentSchemeSet = ResManager.loadKDString("与审批人一致","CalApproveBillTpl_23","swc-hsas-business");
            }
            specialDy.set("agentschemeset", agentSchemeSet);

            // The condition column must hold FilterCondition JSON. Its filter rows are turned into
            // readable text, and seq is copied to executeseq.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(specialDy.getString("condition"), FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            specialDy.set("conditiontxt", getConditionTxt(filterRow));
            specialDy.set("executeseq", specialDy.getInt("seq"));
        }
        view.updateView("specialentryentity");
    }

    /**
     * Renders filter rows as "【label】=value、value" text, skipping fields that getMap does not
     * know. Example: rows position = A, B and job = C give "【岗位】=A、B、【职位】=C".
     */
    public static String getConditionTxt(List<SimpleFilterRow> filterRow){
        StringBuilder conditionTxt = new StringBuilder();
        int n = 0;
        for (SimpleFilterRow simpleFilterRow : filterRow) {
            // getMap builds a new map for each row; a null label means the field is left out of
            // the text.
            String name = getMap().get(simpleFilterRow.getFieldName());
            if (null == name) {
                continue;
            }
            String preString = "【" + name + "】=";
            // The label prefix is added only if it is not already in the text, so a second row on
            // the same field continues the earlier value list.
            if (conditionTxt.indexOf(preString) < 0) {
                conditionTxt.append(preString);
            }
            List<FilterValue> filterValues = simpleFilterRow.getValue();
            n++;

            // n counts only rows with a label, while size counts every row. The last value gets no
            // trailing 、 only when n reaches size, which needs every row to have a label.
            if (n == filterRow.size()) {
                int m = 0;
                for (FilterValue filterValue : filterValues) {
                    m++;
                    if (m == filterValues.size()) {
                        conditionTxt.append(filterValue.getValue());
                    } else {
                        conditionTxt.append(filterValue.getValue());
                        conditionTxt.append('、');
                    }
                }
            } else {
                // Rows before the last one end each value with 、, which separates them from the
                // next row's prefix.
                for (FilterValue filterValue : filterValues) {
                    conditionTxt.append(filterValue.getValue());
                    conditionTxt.append('、');
                }
            }
        }
        return conditionTxt.toString();
    }
}
