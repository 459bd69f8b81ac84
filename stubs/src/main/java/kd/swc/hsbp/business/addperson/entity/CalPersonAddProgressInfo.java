// Working replacement of the salary base module's add-person progress (kd.swc.hsbp.business.addperson.entity): kept in
// the app cache, read by the page that polls it. Status 0 running, 1 done, 2 failed or nothing to add.
package kd.swc.hsbp.business.addperson.entity;

import java.util.Date;

public class CalPersonAddProgressInfo {
    private int total;
    private int success;
    private int fail;
    private int status;
    private Date startDate;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
