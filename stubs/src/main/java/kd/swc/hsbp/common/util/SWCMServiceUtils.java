// Working replacement of the salary base module's micro-service calls (kd.swc.hsbp.common.util): the other
// applications are not here, so every call goes to the platform stand-in's recorder (kd.bos.standin.ServiceCalls).
package kd.swc.hsbp.common.util;

import kd.bos.standin.ServiceCalls;

public class SWCMServiceUtils {
    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        return ServiceCalls.invoke(app, service, method, args);
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return ServiceCalls.invoke(app, service, method, args);
    }

    public static Object invokeSITService(String app, String service, String method, Object[] args) {
        return ServiceCalls.invoke(app, service, method, args);
    }

    public static Object invokeODCService(String app, String service, String method, Object[] args) {
        return ServiceCalls.invoke(app, service, method, args);
    }
}
