// Working replacement of the salary base module's salary-slip view setting (kd.swc.hsbp.common.dto.salary): the
// display scheme (and its version), title, remark, expiry, messages and encryption of a release.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class CalSalarySlipViewDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long viewId;
    private Long viewVId;
    private String caption;
    private String remark;
    private Date invalidDate;
    private List<CalSalarySlipMSGDTO> msgList;
    private String encryptLevel;
    private String encryptType;

    public CalSalarySlipViewDTO(Long viewId, Long viewVId, String caption, String remark, Date invalidDate,
        List<CalSalarySlipMSGDTO> msgList) {
        this.viewId = viewId;
        this.viewVId = viewVId;
        this.caption = caption;
        this.remark = remark;
        this.invalidDate = invalidDate;
        this.msgList = msgList;
    }

    public Long getViewId() {
        return viewId;
    }

    public Long getViewVId() {
        return viewVId;
    }

    public String getCaption() {
        return caption;
    }

    public String getRemark() {
        return remark;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public List<CalSalarySlipMSGDTO> getMsgList() {
        return msgList;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }
}
