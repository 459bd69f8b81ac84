/*
 * Mutable holder for an approval-bill template's setting; it carries the overview rows as a list
 * that stays null until the setter is called.
 */
package kd.swc.hsas.common.dto;

import java.util.List;

/**
 * 审批单模板设置
 */
public class ApproveSettingDTO {

    // 概览项
    private List<ApproveSettingViewDTO> approveSettingViewDTOList;

    public List<ApproveSettingViewDTO> getApproveSettingViewDTOList() {
        return approveSettingViewDTOList;
    }

    public void setApproveSettingViewDTOList(List<ApproveSettingViewDTO> approveSettingViewDTOList) {
        this.approveSettingViewDTOList = approveSettingViewDTOList;
    }
}
