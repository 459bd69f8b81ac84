// Stand-in for the platform's code-rule service (kd.bos.servicehelper): each call is recorded through ServiceCalls
// ("bos", "ICodeRuleService", "getNumber"); the number is the entity number in upper case and the entity's next
// serial (how many numbers were handed out for it since the host started).
package kd.bos.servicehelper;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.ServiceCalls;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataObject, String mainOrgId) {
        ServiceCalls.invoke("bos", "ICodeRuleService", "getNumber", new Object[] {entityNumber, dataObject, mainOrgId});
        long serial = ServiceCalls.calls("getNumber").stream()
            .filter(c -> "ICodeRuleService".equals(c.service) && entityNumber.equals(c.args[0])).count();
        return String.format("%s%06d", entityNumber.toUpperCase(Locale.ROOT), serial);
    }
}
