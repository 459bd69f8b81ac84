/*
 * Answers whether one record is in status E, reading only the status field of the record with the
 * given id from either the hsas_salaryfile or the hsas_empposorgrel entity.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileStatusHelper {

    /**
     * Only static methods are offered, so no instances are created.
     */
    private SalaryFileStatusHelper() {

    }

    /**
     * Queries by primary key, so at most one record is expected; returns true only when its status
     * equals "E".
     */
    public static boolean validateIsAbandonBySalaryFile(long id) {
        QFilter qIdFilter = new QFilter("id", "=", id);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFileDynamicObject =
            serviceHelper.queryOne("status", new QFilter[] {qIdFilter});
        return SWCStringUtils.equals(salaryFileDynamicObject.getString("status"), "E");
    }

    public static boolean validateIsAbandonByEmpPosOrgRel(long id) {
        QFilter qIdFilter = new QFilter("id", "=", id);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrel");
        DynamicObject dynamicObject =
            serviceHelper.queryOne("status", new QFilter[] {qIdFilter});
        return SWCStringUtils.equals(dynamicObject.getString("status"), "E");
    }
}
