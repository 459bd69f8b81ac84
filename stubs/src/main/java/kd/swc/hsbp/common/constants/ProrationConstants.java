// Working replacement of the salary base module's proration constants (kd.swc.hsbp.common.constants): the preset
// salary items that are the numerator and denominator of a proration, and the preset function type of the proration
// functions.
package kd.swc.hsbp.common.constants;

public class ProrationConstants {
    public static final Long NUMERATOR_SALARYITEM_ID = 1010L;
    public static final Long DENOMINATOR_SALARYITEM_ID = 1020L;
    public static final Long PRORATION_FUNC_TYPE_ID = 1030L;
}
