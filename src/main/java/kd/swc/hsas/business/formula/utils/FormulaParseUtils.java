/*
 * Maps a formula data type to a localized label used in parse error messages.
 */
package kd.swc.hsas.business.formula.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.formula.enums.DataTypeEnum;

/**
 * 公式解析工具类
 */
public class FormulaParseUtils {

    /**
     * 获取数据类型的描述，用于解析的错误提示
     *
     * @param dataType 数据类型
     * @return 数据类型描述
     */
    public static String getDataTypeDesc(DataTypeEnum dataType) {
        if (dataType == null) {
            // A null type gives an empty string rather than a label.
            return "";
        }
        switch (dataType) {
            case NUMBERIC:
                return ResManager.loadKDString("数值", "FormulaParseUtils_0", "swc-hsas-business");
            case INTEGER:
                return ResManager.loadKDString("整数", "FormulaParseUtils_1", "swc-hsas-business");
            case BOOLEAN:
                return ResManager.loadKDString("逻辑", "FormulaParseUtils_2", "swc-hsas-business");
            case DATE:
                return ResManager.loadKDString("日期", "FormulaParseUtils_3", "swc-hsas-business");
            default:
                // Every constant not listed above falls through to the text label.
                return ResManager.loadKDString("文本", "FormulaParseUtils_4", "swc-hsas-business");
        }
    }
}
