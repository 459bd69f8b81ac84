/*
 * Scheduled job that adds persons to a calculation task by a rule history entry, acting as the
 * requesting user. Any failure is logged and turned into a cached progress record instead of being
 * rethrown.
 */
package kd.swc.hsas.business.schedule;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.business.addpersonbyrule.AddPersonByRuleHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 核算任务-按规则添加人员定时任务
 */
public class CalPersonAddTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(CalPersonAddTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // These casts sit outside the try, so a parameter of another type throws from execute and
        // no progress record is written.
        Long calTaskId = (Long) map.get("calTaskId");
        Long ruleHisId = (Long) map.get("ruleHisId");
        try {
            AddPersonByRuleHelper.addPersonByRuleId(calTaskId, ruleHisId, requestContext.getUserId());
        } catch (Exception e) {
            log.error("按规则添加人员报错", e);
            // 记录失败状态，供前端轮询进度时读取
            CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
            progress.setStartDate(new Date());
            progress.setStatus(2);
            // The key embeds calTaskId, so each task has its own entry in the hsas app cache,
            // replaced on every failure.
            SWCAppCache.get("hsas").put(String.format("cache_addperson_key_%s", calTaskId), progress);
        }
    }
}
