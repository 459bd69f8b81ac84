/*
 * Collects error messages per row and running counts for one person import. Errors are grouped by
 * row number in a ConcurrentHashMap of lists. Both putRowError methods are synchronized on the
 * logger, so creating a row's list and adding to it happen under one lock. total, success and
 * failed are plain ints changed through setters, and tick is the only method that increments
 * total.
 */
package kd.swc.hsas.business.dataport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.plugin.ImportLogger.ImportLog;

/**
 * 人员引入日志：行号（excel行号+1）对应的错误信息及引入统计
 */
public class PersonImportLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowIndex;

    private int lastRowIndex;

    /**
     * 总记录数
     */
    private int total;

    /**
     * 成功记录数
     */
    private int success;

    /**
     * 失败记录数
     */
    private int failed;

    /**
     * 远程临时文件地址
     */
    private String srcFile;

    /**
     * 错误文件地址
     */
    private String errFile;

    /**
     * 每行日志项集合
     *
     * Key: 行号 Value: 日志集合
     */
    private Map<Integer, List<ImportLog>> logCache = new ConcurrentHashMap<>(16);

    public PersonImportLogger() {
    }

    public PersonImportLogger(String url) {
        this.srcFile = url;
    }

    /**
     * Increments total by one through getTotal and setTotal and returns this, so calls can be
     * chained, as in logger.tick().tick(), which adds two.
     */
    public PersonImportLogger tick() {
        setTotal(getTotal() + 1);
        return this;
    }

    /**
     * 记录行的错误信息
     *
     * @param row 行号
     * @param msg 错误信息
     */
    public synchronized void putRowError(int row, String msg) {
        // Checking for the list and putting it are separate map calls, so the synchronized method
        // is what keeps two threads from each creating a list for the same row and losing one of
        // them.
        List<ImportLog> logs = logCache.get(row);
        if (logs == null) {
            logs = new ArrayList<>(10);
            logCache.put(row, logs);
        }
        // Messages keep arrival order and duplicates are kept: the same text put twice for a row
        // gives two ImportLog entries.
        logs.add(new ImportLog(msg));
    }

    /**
     * Adds each message of the set as its own ImportLog, in the set's iteration order. The nested
     * call to the single-message overload takes the same lock again, which Java's reentrant
     * monitors allow.
     */
    public synchronized void putRowError(int row, Set<String> msgs) {
        for (String msg : msgs) {
            putRowError(row, msg);
        }
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        // Returns the live map, not a copy, so changes made by the caller show up in this logger.
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        // Replaces the whole cache, so the putRowError methods write into whatever map is given
        // here, concurrent or not.
        this.logCache = logCache;
    }

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }
}
