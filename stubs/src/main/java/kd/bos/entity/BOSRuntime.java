// Stand-in for the platform's runtime facts (kd.bos.entity): whether an app is one of the platform's own (bos*).
package kd.bos.entity;

import java.util.Locale;

public class BOSRuntime {
    public static boolean isBOSApp(String appId) {
        return appId != null && appId.toLowerCase(Locale.ROOT).startsWith("bos");
    }
}
