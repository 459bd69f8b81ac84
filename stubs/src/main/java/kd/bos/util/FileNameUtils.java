// Stand-in for the platform's file-name utilities (kd.bos.util): the file-service path of an exported file.
package kd.bos.util;

public class FileNameUtils {

    public static String getExportFileName(String tenantId, String accountId, String appId, String name,
        String fileName) {
        return String.join("/", tenantId, accountId, appId, name, fileName);
    }
}
