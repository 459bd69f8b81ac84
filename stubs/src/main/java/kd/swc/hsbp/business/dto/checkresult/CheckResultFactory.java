// Working replacement of the salary base module's check result factory (kd.swc.hsbp.business.dto.checkresult).
package kd.swc.hsbp.business.dto.checkresult;

public class CheckResultFactory {

    public static CheckResult getCheckResult(Boolean pass, String message) {
        return new CheckResult(pass, message);
    }
}
