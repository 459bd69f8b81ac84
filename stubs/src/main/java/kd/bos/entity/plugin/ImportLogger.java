// Stand-in for the platform's import logger (kd.bos.entity.plugin): its log entry type and exception formatting.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ImportLogger {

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
