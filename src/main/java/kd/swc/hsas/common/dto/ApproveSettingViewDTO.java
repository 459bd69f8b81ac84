/*
 * Immutable value for one overview row. The constructor fixes all eight values and the getters
 * only read them back, so changing a row means building a new instance.
 */
package kd.swc.hsas.common.dto;

/**
 * 审批单模板概览项，对应分录 overviewentryentity 的一行
 */
public class ApproveSettingViewDTO {

    // 数据来源
    private final String datasource;
    // 展示名称
    private final String displayname;
    // 表头字段名称
    private final String fieldvalue;
    // 值类型
    private final String valuetype;
    // 计算公式
    private final String remark;
    // 是否启用
    private final Boolean isenable;
    // 字段类型
    private final String fieldtype;
    // 工资项目
    private final String selectfield;

    /**
     * Arguments are positional and seven of the eight are String, so swapping two of them, such as
     * displayname and fieldvalue, still compiles. isenable is a Boolean that may be null, so a
     * caller that unboxes it must check it first.
     */
    public ApproveSettingViewDTO(String datasource, String displayname, String fieldvalue, String valuetype,
                                 String remark, Boolean isenable, String fieldtype, String selectfield) {
        this.datasource = datasource;
        this.displayname = displayname;
        this.fieldvalue = fieldvalue;
        this.valuetype = valuetype;
        this.remark = remark;
        this.isenable = isenable;
        this.fieldtype = fieldtype;
        this.selectfield = selectfield;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getFieldvalue() {
        return fieldvalue;
    }

    public String getValuetype() {
        return valuetype;
    }

    public String getRemark() {
        return remark;
    }

    public Boolean getIsenable() {
        return isenable;
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public String getSelectfield() {
        return selectfield;
    }
}
