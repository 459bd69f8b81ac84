// Stand-in for the platform's confirm kinds (kd.bos.form).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
