// Working replacement of the salary base module's formula value object (kd.swc.hsbp.common.vo): the item a formula
// computes, its executable expression and the items it depends on. A bean, so caches keep it as JSON.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.List;

public class FormulaVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private SalaryItemVO salaryItem;
    private String name;
    private String executeCode;
    private List<SalaryItemVO> dependOnItem;

    public SalaryItemVO getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(SalaryItemVO salaryItem) {
        this.salaryItem = salaryItem;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public List<SalaryItemVO> getDependOnItem() {
        return dependOnItem;
    }

    public void setDependOnItem(List<SalaryItemVO> dependOnItem) {
        this.dependOnItem = dependOnItem;
    }
}
