// Working replacement of the salary base module's exchange-rate service (kd.swc.hsbp.business.servicehelper): finds
// the rate from the source currency to the target currency in an exchange-rate table, from the store's rate rows
// (entity bd_exrate_tree: exctable, orgcur = source, cur = target, exratetype, excval, effectdate, expirydate).
// The row in force on the date wins (latest effectdate; expirydate empty or not before the day); none gives null.
package kd.swc.hsbp.business.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCExrateInfo;

public class SWCExrateServiceHelper {
    public static final String ENTITY = "bd_exrate_tree";

    /** Rate for amounts in {@code oriCurrency} turned into {@code currency}, by objects. */
    public static SWCExrateInfo getExrate(DynamicObject currency, DynamicObject oriCurrency, Date exrateDate,
        DynamicObject exrateTable, String exrateType) {
        if (currency == null || oriCurrency == null || exrateTable == null) {
            return null;
        }
        return getExrate(currency.getLong("id"), oriCurrency.getLong("id"), exrateDate, exrateTable.getLong("id"),
            exrateType);
    }

    /** Rate for amounts in currency {@code oriCurrencyId} turned into {@code currencyId}: target = source * rate. */
    public static SWCExrateInfo getExrate(Long currencyId, Long oriCurrencyId, Date exrateDate, Long exrateTableId,
        String exrateType) {
        if (currencyId == null || oriCurrencyId == null || exrateDate == null || exrateTableId == null) {
            return null;
        }
        QFilter filter = new QFilter("exctable.id", "=", exrateTableId);
        filter.and("orgcur.id", "=", oriCurrencyId).and("cur.id", "=", currencyId).and("effectdate", "<=", exrateDate);
        if (SWCStringUtils.isNotEmpty(exrateType)) {
            filter.and("exratetype", "=", exrateType);
        }
        QFilter notExpired = QFilter.isNull("expirydate").or("expirydate", ">=", SWCDateTimeUtils.getDateWithoutMinTs(exrateDate));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,excval,effectdate",
            new QFilter[] {filter, notExpired}, "effectdate desc", 1);
        if (rows.length == 0) {
            return null;
        }
        SWCExrateInfo info = new SWCExrateInfo();
        info.setExrateRowId(rows[0].getLong("id"));
        info.setExrateValue(rows[0].getBigDecimal("excval"));
        return info;
    }
}
