// Part of the platform stand-in: what a host does to start afresh: empty the store, the database, the caches, the
// open views, the recorded calls and dispatches, and the attachment files.
package kd.bos.standin;

import kd.bos.cache.TempFileCache;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.PageCache;
import kd.bos.schedule.executor.JobClient;
import kd.swc.hsbp.common.cache.SWCAppCache;

public final class Host {
    private Host() {
    }

    public static void reset() {
        Store.clear();
        DB.reset();
        SWCAppCache.clearAll();
        PageCache.clearAll();
        TempFileCache.clearAll();
        FormView.clearAll();
        ServiceCalls.clear();
        JobClient.clear();
        DLock.clearAll();
        FileServiceFactory.clear();
    }
}
