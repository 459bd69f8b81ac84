// Stand-in for the platform's service factory (kd.bos.service): a service is a proxy whose calls go to
// kd.bos.standin.ServiceCalls as app "bos", service = the interface's simple name.
package kd.bos.service;

import java.lang.reflect.Proxy;

import kd.bos.standin.ServiceCalls;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> cls) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls},
            (proxy, method, args) -> ServiceCalls.invoke("bos", cls.getSimpleName(), method.getName(), args));
    }
}
