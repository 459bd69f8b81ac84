/*
 * Permission scopes checked when importing tax files. Each label is loaded on every getDesc call
 * and ends with the enumeration comma 、, so several labels can be concatenated into one prompt.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 个税档案引入需要的权限项，描述用于无权限提示
 */
public enum TaxFileImportEnum {
    TAX_UNIT("该纳税单位、", "TaxFileImportEnum_0"),
    EMP_GROUP("该计薪人员组、", "TaxFileImportEnum_1"),
    ADMIN_ORG("该行政组织、", "TaxFileImportEnum_2"),
    ATTACH_ADMIN("该挂靠行政组织、", "TaxFileImportEnum_3"),
    ORG("该个税业务单元、", "TaxFileImportEnum_4");

    private final String desc;
    private final String resId;

    TaxFileImportEnum(String desc, String resId) {
        this.desc = desc;
        this.resId = resId;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "swc-hsas-common");
    }
}
