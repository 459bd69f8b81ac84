// Stand-in for the platform's form show types (kd.bos.form).
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, InContainer, MainNewTabPage, InCurrentForm, NewWindow, Floating, ConfirmDialog
}
