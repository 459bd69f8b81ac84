/*
 * Page size, the number of workbook rows kept in memory, and a shared thread pool for salary file
 * export.
 */
package kd.swc.hsas.common.constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 个人发薪档案引出常量
 */
public class SalaryFileExportConstants {

    private SalaryFileExportConstants() {
    }

    /**
     * 每页引出的档案数
     */
    public static final int PAGE_SIZE = 1000;

    /**
     * 引出工作簿在内存中保留的行数
     */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 1000;

    /**
     * 引出线程池：引出任务在其中等待分页写入任务完成，线程按需创建
     */
    public static final ExecutorService SALARY_EXPORT_POOL = Executors.newCachedThreadPool(task -> {
        // Every pool thread gets this same name and is a daemon thread, so running or idle export
        // threads do not keep the JVM alive. The cached pool reuses idle threads and creates new
        // ones when none is free.
        Thread thread = new Thread(task, "swc-hsas-salaryfile-export");
        thread.setDaemon(true);
        return thread;
    });
}
