/*
 * Runnable that saves a batch of salary item operate log records when run, so a caller can hand
 * the save to another thread.
 */
package kd.swc.hsas.business.cal.thread;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 异步保存薪酬项目编值日志
 */
public class CalItemOperateLogSaveTask implements Runnable {

    private final DynamicObjectCollection logs;

    public CalItemOperateLogSaveTask(DynamicObjectCollection logs) {
        this.logs = logs;
    }

    @Override
    public void run() {
        // A null or empty collection ends the run without any save call.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        new SWCDataServiceHelper("hsas_calitemoperatelog").save(logs);
    }
}
