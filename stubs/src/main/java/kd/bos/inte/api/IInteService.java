// Stand-in for the platform's internationalisation service (kd.bos.inte.api); ServiceFactory answers it through
// kd.bos.standin.ServiceCalls.
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {
    Map<String, Object> getUserFormat(Long userId);
}
