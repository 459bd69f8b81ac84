// Working replacement of the salary base module's area helper (kd.swc.hsbp.business.area): the filter for the base
// data a record of a country may use: data common to all areas ("areatype" 1), and for a country record ("areatype"
// 2) also the data of that country.
package kd.swc.hsbp.business.area;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AreaHelper {
    public static final String AREA_TYPE_COMMON = "1";
    public static final String AREA_TYPE_COUNTRY = "2";

    /** Null (no filter) when the record has no area type. */
    public static QFilter addAreaFilter(long countryId, String areaType) {
        if (SWCStringUtils.isEmpty(areaType)) {
            return null;
        }
        QFilter filter = new QFilter("areatype", "=", AREA_TYPE_COMMON);
        if (AREA_TYPE_COUNTRY.equals(areaType)) {
            filter.or(new QFilter("areatype", "=", AREA_TYPE_COUNTRY).and(new QFilter("country.id", "=", countryId)));
        }
        return filter;
    }
}
