/*
 * Mutable carrier for one account-usage rule page. It holds the payout rows twice, as a list of
 * PaySalaryDTO and as the child page's DynamicObjectCollection, plus the person scope. Every field
 * starts null and is filled only by its setter, and nothing here keeps the two row views in step.
 */
package kd.swc.hsas.common.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 账户使用配置（一个规则设置页）：发放设置行及人员范围
 */
public class PaySalAccountConfigDTO {

    // 发放设置行，传给子页面
    private List<PaySalaryDTO> paySalaryDTOArrayList;

    // 子页面的发放设置分录
    private DynamicObjectCollection paySalaryCollection;

    // 人员范围
    private PayRuleDetailDTO payRuleDetailDTO;

    public List<PaySalaryDTO> getPaySalaryDTOArrayList() {
        return paySalaryDTOArrayList;
    }

    public void setPaySalaryDTOArrayList(List<PaySalaryDTO> paySalaryDTOArrayList) {
        this.paySalaryDTOArrayList = paySalaryDTOArrayList;
    }

    public DynamicObjectCollection getPaySalaryCollection() {
        return paySalaryCollection;
    }

    public void setPaySalaryCollection(DynamicObjectCollection paySalaryCollection) {
        this.paySalaryCollection = paySalaryCollection;
    }

    public PayRuleDetailDTO getPayRuleDetailDTO() {
        return payRuleDetailDTO;
    }

    public void setPayRuleDetailDTO(PayRuleDetailDTO payRuleDetailDTO) {
        this.payRuleDetailDTO = payRuleDetailDTO;
    }
}
