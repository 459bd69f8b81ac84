// Stand-in for the platform's resource strings (kd.bos.dataentity.resource): the text itself, with {0}.. filled in.
package kd.bos.dataentity.resource;

import kd.bos.context.RequestContext;

public class ResManager {

    /**
     * Ignores resId and project; the platform looks localized text up by them.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    public static String getLanguage() {
        RequestContext rc = RequestContext.get();
        return rc == null ? "zh_CN" : rc.getLang().name();
    }
}
