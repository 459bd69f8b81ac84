// Stand-in for the platform's message kinds (kd.bos.form).
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, AutoClose
}
