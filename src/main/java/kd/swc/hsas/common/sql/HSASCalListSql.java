/*
 * Builds SQL text for the calculation list. Two queries read salary-item metadata and the items of
 * a task's rule version, and the update builders write one item's value on a calculation-result
 * entry row. Every update shares the same prefix and a WHERE clause whose last two parameters are
 * the result ID and then the salary-item ID, so those must be bound after the SET values.
 */
package kd.swc.hsas.common.sql;

/**
 * 核算列表的SQL：薪酬项目信息及核算结果分录的编值
 */
public class HSASCalListSql {

    private static final String UPDATE_ENTRY = "UPDATE T_HSAS_CALTABLEENTRY SET ";

    private static final String WHERE_ENTRY = " WHERE FID = ? AND FSALARYITEMID = ?";

    private HSASCalListSql() {
    }

    /**
     * 薪酬项目编码、ID及存储类型
     * 结果列：fnumber, id, dataType
     */
    public static String getCmpItemNumSql() {
        // The LEFT JOIN keeps items that have no data type and returns them with a null dataType.
        return "SELECT I.FNUMBER fnumber, I.FID id, D.FSTORAGETYPE dataType FROM T_HSBS_SALARYITEM I "
            + "LEFT JOIN T_HSBS_DATATYPE D ON D.FID = I.FDATATYPEID";
    }

    /**
     * 核算任务所用核算规则版本的薪酬项目，按规则项目顺序
     * 参数：语言, 语言, 核算任务ID
     */
    public static String getRuleItemSql() {
        // The two locale parameters come before the task ID because the language joins precede
        // WHERE. INNER JOINs drop a task that has no rule version or no rule items, while a
        // missing translation only leaves itemName or dataTypeName null.
        return "SELECT I.FID itemId, I.FNUMBER itemNum, IL.FNAME itemName, D.FSTORAGETYPE storagetype, "
            + "D.FSHOWTYPE showType, I.FDATALENGTH dataLen, P.FSCALE scale, I.FDATAROUNDID dataroundid, "
            + "I.FPRORATESUMMARYTYPE proratesummarytype, E.FISPAYOUTITEM ispayoutitem, "
            + "E.FALLOWRESULTCOVER allowresultcover, D.FID dataTypeId, DL.FNAME dataTypeName, "
            + "R.FTOTALSALARYID totalsalary, R.FNETSALARYID netsalary "
            + "FROM T_HSAS_CALPAYROLLTASK T "
            + "INNER JOIN T_HSAS_CALRULEHIS R ON R.FID = T.FCALRULEVID "
            + "INNER JOIN T_HSAS_CALRULEITEMENTRY E ON E.FID = R.FID "
            + "INNER JOIN T_HSBS_SALARYITEM I ON I.FID = E.FSALARYITEMID "
            + "LEFT JOIN T_HSBS_SALARYITEM_L IL ON IL.FID = I.FID AND IL.FLOCALEID = ? "
            + "LEFT JOIN T_HSBS_DATATYPE D ON D.FID = I.FDATATYPEID "
            + "LEFT JOIN T_HSBS_DATATYPE_L DL ON DL.FID = D.FID AND DL.FLOCALEID = ? "
            + "LEFT JOIN T_HSBS_DATAPRECISION P ON P.FID = I.FDATAPRECISIONID "
            + "WHERE T.FID = ? ORDER BY E.FSEQ";
    }

    /**
     * 文本值编值
     * 参数：值, 结果覆盖, 核算结果ID, 薪酬项目ID
     */
    public static String updateTextSql(String type) {
        return UPDATE_ENTRY + valueColumn(type) + " = ?, FRESULTCOVER = ?" + WHERE_ENTRY;
    }

    /**
     * 金额编值，计算币别与原始币别金额同时更新（加密时明文列为0，密文写入FCALAMOUNT、FORIAMOUNT）
     * 参数：计算币别金额, 计算币别金额密文, 原始币别金额, 原始币别金额密文, 汇率行ID, 汇率, 是否为空, 结果覆盖, 核算结果ID, 薪酬项目ID
     */
    public static String updateAmountSql(int currencyType, boolean isEncrypt) {
        return UPDATE_ENTRY + "FCALAMOUNTVALUE = ?, FCALAMOUNT = ?, FORIAMOUNTVALUE = ?, FORIAMOUNT = ?, "
            + "FEXRATEID = ?, FEXRATEVALUE = ?, FISNULL = ?, FRESULTCOVER = ?" + WHERE_ENTRY;
    }

    /**
     * 数值编值
     * 参数：值, 是否为空, 结果覆盖, 核算结果ID, 薪酬项目ID
     */
    public static String updateNumSql(String type) {
        return UPDATE_ENTRY + valueColumn(type) + " = ?, FISNULL = ?, FRESULTCOVER = ?" + WHERE_ENTRY;
    }

    /**
     * 日期编值
     * 参数：值, 结果覆盖, 核算结果ID, 薪酬项目ID
     */
    public static String updateDateSql(String type) {
        return UPDATE_ENTRY + valueColumn(type) + " = ?, FRESULTCOVER = ?" + WHERE_ENTRY;
    }

    /**
     * 清空值后取消项目分段
     * 参数：核算结果ID, 薪酬项目ID
     */
    public static String updateItemProrSql() {
        // The literal '0' is written into the SQL, so this statement takes only the two WHERE
        // parameters.
        return UPDATE_ENTRY + "FISITEMPRORATION = '0'" + WHERE_ENTRY;
    }

    private static String valueColumn(String type) {
        // The type text gives FTEXTVALUE; toUpperCase uses the default locale, and a null type
        // throws NullPointerException.
        return "F" + type.toUpperCase() + "VALUE";
    }
}
