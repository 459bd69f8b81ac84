// Stand-in for the platform's base-data service (kd.bos.servicehelper.basedata): the filter of the base-data records
// an organisation may use, i.e. those whose use organisation (useorg) is that organisation.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long useOrgId) {
        return new QFilter("useorg", "=", useOrgId);
    }
}
