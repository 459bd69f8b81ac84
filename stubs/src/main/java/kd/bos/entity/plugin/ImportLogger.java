// Stand-in for the platform's import logger (kd.bos.entity.plugin): the log entries of the rows (by row index), the
// rows imported (to be removed from the failure file), the failed count, its log entry type and exception formatting.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new LinkedHashMap<>();
    private List<int[]> delRows = new ArrayList<>();
    private int failed;

    /** Adds a log entry to the row. */
    public ImportLogger log(int row, String msg) {
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(new ImportLog(msg));
        return this;
    }

    /** Counts a failed row. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    public static String formatException(Throwable throwable) {
        StringWriter out = new StringWriter();
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(out));
        }
        return out.toString();
    }

    /** One log entry of a row: its message and, optionally, where it came from. */
    public static class ImportLog {
        private String src;
        private String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public ImportLog(String src, String msg) {
            this.src = src;
            this.msg = msg;
        }

        public String getSrc() {
            return src;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public String toString() {
            return src == null || src.isEmpty() ? msg : src + ": " + msg;
        }
    }
}
