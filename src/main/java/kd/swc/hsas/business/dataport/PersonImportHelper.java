package kd.swc.hsas.business.dataport;

/**
 * 人员引入帮助类
 */
public class PersonImportHelper {

    private PersonImportHelper() {
    }

    /**
     * 获取引入文件url中的文件名
     */
    public static String getImportFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
