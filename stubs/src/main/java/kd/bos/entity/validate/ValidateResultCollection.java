// Stand-in for the platform's validation results of an operation (kd.bos.entity.validate): one result per validator
// that failed.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    /** The failed validators' results, as a live list. */
    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
