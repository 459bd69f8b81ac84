// Working replacement of the salary base module's constants (kd.swc.hsbp.common.constants).
package kd.swc.hsbp.common.constants;

public class SWCConstants {
    /** The database route of the salary applications. */
    public static final String SWC_ROUETE = "swc";
    public static final String NEW_LINE = "\r\n";
}
