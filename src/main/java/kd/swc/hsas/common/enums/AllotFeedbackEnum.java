/*
 * Feedback types recorded while cost-allocation details are generated, each pairing a stored code
 * with a localized message template. The enum has no lookup by code, so a caller that maps a
 * stored code back must compare getCode itself.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.entity.MultiLangEnumBridge;

/**
 * 费用分摊反馈类型，编码存于 hsas_allotfeedback.feedbacktype（编码与描述均不含“#”）
 */
public enum AllotFeedbackEnum {
    /**
     * Codes are two-digit strings running from 00 to 12, so a stored value must be compared with
     * its leading zero, as 01 rather than 1.
     */
    NORMAL("00", new MultiLangEnumBridge("正常", "AllotFeedbackEnum_0", "swc-hsas-common")),
    /**
     * NOEXRATE takes four %s values in order, and NOAUDIT, NOALLOTSET, TOOBIG and AMT_FORMAT_ERROR
     * take one each; the rest take none.
     */
    NOAUDIT("01", new MultiLangEnumBridge("核算状态为：%s，不允许生成分摊明细", "AllotFeedbackEnum_1", "swc-hsas-common")),
    NOALLOTSET("02", new MultiLangEnumBridge("%s没有生效的成本分摊设置", "AllotFeedbackEnum_2", "swc-hsas-common")),
    NOSALARYITEM("03", new MultiLangEnumBridge("成本分摊设置中没有薪酬项目", "AllotFeedbackEnum_3", "swc-hsas-common")),
    NOCURRENCY("04", new MultiLangEnumBridge("成本分摊设置中没有币别", "AllotFeedbackEnum_4", "swc-hsas-common")),
    NOEXRATE("05", new MultiLangEnumBridge("汇率表%s中%s没有%s到%s的汇率", "AllotFeedbackEnum_5", "swc-hsas-common")),
    NOCAL_ALLOT_SALARYITEM("06", new MultiLangEnumBridge("分摊的薪酬项目不在核算规则中", "AllotFeedbackEnum_6", "swc-hsas-common")),
    ALLOTCREATED("07", new MultiLangEnumBridge("已生成分摊明细", "AllotFeedbackEnum_7", "swc-hsas-common")),
    TOOBIG("08", new MultiLangEnumBridge("薪酬项目%s的分摊金额合计大于核算金额", "AllotFeedbackEnum_8", "swc-hsas-common")),
    CALTABLNOSALARYITEM("09", new MultiLangEnumBridge("核算结果中没有需分摊的薪酬项目", "AllotFeedbackEnum_9", "swc-hsas-common")),
    NOCALAMOUNT("10", new MultiLangEnumBridge("需分摊的薪酬项目核算金额均为0", "AllotFeedbackEnum_10", "swc-hsas-common")),
    AMT_FORMAT_ERROR("11", new MultiLangEnumBridge("薪酬项目%s的金额整数位超过13位", "AllotFeedbackEnum_11", "swc-hsas-common")),
    STOPPAY("12", new MultiLangEnumBridge("停缓发状态为终止发放", "AllotFeedbackEnum_12", "swc-hsas-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    AllotFeedbackEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }
}
