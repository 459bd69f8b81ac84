// Working replacement of the salary base module's person data-source helper (kd.swc.hsbp.business.datasource.person).
// The policy is the salary parameter "persondatasource" (see SWCSalaryParameterServiceHelper), e.g.
//   {"isallownewandimport": true, "salarynewperson": {"hsas_perbankcard": true},
//    "frontsystemperson": {"hsas_perbankcard": false}}
// analyzeJsonToCache puts it into app cache "hsbs" as "isallownewandimport" and "<source>!<entity>" (Boolean):
// whether persons of a source may be added or imported, and whether the source's persons' entity may be maintained.
package kd.swc.hsbp.business.datasource.person;

import java.util.Map;

import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class PersonDataSourceHelper {

    @SuppressWarnings("unchecked")
    public static void analyzeJsonToCache() {
        Map<String, Object> param = SWCSalaryParameterServiceHelper.getSalaryParam("persondatasource");
        if (param == null) {
            return;
        }
        ISWCAppCache cache = SWCAppCache.get("hsbs");
        cache.put("isallownewandimport", Boolean.TRUE.equals(param.get("isallownewandimport")));
        for (String source : new String[] {"salarynewperson", "frontsystemperson"}) {
            Object entities = param.get(source);
            if (entities instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) entities).entrySet()) {
                    cache.put(source + "!" + e.getKey(), Boolean.TRUE.equals(e.getValue()));
                }
            }
        }
    }
}
