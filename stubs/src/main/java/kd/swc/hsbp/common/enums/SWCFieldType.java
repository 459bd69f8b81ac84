// Working replacement of the salary base module's field type of a calculation result (kd.swc.hsbp.common.enums):
// the lower-case name plus "value" names the result column (numvalue, ...).
package kd.swc.hsbp.common.enums;

public enum SWCFieldType {
    TEXT,
    NUM,
    DATE
}
