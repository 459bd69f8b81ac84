// Working replacement of the salary base module's calculation frequencies (kd.swc.hsbp.common.enums); the name is what
// hsbs_calfrequency.type stores.
package kd.swc.hsbp.common.enums;

public enum CalFrequencyEnum {
    MONTH, HALF_MONTH, HALF_YEAR, YEAR, BIWEEKLY, WEEK, SEASON, DAY, OTHER
}
