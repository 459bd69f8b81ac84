/*
 * Checks that CalTaskNewTplHelper.manaulExcuteSch runs a task template's scheduled job at once as
 * the current user, and refuses when no template version is in effect or the job is disabled.
 * setUp saves a chain of records: an enabled sch_job naming TplTask, a sch_schedule referencing
 * that job, and a template whose schedule field holds the schedule id. Each test first saves a
 * version dated relative to now, then reads the outcome from JobClient dispatches, RUN_BY and the
 * view's messages.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class CalTaskNewTplHelperTest {
    /** The users the template's job ran as. */
    static final List<String> RUN_BY = new ArrayList<>();

    private FormView view;
    private DynamicObject job;
    /**
     * Primary key of the saved template, used as the bo of each version.
     */
    private long tplId;

    /** The task of the template's job, as the platform's scheduler would run it. */
    public static class TplTask extends AbstractTask {
        @Override
        public void execute(RequestContext requestContext, Map<String, Object> map) {
            // Records the running user and the tpl value parsed from the job's JSON params.
            RUN_BY.add(requestContext.getUserId() + ":" + map.get("tpl"));
        }
    }

    @Before
    public void setUp() {
        Host.reset();
        RUN_BY.clear();
        RequestContext.getOrCreate().setUserId("7");
        // User 7 and zh_CN are expected back as the dispatched job's run-by user and language.
        RequestContext.getOrCreate().setLang(Lang.zh_CN);
        view = new FormView("hsas_caltasknewtpl");
        job = obj("sch_job", "JOB01");
        job.set("appid", "hsas");
        job.set("taskclassname", TplTask.class.getName());
        job.set("enable", true);
        job.set("params", "{\"tpl\":\"TPL001\"}");
        save(job);
        DynamicObject schedule = obj("sch_schedule", "SCH01");
        schedule.set("job", job);
        save(schedule);
        DynamicObject tpl = obj("hsas_caltasknewtpl", null);
        tpl.set("number", "TPL001");
        tpl.set("schedule", "SCH01");
        tpl.set("vid", 31L);
        // vid 31 is what getVid is expected to return for this template.
        tplId = (Long) save(tpl);
    }

    @Test
    public void runsTheTemplatesJobNowAsTheCurrentUser() {
        // A version from one day back is in effect, so the job is dispatched and its task runs.
        version(-1);
        CalTaskNewTplHelper.manaulExcuteSch(view, tplId);
        JobInfo dispatched = JobClient.getDispatched().get(0).jobInfo;
        assertEquals("JOB01", dispatched.getId());
        assertEquals(JobType.BIZ, dispatched.getJobType());
        assertEquals(7L, dispatched.getRunByUserId());
        assertEquals(Lang.zh_CN, dispatched.getRunByLang());
        assertEquals("[7:TPL001]", RUN_BY.toString());
        assertEquals("message: 调度作业已执行，请稍后查询调度任务列表", view.messages.get(0));
        assertEquals(31L, CalTaskNewTplHelper.getVid(tplId));
    }

    @Test
    public void aTemplateWithoutAVersionInEffectOrWithADisabledJobDoesNotRun() {
        // A version starting in two days is not yet in effect, so the helper shows a tip naming
        // TPL001 and dispatches nothing.
        version(2);
        CalTaskNewTplHelper.manaulExcuteSch(view, tplId);
        assertEquals("tip: TPL001：未找到当前日期生效的模板版本。", view.messages.get(0));
        // A version from now would pass, so the failure that follows comes only from the disabled
        // job.
        version(0);
        job.set("enable", false);
        save(job);
        CalTaskNewTplHelper.manaulExcuteSch(view, tplId);
        assertEquals("message: 调度作业未启用", view.messages.get(1));
        assertTrue(JobClient.getDispatched().isEmpty());
    }

    private void version(int days) {
        DynamicObject version = obj("hsas_caltasknewtplhis", null);
        version.set("bo", tplId);
        // Sets bsed to now shifted by the given days; the tests use -1, 0 and 2 to place the
        // version in or out of effect.
        version.set("bsed", SWCDateTimeUtils.addDay(new Date(), days));
        version.set("datastatus", "1");
        save(version);
    }

    /**
     * A null id leaves the key for the save to generate.
     */
    private static DynamicObject obj(String entity, Object id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        if (id != null) {
            obj.set("id", id);
        }
        return obj;
    }

    private static Object save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }
}
