/*
 * Exports salary-file rows into a streamed Excel workbook on a shared thread pool, reporting
 * progress through the page cache under pageId. run reads the row count from the target view's
 * cache, seeds the progress entry and submits a coordinator task. The coordinator writes the
 * header, then submits one task per page; each page task fetches its slice, writes rows while
 * holding the workbook lock, reports progress and counts down a shared latch. The coordinator
 * waits up to 120 minutes for that latch and writes the file only if no page failed. Each pooled
 * task copies the request context before any cache or data call.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.constants.SalaryFileExportConstants;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导出任务(多线程版)
 */
public class SalaryFileExportDataTask implements Runnable {
    
    protected final static Log logger = LogFactory.getLog(SalaryFileExportDataTask.class);

    private RequestContext context;
    
    private SalaryFileExportConfig config;
    
    private String pageId;
    public SalaryFileExportDataTask(RequestContext context, SalaryFileExportConfig config, String pageId) {
        super();
        this.context = context;
        this.config = config;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        // Sets the context on the calling thread so the cache reads and writes below run under it.
        RequestContext.set(context);
        int totalElements = getExportTotal();
        // Rounds up so a partial last page gets its own task: if PAGE_SIZE were 1000, 2500 rows
        // give 3 pages, and 0 rows give 0 pages, so the latch starts at zero and the await below
        // returns at once.
        int totalPages = (int)Math.ceil(totalElements * 1.0 / SalaryFileExportConstants.PAGE_SIZE);
        // 初始化数据
        feedbackTotal(totalElements);
        // 计数器，任务完成后唤醒主线程
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        // 记录分页任务是否失败
        AtomicBoolean failed = new AtomicBoolean(false);
        // 获取文件名
        boolean isImport = MapUtils.getBooleanValue(config.getParams(), "isimport");
        String fileName = config.getFileName(isImport);
        // 提交任务
        SalaryFileExportConstants.SALARY_EXPORT_POOL.submit(() -> {
            // Pool threads do not inherit the caller's context, so each task copies it before
            // using caches or config.
            RequestContext.copyAndSet(context);
            // 计时器
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            logger.info(String.format("starting export data: %s", stopWatch.toString()));
            // Try-with-resources closes the workbook even when header writing or waiting throws.
            try (SXSSFWorkbook wb = new SXSSFWorkbook(SalaryFileExportConstants.ROW_ACCESS_WINDOWS_SIZE)){
                SXSSFSheet sheet = wb.createSheet();
                // -1 keeps every row in memory; page tasks finish in any order and create rows at
                // arbitrary indices, which SXSSF rejects for rows below one already flushed to
                // disk.
                sheet.setRandomAccessWindowSize(-1);
                // 创建sheet页
                wb.setSheetName(0, fileName);
                List<Map<String, Object>> headers = config.getHeader(isImport);
                // 写入表头
                int titleRows = SalaryFileExportHelper.writeHeader(wb, sheet, headers, isImport, config);
                // 写入数据
                for (int i = 0; i < totalPages; i++) {
                    final int startIndex = i * SalaryFileExportConstants.PAGE_SIZE;
                    SalaryFileExportConstants.SALARY_EXPORT_POOL.submit(() -> {
                        RequestContext.copyAndSet(context);
                        try {
                            // 获取数据
                            List<Map<String, Object>> data = config.getData(startIndex, SalaryFileExportConstants.PAGE_SIZE);
                            // SXSSF workbooks are not thread-safe, so row creation from concurrent
                            // page tasks is serialized on the workbook.
                            synchronized (wb) {
                                SalaryFileExportHelper.writeData(wb, sheet, startIndex + titleRows, data, headers);
                            }
                        } catch (Exception e) {
                            // Any page failure stops the file from being written, though the
                            // remaining pages still run.
                            failed.set(true);
                            logger.error(e);
                        }finally {
                            // 任务完成，计数器-1
                            try {
                                // Reports progress before counting down, so the latch count read
                                // there still includes this page; the inner finally guarantees the
                                // countdown even if the cache update throws, otherwise the
                                // coordinator would wait the full timeout.
                                feedbackComplete(totalPages, countDownLatch.getCount());
                            } finally {
                                countDownLatch.countDown();
                            }
                        }
                    });
                }
                // 全部完成，唤醒主线程写出文件
                 if (countDownLatch.await(120, TimeUnit.MINUTES) && !failed.get()) {
                     flushAll(sheet, fileName,totalPages,  stopWatch, countDownLatch);
                 }
                 wb.dispose();
            } catch (Exception e) {
                logger.error(e);
            }
        });
    }
    
    /**
     * Derives pages done as totalPages minus the not-yet-decremented latch count plus one: with 4
     * pages and a count of 3, 2 pages are done, complete becomes 2 * PAGE_SIZE and progress 50.
     * When the count is 1, complete is set to the exact total instead, and progress 100 is not
     * saved here, leaving that to flushAll together with the URL.
     */
    private void feedbackComplete(int totalPages, long countDownLatch) {
        // 将完成数加入缓存
        SWCPageCache pageCache = new SWCPageCache(pageId);
        @SuppressWarnings("unchecked")
        Map<String, Object> dataInfo = (Map<String, Object>)pageCache.get("data", Map.class);
        // Requires the "data" entry seeded by feedbackTotal; total is stored as an Integer, hence
        // the int cast.
        long total = (int)dataInfo.get("total");
        long count = totalPages - countDownLatch + 1L;
        // 最后一次加完成一页的大小
        count = count == totalPages ? total : count * SalaryFileExportConstants.PAGE_SIZE;
        dataInfo.put("complete", count);
        pageCache.put("data", dataInfo);
        // 汇报进度条
        Double percent = ((totalPages - countDownLatch + 1L) * 100.0) / totalPages;
        if (percent < 100) {
            pageCache.put("progress", percent.intValue());
            pageCache.saveChanges();
        }
    }


    /**
     * 写入文件，写出文件
     * @param sheet
     * @param fileName
     * @param totalPages
     * @param stopWatch
     * @param countDownLatch
     * @throws IOException
     */
    private void flushAll(SXSSFSheet sheet, String fileName, int totalPages, StopWatch stopWatch,
        CountDownLatch countDownLatch) throws IOException {
        // 主线程写文件
        String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
        SWCPageCache paCache = new SWCPageCache(pageId);
        Double percent;
        if (totalPages <= 0) {
            percent = 100.0;
        } else {
            // Reached after a successful await, so the count is 0 and this yields 100; the
            // totalPages guard above avoids dividing by zero when there were no rows.
            percent = ((totalPages - countDownLatch.getCount()) * 100.0) / totalPages;
        }
        if (percent.intValue() >= 100) {
            paCache.put("url", url);
            paCache.put("progress", percent.intValue());
            paCache.saveChanges();
        }
        stopWatch.stop();
        logger.info(String.format("ending export data: %s,countdown: %d", stopWatch.toString(), countDownLatch.getCount()));
    }
    
    /**
     * 初始化数据
     */
    private void feedbackTotal(int totalElements) {
        // 将完成数加入缓存
        SWCPageCache paCache = new SWCPageCache(pageId);
        // Seeds the entry that feedbackComplete later reads and updates, with complete starting at
        // 0.
        Map<String, Object> data = new HashMap<>(16);
        data.put("total", totalElements);
        data.put("complete", 0);
        paCache.put("data", data);
    }
    
    private int getExportTotal() {
        // The total must already be cached under the target view's key; unboxing a missing value
        // throws.
        return (int)new SWCPageCache(config.getTargetView()).get("total", Integer.class);
    }
}
