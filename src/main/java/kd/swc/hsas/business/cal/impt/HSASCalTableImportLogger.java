/*
 * Collects the results of importing one source file: total and failed counts, row positions, rows
 * to delete, the source and error file addresses, and a map from row number to ImportLog entries.
 * Every log overload funnels into logAll(Integer, List), which creates a row's list on first use
 * and appends to it. toString renders that map as text, one block per row. tick and fail bump the
 * counters, and HSASCalTableImportConfig.feedbackProgress reads these values when it publishes
 * progress. Mutators return this so calls can be chained.
 */
package kd.swc.hsas.business.cal.impt;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger.ImportLog;

/**
 * 导入日志
 *
 */
public class HSASCalTableImportLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set only through its setter here; feedbackProgress publishes it as rowindex, and
     * lastRowIndex as lastrowindex.
     */
    private int rowIndex;

    private int lastRowIndex;

    /**
     * 总记录数
     */
    private int total;

    /**
     * 失败记录数
     */
    private int failed;

    /**
     * 需要删除的行号
     */
    private List<int[]> delRows = new ArrayList<>();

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
    private Map<Integer, List<ImportLog>> logCache = new HashMap<>();

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public HSASCalTableImportLogger() {
    }

    public HSASCalTableImportLogger(String url) {
        this.srcFile = url;
    }

    /**
     * Called once per processed record, adding one to total; fail does the same for failed.
     */
    public HSASCalTableImportLogger tick() {
        setTotal(getTotal() + 1);
        return this;
    }

    /**
     * 记录一个失败记录
     * 
     * @return this
     */
    public HSASCalTableImportLogger fail() {
        setFailed(getFailed() + 1);
        return this;
    }

    /**
     * 记录日志
     * 
     * @param row 行号
     * @param msg 日志信息
     * @return this
     */
    public HSASCalTableImportLogger log(Integer row, String msg) {
        // The entry is built with a null source, so only the message is stored.
        log(row, (String) null, msg);
        return this;
    }

    public HSASCalTableImportLogger log(Integer row, Throwable e) {
        // The full stack trace text becomes the message; a null throwable logs an empty string.
        log(row, (String) null, formatException(e));
        return this;
    }

    /**
     * 记录日志
     * 
     * @param row 行号
     * @param src 日志来源
     * @param msg 日志信息
     * @return this
     */
    public HSASCalTableImportLogger log(Integer row, String src, String msg) {
        logAll(row, new ImportLog(src, msg));
        return this;
    }

    public HSASCalTableImportLogger logAll(Integer row, String... msg) {
        // A null or empty array adds nothing and, unlike the List overload, creates no entry for
        // the row.
        if (msg != null && msg.length > 0) {
            ImportLog[] logs = new ImportLog[msg.length];
            for (int i = 0; i < msg.length; i++) {
                logs[i] = new ImportLog(msg[i]);
            }
            logAll(row, logs);
        }
        return this;
    }

    public HSASCalTableImportLogger logAll(Integer row, ImportLog... msg) {
        if (msg != null && msg.length > 0) {
            logAll(row, Arrays.asList(msg));
        }
        return this;
    }

    public HSASCalTableImportLogger logAll(Integer row, List<ImportLog> msg) {
        List<ImportLog> logs = logCache.get(row);
        // The row's list is created even when msg is null or empty, so a row can appear in
        // toString with no entries.
        if (logs == null) {
            logs = new ArrayList<>();
            logCache.put(row, logs);
        }

        if (msg != null && !msg.isEmpty()) {
            logs.addAll(msg);
        }

        return this;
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

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    public List<int[]> getDelRows() {
        // Returns a copy, so adding to or removing from it leaves the logger unchanged, but the
        // int[] elements are the same arrays.
        return new ArrayList<>(this.delRows);
    }

    public void setDelRows(List<int[]> delRows) {
        // Null is treated as empty, so setDelRows(null) clears the list.
        if (delRows == null) {
            delRows = new ArrayList<>();
        }

        // Clearing and refilling keeps the same list instance, so a list taken from getDelRows can
        // be passed back without loss.
        this.delRows.clear();
        this.delRows.addAll(delRows);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        getSrcFile();
        boolean isFirst = true;
        for (Entry<Integer, List<ImportLog>> kv : logCache.entrySet()) {
            // A separator goes before every entry except the first, including entries whose list
            // is empty.
            if (!isFirst) {
                sb.append("\r\n");
            } else {
                isFirst = false;
            }

            List<ImportLog> logs = kv.getValue();
            if (logs != null && !logs.isEmpty()) {
                // Only positive row numbers get the localized row label; row 0 or negative rows
                // print their logs without it.
                if (kv.getKey() > 0) {
                    sb.append(ResManager.loadKDString("第%d行", "HSASCalTableImportLogger_1", "swc-hsas-business",
                        new Object[] {kv.getKey()}));
                }
                int logsCount = 0;
                for (ImportLog log : logs) {
                    // The first entry follows the label directly and each later one starts on a
                    // new tab-indented line: row 3 with logs a and b gives the row-3 label, then
                    // a, a line break, a tab, then b.
                    sb.append(logsCount++ == 0 ? "" : "\r\n\t").append(log);
                }
            }
        }

        // A trailing line break is always added, so an empty cache yields just "\r\n".
        return sb.append("\r\n").toString();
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

    public static String formatException(Throwable throwable) {
        try (StringWriter stringWriter = new StringWriter();
             PrintWriter writer = new PrintWriter(stringWriter)) {
            if (throwable != null) {
                throwable.printStackTrace(writer);
            }

            StringBuffer buffer = stringWriter.getBuffer();
            return buffer.toString();
        } catch (IOException e) {
            // StringWriter's close declares IOException, so the try-with-resources block must
            // handle it; it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
