// Working replacement of the salary base module's per-task salary-slip lists (kd.swc.hsbp.common.dto.salary): the
// count of calc rows and the ids to release first, to release again or to recover.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalSalarySlipListDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private int calTableCount;
    private List<Long> calFirst = new ArrayList<>();
    private List<Long> calRepeat = new ArrayList<>();
    private List<Long> calRecover = new ArrayList<>();

    public CalSalarySlipListDTO(int calTableCount, List<Long> calFirst, List<Long> calRepeat) {
        this.calTableCount = calTableCount;
        this.calFirst = calFirst;
        this.calRepeat = calRepeat;
    }

    public CalSalarySlipListDTO(int calTableCount, List<Long> calRecover) {
        this.calTableCount = calTableCount;
        this.calRecover = calRecover;
    }

    public int getCalTableCount() {
        return calTableCount;
    }

    public void setCalTableCount(int calTableCount) {
        this.calTableCount = calTableCount;
    }

    public List<Long> getCalFirst() {
        return calFirst;
    }

    public List<Long> getCalRepeat() {
        return calRepeat;
    }

    public List<Long> getCalRecover() {
        return calRecover;
    }
}
