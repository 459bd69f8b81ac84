// Stand-in for the platform's result of one validator (kd.bos.entity.validate): its error messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    /** The messages, as a live list. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
