// Working replacement of the salary base module's salary-slip release request (kd.swc.hsbp.common.dto.salary): the
// view setting, the payroll tasks and calc rows, the pay-state conditions and the locks the caller holds.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.List;

public class CalSalarySlipOperationDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CalSalarySlipViewDTO calSalarySlipViewDTO;
    private final List<Long> taskIdList;
    private final List<Long> calList;
    private final Boolean useOldView;
    private final Boolean payUnCreate;
    private final Boolean payCreate;
    private final String payingLock;
    private final String payedLock;

    public CalSalarySlipOperationDTO(CalSalarySlipViewDTO calSalarySlipViewDTO, List<Long> taskIdList,
        List<Long> calList, Boolean useOldView, Boolean payUnCreate, Boolean payCreate, String payingLock,
        String payedLock) {
        this.calSalarySlipViewDTO = calSalarySlipViewDTO;
        this.taskIdList = taskIdList;
        this.calList = calList;
        this.useOldView = useOldView;
        this.payUnCreate = payUnCreate;
        this.payCreate = payCreate;
        this.payingLock = payingLock;
        this.payedLock = payedLock;
    }

    public CalSalarySlipViewDTO getCalSalarySlipViewDTO() {
        return calSalarySlipViewDTO;
    }

    public List<Long> getTaskIdList() {
        return taskIdList;
    }

    public List<Long> getCalList() {
        return calList;
    }

    public Boolean getUseOldView() {
        return useOldView;
    }

    public Boolean getPayUnCreate() {
        return payUnCreate;
    }

    public Boolean getPayCreate() {
        return payCreate;
    }

    public String getPayingLock() {
        return payingLock;
    }

    public String getPayedLock() {
        return payedLock;
    }
}
