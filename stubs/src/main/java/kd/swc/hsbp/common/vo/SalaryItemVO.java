// Working replacement of the salary base module's salary item value object (kd.swc.hsbp.common.vo): an item as the
// calculation sees it. A bean, so caches keep it as {id, name, uniqueCode}.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;

public class SalaryItemVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String uniqueCode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }
}
