// Working replacement of the salary base module's salary-domain parameters (kd.swc.hsbp.business.servicehelper): a
// parameter is an "hsbs_salaryparam" object, "number" its key and "value" its settings as JSON object text.
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SWCSalaryParameterServiceHelper {

    /** The settings of a parameter, or null when it is not set. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSalaryParam(String paramKey) {
        DynamicObject param = new SWCDataServiceHelper("hsbs_salaryparam").queryOriginalOne("value",
            new QFilter[] {new QFilter("number", "=", paramKey)});
        if (param == null || SWCStringUtils.isEmpty(param.getString("value"))) {
            return null;
        }
        return JSON.parseObject(param.getString("value"), Map.class);
    }
}
