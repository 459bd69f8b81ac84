// Working replacement of the salary base module's check result (kd.swc.hsbp.business.dto.checkresult): whether a
// check passed and its message.
package kd.swc.hsbp.business.dto.checkresult;

public class CheckResult {
    private final Boolean pass;
    private final String message;

    public CheckResult(Boolean pass, String message) {
        this.pass = pass;
        this.message = message;
    }

    public Boolean isPass() {
        return pass;
    }

    public String getMessage() {
        return message;
    }
}
