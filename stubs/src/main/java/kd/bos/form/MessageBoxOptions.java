// Stand-in for the platform's message box buttons (kd.bos.form).
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, None
}
