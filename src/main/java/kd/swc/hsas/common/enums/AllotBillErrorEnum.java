/*
 * Reasons a cost-allocation detail cannot become an allocation bill, each a localized message
 * template carried by a MultiLangEnumBridge.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.entity.MultiLangEnumBridge;

/**
 * 生成费用分配单时分摊明细不合格的原因
 */
public enum AllotBillErrorEnum {
    ISLOCKED(new MultiLangEnumBridge("该分摊明细正由其他用户生成费用分配单", "AllotBillErrorEnum_0", "swc-hsas-common")),
    /**
     * ABANDONED_ITEM carries two %s placeholders and NO_SALARYITEM one; the other templates have
     * none, so formatting must supply exactly that many values.
     */
    ABANDONED_ITEM(new MultiLangEnumBridge("%s的停缓发状态为%s，不能生成费用分配单", "AllotBillErrorEnum_1", "swc-hsas-common")),
    NO_COMPANYINFO(new MultiLangEnumBridge("分摊明细没有公司信息", "AllotBillErrorEnum_2", "swc-hsas-common")),
    ALLOTBILL_CREATEED(new MultiLangEnumBridge("分摊明细已生成费用分配单", "AllotBillErrorEnum_3", "swc-hsas-common")),
    NO_SALARYITEM(new MultiLangEnumBridge("分摊明细缺少分配模板要求的薪酬项目：%s", "AllotBillErrorEnum_4", "swc-hsas-common")),
    NO_INTERSECTION(new MultiLangEnumBridge("分摊明细的薪酬项目与分配模板的薪酬项目没有交集", "AllotBillErrorEnum_5", "swc-hsas-common")),
    NO_ALLOTTPL(new MultiLangEnumBridge("公司没有启用的费用分配模板", "AllotBillErrorEnum_6", "swc-hsas-common"));

    private final MultiLangEnumBridge desc;

    AllotBillErrorEnum(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }
}
