/*
 * Runs the scheduled job linked to a calculation-task creation template on demand, and reads
 * template data. manaulExcuteSch loads the template through getTpl and runs a chain of checks: a
 * schedule plan is set, that plan record exists, getTplV finds a version in effect now, and the
 * job is enabled. Each failed check shows a notification and returns, so the job is dispatched
 * only when every check passes. Before dispatch the job type is chosen from its app id, and the
 * job is set to run as the current request's user and language.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BOSRuntime;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.ScheduleService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 核算任务新模板
 */
public class CalTaskNewTplHelper {

    /* 私有化构造函数 */
    private CalTaskNewTplHelper(){}

    /**
     * 手动执行调度计划
     * @param view
     * @param tplId (hsas_caltasknewtpl主键)
     */
    public static void manaulExcuteSch(IFormView view, Object tplId) {
        // The cast requires tplId to be a Long. The loaded record carries only schedule, number
        // and vid.
        DynamicObject tplDy = getTpl((Long) tplId);
        String schPlanId = tplDy.getString("schedule");

        // With no schedule reference, the method stops before any schedule or version query runs.
        if(SWCStringUtils.isEmpty(schPlanId)) {
            view.showErrorNotification(ResManager.loadKDString("调度计划为空", "CalTaskNewTplHelper_4", "swc-hsas-business", new Object[0]));
            return;
        }

        // 查询调度
        DynamicObject schPlan = new SWCDataServiceHelper("sch_schedule").queryOne(schPlanId);

        // A schedule id can be stored while its sch_schedule record no longer exists; this case
        // gets its own tip naming the template number.
        if (schPlan == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("%s：请先维护核算任务创建模板的调度计划。", "CalTaskNewTplHelper_0", "swc-hsas-business", new Object[0]),
                tplDy.getString("number")));
            return;
        }

        // 核算任务创建模板历史版本
        if (null == getTplV((Long) tplId)) {
            // Only the presence of a version in effect today is checked; the returned record is
            // not used further.
            view.showTipNotification(
                String.format(ResManager.loadKDString("%s：未找到当前日期生效的模板版本。", "CalTaskNewTplHelper_1", "swc-hsas-business", new Object[0]), tplDy.getString("number")));
            return;
        }

        DynamicObject dynamicJob = schPlan.getDynamicObject("job");
        // The job is reloaded from the schedule service's job DAO by the primary key of the plan's
        // job. This gives a JobInfo whose type and run-as settings can be changed before dispatch.
        JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao().get(String.valueOf(dynamicJob.getPkValue()));

        if (!jobInfo.isEnable()) {
            view.showMessage(ResManager.loadKDString("调度作业未启用", "CalTaskNewTplHelper_2", "swc-hsas-business", new Object[0]));
            return;
        }

        String appId = jobInfo.getAppId();
        // REALTIME is used when the app id equals "bos" ignoring case or BOSRuntime reports a BOS
        // app; every other app gets BIZ.
        if (SWCStringUtils.equalsIgnoreCase("bos", appId) || BOSRuntime.isBOSApp(appId)) {
            jobInfo.setJobType(JobType.REALTIME);
        } else {
            // 其它
            jobInfo.setJobType(JobType.BIZ);
        }

        // 设置userID(界面有登陆用户信息)和语言
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // The user id string from the request context must parse as a long, or parseLong throws.
        jobInfo.setRunByLang(RequestContext.get().getLang());

        JobClient.dispatch(jobInfo);

        // The message tells the user to look in the schedule task list later, rather than
        // reporting the job's outcome here.
        view.showMessage(ResManager.loadKDString("调度作业已执行，请稍后查询调度任务列表", "CalTaskNewTplHelper_3", "swc-hsas-business", new Object[0]));
    }

    /**
     * 获取模板主信息
     * @param tplId - 模板ID
     * @return
     */
    public static DynamicObject getTpl(Long tplId) {
        SWCDataServiceHelper tplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        String props = "schedule, number, vid";
        return tplHelper.queryOne(props, tplId);
    }

    /**
     * 查询当前时间生效的版本配置 如果存在多个生效版，选择生效日期(bsed)最大，数据状态(datastatus)最大的记录
     *
     * @param tplId
     * @return
     */
    public static DynamicObject getTplV(Long tplId) {
        SWCDataServiceHelper tplHisHelper = new SWCDataServiceHelper("hsas_caltasknewtplhis");
        // Versions dated after now are excluded, since bsed must be on or before the current
        // moment.
        QFilter qFilter = new QFilter("bo", "=", tplId);
        qFilter.and(new QFilter("bsed", "<=", new Date()));

        String props = "bo";
        // Example: versions with bsed on day 1 and day 10, queried on day 15, give day 10 first.
        // If two versions share a bsed, the higher datastatus sorts first.
        DynamicObject[] tplvDys = tplHisHelper.query(props, qFilter.toArray(), "bsed desc, datastatus desc");

        // An empty result returns null, which manaulExcuteSch treats as a reason to stop.
        if(tplvDys.length <= 0){
            return null;
        }
        return tplvDys[0];
    }

    /**
     * Reads vid from the main template record, not from the history query in getTplV.
     */
    public static long getVid(Object tplId){
        DynamicObject tplDy = getTpl((Long) tplId);
        return tplDy.getLong("vid");
    }
}
