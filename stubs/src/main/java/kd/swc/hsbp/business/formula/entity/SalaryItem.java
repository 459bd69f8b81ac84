// Working replacement of the salary base module's formula result item (kd.swc.hsbp.business.formula.entity): the
// salary item a formula computes.
package kd.swc.hsbp.business.formula.entity;

import java.io.Serializable;

import kd.swc.hsbp.business.formula.enums.DataTypeEnum;

public class SalaryItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String uniquecode;
    private DataTypeEnum type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniquecode() {
        return uniquecode;
    }

    public void setUniquecode(String uniquecode) {
        this.uniquecode = uniquecode;
    }

    public DataTypeEnum getType() {
        return type;
    }

    public void setType(DataTypeEnum type) {
        this.type = type;
    }
}
