/*
 * Runs an add-persons-by-rule job end to end from main. It stores a super user, a calculation
 * task, an add rule and four salary files, one of which already has a calculation result in the
 * task, then dispatches CalPersonAddTask with the task and rule ids as parameters. After the
 * dispatch it reads the task's progress from the hsas application cache and prints each recorded
 * addCalPerson call with its task and salary-file arguments. Every record is saved before its id
 * is read for the job parameters.
 */
package kd.swc.hsas.example;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.ServiceCalls;
import kd.swc.hsas.business.schedule.CalPersonAddTask;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 示例：扮演平台宿主，按规则向核算任务添加人员（调度 CalPersonAddTask）并打印结果
 */
public class CalPersonAddExample {

    public static void main(String[] args) {
        // 当前请求上下文：超级用户
        RequestContext context = RequestContext.getOrCreate();
        context.setUserId("1");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 1L);
        user.set("issuperuser", true);
        save(user);

        // 核算任务：核算组 10，2026-11 期间
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hsas_calpayrolltask");
        task.set("number", "M.2026110101.0001");
        task.set("payrollgroup", 10L);
        task.set("startdate", Timestamp.valueOf("2026-11-01 00:00:00"));
        task.set("enddate", Timestamp.valueOf("2026-11-30 00:00:00"));
        save(task);

        // 添加规则：档案编号以 SF 开头
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("hsas_calperaddcfghis");
        rule.set("addmethod", "0");
        // The filter keeps files whose number matches SF%, so TMP01 falls outside the rule.
        rule.set("rulecontent", "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"like\","
            + "\"value\":[{\"value\":\"SF%\"}]}]}");
        save(rule);

        // 薪资档案：SF001、SF002、SF003 在核算组 10，TMP01 不符合规则；SF003 已在任务中
        salaryFile(1001L, "SF001", "张三");
        salaryFile(1002L, "SF002", "李四");
        salaryFile(1003L, "SF003", "王五");
        salaryFile(1004L, "TMP01", "赵六");
        // A calculation result that links SF003 to the task, with calstate 1, which is UNCAL in
        // CalStateEnum.
        DynamicObject calTable = BusinessDataServiceHelper.newDynamicObject("hsas_caltable");
        calTable.set("caltask", task.getPkValue());
        calTable.set("salaryfile", 1003L);
        calTable.set("calstate", 1);
        calTable.set("calmainid", 0L);
        save(calTable);

        // 平台调度器派发作业
        JobInfo job = new JobInfo();
        job.setName("按规则添加人员");
        job.setTaskClassname(CalPersonAddTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        // The keys calTaskId and ruleHisId are the parameter names the job receives, and the casts
        // fix both values as Long.
        params.put("calTaskId", (Long) task.getPkValue());
        params.put("ruleHisId", (Long) rule.getPkValue());
        job.setParams(params);
        JobClient.dispatch(job);

        // The cache key is cache_addperson_key_ followed by the task id.
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas")
            .get("cache_addperson_key_" + task.getPkValue(), CalPersonAddProgressInfo.class);
        System.out.println("progress: " + JSON.toJSONStringWithDateFormat(progress, "yyyy-MM-dd HH:mm:ss"));
        for (ServiceCalls.Call call : ServiceCalls.calls("addCalPerson")) {
            System.out.println("hscs.IHSCSService.addCalPerson(task " + call.args[0] + ", salary files " + call.args[1]
                + ")");
        }
    }

    private static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    private static void salaryFile(long id, String number, String name) {
        Timestamp start = Timestamp.valueOf("2026-01-01 00:00:00");
        Timestamp end = Timestamp.valueOf("2999-12-31 00:00:00");
        // Each file writes three history rows whose ids derive from its own id. For 1001, the file
        // row gets FID 1001 and FVID 1002, the position relation FID 1011 and FVID 1012, and its
        // entry FID 1011 and FVID 1013. Every file gets org 1, admin org 2, payroll group 10 (the
        // task's group) and one shared validity window.
        DB.execute(DBRoute.of("swc"), "INSERT INTO T_HSAS_SALARYFILEHIS (FID, FVID, FNUMBER, FNAME, FORGID, "
            + "FADMINORGID, FPAYROLLGROUPID, FBRED, FBRLED) VALUES (?, ?, ?, ?, 1, 2, 10, ?, ?)",
            new Object[] {id, id + 1, number, name, start, end});
        DB.execute(DBRoute.of("swc"), "INSERT INTO T_HSAS_EMPPOSORGRELHIS (FID, FVID, FSALARYFILEID, FPOSSTARTDATE, "
            + "FISPRIMARY, FBRED, FBRLED) VALUES (?, ?, ?, ?, '1', ?, ?)",
            new Object[] {id + 10, id + 11, id, start, start, end});
        DB.execute(DBRoute.of("swc"), "INSERT INTO T_HSAS_EMPPOSORGENTRYHIS (FID, FVID, FBRED, FBRLED) "
            + "VALUES (?, ?, ?, ?)", new Object[] {id + 10, id + 12, start, end});
    }
}
