// Working replacement of the salary base module's exchange-rate answer (kd.swc.hsbp.common.vo): the rate row found
// and its value (target amount = source amount * exrateValue). A bean, so caches keep it as {exrateRowId, exrateValue}.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class SWCExrateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long exrateRowId;
    private BigDecimal exrateValue;

    public Long getExrateRowId() {
        return exrateRowId;
    }

    public void setExrateRowId(Long exrateRowId) {
        this.exrateRowId = exrateRowId;
    }

    public BigDecimal getExrateValue() {
        return exrateValue;
    }

    public void setExrateValue(BigDecimal exrateValue) {
        this.exrateValue = exrateValue;
    }
}
