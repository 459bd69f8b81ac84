/*
 * Supports editing and storing payroll calculation scheme views, whose columns are rows of the
 * columnentryentity entry. The grid handlers change the selected rows of the form model (width,
 * color, position, sort), then repaint every row's color with rebuildColor and refresh the entry.
 * Moves go through setColumnInfo, which rewrites row values from a new-position-to-old-row index
 * array such as the ones moveIndexUp and moveIndexDown build. saveCalRuleSysView builds a system
 * view for a calculation rule from the fixed columns, one column per salary item of the rule and a
 * trailing description column, then names it with the next numeric suffix and saves it. Sharing
 * copies a view and its columns into hsas_calshareview under the same id, and other methods handle
 * the default-view flag, permission checks for the current user, searching column names and an
 * unsaved-changes prompt; the class keeps no state besides constants.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalViewEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 方案视图帮助类
 */
public class CalSchemeViewHelper {

    /***
     * 资源文件地址
     */
    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /***
     * 栏位分录
     */
    private static final String COLUMN_ENTRY_ENTITY = "columnentryentity";

    /***
     * 颜色
     */
    private static final String CALCOLOR = "calcolor";

    /***
     * 计薪人员调薪档案号
     */
    private static final String SALARYFILENUM = "salaryfileNum";

	/***
	 * 计薪人员姓名
	 */
	private static final String PERSONNAME = "personName";

	/***
	 * 计薪人员编号
	 */
	private static final String PERSONNUM = "personNum";

	/***
	 * 证件类型
	 */
	private static final String IDTYPE = "idType";

	/***
	 * 公司
	 */
	private static final String COMPANY = "company";

	/***
	 * 部门
	 */
	private static final String DEPARTMENT = "department";

	/***
	 * 岗位
	 */
	private static final String POSITION = "position";

	/***
	 * 职务
	 */
	private static final String JOB = "job";

	/***
	 * 用工关系类型
	 */
	private static final String LABORRELTYPE = "laborreltype";

	/***
	 * 用工状态
	 */
	private static final String LABORRELSTATUS = "laborrelstatus";

	/***
	 * 入职日期
	 */
	private static final String ENTRYDATE = "entrydate";

	/***
	 * 转正日期
	 */
	private static final String REGULARDATE = "regulardate";

	/***
	 * 实际离职日期
	 */
	private static final String ACTUALQUITDATE = "actualquitdate";

	/***
	 * 核算期间
	 */
	private static final String CALPERIOD = "calperiod";

	/***
	 * 发薪日期
	 */
	private static final String PAYDATE = "paydate";

	/***
	 * 汇率日期
	 */
	private static final String EXRATEDATE = "exratedate";

	/***
	 * 核算阶段
	 */
	private static final String CALSTATE = "calstate";

	/***
	 * 发放阶段
	 */
	private static final String PAYSTATE = "paystate";

	/***
	 * 分摊阶段
	 */
	private static final String ALLOTSTATUS = "allotstatus";

	/***
	 * 锁账阶段
	 */
	private static final String SALARYSTATUS = "salarystatus";

	/***
	 * 行政组织
	 */
	private static final String ADMINORG = "adminorg";

	/***
	 * 是否冻结列
	 */
	private static final String ISFREEZE_COLUMN = "isfreezecolumn";

    /***
     * 方案视图实体标识
     */
    private static final String HSAS_CALSCHEME_VIEW = "hsas_calschemeview";

    /***
     * 是否默认
     */
    private static final String ISDEFAULT = "isdefault";

    /***
     * 设置默认视图权限点
     */
    private static final String SETDEFAULT_PERM = "0R2PZ2I8BF=7";

    /***
     * 查看共享视图权限点
     */
    private static final String SHAREVIEW_PERM = "0R2P7A34Q/HC";

    /***
     * 管理共享视图权限点
     */
    private static final String MANAGE_SHAREVIEW_PERM = "0R2PA2Z6977Z";

    /***
     * 是否补发
     */
    private static final String ISPRORATION = "isproration";

    /***
     * 算薪排序页面列索引
     */
    private static final String INDEX = "index";

    /***
     * 补发开始日期
     */
    private static final String STARTDATE = "belongstartdate";

    /***
     * 补发结束日期
     */
    private static final String ENDDATE = "belongenddate";

    /***
     * 补发任务
     */
    private static final String PRORATIONTASK = "prorationtask";

    /***
     * 说明
     */
    private static final String DESCRIPTION = "description";

    /***
     * 设置列颜色
     *
     * @param entryEntity
     * @param view
     */
    public void rebuildColor(DynamicObjectCollection entryEntity, IFormView view) {
        // Every row of the column entry is restyled, not only the changed ones, because the style
        // is addressed by the row position i. After a reorder, each position must be repainted
        // with the color of the row that now sits there. The value written is the number of the
        // row's referenced color record.
        IClientViewProxy clientService = view.getService(IClientViewProxy.class);
        int i = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            String calColorNumber = dynamicObject.getString("calcolor.number");
            SWCGridUtils.setGridStyle(clientService, COLUMN_ENTRY_ENTITY, i, "color", calColorNumber);
            i++;
        }
    }

    /***
     * 设置栏位宽度
     *
     * @param returnData
     * @param rowIndexs
     * @param view
     */
    public void setCalSchemeViewColumnWidth(Map<String, Object> returnData, int[] rowIndexs, IFormView view) {
        // The width from the popup's return data is written unchanged into each selected row, so
        // all selected columns get the same width; a missing key stores null.
        Object columnWidthNum = returnData.get("columnWidthNum");
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(COLUMN_ENTRY_ENTITY);

        // rowIndexs are zero-based grid positions, and each must be below the entry size or the
        // lookup fails.
        for (int i = 0; i < rowIndexs.length; i++) {
            int rowIndex = rowIndexs[i];
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            dynamicObject.set("columnwidth", columnWidthNum);
        }
        // The color and sort handlers use the same order: change rows, repaint colors for every
        // row, then refresh the entry.
        rebuildColor(entryEntity, view);
        view.updateView(COLUMN_ENTRY_ENTITY);
    }

    /***
     * 列移位
     * @param returnData
     * @param rowIndexs
     * @param view
     */
    public void setCalSchemeViewMove(Map<String, Object> returnData, int[] rowIndexs, IFormView view) {
        // rownumber is the one-based target position chosen in the popup; when it is absent
        // nothing is moved.
        Object rowNumberObj = returnData.get("rownumber");
        if (rowNumberObj == null) {
            return;
        }
        int rowNumber = Integer.parseInt(rowNumberObj.toString());
        DynamicObjectCollection dyEntryEntity = view.getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
        int entryEntitysize = dyEntryEntity.size();
        DynamicObject dy = null;
        // A target beyond the last row is clamped to the last position, so with 5 rows a target of
        // 8 behaves like 5. The target is expected to be 1 or more.
        if (rowNumber > entryEntitysize) {
            dy = dyEntryEntity.get(entryEntitysize - 1);
            rowNumber = entryEntitysize;
        } else {
            dy = dyEntryEntity.get(rowNumber - 1);
        }
        // 冻结移位单元格
        boolean flag = dy.getBoolean(ISFREEZE_COLUMN);
        // The moved row takes the freeze flag of the row currently at the target position. A
        // column dropped among frozen columns becomes frozen, and one dropped elsewhere loses
        // freezing. Only the first selected row is moved.
        dyEntryEntity.get(rowIndexs[0]).set(ISFREEZE_COLUMN, flag);
        // The list starts as the identity order 0..size-1. Because the list is raw and the
        // argument is an int, remove below removes by position, which equals the value only
        // because the list is still in identity order. Example with 5 rows, selected row 1, target
        // 4: [0,1,2,3,4] becomes [0,2,3,4] and then [0,2,3,1,4].
        LinkedList linkedList = new LinkedList();
        for (int i = 0; i < entryEntitysize; i++) {
            linkedList.add(i);
        }
        // 移除被选择列表索引
        linkedList.remove(rowIndexs[0]);
        // 将移位列索引追加到指定行序号下标
        linkedList.add(rowNumber - 1, rowIndexs[0]);
        // The reordered list is copied into an int array because setColumnInfo takes a
        // new-position-to-old-row index array.
        int[] indexs = new int[linkedList.size()];
        for (int i = 0; i < linkedList.size(); i++) {
            indexs[i] = (int) linkedList.get(i);
        }
        IClientViewProxy clientService = view.getService(IClientViewProxy.class);
        // setColumnInfo rewrites each row's values in the new order and repaints colors. After the
        // refresh, the selection is put on the moved row at its new zero-based position.
        setColumnInfo(dyEntryEntity, indexs, clientService);
        view.updateView(COLUMN_ENTRY_ENTITY);
        EntryGrid grid = view.getControl(COLUMN_ENTRY_ENTITY);
        grid.selectRows(rowNumber - 1, true);
    }

    /***
     * 列设置颜色
     *
     * @param returnData
     * @param rowIndexs
     * @param view
     */
    public void setCalSchemeViewColor(Map<String, Object> returnData, int[] rowIndexs, IFormView view) {
        // colorId is the id of a color record chosen in the popup; when it is absent no row
        // changes.
        Object colorIdObj = returnData.get("colorId");
        if (colorIdObj == null) {
            return;
        }
        // 根据颜色ID获取颜色信息
        DynamicObject calSchemeColor = getCalSchemeColor(colorIdObj.toString());
        // 获取头部列表实体行号
        DynamicObjectCollection entryEntity =
            view.getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
        // The single queried color object is shared by every selected row, and rows that are not
        // selected keep their colors.
        for (int i = 0; i < rowIndexs.length; i++) {
            int rowIndex = rowIndexs[i];
            DynamicObject rowIndexDynamicObject = (DynamicObject) entryEntity.get(rowIndex);
            rowIndexDynamicObject.set(CALCOLOR, calSchemeColor);
        }
        rebuildColor(entryEntity, view);
        view.updateView(COLUMN_ENTRY_ENTITY);
    }

    /***
     * 添加排序列
     *
     * @param returnData
     * @param view
     */
    public void setCalSchemeViewSortColumn(Map<String, Object> returnData, IFormView view) {
        // sortEntryEntity holds the complete set of sorted columns returned by the popup. It is
        // keyed by fieldname below, so if two rows share a fieldname the later one wins.
        DynamicObjectCollection sortEntryEntity =
            (DynamicObjectCollection) returnData.get("sortEntryEntity");
        if (sortEntryEntity == null) {
            return;
        }
        Map<String, Object> sortColumnMap = new HashMap<>();
        for (DynamicObject sortDynamicObject : sortEntryEntity) {
            String fieldname = sortDynamicObject.getString("fieldname");
            sortColumnMap.put(fieldname, sortDynamicObject);
        }
        // 获取头部列表实体
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(COLUMN_ENTRY_ENTITY);
        // Each grid row whose fieldname appears in the popup result copies its sort direction and
        // priority. Example: the popup returns only A, so row A gets its values, while a row B
        // that had sort 1 is reset to sort 0 and priority 0, and columns dropped in the popup stop
        // sorting.
        for (DynamicObject dynamicObject : entryEntity) {
            String fieldname = dynamicObject.getString("fieldname");
            DynamicObject sortDynamicObject = (DynamicObject) sortColumnMap.get(fieldname);
            // 设置排序信息
            if (sortDynamicObject != null) {
                dynamicObject.set("sort", sortDynamicObject.getInt("sort"));
                dynamicObject.set("sortpriority", sortDynamicObject.getString("sortpriority"));
            }
            // sort is read after the copy, so a matched row is not reset here; the reset only
            // reaches rows absent from the popup result.
            int sort = dynamicObject.getInt("sort");
            if (sort != 0 && !sortColumnMap.containsKey(fieldname)) {
                dynamicObject.set("sort", 0);
                dynamicObject.set("sortpriority", 0);
            }
        }
        rebuildColor(entryEntity, view);
        view.updateView(COLUMN_ENTRY_ENTITY);
    }

    /***
     * 初始化方案视图记录栏位明细
     *
     * @return
     */
    public TableValueSetter initCalShcemeViewEntryEntity(Long colorId) {
        // The field names registered here and the values in each addRow array are matched by
        // position. Adding a column means adding it in both places in the same order; the eleven
        // fields line up with the eleven getters.
        TableValueSetter vs = new TableValueSetter();
        List<CalViewEntryInfo> calViewEntryInfoList =
            this.getCalViewEntryInfoList(colorId);
        vs.addField("fieldname");
        vs.addField("type");
        vs.addField("color");
        vs.addField("isfreezecolumn");
        vs.addField("columnwidth");
        vs.addField("sort");
        vs.addField("sortpriority");
        vs.addField("isdisplay");
        vs.addField("fieldkey");
        vs.addField("calcolor");
        vs.addField("salaryitem");
        // One grid row is produced per fixed column, in the order of the list.
        for (CalViewEntryInfo calViewEntryInfo : calViewEntryInfoList) {
            vs.addRow(new Object[] {calViewEntryInfo.getFieldname(), calViewEntryInfo.getType(),
                calViewEntryInfo.getColor(), calViewEntryInfo.getIsfreezecolumn(),
                calViewEntryInfo.getColumnwidth(), calViewEntryInfo.getSort(), calViewEntryInfo.getSortpriority(),
                calViewEntryInfo.getIsdisplay(), calViewEntryInfo.getFieldkey(), calViewEntryInfo.getCalcolor(),
                calViewEntryInfo.getSalaryitem()});
        }
        return vs;
    }

    /***
     * 填充方案视图记录栏位明细
     *
     * @return
     */
    public List<CalViewEntryInfo> getCalViewEntryInfoList(Long colorId) {
        // --表头栏位设置，固定/排序/冻结/宽度
        HSASCalListHelper calListHelper = new HSASCalListHelper();
        // 固定列
        Map<String, String> fixColumnMap = calListHelper.getFixColumnMap();
        // fixColumnMap supplies the displayed column name and fieldTypeMap the group label for
        // each key. A key absent from a map yields null for that value.
        Map<String, String> fieldTypeMap = getFieldType();
        // The square glyph is the text shown in the color column; initSalaryItemEntryInfo and
        // initEntryComonInfo write the same glyph.
        String squareFrame = "■";
		// Local numeric values used for the flag and width arguments below. Entries differ mainly
		// in width, the fourth argument and the two string arguments.
		int zero = 0, one = 1, ninety = 90, one00 = 100, one20 = 120,
			 one30 = 130, one50 = 150, two00 = 200;
        // 计薪人员调薪档案编号
        CalViewEntryInfo calViewEntryInfo1 = new CalViewEntryInfo(fixColumnMap.get("salaryfileNum"),
            fieldTypeMap.get("salaryfileNum"), squareFrame, one, one20, "1", "5", one, SALARYFILENUM, colorId,
            null);
        // 计薪人员姓名
		CalViewEntryInfo calViewEntryInfo2 = new CalViewEntryInfo(fixColumnMap.get("personName"),
			fieldTypeMap.get("personName"), squareFrame, one, ninety, "0", "0", one, PERSONNAME, colorId,
			null);
		// 计薪人员编号
		CalViewEntryInfo calViewEntryInfo3 = new CalViewEntryInfo(fixColumnMap.get("personNum"),
			fieldTypeMap.get("personNum"), squareFrame, one, one20, "0", "0", one, PERSONNUM, colorId,
			null);
		// 证件类型
		CalViewEntryInfo calViewEntryInfo4 = new CalViewEntryInfo(fixColumnMap.get("idType"),
			fieldTypeMap.get("idType"), squareFrame, zero, one20, "0", "0", one, IDTYPE, colorId,
			null);
		// 证件号码
		CalViewEntryInfo calViewEntryInfo5 = new CalViewEntryInfo(fixColumnMap.get("idNo"), fieldTypeMap.get("idNo"),
			squareFrame, zero, two00, "0", "0", one, "idNo", colorId, null);
		// 所属组织
		CalViewEntryInfo calViewEntryInfo6 = new CalViewEntryInfo(fixColumnMap.get("org"), fieldTypeMap.get("org"),
			squareFrame, zero, two00, "0", "0", one, "org", colorId, null);
		// 行政组织
		CalViewEntryInfo calViewEntryInfo7 = new CalViewEntryInfo(fixColumnMap.get("adminorg"), fieldTypeMap.get("adminorg"),
			squareFrame, zero, two00, "0", "0", one, ADMINORG, colorId, null);
		// 公司.
		CalViewEntryInfo calViewEntryInfo8 = new CalViewEntryInfo(fixColumnMap.get("company"), fieldTypeMap.get("company"),
			squareFrame, zero, two00, "1", "1", one, COMPANY, colorId, null);
		// 部门
		CalViewEntryInfo calViewEntryInfo9 = new CalViewEntryInfo(fixColumnMap.get("department"), fieldTypeMap.get("department"),
			squareFrame, zero, two00, "1", "2", one, DEPARTMENT, colorId, null);
		// 岗位
		CalViewEntryInfo calViewEntryInfo10 = new CalViewEntryInfo(fixColumnMap.get("position"), fieldTypeMap.get("position"),
			squareFrame, zero, one50, "1", "3", one, POSITION, colorId, null);
		// 职务
		CalViewEntryInfo calViewEntryInfo11 = new CalViewEntryInfo(fixColumnMap.get("job"), fieldTypeMap.get("job"),
			squareFrame, zero, one50, "1", "4", one, JOB, colorId, null);
		// 用工关系类型
		CalViewEntryInfo calViewEntryInfo12 = new CalViewEntryInfo(fixColumnMap.get("laborreltype"), fieldTypeMap.get("laborreltype"),
			squareFrame, zero, one20, "0", "0", one, LABORRELTYPE, colorId, null);
		// 用工状态
		CalViewEntryInfo calViewEntryInfo13 = new CalViewEntryInfo(fixColumnMap.get("laborrelstatus"), fieldTypeMap.get("laborrelstatus"),
			squareFrame, zero, one20, "0", "0", one, LABORRELSTATUS, colorId, null);
		// 入职日期
		CalViewEntryInfo calViewEntryInfo14 = new CalViewEntryInfo(fixColumnMap.get("entrydate"), fieldTypeMap.get("entrydate"),
			squareFrame, zero, ninety, "0", "0", one, ENTRYDATE, colorId, null);
		// 转正日期.
		CalViewEntryInfo calViewEntryInfo15 = new CalViewEntryInfo(fixColumnMap.get("regulardate"), fieldTypeMap.get("regulardate"),
			squareFrame, zero, ninety, "0", "0", one, REGULARDATE, colorId, null);
		// 实际离职日期
		CalViewEntryInfo calViewEntryInfo16 = new CalViewEntryInfo(fixColumnMap.get("actualquitdate"), fieldTypeMap.get("actualquitdate"),
			squareFrame, zero, one30, "0", "0", one, ACTUALQUITDATE, colorId, null);
		// 核算期间
		CalViewEntryInfo calViewEntryInfo29 = new CalViewEntryInfo(fixColumnMap.get("calperiod"), fieldTypeMap.get("calperiod"),
			squareFrame, zero, one20, "0", "0", one, CALPERIOD, colorId, null);
		// 发薪日期
		CalViewEntryInfo calViewEntryInfo30 = new CalViewEntryInfo(fixColumnMap.get("paydate"), fieldTypeMap.get("paydate"),
			squareFrame, zero, one00, "0", "0", one, PAYDATE, colorId, null);
		// 汇率日期
		CalViewEntryInfo calViewEntryInfo17 = new CalViewEntryInfo(fixColumnMap.get("exratedate"), fieldTypeMap.get("exratedate"),
			squareFrame, zero, one00, "0", "0", one, EXRATEDATE, colorId, null);
		// 核算阶段
		CalViewEntryInfo calViewEntryInfo18 = new CalViewEntryInfo(fixColumnMap.get("calstate"), fieldTypeMap.get("calstate"),
			squareFrame, zero, ninety, "0", "0", one, CALSTATE, colorId, null);
		// 发放阶段
		CalViewEntryInfo calViewEntryInfo19 = new CalViewEntryInfo(fixColumnMap.get("paystate"), fieldTypeMap.get("paystate"),
			squareFrame, zero, ninety, "0", "0", one, PAYSTATE, colorId, null);
		// 分摊阶段
		CalViewEntryInfo calViewEntryInfo20 = new CalViewEntryInfo(fixColumnMap.get("allotstatus"), fieldTypeMap.get("allotstatus"),
			squareFrame, zero, ninety, "0", "0", one, ALLOTSTATUS, colorId, null);
		// 锁账阶段
		CalViewEntryInfo calViewEntryInfo28 = new CalViewEntryInfo(fixColumnMap.get("salarystatus"), fieldTypeMap.get("salarystatus"),
			squareFrame, zero, ninety, "0", "0", one, SALARYSTATUS, colorId, null);
		// 是否补发
		CalViewEntryInfo calViewEntryInfo23 = new CalViewEntryInfo(fixColumnMap.get("isproration"), fieldTypeMap.get("isproration"),
			squareFrame, zero, one20, "0", "0", one, ISPRORATION, colorId, null);
		// The index, start date, end date and prorationtask entries use the class constants as
		// both map keys and field keys. Their labels come from the calculation-sort group in
		// getFieldType.
		CalViewEntryInfo calViewEntryInfo24 = new CalViewEntryInfo(fixColumnMap.get(INDEX), fieldTypeMap.get(INDEX),
			squareFrame, zero, ninety, "0", "0", one, INDEX, colorId, null);
		CalViewEntryInfo calViewEntryInfo25 = new CalViewEntryInfo(fixColumnMap.get(STARTDATE), fieldTypeMap.get(STARTDATE),
			squareFrame, zero, one00, "0", "0", one, STARTDATE, colorId, null);
		CalViewEntryInfo calViewEntryInfo26 = new CalViewEntryInfo(fixColumnMap.get(ENDDATE), fieldTypeMap.get(ENDDATE),
			squareFrame, zero, one00, "0", "0", one, ENDDATE, colorId, null);
		CalViewEntryInfo calViewEntryInfo27 = new CalViewEntryInfo(fixColumnMap.get(PRORATIONTASK), fieldTypeMap.get(PRORATIONTASK),
			squareFrame, zero, one20, "0", "0", one, PRORATIONTASK, colorId, null);
		CalViewEntryInfo calViewEntryInfo21 = new CalViewEntryInfo(fixColumnMap.get("payrollregion"), fieldTypeMap.get("payrollregion"),
			squareFrame, zero, one20, "0", "0", one, "payrollregion", colorId, null);
		CalViewEntryInfo calViewEntryInfo22 = new CalViewEntryInfo(fixColumnMap.get("depcytype"), fieldTypeMap.get("depcytype"),
			squareFrame, zero, one20, "0", "0", one, "depcytype", colorId, null);
        // The add order, not the variable numbering, decides column order and seq. Entries 21 and
        // 22 (payrollregion, depcytype) follow org and precede adminorg, and entries 29 and 30
        // (calperiod, paydate) follow the actual quit date. Thirty entries are added; the capacity
        // of 10 is only an initial size.
        List<CalViewEntryInfo> calViewEntryList = new ArrayList<>(10);
        calViewEntryList.add(calViewEntryInfo1);
        calViewEntryList.add(calViewEntryInfo2);
        calViewEntryList.add(calViewEntryInfo3);
		calViewEntryList.add(calViewEntryInfo4);
		calViewEntryList.add(calViewEntryInfo5);
		calViewEntryList.add(calViewEntryInfo6);
		calViewEntryList.add(calViewEntryInfo21);
		calViewEntryList.add(calViewEntryInfo22);
		calViewEntryList.add(calViewEntryInfo7);
		calViewEntryList.add(calViewEntryInfo8);
		calViewEntryList.add(calViewEntryInfo9);
		calViewEntryList.add(calViewEntryInfo10);
		calViewEntryList.add(calViewEntryInfo11);
		calViewEntryList.add(calViewEntryInfo12);
		calViewEntryList.add(calViewEntryInfo13);
		calViewEntryList.add(calViewEntryInfo14);
		calViewEntryList.add(calViewEntryInfo15);
		calViewEntryList.add(calViewEntryInfo16);
		calViewEntryList.add(calViewEntryInfo29);
		calViewEntryList.add(calViewEntryInfo30);
		calViewEntryList.add(calViewEntryInfo17);
		calViewEntryList.add(calViewEntryInfo18);
		calViewEntryList.add(calViewEntryInfo19);
		calViewEntryList.add(calViewEntryInfo20);
		calViewEntryList.add(calViewEntryInfo28);
		calViewEntryList.add(calViewEntryInfo23);
		calViewEntryList.add(calViewEntryInfo24);
		calViewEntryList.add(calViewEntryInfo25);
		calViewEntryList.add(calViewEntryInfo26);
		calViewEntryList.add(calViewEntryInfo27);
        return calViewEntryList;
    }

    /***
     * 填充方案视图末尾栏位（说明）
     *
     * @return
     */
    public List<CalViewEntryInfo> getLastColumnList(Long colorId) {
        // Only the description column is built here, so callers can append it after the salary
        // item columns and keep it last in the view.
        HSASCalListHelper calListHelper = new HSASCalListHelper();
        // 固定列
        Map<String, String> fixColumnMap = calListHelper.getFixColumnMap();
        Map<String, String> fieldTypeMap = getFieldType();
        String squareFrame = "■";
		int zero = 0, one = 1, two00 = 200;
        // 说明
		CalViewEntryInfo calViewEntryInfo31 = new CalViewEntryInfo(fixColumnMap.get(DESCRIPTION), fieldTypeMap.get(DESCRIPTION),
			squareFrame, zero, two00, "0", "0", one, DESCRIPTION, colorId, null);
        List<CalViewEntryInfo> calViewEntryList = new ArrayList<>(10);
        calViewEntryList.add(calViewEntryInfo31);
        return calViewEntryList;
    }

    /***
     * 初始化栏位信息
     *
     * @param entryEntity
     */
    public void setColumnInfo(DynamicObjectCollection entryEntity, int[] indexs, IClientViewProxy clientService) {
        // An empty view object is created only to obtain a scratch column collection. Copying into
        // it first keeps the original values of rows that the second loop overwrites.
        // Precondition: indexs is a permutation of every row index and is as long as entryEntity,
        // because the second loop reads position i of the copy for each row.
        SWCDataServiceHelper calViewHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        DynamicObject calViewDynamicObject = calViewHelper.generateEmptyDynamicObject();
        DynamicObjectCollection calViewEntryDyCollection = calViewDynamicObject.getDynamicObjectCollection(COLUMN_ENTRY_ENTITY);
        // 按筛选后的列设置到另一集合中
        for (int i = 0; i < indexs.length; i++) {
            // indexs maps new position to old row. With indexs [0,2,3,1,4], position 1 receives
            // old row 2 and position 3 receives old row 1.
            DynamicObject calViewEntryDy = entryEntity.get(indexs[i]);
            DynamicObject calEntryDynamicObject = calViewHelper.generateEmptyEntryDynamicObject(COLUMN_ENTRY_ENTITY);
            // seq is numbered on the copy but is not written back below, so grid rows keep their
            // own seq values.
            calEntryDynamicObject.set("seq", calViewEntryDyCollection.size() + 1);
            calEntryDynamicObject.set("fieldname", calViewEntryDy.get("fieldname"));
            calEntryDynamicObject.set("type", calViewEntryDy.get("type"));
            calEntryDynamicObject.set("color", calViewEntryDy.get("color"));
            calEntryDynamicObject.set("isfreezecolumn", calViewEntryDy.getBoolean(ISFREEZE_COLUMN));
            calEntryDynamicObject.set("columnwidth", calViewEntryDy.getInt("columnwidth"));
            calEntryDynamicObject.set("isdisplay", calViewEntryDy.getBoolean("isdisplay"));
            calEntryDynamicObject.set("sort", calViewEntryDy.getString("sort"));
            calEntryDynamicObject.set("sortpriority", calViewEntryDy.getString("sortpriority"));
            calEntryDynamicObject.set("isdisplay", calViewEntryDy.getBoolean("isdisplay"));
            calEntryDynamicObject.set("fieldkey", calViewEntryDy.getString("fieldkey"));
            calEntryDynamicObject.set("calcolor", calViewEntryDy.getDynamicObject(CALCOLOR));
            calEntryDynamicObject.set("salaryitem", calViewEntryDy.getDynamicObject("salaryitem"));
            calViewEntryDyCollection.add(calEntryDynamicObject);
        }
        // Values are written back by position, and each position is repainted with the color
        // number of the row now there, because grid styles follow positions rather than rows.
        for (int i = 0; i < entryEntity.size(); i++) {
            entryEntity.get(i).set("fieldname", calViewEntryDyCollection.get(i).get("fieldname"));
            entryEntity.get(i).set("type", calViewEntryDyCollection.get(i).get("type"));
            entryEntity.get(i).set("color", calViewEntryDyCollection.get(i).get("color"));
            entryEntity.get(i).set(ISFREEZE_COLUMN, calViewEntryDyCollection.get(i).get(ISFREEZE_COLUMN));
            entryEntity.get(i).set("columnwidth", calViewEntryDyCollection.get(i).get("columnwidth"));
            entryEntity.get(i).set("sort", calViewEntryDyCollection.get(i).get("sort"));
            entryEntity.get(i).set("sortpriority", calViewEntryDyCollection.get(i).get("sortpriority"));
            entryEntity.get(i).set("isdisplay", calViewEntryDyCollection.get(i).get("isdisplay"));
            entryEntity.get(i).set("fieldkey", calViewEntryDyCollection.get(i).get("fieldkey"));
            entryEntity.get(i).set(CALCOLOR, calViewEntryDyCollection.get(i).get(CALCOLOR));
            entryEntity.get(i).set("salaryitem", calViewEntryDyCollection.get(i).get("salaryitem"));
            entryEntity.get(i).set("fieldname", calViewEntryDyCollection.get(i).get("fieldname"));
            String calColorNumber = calViewEntryDyCollection.get(i).getString("calcolor.number");
            SWCGridUtils.setGridStyle(clientService, COLUMN_ENTRY_ENTITY, i, "color", calColorNumber);
        }
    }

    /***
     * 向上移位行索引重生成
     *
     * @param selectedRows
     * @param rowCount
     * @return
     */
    public int[] moveIndexUp(int[] selectedRows, int rowCount) {
        // Builds a new-position-to-old-row order that lifts the selection to the top while keeping
        // the count of unselected rows between consecutive selected rows. selectedRows must be
        // non-empty and sorted ascending, because indexs[0] and Arrays.binarySearch rely on that.
        int[] indexs = new int[rowCount];
        indexs[0] = selectedRows[0];
        int j = 0, index = 1, sum;
        // For each later selected row, sum is the number of unselected rows between it and the
        // previous selected one. That many unselected rows are taken from the top, skipping
        // selected ones, before the row is placed. Example: selected [2,4] with 6 rows gives 2,
        // then the filler 0, then 4, starting [2,0,4,...].
        for (int i = 1; i < selectedRows.length; ) {
            sum = selectedRows[i] - selectedRows[i - 1] - 1;
            while (sum > 0) {
                if (Arrays.binarySearch(selectedRows, j) < 0) {
                    indexs[index++] = j++;
                    sum--;
                    continue;
                }
                j++;
            }
            indexs[index++] = selectedRows[i++];
        }
        // The remaining unselected rows follow in their original order, so the example ends as
        // [2,0,4,1,3,5].
        while (j < rowCount) {
            if (Arrays.binarySearch(selectedRows, j) >= 0) {
                j++;
                continue;
            }
            indexs[index++] = j++;
        }
        return indexs;
    }

    /***
     * 向下移位行索引重生成
     *
     * @param selectedRows
     * @param rowCount
     * @return
     */
    public int[] moveIndexDown(int[] selectedRows, int rowCount) {
        // Mirror of moveIndexUp: the selection is pushed to the bottom, filling from the last
        // position backwards, and the gap counts between selected rows are kept. The same
        // non-empty and ascending preconditions apply.
        int[] indexs = new int[rowCount];
        indexs[rowCount - 1] = selectedRows[selectedRows.length - 1];
        int j = rowCount - 1, index = rowCount - 2, sum;
        // Example: selected [1,3] with 6 rows. Position 5 gets 3, one filler (5) goes to position
        // 4, then 1 goes to position 3.
        for (int i = selectedRows.length - 2; i >= 0; ) {
            sum = selectedRows[i + 1] - selectedRows[i] - 1;
            while (sum > 0) {
                if (Arrays.binarySearch(selectedRows, j) < 0) {
                    indexs[index--] = j--;
                    sum--;
                    continue;
                }
                j--;
            }
            indexs[index--] = selectedRows[i--];
        }
        // The leftover unselected rows fill the remaining positions backwards, so the example ends
        // as [0,2,4,1,5,3].
        while (j >= 0) {
            if (Arrays.binarySearch(selectedRows, j) >= 0) {
                j--;
                continue;
            }
            indexs[index--] = j--;
        }
        return indexs;
    }

    /***
     * 登记固定列
     * @return
     */
    public Map<String, String> getFieldType() {
        // Maps each column key to its group label, and LinkedHashMap keeps insertion order. The id
        // key maps to the literal id. payrollregion and depcytype are in the person information
        // group although they are inserted after the calculation keys.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("id", "id");
        map.put(SALARYFILENUM, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(PERSONNAME, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(PERSONNUM, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(IDTYPE, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put("idNo", ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put("org", ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(ADMINORG, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(COMPANY, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(DEPARTMENT, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(POSITION, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(JOB, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(LABORRELTYPE, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(LABORRELSTATUS, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(ENTRYDATE, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(REGULARDATE, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(ACTUALQUITDATE, ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(CALPERIOD, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(PAYDATE, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(EXRATEDATE, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(CALSTATE, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(PAYSTATE, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(ALLOTSTATUS, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(SALARYSTATUS, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_4", SWC_HSAS_BUSINESS, new Object[0]));
		map.put("payrollregion", ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		map.put("depcytype", ResManager.loadKDString("计薪人员信息", "CalSchemeViewHelper_3", SWC_HSAS_BUSINESS, new Object[0]));
		// 算薪排序
		map.put(ISPRORATION, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_13", SWC_HSAS_BUSINESS, new Object[0]));
		// The calculation-sort keys share one resource key that is separate from the one used for
		// calculation period through lock state, although the default text is the same.
		map.put(INDEX, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_13", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(PRORATIONTASK, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_13", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(DESCRIPTION, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_13", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(STARTDATE, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_13", SWC_HSAS_BUSINESS, new Object[0]));
		map.put(ENDDATE, ResManager.loadKDString("薪资核算信息", "CalSchemeViewHelper_13", SWC_HSAS_BUSINESS, new Object[0]));
        return map;
    }

    /***
     * 获取默认颜色
     *
     * @return
     */
    public DynamicObject getCalSchemeColorInfo() {
        // The default color is the color record whose number is "#333333". saveCalRuleSysView
        // reads its id, so that record has to exist.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calcolor");
        QFilter filter = new QFilter("number", QCP.equals, "#333333");
        return helper.queryOne("id,number", new QFilter[]{filter});
    }

    /***
     * 根据颜色ID获取颜色信息
     *
     * @param colorId
     * @return
     */
    public DynamicObject getCalSchemeColor(String colorId) {
        // Looks the color up by id passed as text. Only id and number are loaded, and number is
        // what rebuildColor reads for the grid style.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calcolor");
        QFilter filter = new QFilter("id", QCP.equals, colorId);
        return helper.queryOne("id,number", new QFilter[]{filter});
    }

    /***
     * 根据计薪规则ID获取计薪规则工资项目信息
     *
     * @param view 算薪排序/算薪结果弹出视图
     * @return
     */
    public DynamicObject[] getSalaryItemInfo(IFormView view) {
        // A null view yields an empty array rather than null.
        if (view == null) {
            return new DynamicObject[0];
        }
        List<String> originSalaryitemList =
            (List<String>) view.getFormShowParameter().getCustomParam("salaryitemList");
        // The item list is taken from this view's show parameter and falls back to the parent
        // view's when this view has none. When neither has one, an empty array is returned.
        List<String> parentSalaryitemList =
            view.getParentView() == null ? null
                : (List<String>) view.getParentView().getFormShowParameter().getCustomParam("salaryitemList");
        if (originSalaryitemList == null && parentSalaryitemList == null) {
            return new DynamicObject[0];
        }
        List<String> salaryitemList =
            (List<String>) Optional.ofNullable(originSalaryitemList).orElseGet(() -> parentSalaryitemList);
        if (salaryitemList == null) {
            return new DynamicObject[0];
        }
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        // A single query loads all items whose number is in the list, with only number and salary
        // item type id.
        QFilter filter = new QFilter("number", QCP.in, salaryitemList);
        DynamicObject[] queryResult = salaryItemHelper.query("number,salaryitemtype.id",
            new QFilter[]{filter});
        Map<String, DynamicObject> resultMap = new HashMap<>(queryResult.length);
        for (DynamicObject dynamicObject : queryResult) {
            String number = dynamicObject.getString("number");
            resultMap.put(number, dynamicObject);
        }
        // 按原顺序排列
        DynamicObject[] sortResult = new DynamicObject[salaryitemList.size()];
        for (int i = 0; i < salaryitemList.size(); i++) {
            String salaryitemNumber = salaryitemList.get(i);
            sortResult[i] = resultMap.get(salaryitemNumber);
        }
        return sortResult;
    }

    /***
     * 系统默认视图
     */
    public void saveCalRuleSysView(DynamicObject dynamicObject) {
        // A system view is built in three segments whose seq values continue from one to the next:
        // the thirty fixed columns, one column per salary item of the rule, then the description
        // column. Example: a rule with 3 items gives seq 1-30, then 31-33, then 34.
        DynamicObject calSchemeColor = this.getCalSchemeColorInfo();
        Long colorId = calSchemeColor.getLong("id");
        List<CalViewEntryInfo> calViewEntryInfoList =
            this.getCalViewEntryInfoList(colorId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        DynamicObject calViewDynamicObject = helper.generateEmptyDynamicObject();
        DynamicObjectCollection calViewEntryDyCollection = calViewDynamicObject.getDynamicObjectCollection(COLUMN_ENTRY_ENTITY);
        this.initFixColumnInfo(calViewEntryInfoList, helper, calViewEntryDyCollection);
        // 区分计算规则与其版本数据取规则ID和版本ID
        String dataTypeName = dynamicObject.getDataEntityType().getName();
        // The argument can be a calculation rule or one of its version records. For hsas_calrule
        // the rule id is id and the version id is vid; for any other entity the rule id is bo and
        // the version id is id.
        Long calRuleId = 0L;
        Long calRuleVId = 0L;
        if ("hsas_calrule".equals(dataTypeName)) {
            calRuleId = dynamicObject.getLong("id");
            calRuleVId = dynamicObject.getLong("vid");
        } else {
            calRuleId = dynamicObject.getLong("bo");
            calRuleVId = dynamicObject.getLong("id");
        }
        this.initSalaryItemColumnInfo(dynamicObject, colorId, helper, calViewEntryDyCollection);
        List<CalViewEntryInfo> descList = this.getLastColumnList(colorId);
        this.initFixColumnInfo(descList, helper, calViewEntryDyCollection);
        // The collection is set back on the view so that the saved record holds every column added
        // by the three steps above.
        calViewDynamicObject.set(COLUMN_ENTRY_ENTITY, calViewEntryDyCollection);
        // Name and number are derived from views already stored for this rule, so they must be set
        // before the save below adds a new one.
        this.setCalViewNameAndNum(dynamicObject, calViewDynamicObject, calRuleId);
        this.initCalViewOtherInfo(calViewDynamicObject, calRuleId, calRuleVId);
        helper.saveOne(calViewDynamicObject);
    }

    // 设置算薪方案视图名称和编号（累加）
    private void setCalViewNameAndNum(DynamicObject dynamicObject, DynamicObject calViewDynamicObject,
        Long calRuleId) {
        // Only the newest system view of this rule is read (owner id 0, ordered by createtime
        // descending, one row). Its number suffix after the last underscore sets the counter.
        SWCDataServiceHelper calViewHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        QFilter filter = new QFilter("calrule.id", QCP.equals, calRuleId);
        filter.and("owner.id", QCP.equals, 0);
        QFilter[] filters = new QFilter[] {filter};
        DynamicObject[] queryResult = calViewHelper.query("number", filters, "createtime desc", 1);
        String name = dynamicObject.getString("name");
        String number = dynamicObject.getString("number");
        StringBuilder sbName = new StringBuilder();
        StringBuilder sbNumber = new StringBuilder();
        // With no earlier view, or a number without an underscore, the suffix starts at 1.
        // Example: newest view number R01_3 gives number R01_4 and the rule name with _4. A suffix
        // that is not an integer makes parseInt throw NumberFormatException, and the newest view
        // is used rather than the one with the highest suffix.
        if (queryResult.length == 0) {
            sbName.append(name).append('_').append('1');
            sbNumber.append(number).append('_').append('1');
        } else {
            DynamicObject calViewDy = queryResult[0];
            String calViewNumber = calViewDy.getString("number");
            int index = calViewNumber.lastIndexOf('_');
            if (index == -1) {
                sbName.append(name).append('_').append('1');
                sbNumber.append(number).append('_').append('1');
            } else {
                String strNumber = calViewNumber.substring(index + 1, calViewNumber.length());
                int parseInt = Integer.parseInt(strNumber);
                int addNumber = parseInt + 1;
                sbName.append(name).append('_').append(addNumber);
                sbNumber.append(number).append('_').append(addNumber);
            }
        }
        calViewDynamicObject.set("name", sbName.toString());
        calViewDynamicObject.set("number", sbNumber.toString());
    }

    /***
     * 初始化其他信息
     *
     * @param calViewDynamicObject
     */
    private void initCalViewOtherInfo(DynamicObject calViewDynamicObject, Long calRuleId, Long calRuleVId) {
        // 获取用户
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The user id comes from the request context as text and is parsed to long. After the
        // common stamps, the record is marked unshared and system-default, and its description is
        // the localized rule-generated text.
        this.intiShareViewCommonInfo(calViewDynamicObject, calRuleId, calRuleVId, userId);
        calViewDynamicObject.set("isshare", "0");
        calViewDynamicObject.set("issysdefault", "1");
        calViewDynamicObject.set("operation", "0");
        calViewDynamicObject.set(DESCRIPTION, ResManager.loadKDString("计算规则产生", "CalSchemeViewHelper_5", SWC_HSAS_BUSINESS, new Object[0]));
    }

    /***
     * 初始化计薪方案工资项目信息
     *
     * @param dynamicObject
     * @param colorId
     * @param helper
     * @param calViewEntryDyCollection
     */
    private void initSalaryItemColumnInfo(DynamicObject dynamicObject, Long colorId,
        SWCDataServiceHelper helper,
        DynamicObjectCollection calViewEntryDyCollection) {
        // One column is added per row of the rule's calruleitementry, in that order. Each new
        // column's seq is the collection size before it is added, plus one.
        DynamicObjectCollection dynamicObjectCollection =
            dynamicObject.getDynamicObjectCollection("calruleitementry");
        for (DynamicObject calruleitementry : dynamicObjectCollection) {
            DynamicObject calEntryDynamicObject = helper.generateEmptyEntryDynamicObject(COLUMN_ENTRY_ENTITY);
            Long salaryItemId = calruleitementry.getLong("salaryitem.id");
            int size = calViewEntryDyCollection.size();
            this.initSalaryItemEntryInfo(colorId, calEntryDynamicObject, salaryItemId, size);
            calViewEntryDyCollection.add(calEntryDynamicObject);
        }
    }

    /***
     * 初始化默认动态列
     * @param colorId
     * @param calEntryDynamicObject
     * @param salaryItemId
     * @param size
     */
    public void initSalaryItemEntryInfo(Long colorId, DynamicObject calEntryDynamicObject,
         Long salaryItemId, int size) {
        // Salary item columns leave fieldname and type blank and set fieldkey to salaryitem. The
        // color and item are set by id, the width is the text 120, and the column is displayed,
        // unfrozen and unsorted.
        calEntryDynamicObject.set("seq", size + 1);
        calEntryDynamicObject.set("fieldname", "");
        calEntryDynamicObject.set("type", "");
        calEntryDynamicObject.set("color", "■");
        calEntryDynamicObject.set(ISFREEZE_COLUMN, 0);
        calEntryDynamicObject.set("columnwidth", "120");
        calEntryDynamicObject.set("sort", "0");
        calEntryDynamicObject.set("sortpriority", "0");
        calEntryDynamicObject.set("isdisplay", 1);
        calEntryDynamicObject.set("fieldkey", "salaryitem");
        calEntryDynamicObject.set(CALCOLOR, colorId);
        calEntryDynamicObject.set("salaryitem", salaryItemId);
    }

    /***
     * 初始化固定列信息
     *
     * @param calViewEntryInfoList
     * @param helper
     * @param calViewEntryDyCollection
     */
    private void initFixColumnInfo(List<CalViewEntryInfo> calViewEntryInfoList, SWCDataServiceHelper helper,
        DynamicObjectCollection calViewEntryDyCollection) {
        // Each CalViewEntryInfo becomes one column with seq one past the current collection size,
        // so calling this after other additions continues the numbering.
        for (CalViewEntryInfo calViewEntryInfo : calViewEntryInfoList) {
            DynamicObject calEntryDynamicObject = helper.generateEmptyEntryDynamicObject(COLUMN_ENTRY_ENTITY);
            calEntryDynamicObject.set("seq", calViewEntryDyCollection.size() + 1);
            calEntryDynamicObject.set("fieldname", calViewEntryInfo.getFieldname());
            calEntryDynamicObject.set("type", calViewEntryInfo.getType());
            calEntryDynamicObject.set("color", calViewEntryInfo.getColor());
            calEntryDynamicObject.set(ISFREEZE_COLUMN, calViewEntryInfo.getIsfreezecolumn());
            calEntryDynamicObject.set("columnwidth", calViewEntryInfo.getColumnwidth());
            calEntryDynamicObject.set("isdisplay", calViewEntryInfo.getIsdisplay());
            calEntryDynamicObject.set("sort", calViewEntryInfo.getSort());
            calEntryDynamicObject.set("sortpriority", calViewEntryInfo.getSortpriority());
            calEntryDynamicObject.set("isdisplay", calViewEntryInfo.getIsdisplay());
            calEntryDynamicObject.set("fieldkey", calViewEntryInfo.getFieldkey());
            calEntryDynamicObject.set(CALCOLOR, calViewEntryInfo.getCalcolor());
            calEntryDynamicObject.set("salaryitem", calViewEntryInfo.getSalaryitem());
            calViewEntryDyCollection.add(calEntryDynamicObject);
        }
    }

    /***
     * 计算规则ID
     *
     * @param view
     * @return
     */
    public Long getCalRuleId(IFormView view) {
        // A missing calRuleId parameter gives 0, and a value whose text is not a number makes
        // Long.valueOf throw NumberFormatException.
        Object calRuleIdObj = view.getFormShowParameter().getCustomParam("calRuleId");
        if (calRuleIdObj == null) {
            return 0L;
        }
        return Long.valueOf(calRuleIdObj.toString());
    }

    /***
     * 计算规则VID
     *
     * @param view
     * @return
     */
    public Long getCalRuleVId(IFormView view) {
        // Same rules as getCalRuleId, for the calRuleVId parameter.
        Object calRuleVIdObj = view.getFormShowParameter().getCustomParam("calRuleVId");
        if (calRuleVIdObj == null) {
            return 0L;
        }
        return Long.valueOf(calRuleVIdObj.toString());
    }

    /***
     * 获取页面参数传入的计薪项目
     */
    public Map<String, Map<String, Object>> getSalaryItemMap(IFormView view) {
        // Neither this getter nor getSalaryItemList checks the parameter type; the cast is
        // unchecked.
        return (Map<String, Map<String, Object>>) view.getFormShowParameter().getCustomParam("salaryitemMap");
    }

    /***
     * 获取页面参数传入的计薪项目
     */
    public List<String> getSalaryItemList(IFormView view) {
        return (List<String>) view.getFormShowParameter().getCustomParam("salaryitemList");
    }

    /**
     * 处理默认视图Id
     *
     * @param calRuleId
     * @param calRuleVId
     * @param userId
     * @param selectId
     */
    public void dealDefaultViewCommonInfo(Long calRuleId, Long calRuleVId, long userId, Long selectId) {
        // Loads the chosen view together with every view of this rule and version that the user
        // currently holds as default. They are then saved with only the chosen id marked default.
        // Example: if views 5 and 8 were default and 9 is chosen, 5 and 8 become 0 and 9 becomes
        // 1.
        QFilter filter = new QFilter("id", QCP.equals, selectId);
        QFilter filter1 = new QFilter("calrule.id", QCP.equals, calRuleId);
        filter1.and("calrulev.id", QCP.equals, calRuleVId);
        filter1.and(ISDEFAULT, QCP.equals, "1");
        filter1.and("owner.id", QCP.equals, userId);
        filter.or(filter1);
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        DynamicObject[] dynamicObjects =
            swcDataServiceHelper.query("id,number,isdefault", new QFilter[]{filter});
        for (DynamicObject dy : dynamicObjects) {
            long id = dy.getLong("id");
            // selectId is unboxed for this comparison, so it must not be null.
            if (id == selectId) {
                dy.set(ISDEFAULT, "1");
            } else {
                dy.set(ISDEFAULT, "0");
            }
        }
        // The chosen view and the cleared former defaults are written in one save call.
        swcDataServiceHelper.save(dynamicObjects);
    }

    /***
     * 设置为共享视图
     *
     * @param calViewDy
     * @param entryEntity
     */
    public void setCalViewToShare(DynamicObject calViewDy, DynamicObjectCollection entryEntity) {
        // The share record uses the same id as the view. An existing one is deleted before the new
        // copy is saved, and only its copynumber is kept; with no existing record, copynumber
        // starts at 0.
        long id = calViewDy.getLong("id");
        SWCDataServiceHelper calShareViewHelper = new SWCDataServiceHelper("hsas_calshareview");
        QFilter calViewFilter = new QFilter("id", QCP.in, id);
        SWCDataServiceHelper calViewHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        DynamicObject dynamicObject =
            calViewHelper.queryOne("id,isshare", new QFilter[]{calViewFilter});
        QFilter filter = new QFilter("id", QCP.equals, id);
        DynamicObject queryResult =
            calShareViewHelper.queryOne("id,copynumber", new QFilter[]{filter});
        int copynumber = 0;
        if (queryResult != null) {
            copynumber = queryResult.getInt("copynumber");
            calShareViewHelper.deleteOne(id);
        }
        DynamicObject calViewDynamicObject = this.setShareViewInfo(calShareViewHelper, calViewDy, entryEntity);
        // copynumber is carried over from the deleted record, so re-sharing does not reset it.
        calViewDynamicObject.set("copynumber", copynumber);
        calShareViewHelper.saveOne(calViewDynamicObject);
        // The separately queried view record, which holds only id and isshare, is flagged shared
        // and saved after the share copy.
        dynamicObject.set("isshare", "1");
        calViewHelper.saveOne(dynamicObject);
    }

    /***
     * 初始化共享视图记录
     *
     * @param calShareViewHelper
     * @param calViewDy
     * @param entryEntity
     * @return
     */
    public DynamicObject setShareViewInfo(SWCDataServiceHelper calShareViewHelper, DynamicObject calViewDy,
        DynamicObjectCollection entryEntity) {
        DynamicObject calViewDynamicObject;
        // The passed view is also flagged shared in memory. With no entry given, the view's own
        // columns are copied; otherwise the given rows are copied, such as a grid's edited
        // columns.
        calViewDy.set("isshare", "1");
        calViewDynamicObject = calShareViewHelper.generateEmptyDynamicObject();
        DynamicObjectCollection calViewEntryDyCollection = calViewDynamicObject.getDynamicObjectCollection("columnentryentity");
        if (entryEntity == null) {
            DynamicObjectCollection columnEntryEntity =
                calViewDy.getDynamicObjectCollection("columnentryentity");
            setShareViewEntryInfo(calShareViewHelper, columnEntryEntity, calViewDynamicObject,
                calViewEntryDyCollection);
        } else {
            // 设置共享视图entry
            setShareViewEntryInfo(calShareViewHelper, entryEntity, calViewDynamicObject, calViewEntryDyCollection);
        }
        // 设置共享视图其他信息
        setShareViewOtherInfo(calViewDy, calViewDynamicObject);
        return calViewDynamicObject;
    }

    /***
     * 设置其他信息
     *
     * @param calViewDy
     * @param calViewDynamicObject
     */
    private void setShareViewOtherInfo(DynamicObject calViewDy, DynamicObject calViewDynamicObject) {
        // Rule and version come from the view's references, and name and number are copied so the
        // share record mirrors its view.
        Long calRuleId = calViewDy.getLong("calrule.id");
        Long calRuleVId = calViewDy.getLong("calrulev.id");
        // 获取用户
        long userId = Long.parseLong(RequestContext.get().getUserId());
        long id = calViewDy.getLong("id");
        // The share record reuses the view's id, which is how setCalViewToShare finds and replaces
        // it later.
        calViewDynamicObject.set("id", id);
        calViewDynamicObject.set("name", calViewDy.getString("name"));
        calViewDynamicObject.set("number", calViewDy.getString("number"));
        this.initShareViewInfo(calViewDynamicObject, calRuleId, calRuleVId, userId);
        calViewDynamicObject.set("isshare", "1");
    }

    /***
     * 设置栏位entry
     *
     * @param calShareViewHelper
     * @param columnEntryEntity
     * @param calViewDynamicObject
     * @param calViewEntryDyCollection
     */
    public void setShareViewEntryInfo(SWCDataServiceHelper calShareViewHelper,
            DynamicObjectCollection columnEntryEntity, DynamicObject calViewDynamicObject,
            DynamicObjectCollection calViewEntryDyCollection) {
        // Every source column gets a fresh share entry, appended in source order.
        for (DynamicObject calViewEntryDy : columnEntryEntity) {
            DynamicObject calEntryDynamicObject =
                calShareViewHelper.generateEmptyEntryDynamicObject(COLUMN_ENTRY_ENTITY);
            this.initEntryComonInfo(calViewEntryDyCollection, calViewEntryDy, calEntryDynamicObject);
        }
        // The filled collection is set on the share object; callers save that object.
        calViewDynamicObject.set(COLUMN_ENTRY_ENTITY, calViewEntryDyCollection);
    }

    /**
     * 初始化分录通用信息
     *
     * @param calViewEntryDyCollection
     * @param calViewEntryDy
     * @param calEntryDynamicObject
     */
    public void initEntryComonInfo(DynamicObjectCollection calViewEntryDyCollection,
            DynamicObject calViewEntryDy, DynamicObject calEntryDynamicObject) {
        // fieldname, type and color are reset to blank text and the glyph instead of being copied.
        // Freeze, width, display, sort, field key, color reference and salary item are copied.
        calEntryDynamicObject.set("seq", calViewEntryDyCollection.size() + 1);
        calEntryDynamicObject.set("fieldname", "");
        calEntryDynamicObject.set("type", "");
        calEntryDynamicObject.set("color", "■");
        calEntryDynamicObject.set(ISFREEZE_COLUMN, calViewEntryDy.getBoolean(ISFREEZE_COLUMN));
        calEntryDynamicObject.set("columnwidth", calViewEntryDy.getInt("columnwidth"));
        calEntryDynamicObject.set("isdisplay", calViewEntryDy.getBoolean("isdisplay"));
        calEntryDynamicObject.set("sort", calViewEntryDy.getString("sort"));
        calEntryDynamicObject.set("sortpriority", calViewEntryDy.getString("sortpriority"));
        calEntryDynamicObject.set("isdisplay", calViewEntryDy.getBoolean("isdisplay"));
        calEntryDynamicObject.set("fieldkey", calViewEntryDy.getString("fieldkey"));
        calEntryDynamicObject.set(CALCOLOR, calViewEntryDy.getDynamicObject(CALCOLOR));
        calEntryDynamicObject.set("salaryitem", calViewEntryDy.getDynamicObject("salaryitem"));
        calViewEntryDyCollection.add(calEntryDynamicObject);
    }

    /***
     * 初始化其他信息
     *
     * @param calViewDynamicObject
     * @param calRuleId
     * @param userId
     */
    public void initShareViewInfo(DynamicObject calViewDynamicObject, Long calRuleId, Long calRuleVId,
            long userId) {
        // Share records are stamped as not system-default after the common stamps.
        this.intiShareViewCommonInfo(calViewDynamicObject, calRuleId, calRuleVId, userId);
        calViewDynamicObject.set("issysdefault", "0");
    }

    /***
     * 初始化通用共享视图信息
     *
     * @param calViewDynamicObject
     * @param calRuleId
     * @param userId
     */
    private void intiShareViewCommonInfo(DynamicObject calViewDynamicObject, Long calRuleId, Long calRuleVId,
            long userId) {
        // creator and modifier are the same user, and both timestamps come from the current clock.
        // Enabled, status A and not-default are fixed values, and rule and version are set by id.
        calViewDynamicObject.set("creator", userId);
        calViewDynamicObject.set("modifier", userId);
        calViewDynamicObject.set("createtime", new Date());
        calViewDynamicObject.set("modifytime", new Date());
        calViewDynamicObject.set("enable", "1");
        calViewDynamicObject.set("status", "A");
        calViewDynamicObject.set(ISDEFAULT, "0");
        calViewDynamicObject.set("calrule", calRuleId);
        calViewDynamicObject.set("calrulev", calRuleVId);
    }

    /***
     * 查看共享视图权限点
     *
     * @return
     */
    public boolean checkSharePerm() {
        // 获取用户
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The three permission checks differ only in the permission item constant; each passes the
        // same application id and view entity.
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
            HSAS_CALSCHEME_VIEW, SHAREVIEW_PERM);
        return hasPerm;
    }

    /**
     * 设置共享默认视图权限点
     *
     * @return
     */
    public boolean checkDefaultPerm() {
        // 获取用户
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
            HSAS_CALSCHEME_VIEW, SETDEFAULT_PERM);
        return hasPerm;
    }

    /***
     * 管理共享权限
     *
     * @return
     */
    public boolean checkManagePerm() {
        // 获取用户
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
            HSAS_CALSCHEME_VIEW, MANAGE_SHAREVIEW_PERM);
        return hasPerm;
    }

    /***
     * 处理搜索信息
     *
     * @param view
     */
    public void dealSearchInfo(IFormView view) {
        // Searches the column names for the entered text using a case-sensitive substring match
        // via contains, and hands the matches to getSearchNextSelectRows. Empty input shows a tip
        // and stops.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String searchcontent = dataEntity.getString("searchcontent");
        if (searchcontent.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请输入搜索内容",
                    "CalSchemeViewHelper_6", SWC_HSAS_BUSINESS, new Object[0]));
            return;
        }
        // 列实体行号
        DynamicObjectCollection entryEntity =
            view.getModel().getEntryEntity(COLUMN_ENTRY_ENTITY);
        // Matches are keyed by fieldname, so a repeated name keeps its first place in the map but
        // the seq of its last occurrence. minSeq is the seq of the first match. maxSeq is the seq
        // of the last match only when there are at least two, and stays 0 with one. Example:
        // matches at seq 3, 7 and 9 give minSeq 3 and maxSeq 9.
        Map<String, Integer> fieldNameMap = new LinkedHashMap<>();
        int maxSeq = 0;
        int minSeq = 0;
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String fieldName = dynamicObject.getString("fieldname");
            if (fieldName.contains(searchcontent)) {
                int seq = dynamicObject.getInt("seq");
                fieldNameMap.put(fieldName, seq);
                if (fieldNameMap.size() == 1) {
                    minSeq = seq;
                } else {
                    maxSeq = seq;
                }
            }
        }
        // With no match, a not-found tip is shown and the selection is left unchanged.
        if (fieldNameMap.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项",
                    "CalSchemeViewHelper_7", SWC_HSAS_BUSINESS, new Object[0]));
            return;
        }
        this.getSearchNextSelectRows(fieldNameMap, maxSeq, minSeq, view);
    }

    /***
     * 选中下一个搜索结果行
     * @param fieldNameMap
     * @param maxSeq
     * @param minSeq
     * @param view
     */
    public void getSearchNextSelectRows(Map<String, Integer> fieldNameMap, int maxSeq, int minSeq,
         IFormView view) {
        // 获取当前选中行
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // The last selected row index is taken as the current position; with no selection, the
        // first match is chosen.
        int[] rowIndexs =
            proxy.getEntryState(COLUMN_ENTRY_ENTITY).getSelectedRows();
        int length = rowIndexs.length;
        boolean selectFlag = true;
        if (length == 0) {
            selectFlag = false;
        }
        EntryGrid grid = view.getControl(COLUMN_ENTRY_ENTITY);
        Iterator<Map.Entry<String, Integer>> iterator =
            fieldNameMap.entrySet().iterator();
        // Matches are walked in grid order, and the first one lying after the current position is
        // selected. If none lies after it, reaching the match with maxSeq wraps to minSeq.
        // Example: matches 3, 7 and 9 with row index 8 selected skip 3 and 7, then 9 equals
        // maxSeq, so row index 2 is selected. With one match, maxSeq is 0, so when that match is
        // at or behind the selection no row is selected.
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> next = iterator.next();
            int seq = next.getValue();
            if (!selectFlag || seq - 1 > rowIndexs[rowIndexs.length - 1]) {
                grid.selectRows(seq - 1, true);
                break;
            } else {
                if (maxSeq == seq) {
                    grid.selectRows(minSeq - 1, true);
                    break;
                } else {
                    continue;
                }
            }
        }
    }

    /***
     * 显示数据更改信息
     * @param confirmCallBacks
     * @param changeDesc
     * @param view
     */
    public void showDataChangeInfo(ConfirmCallBackListener confirmCallBacks, String changeDesc, IFormView view) {
        // The buttons are relabelled: Cancel shows the return-to-edit text and Yes shows the
        // continue text followed by the refresh text.
        Map<Integer, String> btnNameMaps = new HashMap<>();
        String opName = ResManager.loadKDString("刷新", "CalSchemeViewHelper_8", "bos-form-core");
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "CalSchemeViewHelper_9", "bos-form-core"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("继续" + opName, "CalSchemeViewHelper_10", "bos-form-core"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;

        // The continue prefix is added to opName only when the refresh text equals the localized
        // operation text; otherwise opName stays the refresh text.
        if (SWCStringUtils.equals(opName, ResManager.loadKDString("操作", "CalSchemeViewHelper_11", SWC_HSAS_BUSINESS))) {
            StringBuilder opNameStringBuilder = new StringBuilder(ResManager.loadKDString("继续", "CalSchemeViewHelper_10", SWC_HSAS_BUSINESS));
            opNameStringBuilder.append(opName);
            opName = opNameStringBuilder.toString();
        }
        // opName fills the %s in the localized prompt. The confirm uses OK/Cancel options and the
        // Save confirm type, and the caller's listener receives the chosen result.
        String msg = String.format(ResManager.loadKDString("检测到您有更改内容，是否不保存%s？\r\n若不保存，将丢失这些更改。", "CalSchemeViewHelper_12", "EntryGrid_3", new Object[]{"bos-form-core"}), opName);
        view.showConfirm(msg, changeDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }
}
