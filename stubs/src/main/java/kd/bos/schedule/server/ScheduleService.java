// Stand-in for the platform's schedule service (kd.bos.schedule.server): its job DAO reads the jobs kept in the store
// as "sch_job" objects (number, name, appid, taskclassname, enable, params as JSON text).
package kd.bos.schedule.server;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.Store;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();
    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public static class ObjectFactory {
        private final JobDao jobDao = new JobDao();

        public JobDao getJobDao() {
            return jobDao;
        }
    }

    public static class JobDao {
        /** The job with this id, or null. */
        @SuppressWarnings("unchecked")
        public JobInfo get(String jobId) {
            DynamicObject job = Store.find("sch_job", jobId);
            if (job == null) {
                return null;
            }
            JobInfo info = new JobInfo();
            info.setId(jobId);
            info.setNumber(job.getString("number"));
            info.setName(job.getString("name"));
            info.setAppId(job.getString("appid"));
            info.setTaskClassname(job.getString("taskclassname"));
            info.setEnable(job.getBoolean("enable"));
            String params = job.getString("params");
            if (params != null && !params.isEmpty()) {
                info.setParams(JSON.parseObject(params, Map.class));
            }
            return info;
        }
    }
}
