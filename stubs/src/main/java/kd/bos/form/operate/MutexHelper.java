// Stand-in for the platform's mutex helper (kd.bos.form.operate): the mutex group of an entity's operation. No
// operation of this project's entities configures its own group, so each is in the platform's default group.
package kd.bos.form.operate;

public class MutexHelper {

    public static String getMutexGroupId(String entityNumber, String operationKey) {
        return "default_netctrl";
    }
}
