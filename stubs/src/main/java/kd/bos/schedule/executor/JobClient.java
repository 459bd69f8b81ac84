// Stand-in for the platform's scheduler client (kd.bos.schedule.executor): dispatch creates the task class the job
// names and runs its execute with the job's params and the current context (as the job's user, where it names one).
// Each dispatch is kept, with what the task threw, so the host can read what ran.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.Store;

public class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);
    private static final List<Dispatch> DISPATCHED = Collections.synchronizedList(new ArrayList<>());

    public static String dispatch(JobInfo jobInfo) {
        String jobId = jobInfo.getId() != null ? jobInfo.getId() : String.valueOf(Store.newId());
        Dispatch d = new Dispatch(jobId, jobInfo);
        DISPATCHED.add(d);
        RequestContext ctx = RequestContext.getOrCreate().copy();
        if (jobInfo.getRunByUserId() != 0) {
            ctx.setUserId(String.valueOf(jobInfo.getRunByUserId()));
        }
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor()
                .newInstance();
            task.execute(ctx, jobInfo.getParams());
        } catch (Exception e) {
            LOG.error("job " + jobInfo.getTaskClassname() + " failed", e);
            d.error = e;
        }
        return jobId;
    }

    public static List<Dispatch> getDispatched() {
        return new ArrayList<>(DISPATCHED);
    }

    public static void clear() {
        DISPATCHED.clear();
    }

    public static final class Dispatch {
        public final String jobId;
        public final JobInfo jobInfo;
        public Exception error;

        Dispatch(String jobId, JobInfo jobInfo) {
            this.jobId = jobId;
            this.jobInfo = jobInfo;
        }
    }
}
