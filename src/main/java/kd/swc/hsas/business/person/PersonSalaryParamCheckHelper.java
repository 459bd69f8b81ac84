/*
 * Decides whether a payroll person may be changed, based on the data source recorded on the
 * person. It reads the "datasource" field of hsas_person, maps codes A and B to the
 * "salarynewperson" parameter group and every other code to "frontsystemperson", and builds a
 * localized message naming the source. Two flags are read from the "hsbs" app cache: whether new
 * and imported persons are allowed, and whether a parameter group may maintain a given entity. On
 * a cache miss, PersonDataSourceHelper.analyzeJsonToCache is called to fill the cache, and the
 * same key is then read again.
 */
package kd.swc.hsas.business.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.datasource.person.PersonDataSourceHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.dto.checkresult.CheckResultFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Description: 由于系统支持多数据源的引入新增（含引入当前和新增当前），因此需要有专项校验器，来保证不同数据源的人是按照自己在系统内流程来进行引人、变更的
 *
 */
public class PersonSalaryParamCheckHelper {

    private PersonSalaryParamCheckHelper() {
    }

    /**
     * 根据人员id查数据源
     *
     * @param personId
     * @return
     */
    public static String getDataSourceByPersonId(String personId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        DynamicObject personDyobj = serviceHelper.queryOne("datasource", personId);
        // When no person row matches the id, null is returned instead of a data source code.
        return personDyobj == null ? null : personDyobj.getString("datasource");
    }

    /**
     * 是否允许新增引入人员
     *
     * @return
     */
    public static boolean getAllowNewAndImport() {
        ISWCAppCache swcAppCache = SWCAppCache.get("hsbs");
        // A null value means the flag is not cached yet. The JSON is parsed into the cache, and
        // the read below is repeated.
        if (null == swcAppCache.get("isallownewandimport", Boolean.class)) {
            PersonDataSourceHelper.analyzeJsonToCache();
        }
        return (Boolean) swcAppCache.get("isallownewandimport", Boolean.class);
    }

    /**
     * 根据数据源，获取对应的具体提示消息
     *
     * @param dataSource
     * @return
     */
    public static String getDataSourceConcreteDesc(String dataSource) {
        // The source description from getDataSourceDesc is put into the localized template. For
        // example, code "B" gives the batch-import text followed by the "cannot be modified"
        // sentence.
        return String.format(ResManager.loadKDString("%s的计薪人员不可修改！",
                "PersonSalaryParamCheckHelper_1", "swc-hsas-business", new Object[0]), getDataSourceDesc(dataSource));
    }

    /**
     * @param dataSource
     * @return 更据数据源与实体名,返回是否可以维护该异动实体的检查
     */
    public static boolean checkSalaryParam(String dataSource, String entityName) {
        // 参数实体名对应的数据源内容
        String dataSourceEntityName = getDataSourceEntityName(dataSource);
        // The cache key joins the parameter group and the entity with "!". For example, data
        // source "C" with entity "hsas_persontag" gives "frontsystemperson!hsas_persontag".
        ISWCAppCache swcAppCache = SWCAppCache.get("hsbs");
        // 数据源+实体名，缓存中无，则更新缓存
        if (null == swcAppCache.get(dataSourceEntityName + "!" + entityName, Boolean.class)) {
            PersonDataSourceHelper.analyzeJsonToCache();
        }
        // 从缓存中拿值的格式：salarynewperson!hsas_persontag
        return (Boolean) swcAppCache.get(dataSourceEntityName + "!" + entityName, Boolean.class);
    }

    /**
     * 根据数据源返回来源解释
     *
     * @param dataSource
     * @return
     */
    public static String getDataSourceDesc(String dataSource) {
        String dataSourceDesc = null;
        // Only the four codes A to D have a description. Any other code falls through to default
        // and returns null.
        switch (dataSource) {

            case "A":
                dataSourceDesc = ResManager.loadKDString("手工新增", "PersonSalaryParamCheckHelper_0",
                        "swc-hsas-business", new Object[0]);
                break;
            case "B":
                dataSourceDesc = ResManager.loadKDString("批量引入", "PersonSalaryParamCheckHelper_1",
                        "swc-hsas-business", new Object[0]);
                break;
            case "C":
                dataSourceDesc = ResManager.loadKDString("苍穹人力云同步", "PersonSalaryParamCheckHelper_2",
                        "swc-hsas-business", new Object[0]);
                break;
            case "D":
                dataSourceDesc = ResManager.loadKDString("第三方系统同步", "PersonSalaryParamCheckHelper_3",
                        "swc-hsas-business", new Object[0]);
                break;
            default:
                break;
        }
        return dataSourceDesc;
    }

    /**
     * @param dataSource
     * @return 返回数据源对应的参数表
     */
    public static String getDataSourceEntityName(String dataSource) {
        // 根据数据源，返回用于判断的参数表
        if ("A".equals(dataSource) || "B".equals(dataSource)) {
            // Manual add (A) and batch import (B) share the "salarynewperson" group. Every other
            // value, null included, goes to "frontsystemperson".
            return "salarynewperson";
        }
        return "frontsystemperson";
    }

    /**
     * Description:根据人员数据源判断是否通过校验
     */
    public static CheckResult getCheckResult(String personId) {
        // 数据源
        String dataSource = PersonSalaryParamCheckHelper.getDataSourceByPersonId(personId);
        // 是否通过
        Boolean pass = "salarynewperson".equals(PersonSalaryParamCheckHelper.getDataSourceEntityName(dataSource));
        // 具体消息，按照数据源拼装不通过信息
        String message = PersonSalaryParamCheckHelper.getDataSourceConcreteDesc(dataSource);
        // pass is true only for data sources A and B. The message is always built, so callers get
        // the refusal text together with the result.
        return CheckResultFactory.getCheckResult(pass, message);
    }
}
