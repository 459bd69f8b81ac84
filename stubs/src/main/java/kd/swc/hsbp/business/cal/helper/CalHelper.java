// Working replacement of the salary base module's calculation helper (kd.swc.hsbp.business.cal.helper): the codes a
// formula depends on (comma-separated) and the definitions of the functions it calls (hsbs_funcdefine).
package kd.swc.hsbp.business.cal.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalHelper {

    /** Adds each code of a comma-separated list that the list does not hold yet. */
    public static void addItemCodeToList(String codes, List<String> codeList) {
        if (SWCStringUtils.isEmpty(codes)) {
            return;
        }
        for (String code : codes.split(",")) {
            String c = code.trim();
            if (!c.isEmpty() && !codeList.contains(c)) {
                codeList.add(c);
            }
        }
    }

    /** The definition of each function, by unique code. */
    public static Map<String, String> getFuncMap(List<String> funcUniqueCodes) {
        Map<String, String> funcMap = new HashMap<>(funcUniqueCodes.size());
        if (funcUniqueCodes.isEmpty()) {
            return funcMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_funcdefine");
        for (DynamicObject func : helper.queryOriginalCollection("uniquecode,define",
            new QFilter[] {new QFilter("uniquecode", "in", funcUniqueCodes)})) {
            funcMap.put(func.getString("uniquecode"), func.getString("define"));
        }
        return funcMap;
    }
}
