// Working replacement of the salary base module's salary-slip message setting (kd.swc.hsbp.common.dto.salary): the
// channel and scene of a notification sent with a released slip.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

public class CalSalarySlipMSGDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String notifyType;
    private String tplScenel;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTplScenel() {
        return tplScenel;
    }

    public void setTplScenel(String tplScenel) {
        this.tplScenel = tplScenel;
    }
}
