/*
 * Helper for payroll calculation tasks and their calculation tables, built on SWCDataServiceHelper
 * queries against named entities. It deletes tables together with their sub-tables, business-data
 * links, operation logs and allocation feedback, then recounts the task's people; it also gathers
 * salary-file and organisation data for date ranges and builds the parameters of the table-list
 * form. A rebuild section records a rule-version change and flags the task's table status as
 * refreshing. It then calls a remote rebuild service inside a new transaction and starts a
 * four-hour timer that turns a still-refreshing status into the state that asks the user to
 * resume. A numbering section composes task numbers from a frequency prefix, the payroll year and
 * month, the calculation count and a per-prefix serial kept in a serial-number entity.
 */
package kd.swc.hsas.business.calpayrolltask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Description: 核算任务的服务工具类
 *
 */
public class CalPayrollTaskHelper {
    private static final Log logger = LogFactory.getLog(CalPayrollTaskHelper.class);
    /**
     * Calculation-state codes, stored as strings, that keep a table out of getCalTableIds; the
     * static block fills the list once and afterwards it is only read.
     */
    private static List<String> canNotDeleteCalStatus = new ArrayList<>(10);

    static {
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.AUDIT.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.APPROVAL.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.SETTLE_ACCOUNTS.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.WAIT_APPROVALED.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.APPROVALING.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.APPROVALED_NOT_PASS.getCode()));
        canNotDeleteCalStatus.add(String.valueOf(CalStateEnum.APPROVALED.getCode()));
    }

    /**
     * 更新核算核算任务的核算人数
     *
     * @param caltaskId
     * @param personcount
     * @param flag
     */
    public static void updateCalpayrollTaskPersonCount(Long caltaskId, int personcount, String flag) {

        // The stored count is replaced by a fresh count of main tables rather than adjusted, so
        // repeated runs give the same result.
        logger.info("updateCalpayrollTaskPersonCount begin,time=" + System.currentTimeMillis());

        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", caltaskId);

        String selectProperties = "calpersoncount";
        DynamicObject obj = calTaskHelper.queryOne(selectProperties, new QFilter[] {filter});

        // 统计主核算表，排除子核算表
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter calTableFilter = new QFilter("caltask", "=", caltaskId);
        // Sub-tables carry their main table's id in calmainid while main tables hold 0, so only
        // main tables are counted.
        calTableFilter.and(new QFilter("calmainid", "=", 0L));
        int count = calTableHelper.count(calTableFilter.toArray());

        obj.set("calpersoncount", count);
        calTaskHelper.updateOne(obj);

        logger.info("updateCalpayrollTaskPersonCount end,time=" + System.currentTimeMillis());
    }


    /**
     * Builds an overlap test: a version with effective start bsed and end bsled matches when it
     * starts on or before endDate and ends after startDate. For a range from day 1 to day 31, a
     * version running from day 20 to day 45 matches, while one ending on day 1 does not, since the
     * end comparison is strict. Only rows whose datastatus is one of the three listed codes are
     * kept.
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        // 生效区间与给定日期范围有交集，且数据状态有效
        QFilter filter = new QFilter("bsed", "<=", endDate);
        filter.and("bsled", ">", startDate);
        filter.and("datastatus", "in", new String[]{"1", "2", "0"});
        return filter;
    }


    /**
     * 根据核算任务ID获取核算任务对象
     *
     * @param id
     * @return
     */
    public static DynamicObject queryTaskInfoById(Long id) {
        // Reads only the listed task fields; callers that need other fields use
        // queryOriginalTaskInfoById with their own property list.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selPros = "taskstatus, name, startdate, enddate, ishandleproration, isautoprorationtask,calrulev,paysubjectv,STARTDATE,ENDDATE";
        return helper.queryOne(selPros, id);
    }

    /**
     * 根据核算任务ID获取核算任务对象(查原始数据)
     *
     * @param id
     * @return
     */
    public static DynamicObject queryOriginalTaskInfoById(String selectProp, Long id) {
        // Unlike queryTaskInfoById, this reads through queryOriginalOne, and the caller chooses
        // the properties.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOriginalOne(selectProp, id);
    }

    public static int countSettlePerson(Long calTaskId) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Counts every table of the task in the settled state; unlike countUncalPerson there is no
        // calmainid filter, so sub-tables are counted too.
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        qFilter.and(new QFilter("calstate", "=", CalStateEnum.SETTLE_ACCOUNTS.getCode()));
        return calTableHelper.count(qFilter.toArray());
    }

    /**
     * 删除核算表
     *
     * @param ids
     */
    public static void deleteCalTableByIds(List<Long> ids) {

        logger.info("deleteCalTableByIds begin,time=" + System.currentTimeMillis());

        // Order matters: sub-tables are looked up by calmainid before anything is deleted, and
        // their ids are appended to the caller's list, so the later deletes of tables,
        // business-data links and operation logs cover mains and subs alike. The passed list is
        // changed in place and must be mutable.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // 删除主核算表时,连同子核算表一并删除
        QFilter calMainFilter = new QFilter("calmainid", "in", ids);
        DynamicObject[] data = helper.query("id", new QFilter[]{calMainFilter});
        for(DynamicObject calTable : data){
            // Each sub-table found adds one id; for two main ids with three sub-tables in total,
            // the list grows to five before the deletes.
            ids.add(Long.valueOf(calTable.getLong("id")));
        }

        helper.delete(ids.toArray());

        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calbizdatarel");
        relHelper.deleteByFilter(new QFilter[] {new QFilter("caltableid", "in", ids)});

        // 删除该批次核算表及下属项目的操作日志
        deleteCalTableItemOpLog(ids);

        logger.info("deleteCalTableByIds end,time=" + System.currentTimeMillis());

    }

    /**
     * 删除该批次核算表及下属项目的操作日志
     * @param ids
     */
    private static void deleteCalTableItemOpLog(List<Long> ids) {
        logger.info("deleteCalTableItemOpLog begin,time=" + System.currentTimeMillis());
        // Removes every operation-log row whose caltableid is in the list, which includes
        // sub-table ids when called from deleteCalTableByIds.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calitemoperatelog");
        QFilter filter = new QFilter("caltableid", "in", ids);
        helper.deleteByFilter(new QFilter[] {filter});
        logger.info("deleteCalTableItemOpLog end,time=" + System.currentTimeMillis());
    }

    public static void deleteAlloDetailFeedBack(List<Long> calTableList) {
        logger.info("deleteAlloDetailFeedBack begin,time=" + System.currentTimeMillis());
        // 删除分摊详情反馈
        SWCDataServiceHelper feedbackHelper = new SWCDataServiceHelper("hsas_allotfeedback");
        // The list is turned into an array for the in filter, and feedback rows for all these
        // table ids are deleted in one call.
        Long[] pks = calTableList.stream().toArray(Long[]::new);
        QFilter calTableFilter = new QFilter("caltableid", "in", pks);
        feedbackHelper.deleteByFilter(new QFilter[] {calTableFilter});

        logger.info("deleteAlloDetailFeedBack end,time=" + System.currentTimeMillis());
    }

    /**
     * 查询薪资核算组历史版本
     *
     * @param id 版本表的ID
     * @return 薪资核算组历史版本
     */
    public static DynamicObject queryPayrollGroupV(Long id) {
        // Loads the whole history-version record of the payroll group by its version id.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrphis");
        DynamicObject dy = helper.queryOne(id);
        return dy;
    }

    /**
     * 查询行政组织的公司字段
     * @param adminOrgIds 行政组织ID
     * @return  根据ID缓存公司字段的map信息
     */
    public static Map<Long, DynamicObject> getCompanyMap(List<Long> adminOrgIds) {
        // Maps each administrative organisation id to its row holding id and company.id; ids with
        // no row are simply absent from the map.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hbss_adminorg");
        QFilter filter = new QFilter("id", "in", adminOrgIds);
        String selectProperties = "id,company.id";
        DynamicObject[] personals = helper.queryOriginalArray(selectProperties, new QFilter[] {filter});
        Map<Long, DynamicObject> map = new HashMap<>(personals.length);
        for (DynamicObject dynamicObject : personals) {
            map.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return map;
    }

    /**
     * 查询组织人员组别
     */
    public static Map<Long, DynamicObject> getOrgnempGroupMap(List<Long> salaryFileIds, Date startDate, Date endDate) {
        Map<Long, DynamicObject> map = new HashMap<>();

        // The query sorts by salary file ascending and effective start descending, so the first
        // row met for each file is the overlapping version with the latest start; later rows for
        // the same file are skipped by the containsKey check.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_orgnempgrouphis");
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIds);
        filter.and(getDateFilter(startDate, endDate));
        String selectProperties = "id,bo,empgroup.id,salaryfile.id,adminorg.id";
        DynamicObjectCollection paysettings =
                helper.queryOriginalCollection(selectProperties, new QFilter[] {filter}, "salaryfile asc,bsed desc");

        for (DynamicObject dynamicObject : paysettings) {
            Long fileId = dynamicObject.getLong("salaryfile.id");
            // For example, if a file has versions starting on day 5 and day 18 within the range,
            // the day-18 row arrives first and is kept.
            if (!map.containsKey(fileId)) {
                map.put(fileId, dynamicObject);
            }
        }
        return map;
    }

    /**
     * 返回本期核算的所有薪资档案
     * @param payrolltaskId
     * @return
     */
    public static Set<Long> getSalaryFileIds(Long payrolltaskId) {
        Set<Long> salaryFileIds = new HashSet<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Collects the salary-file ids referenced by the task's tables, main and sub alike, and
        // the set removes repeats.
        QFilter idFilter = new QFilter("caltask.id", "in", payrolltaskId);
        DataSet dataSet = helper.queryDataSet("QueryServiceHelper." + "hsas_caltable",
                "salaryfile.id", new QFilter[] {idFilter});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            salaryFileIds.add(row.getLong("salaryfile.id"));
        }
        return salaryFileIds;
    }

    /**
     * 根据核算范围以及薪资核算范围内条件等，返回薪资档案人员
     * 
     * @param startDate
     * @param endDate
     * @param qFilterList
     * @return
     */
    public static Set<Long> getBoIdByDateRange(Date startDate, Date endDate, List<QFilter> qFilterList) {
        String entity = "hsas_salaryfilehis";
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filter = getDateFilter(startDate, endDate);
        // Every supplied filter is joined with and, except filters on the status property, which
        // are left out; status is then limited only by the datastatus codes from getDateFilter.
        for (QFilter qFilter : qFilterList) {
            if ("status".equals(qFilter.getProperty())) {
                continue;
            }
            filter.and(qFilter);
        }
        DataSet dataSet =
                helper.queryDataSet("QueryServiceHelper." + entity, "bo", new QFilter[] {filter}, "bo asc,bsed desc");

        // 人员薪资档案去重
        Set<Long> ids = new HashSet<>(16);
        // Several history versions of one person's file may overlap the range; collecting bo into
        // a set keeps each person once, so the sort order does not affect the result.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            ids.add(row.getLong("bo"));
        }
        return ids;
    }

    @SuppressWarnings("serial")
    public static FormShowParameter getCalTableListForm(long calTaskId) {
        // Returns null when the task is not found, so callers must check before showing the form.
        Map<String, String> taskInfo = getTaskInfo(calTaskId);
        if (taskInfo == null) {
            return null;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_caltablelist");
        // The list opens in a new main tab; every value read by getTaskInfo is passed as a custom
        // parameter, the task id is passed separately as payrolltaskdataid, and fixed flags
        // request paged, non-editable display.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
        showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
        showParameter.setCustomParam("adminorgId", taskInfo.get("adminorgId"));
        showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
        showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        showParameter.setCustomParam("countryId", taskInfo.get("countryId"));
        showParameter.setCustomParam("isEdit", false);
        showParameter.setCustomParam("isSplitPage", true);
        showParameter.setCustomParam("isShowNotCover", true);
        showParameter.setCustomParam("notShowColumns", null);
        showParameter.setCustomParam("editColumns", null);

        return showParameter;
    }

    private static Map<String, String> getTaskInfo(Long taskId) {
        // All values are read as strings under fixed map keys that getCalTableListForm reads back;
        // the country id is read as a long and converted to a string.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        Map<String, String> map = new HashMap<>();
        DynamicObject dy =
           helper.queryOne("number,org.id,name,startdate,enddate,calcount,calrule.id,calrulev.id,adminorg.id"
            +",org.name,taskstatus,country.id", taskId);
        if (null == dy) {
            return null;
        }
        // 获取核算任务页面数据
        String orgStr = dy.getString("org.id");
        String name = dy.getString("name");
        String startDate = dy.getString("startdate");
        String endDate = dy.getString("enddate");
        String calCount = dy.getString("calcount");
        String calRuleId = dy.getString("calrule.id");
        String calRuleVId = dy.getString("calrulev.id");
        String adminorgId = dy.getString("adminorg.id");
        String orgName = dy.getString("org.name");
        String taskstatus = dy.getString("taskstatus");

        long countryId = dy.getLong("country.id");
        // 封装参数并传到薪资核算记录分页
        map.put("payrolltaskdatanumber", dy.getString("number"));
        map.put("orgId", orgStr);
        map.put("name", name);
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("calCount", calCount);
        map.put("calRuleId", calRuleId);
        map.put("calRuleVId", calRuleVId);
        map.put("adminorgId", adminorgId);
        map.put("orgName", orgName);
        map.put("taskstatus", taskstatus);
        map.put("countryId", String.valueOf(countryId));
        return map;
    }

    /**
     * 删除核算人员
     * 
     * @param calTaskId
     * @param ids
     */
    public static void deleteCalPerson(Long calTaskId, List<Long> ids) {

        // Order: allocation feedback is deleted first, using only the ids passed in, because
        // deleteCalTableByIds then appends sub-table ids to the same list; the person count is
        // recomputed last, after the tables are gone.
        logger.info("deleteCalPerson begin,calTaskId=" + calTaskId + ",time=" + System.currentTimeMillis());

        // 删除分摊详情反馈
        deleteAlloDetailFeedBack(ids);

        // 删除核算表及其子核算表、业务数据关系和操作日志
        deleteCalTableByIds(ids);

        // 更新核算任务核算人数
        updateCalpayrollTaskPersonCount(calTaskId, 0, "subtract");

        logger.info("deleteCalPerson end,calTaskId=" + calTaskId + ",time=" + System.currentTimeMillis());

    }

    public static List<Long> getCalTableIds(Long payrolltaskId) {
        List<Long> ids = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Keeps only the task's main tables (calmainid 0) whose state is not in
        // canNotDeleteCalStatus; these ids are the ones that can be handed to deleteCalPerson.
        QFilter idFilter = new QFilter("caltask.id", "in", payrolltaskId);
        QFilter calstateFilter = new QFilter("calstate", "not in", canNotDeleteCalStatus);
        QFilter calmainid = new QFilter("calmainid", "=", 0);// 只删除主核算表
        DataSet dataSet = helper.queryDataSet("QueryServiceHelper." + "hsas_caltable",
                "id", new QFilter[] {idFilter, calstateFilter, calmainid});
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            ids.add(row.getLong("id"));
        }
        return ids;
    }

	//-------------------------------------------
	/*** 数据重构begin ***/
	//-------------------------------------------
	private static final String KEY_CALTABLE_STATUS = "caltablestatus";
	/**
	 * Table-status value meaning a rebuild is running; checkCalTableState treats "1" or empty as
	 * normal and "3", which delayTimerTask sets, as a failed rebuild awaiting the user's choice.
	 */
	private static final String CALTABLE_STATUS_REFRESH = "2";
	private static final String KEY_TASK_STATUS = "taskstatus";
	/**
	 * Callback key under which the loading message's close event returns to the form plugin.
	 */
	private static final String ACTION_DATAREBUILD_LOADING = "datarebuildloading";
	
	public static Map<String, Object> getStatusMap(Long pkId) {

		// The returned map holds the table status and task status as strings and the person count
		// as an int; checkCalTableState reads only the table status.
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter qFilter = new QFilter("id", "=", pkId);
		String selectProps = "id, " + KEY_CALTABLE_STATUS + ", " + KEY_TASK_STATUS + ", " + "calpersoncount";
		DynamicObject calPayrollTask = serviceHelper.queryOne(selectProps, new QFilter[] {qFilter});
		
		Map<String, Object> map = new HashMap<>(2);
		map.put(KEY_CALTABLE_STATUS, calPayrollTask.getString(KEY_CALTABLE_STATUS));
		map.put(KEY_TASK_STATUS, calPayrollTask.getString(KEY_TASK_STATUS));
		map.put("calpersoncount", calPayrollTask.getInt("calpersoncount"));
		return map;
	}
	
	/**
	 * 查看动作时提示已知
	 */
	public static void showDialogIKnowItLoading(AbstractFormPlugin formPlugin) {
		// Tells the user that a rebuild is running; the listener sends the close event back to
		// formPlugin under the key datarebuildloading.
		formPlugin.getView().showMessage(
				ResManager.loadKDString("该薪资核算任务因修改计算规则版本，正在重构薪资核算列表数据，请稍后再试。",
						"CalPayrollTaskHelper_0", "swc-hsas-business", new Object[] {}), MessageTypes.Default,
				new ConfirmCallBackListener(ACTION_DATAREBUILD_LOADING, formPlugin));
	}

	/**
	 * 异常提示时,点击查看动作时，弹出框并提示"因重构薪资核算列表数据失败暂不能进行查看，是否继续完成上次对薪资核算列表数据的重构？"
	 */
	public static void showDialogConfirmRebuild(AbstractFormPlugin formPlugin, final String taskId) {

		String msg = ResManager.loadKDString("因重构薪资核算列表数据失败暂不能进行查看，是否继续完成上次对薪资核算列表数据的重构？",
				"CalPayrollTaskHelper_1", "swc-hsas-business", new Object[] {});// 提示内容
		// The answer returns to formPlugin under the key datarebuildexception, and taskId is
		// passed as the custom value so the handler knows which task the answer concerns.
		final ConfirmCallBackListener confirmCallBacks =
				new ConfirmCallBackListener("datarebuildexception", formPlugin);
		final Map<Integer, String> btnNameMaps = new HashMap<>(16);
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("取消", "CalPayrollTaskHelper_2", "swc-hsas-business", new Object[] {}));

		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("确定", "CalPayrollTaskHelper_3", "swc-hsas-business", new Object[] {}));

		MessageBoxOptions options = MessageBoxOptions.OKCancel;

		// The model's change description is shown as the dialog's detail text, and the button map
		// relabels Cancel and Yes.
		String changeDescStr = formPlugin.getView().getModel().getChangeDesc();
		formPlugin.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default, confirmCallBacks,
				btnNameMaps, taskId);

	}


	/**
	 * 根据薪资档案ID查询薪资档案信息
	 */
	public static DynamicObject[] querySalaryFilesDys(Set<Long> salaryFileIds) {
		// Returns masterid, name, number and org of the given salary files.
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		String selectPro = "masterid,name,number,org";
		QFilter filter = new QFilter("id", "in", salaryFileIds);
		DynamicObject[] salaryFileDys = serviceHelper.query(selectPro, new QFilter[] {filter});
		return salaryFileDys;
	}

	/**
	 * 查询新旧计算规则版本的项目分录
	 */
	private static Map<String, DynamicObjectCollection> queryItemsByCalRulev(long calRuleOldVid,
														   long calRuleNewVid) {
		// Both versions are read from the calculation-rule history entity; only their item entries
		// are returned, under the keys calRulevOldItems and calRulevNewItems, and the rebuild
		// service receives the map as one argument.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrulehis");

		// 获取新旧版本
		String selPros = "calruleitementry" + "," + "salaryitem";
		DynamicObject calRulevOld = helper.queryOne(selPros, calRuleOldVid);
		DynamicObject calRulevNew = helper.queryOne(selPros, calRuleNewVid);

		DynamicObjectCollection calRulevOldItems =
				calRulevOld.getDynamicObjectCollection("calruleitementry");
		DynamicObjectCollection calRulevNewItems =
				calRulevNew.getDynamicObjectCollection("calruleitementry");
		//汇总项目集合
		Map<String, DynamicObjectCollection> result = new HashMap<>(2);
		result.put("calRulevOldItems", calRulevOldItems);
		result.put("calRulevNewItems", calRulevNewItems);
		return result;
	}
	/**
	 * 核算记录重构 首次
	 *
	 * @param calRuleNewVid      规则的最新版本id
	 * @param calRuleOldVid      规则的上一个版本id
	 */
	public static void rebuildCalTableFirst(Long taskId, Long calRuleNewVid,
			Long calRuleOldVid, Long modifierId, Date modifyTime) {
		// 查询老版本以及新版本对应的汇总项
		Map<String, DynamicObjectCollection> dyCollMap =
				queryItemsByCalRulev(calRuleOldVid, calRuleNewVid);

		// Everything up to and including the remote rebuild call runs in a new transaction; an
		// exception marks it for rollback and is rethrown, and close in finally ends it either
		// way.
		TXHandle txHandle = TX.requiresNew();
		ORM orm = ORM.create();
		// Ids are generated up front because the rebuild record points to the rule-change id and
		// the service call receives the rebuild-record id.
		long ruleChgId = orm.genLongId("hsas_caltaskrulevchg");
		long rebuildRecId = orm.genLongId("hsas_caltaskrebuildrec");
		try {
			/* 规则变更实体:创建实体对象 */
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltaskrulevchg");
			DynamicObject ruleChgDy = helper.generateEmptyDynamicObject();
			ruleChgDy.set("id", ruleChgId);
			ruleChgDy.set("caltask", taskId);
			ruleChgDy.set("calrulevold", calRuleOldVid);
			ruleChgDy.set("calrulevnew", calRuleNewVid);
			ruleChgDy.set("modifier", modifierId);
			ruleChgDy.set("modifytime", modifyTime);

			// 保存对象
			helper.saveOne(ruleChgDy);

			/* 创建重构记录 */
			helper.setEntityName("hsas_caltaskrebuildrec");
			DynamicObject rebuildRecDy = helper.generateEmptyDynamicObject();
			rebuildRecDy.set("id", rebuildRecId);
			rebuildRecDy.set("caltaskrulevchg", ruleChgId);
			rebuildRecDy.set("creator", modifierId);
			rebuildRecDy.set("createtime", modifyTime);

			helper.saveOne(rebuildRecDy);

			/* 修改薪资核算任务，将重构状态存在任务上 */
			helper.setEntityName("hsas_calpayrolltask");
			// The same helper is pointed at the task entity to set its table status to refreshing,
			// which checkCalTableState answers with the loading message.
			DynamicObject calTaskDy = helper.queryOne(KEY_CALTABLE_STATUS, taskId);
			calTaskDy.set(KEY_CALTABLE_STATUS, CALTABLE_STATUS_REFRESH);
			// Saved before the service call below, which receives the task id, the new
			// rebuild-record id, the item map, true for a first rebuild and an empty set of
			// already-rebuilt table ids.
			helper.saveOne(calTaskDy);
			// 调用服务方法
			SWCMServiceUtils.invokeSWCService("hscs",
					"IHSCSService", "rebuildCalTable",
					new Object[] {taskId, rebuildRecId, dyCollMap, true, new HashSet<Long>(10)});
		} catch (Exception e) {
			// 标记回滚
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}

		// Reached only when the transaction block ends without an exception, so the four-hour
		// check is started only after the rebuild was handed to the service.
		delayTimerTask(taskId);
	}
	// 将核算任务状态初始化为处理中
	public static void initCalTaskStatus(long taskId){
		// Sets the task status to the processing code and writes it with updateOne.
		SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		String selectProps = KEY_TASK_STATUS;
		DynamicObject calTaskDy = calTaskHelper.queryOne(selectProps, taskId);
		calTaskDy.set(KEY_TASK_STATUS, CalPayrollTaskStateEnum.PROCESSING.getCode());
		calTaskHelper.updateOne(calTaskDy);
	}

	/**
	 * 除首次外的任意其他次重构，只重构上次未成功的核算表
	 *
	 * @param taskId 核算任务ID
	 * @param view 用于提示错误信息的视图
	 */
	@SuppressWarnings("unchecked")
	public static void rebuildCalTableOther(Long taskId, IFormView view) {
		// Resumes a failed rebuild: it finds the task's newest rule change, then that change's
		// newest rebuild record, and collects the tables that record reports as rebuilt. It then
		// writes a new rebuild record and calls the service with false and those ids.
		String selProps = null;
		// 1.根据核算任务查找到对应的规则版本变更实体,并获取最新修改的记录
		SWCDataServiceHelper ruleChgHelper = new SWCDataServiceHelper("hsas_caltaskrulevchg");

		selProps = "id" + "," + "caltask" + ","
				+ "calrulevold"
				+ "," + "calrulevnew" + "," + "modifytime";

		//有可能会存在任务存在多个版本变更记录,需要取最新修改的那条记录
		DynamicObject[] ruleChgDys = ruleChgHelper.query(selProps,
				new QFilter("caltask", "=", taskId).toArray(), "modifytime desc");

		// A task may have several rule changes; sorting by modifytime descending makes index 0 the
		// newest. With none, an error notification is shown and nothing is written.
		if (ruleChgDys == null || ruleChgDys.length == 0) {
			view.showErrorNotification(ResManager.loadKDString("重构数据丢失，请联系管理员",
                    "CalPayrollTaskHelper_4", "swc-hsas-business", new Object[] {}));
			return;
		}
		DynamicObject ruleChgDy = ruleChgDys[0];
		long ruleChgId = ruleChgDy.getLong("id");
		// The rule-change row holds references, so the version ids are read through their .id
		// paths.
		long calRuleNewVid = ruleChgDy.getLong("calrulevnew" + ".id");
		long calRuleOldVid = ruleChgDy.getLong("calrulevold" + ".id");

		// 2.根据变更记录查询重构记录,拿到最后一个记录id,并获取创建时间
		SWCDataServiceHelper rebuildHelper = new SWCDataServiceHelper("hsas_caltaskrebuildrec");
		// 根据创建时间倒排，取第一条（最新的）的id，并获取创建时间
		DynamicObject[] rebuildDys = rebuildHelper.query("id" + "," + "createtime",
				new QFilter("caltaskrulevchg", "=", ruleChgId).toArray(),
				"createtime" + " desc");

		// Same pattern for rebuild records: the newest by createtime is taken, and when there is
		// none the method shows the error and stops.
		if (rebuildDys == null || rebuildDys.length == 0) {
			view.showErrorNotification(ResManager.loadKDString("重构数据丢失，请联系管理员",
                    "CalPayrollTaskHelper_4", "swc-hsas-business", new Object[] {}));
			return;
		}

		DynamicObject rebuildDy = rebuildDys[0];
		long rebuildId = rebuildDy.getLong("id");
		// 3.根据重构记录查询重构结果,拿到所有重构成功的薪资核算表id

		SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_caltaskoprsrec");
		// Only result rows with issuccess 1 are read; an empty result array gives an empty set.
		QFilter qFilter = new QFilter("rebuildrec", "=", rebuildId);
		qFilter.and(new QFilter("issuccess", "=", "1"));

		DynamicObject[] resultDys = resultHelper.query("caltable" + ","
                + "issuccess", qFilter.toArray());
		if (resultDys == null) {
			view.showErrorNotification(ResManager.loadKDString("重构数据丢失，请联系管理员",
                    "CalPayrollTaskHelper_4", "swc-hsas-business", new Object[] {}));
			return;
		}

		Set<Long> calTableSuccessIds = new HashSet<>(resultDys.length);
		// Each reference is read through caltable.id, and repeated table ids collapse in the set.
		for (DynamicObject result : resultDys) {
			calTableSuccessIds.add(result.getLong("caltable" + ".id"));
		}

		/* 4.保存该重构记录 */

		// 获取用户ID
		String userId = RequestContext.get().getUserId();
		// 获取实体
		DynamicObject rebuildNewDy = rebuildHelper.generateEmptyDynamicObject();

		// The new rebuild record belongs to the same rule change and is credited to the current
		// user; the task's table status is set to refreshing here in memory and saved inside the
		// transaction below.
		long rebuildNewId = ORM.create().genLongId("hsas_caltaskrebuildrec");
		rebuildNewDy.set("id", rebuildNewId);
		rebuildNewDy.set("creator", userId);
		rebuildNewDy.set("createtime", new Date());
		rebuildNewDy.set("caltaskrulevchg", ruleChgId);
		SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		DynamicObject calTaskDy = calTaskHelper.queryOne(KEY_CALTABLE_STATUS, taskId);

		calTaskDy.set(KEY_CALTABLE_STATUS, CALTABLE_STATUS_REFRESH);

		Map<String, DynamicObjectCollection> dyCollMap =
				queryItemsByCalRulev(calRuleOldVid, calRuleNewVid);

		// As in rebuildCalTableFirst, both saves and the service call share one new transaction
		// that is rolled back and rethrown on failure, and the four-hour check starts only after
		// success.
		TXHandle txHandle = TX.requiresNew();
		try {
			rebuildHelper.saveOne(rebuildNewDy);
			calTaskHelper.saveOne(calTaskDy);
			//调用服务方法
			SWCMServiceUtils.invokeSWCService("hscs",
					"IHSCSService", "rebuildCalTable",
					new Object[] {taskId, rebuildNewId, dyCollMap, false, calTableSuccessIds});

		} catch (Exception e) {
			// 标记回滚
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}

		delayTimerTask(taskId);

	}

	public static void checkCalTableState(AbstractFormPlugin formPlugin, Long taskId,
			FormShowParameter showParameter) {
		// Routes by table status: "1" or empty opens the prepared list form, "2" shows the loading
		// message, and "3" asks whether to resume the rebuild; any other value does nothing.
		Map<String, Object> statusMap = getStatusMap(taskId);

		String dataRebuildStatus = (String) statusMap.get(KEY_CALTABLE_STATUS);
		//如果薪资核算表状态是正常或为空
		if ("1".equals(dataRebuildStatus) || SWCStringUtils.isEmpty(dataRebuildStatus)) {
			formPlugin.getView().showForm(showParameter);
		} else if ("2".equals(dataRebuildStatus)) {
			//核算表重构状态
			showDialogIKnowItLoading(formPlugin);
		} else if ("3".equals(dataRebuildStatus)) {
			//等待用户确认是否重置
			showDialogConfirmRebuild(formPlugin, String.valueOf(taskId));
		}

	}

	//-------------------------------------------
	/*** 核算任务 通用编号生成策略 begin ***/
	//-------------------------------------------
	/**
	 * 获取薪资核算任务编号
	 *
	 * @param calTaskDy
	 * @return
	 */
	public static String getCalTaskNumber(DynamicObject calTaskDy) {
		// Non-automatic call, so calfrequency is read as a loaded object; the result is null when
		// the task has no payroll date.
		Map<String, Object> numberMap = getSerialNumber(calTaskDy, false);
		return MapUtils.getString(numberMap, "number");
	}
	
	/**
	 * 由自动任务调用时获取编号信息
	 * @param calTaskDy
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, Object> getCalTaskNumberMap(DynamicObject calTaskDy){
		// Automatic call: calfrequency is taken as an id and its type is queried; the full map
		// with prefix, serialIndex and number is returned so the caller can also store the serial.
		Map<String, Object> numberMap = getSerialNumber(calTaskDy, true);
		return numberMap;
	}
	
	/**
	 * 生成编号策略，修改时前缀不变则沿用原编号
	 * 
	 * @param calTaskDy DynamicObject
	 * @param isAutomaticCall boolean 是否是由自动任务调用
	 * @return Map  prefix 前缀 ；serialIndex 流水号 ； number 最终编号 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map<String, Object> getSerialNumber(DynamicObject calTaskDy, boolean isAutomaticCall) {	
		// Returns prefix, serialIndex and number; serialIndex is -1 when no new serial is taken,
		// either because payrolldate is null (prefix and number are then null too) or because an
		// existing number is kept.
		Map<String, Object> map = new HashMap<>(16);
		
		Date payrollDate = calTaskDy.getDate("payrolldate");
		
		if(payrollDate == null){
			map.put("prefix", null);
			map.put("serialIndex", -1);
			map.put("number", null);
			return map;
		}
			
		int year = SWCDateTimeUtils.getYear(payrollDate);
		int month = SWCDateTimeUtils.getMonth(payrollDate);
		// The prefix is laid out as code.yyyyMMcc: frequency code, four-digit year, two-digit
		// month and two-digit calcount. A monthly task with periodcategory not 0, year 2024, month
		// 3 and calcount 1 gives M.20240301.
		int calcount = calTaskDy.getInt("calcount");
		String periodCategory = calTaskDy.getString("periodcategory");
		
		// Automatic callers pass calfrequency as an id, so its type is queried; otherwise the
		// loaded object's type is used, defaulting to MONTH when absent.
		String frequency = "";
		if(isAutomaticCall){
			// 自动任务调用时只取核算频率id，再查询其类型
			long calFrequencyId = calTaskDy.getLong("calfrequency");
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calfrequency");
			DynamicObject freq = helper.queryOne("id,type", calFrequencyId);
			frequency = freq.getString("type");
		}else{
			DynamicObject calFrequency =  calTaskDy.getDynamicObject("calfrequency");
			frequency = null!=calFrequency ? calFrequency.getString("type") : "MONTH";
		}
		
		// 编号前缀(依据核算频率、核算期间种类)：固定月 M（MONTH）、半月 HM（HALF_MONTH）、半年 HY（HALF_YEAR）、年度 Y（YEAR）、双周 BW（BIWEEKLY）、周 W（WEEK）、季度 S（SEASON）、日 D（DAY）、其他 O（OTHER）、周期 T
		String numberPrefix = String.format("%s.%04d%02d%02d", getNumberPrefix(periodCategory,frequency), year, month, calcount);
		// 如果是修改，则不需要修改编号
		long taskId = calTaskDy.getLong("id");
		// For an existing task (id not 0), the stored number is reused when it already begins with
		// the new prefix, so edits that leave the prefix unchanged keep the number; if the prefix
		// changed, a new serial is taken below.
		if(taskId != 0){
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
			DynamicObject currTask = helper.queryOne("number", taskId);
			String oldNumber = currTask.getString("number");
			if(oldNumber.startsWith(numberPrefix)){
				map.put("prefix", numberPrefix);
				map.put("serialIndex", -1);
				map.put("number", oldNumber);
				return map;
			}
		}
		
		// getSerialIndex only reads the last stored serial, so the caller must call
		// saveSerialNumber with this index afterwards; two calls before saving return the same
		// number. With 7 stored, the index is 8 and the number becomes M.20240301.0008.
		int serialIndex = getSerialIndex(numberPrefix); 
		String number = String.format("%s.%04d", numberPrefix, serialIndex);

		map.put("prefix", numberPrefix);
		map.put("serialIndex", serialIndex);
		map.put("number", number);
		
		return map;
	}

	/**
	 * 编号前缀
	 * 依据核算频率、核算期间种类：固定月 M（MONTH）、半月 HM（HALF_MONTH）、半年 HY（HALF_YEAR）、年度 Y（YEAR）、双周 BW（BIWEEKLY）、
	 * 						   周 W（WEEK）、季度 S（SEASON）、日 D（DAY）、其他 O（OTHER）、周期 T（periodcategory=0）
	 * @param periodCategory 核算期间种类，0为周期
	 * @param frequency 核算频率，CalFrequencyEnum对应的枚举值
	 * @return
	 */
	private static String getNumberPrefix(String periodCategory, String frequency){
		// An empty period category gives an empty prefix and "0" gives T, without looking at
		// frequency; otherwise frequency must be a CalFrequencyEnum constant name, since valueOf
		// throws IllegalArgumentException for any other string and NullPointerException for null.
		if(SWCObjectUtils.isEmpty(periodCategory))
			return "";
		else if("0".equals(periodCategory))
			return "T";
		else {
			CalFrequencyEnum calFrequencyEnum = CalFrequencyEnum.valueOf(frequency);
			switch(calFrequencyEnum){
				case MONTH:
					return "M";
				case HALF_MONTH:
					return "HM";
				case HALF_YEAR:
					return "HY";
				case YEAR:
					return "Y";
				case BIWEEKLY:
					return "BW";
				case WEEK:
					return "W";
				case SEASON:
					return "S";
				case DAY:
					return "D";
				case OTHER:
					return "O";
				default:
					return "";
			}
		}
	}
	
	/**
	 * 获取最新的流水号
	 * @param number 编号前缀
	 * @return
	 */
	public static int getSerialIndex(String number){
		// Looks up the serial row for this prefix and the task entity; with no row the prefix is
		// new and the serial starts at 1.
		int serialIndex = 0;
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
		QFilter filter = new QFilter("prefixserial", "=", number);
		filter.and(new QFilter("entityid", "=", "hsas_calpayrolltask"));
		DynamicObject dy = helper.queryOne("serialnumber", new QFilter[] {filter});
		
		if(null == dy){
			serialIndex = 1;
		}else{
			serialIndex = dy.getInt("serialnumber") + 1;
		}
		return serialIndex;
	}
	
	/**
	 * 保存最新的流水号
	 * @param serialIndex
	 * @param numberPrefix 编号前缀
	 * @param entityName
	 */
	public static void saveSerialNumber(Integer serialIndex, String numberPrefix, String entityName){
		// Creates the serial row for the entity and prefix when absent; otherwise it overwrites
		// serialnumber with the given value without comparing it to the stored one.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_serialnumber");
		QFilter filter = new QFilter("entityid", "=", entityName);
		filter.and(new QFilter("prefixserial", "=", numberPrefix));
		DynamicObject dyObj = helper.queryOne("serialnumber", new QFilter[]{filter});		
		if(null == dyObj){
			dyObj = helper.generateEmptyDynamicObject();
			dyObj.set("prefixserial", numberPrefix);
			dyObj.set("entityid", entityName);
			dyObj.set("serialnumber", serialIndex);
			helper.saveOne(dyObj);
		}else{
			dyObj.set("serialnumber", serialIndex);
			helper.saveOne(dyObj);
		}
	}
	//-------------------------------------------
	/*** 核算任务 通用编号生成策略 end ***/
	//-------------------------------------------

	/**
	 * 统计待核算人数
	 * @param calTaskId
	 * @return
	 */
	public static int countUncalPerson(long calTaskId) {
		// Counts the task's main tables that are still in the uncalculated state.
		SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
		QFilter qFilter = new QFilter("caltask", "=", calTaskId);
		qFilter.and(new QFilter("calstate", "=", CalStateEnum.UNCAL.getCode()));
		qFilter.and(new QFilter("calmainid", "=", 0L));//计算人数时核算表需排除子核算表
		return calTableHelper.count(qFilter.toArray());
	}
	
	/**
	 * 核算记录重构延时任务：4小时后仍处于重构中则置为异常
	 *
	 */
	private static void delayTimerTask(Long taskId){
		// Schedules a one-off check on a new java.util.Timer after 1000 × 60 × 60 × 4 = 14,400,000
		// ms, which is four hours. If the task's table status is still "2" by then, it is set to
		// "3", which checkCalTableState answers by offering to resume; a status that moved on in
		// the meantime is left alone.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// 查询薪资核算任务表
				SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
				DynamicObject calTaskDy = calTaskHelper.queryOne(KEY_CALTABLE_STATUS, taskId);
				if (calTaskDy != null && CALTABLE_STATUS_REFRESH.equals(calTaskDy.getString(KEY_CALTABLE_STATUS))) {
					calTaskDy.set(KEY_CALTABLE_STATUS, "3");
					calTaskHelper.saveOne(calTaskDy);
				}
			}
		}, 1000L * 60 * 60 * 4);
	}
	//-------------------------------------------
	/*** 数据重构end ***/
	//-------------------------------------------
}
