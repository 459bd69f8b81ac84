/*
 * Supports a salary report design page. A static catalog of predefined report columns is built
 * once and indexed by select field and by alias, and `addColumn` and `checkDimensionNumber` read
 * it, falling back to the tree node's data type through `rlsMap` and `statType` for fields outside
 * the catalog. Per-user display settings and salary item selections live in the page cache, with
 * the database as fallback for settings, and salary item queries are narrowed by the user's
 * permitted organizations. Most column edits work on the `entryentity` grid of the view's model.
 * Methods that rebuild the grid call `updateView` and then `refreshSecondaryHeaderByFreeze` so
 * that the editable state of the secondary header follows the freeze flags. Display schemes in
 * `hsas_salaryrptdisplayschm` are created, copied, imported, renamed, defaulted and deleted here
 * through `SWCDataServiceHelper`.
 */
package kd.swc.hsas.business.salaryrpt;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.swc.hsas.business.salaryrpt.entity.QueryColumnEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 薪酬档案查询报表服务
 */
public class SalaryRptService {
    /**
     * Written to only by `updateDisplayScheme`, which logs the new scheme name there.
     */
    private static final Log logger = LogFactory.getLog(SalaryRptService.class);

    /**
     * Page cache key for a Base64-serialized list of root tree nodes, read by `searchTreeNode`;
     * when the key holds nothing the search returns without doing anything.
     */
    private static final String CACHE_ROOTNODE = "rootnode";
    /**
     * Page cache key holding the permission result as the text "true" or "false", so
     * `getPermissionFilter` calls the permission service once per page instead of on each salary
     * item query.
     */
    private static final String CACHE_HASALLORGPERM = "hasAllOrgPerm";
    /**
     * Page cache key holding the permitted organization ids as a JSON list, written together with
     * `CACHE_HASALLORGPERM` so both are present after the first lookup.
     */
    private static final String CACHE_HASPERMORGS = "HasPermOrgs";
    /**
     * Resolves to the simple class name, so resource ids read like `SalaryRptService_9` and line
     * up with the literal ids used further down.
     */
    private static final String RESOURCE_PRE = SalaryRptService.class.getSimpleName();
    // 不可移除的列
    private static final Set<String> specialColDetail = new HashSet<>(16);
    /**
     * Used by `removeColumn` instead of `specialColDetail` when the report form is
     * `hsas_salarysumrpt`; it holds only the person count column.
     */
    private static final Set<String> specialColSum = new HashSet<>(16);
    /**
     * Groups entity keys under the three first-level aliases that `buildQueryEntityFirstTreeNode`
     * creates, so an entity key leads to its node through this map and then that method's map.
     */
    private static final Map<String, String> relationMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Only read during static initialization, where it is turned into the two lookup maps below;
     * list order decides which entry wins when keys repeat.
     */
    private static final List<QueryColumnEntity> fieldList = new ArrayList<>(10);
    /**
     * Reassigned once in the static block; `getSelectFieldAtt` reads it to find catalog attributes
     * for a tree node id.
     */
    private static Map<String, QueryColumnEntity> fieldMap = Maps.newHashMapWithExpectedSize(16); // selectField
    /**
     * Reassigned once in the static block and read only through `getFieldAliasAtt`.
     */
    private static Map<String, QueryColumnEntity> fieldAliasMap = Maps.newHashMapWithExpectedSize(16); // fieldAlias
    /**
     * Translates the data type tag stored on a tree node into the `fieldtype` value written to the
     * grid; any tag not listed here maps to null.
     */
    private static final Map<String, String> rlsMap = new HashMap<>(16);
    /**
     * Field types treated as numeric measures; in the summary report every other type counts as a
     * dimension, both in `setColumnFieldType` and in `checkDimensionNumber`.
     */
    private static final Set<String> statType = new HashSet<>(16);
    static {
        // On the summary report only the person count column is protected from removal.
        specialColSum.add("personnum");
        // On every report other than the summary one, these three columns cannot be removed from
        // the grid.
        specialColDetail.add("hsas_person.empnumber");
        specialColDetail.add("hsas_person.name");
        specialColDetail.add("hsas_calpayrolltask.name");
        // The three person-side entities share the `salaryperson` node.
        relationMap.put("hsas_person", "salaryperson");
        relationMap.put("hsas_personalinfo", "salaryperson");
        relationMap.put("hsas_educationexp", "salaryperson");

        // The salary file and the employment relation entities share the `salaryfile` node.
        relationMap.put("hsas_salaryfile", "salaryfile");
        relationMap.put("hsas_empposorgrel", "salaryfile");
        relationMap.put("hsas_empposorgrelentry", "salaryfile");
        relationMap.put("hsas_orgnempgroup", "salaryfile");
        // The calculation task entity is the only one under `caltable`.
        relationMap.put("hsas_calpayrolltask", "caltable");

        // 关系映射
        rlsMap.put("num", "decimal");
        // Keys are node data tags and values are grid field types, for example a node tagged "num"
        // becomes a "decimal" column.
        rlsMap.put("amount", "amount");
        rlsMap.put("text", "text");
        rlsMap.put("int", "integer");
        rlsMap.put("date", "date");
        // A tag outside these six, such as a combo field, yields null, which `statType` never
        // contains, so such a field becomes a dimension on the summary report.
        rlsMap.put("bool", "boolean");
        // 统计图字段类型
        statType.add("decimal");
        // Integer, decimal and amount columns are the only measures; text, date and boolean
        // columns count as dimensions.
        statType.add("integer");
        statType.add("amount");

        // 字段设置
        fieldList.add(QueryColumnEntity.newDim("hsas_person.empnumber", ResManager.loadKDString("人员编号", RESOURCE_PRE + "_9", "swc-hsas-business"), "text", 120, "default", "personv.empnumber", RESOURCE_PRE + "_9"));
        fieldList.add(QueryColumnEntity.newDim("hsas_person.name", ResManager.loadKDString("姓名", RESOURCE_PRE + "_10", "swc-hsas-business"), "text", 120, "left", "personv.name", RESOURCE_PRE + "_10"));
        fieldList.add(QueryColumnEntity.newDim("hsas_person.credentialstype.name", ResManager.loadKDString("证件类型", RESOURCE_PRE + "_11", "swc-hsas-business"), "text", 120, "left", "credentialstype.name", RESOURCE_PRE + "_11"));
        fieldList.add(QueryColumnEntity.newDim("hsas_person.credentialsnumber", ResManager.loadKDString("证件号码", RESOURCE_PRE + "_12", "swc-hsas-business"), "text", 200, "left", "credentialsnumber", RESOURCE_PRE + "_12"));
        fieldList.add(QueryColumnEntity.newDim("hsas_person.birthday", ResManager.loadKDString("出生日期", RESOURCE_PRE + "_13", "swc-hsas-business"), "date", 100, "center", "personv.birthday", RESOURCE_PRE + "_13"));

        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.phone", ResManager.loadKDString("手机号码", RESOURCE_PRE + "_14", "swc-hsas-business"), "text", 120, "left", "personalinfov.phone", RESOURCE_PRE + "_14"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.peremail", ResManager.loadKDString("邮箱", RESOURCE_PRE + "_15", "swc-hsas-business"), "text", 200, "left", "personalinfov.peremail", RESOURCE_PRE + "_15"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.nationality.name", ResManager.loadKDString("国籍", RESOURCE_PRE + "_16", "swc-hsas-business"), "text", 120, "left", "personalinfov.nationality.name", RESOURCE_PRE + "_16"));

        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.gender", ResManager.loadKDString("性别", RESOURCE_PRE + "_17", "swc-hsas-business"), "combofield", 60, "left", "personalinfov.gender", RESOURCE_PRE + "_17"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.marriagestatus.name", ResManager.loadKDString("婚姻状况", RESOURCE_PRE + "_18", "swc-hsas-business"), "text", 90, "left", "personalinfov.marriagestatus.name", RESOURCE_PRE + "_18"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.joincompanydate", ResManager.loadKDString("加入本企业日期", RESOURCE_PRE + "_19", "swc-hsas-business"), "date", 120, "center", "personalinfov.joincompanydate", RESOURCE_PRE + "_19"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.beginservicedate", ResManager.loadKDString("参加工作日期", RESOURCE_PRE + "_20", "swc-hsas-business"), "date", 100, "center", "personalinfov.beginservicedate", RESOURCE_PRE + "_20"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.servicelength", ResManager.loadKDString("企业服务调整年限(年)", RESOURCE_PRE + "_21", "swc-hsas-business"), "decimal", 150, "right", "personalinfov.servicelength", RESOURCE_PRE + "_"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.comsercount", ResManager.loadKDString("集团服务调整年限(年)", RESOURCE_PRE + "_22", "swc-hsas-business"), "decimal", 150, "right", "personalinfov.comsercount", RESOURCE_PRE + "_22"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.socialworkage", ResManager.loadKDString("社会工龄调整年限(年)", RESOURCE_PRE + "_23", "swc-hsas-business"), "decimal", 150, "right", "personalinfov.socialworkage", RESOURCE_PRE + "_23"));

        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.firstjoincomdate", ResManager.loadKDString("首次加入集团日期", RESOURCE_PRE + "_24", "swc-hsas-business"), "date", 120, "center", "personalinfov.firstjoincomdate", RESOURCE_PRE + "_24"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo.joincomdate", ResManager.loadKDString("本次加入集团日期", RESOURCE_PRE + "_25", "swc-hsas-business"), "date", 120, "right", "personalinfov.joincomdate", RESOURCE_PRE + "_2"));

        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.enterprise.number", ResManager.loadKDString("用人单位编码", RESOURCE_PRE + "_26", "swc-hsas-business"), "text", 120, "default", "empposorgrelv.enterprise.number", RESOURCE_PRE + "_26"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.enterprise.name", ResManager.loadKDString("用人单位", RESOURCE_PRE + "_27", "swc-hsas-business"), "text", 120, "left", "empposorgrelv.enterprise.name", RESOURCE_PRE + "_27"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.laborreltype.name", ResManager.loadKDString("用工关系类型", RESOURCE_PRE + "_28", "swc-hsas-business"), "text", 200, "left", "laborreltype.name", RESOURCE_PRE + "_28"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.position.number", ResManager.loadKDString("岗位编码", RESOURCE_PRE + "_29", "swc-hsas-business"), "text", 120, "default", "position.number", RESOURCE_PRE + "_29"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.position.name", ResManager.loadKDString("岗位", RESOURCE_PRE + "_30", "swc-hsas-business"), "text", 150, "left", "position.name", RESOURCE_PRE + "_30"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.adminorg.number", ResManager.loadKDString("部门编码", RESOURCE_PRE + "_31", "swc-hsas-business"), "text", 120, "default", "department.number", RESOURCE_PRE + "_31"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.adminorg.name", ResManager.loadKDString("部门", RESOURCE_PRE + "_32", "swc-hsas-business"), "text", 200, "left", "department.name", RESOURCE_PRE + "_32"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.isprimary", ResManager.loadKDString("是否主任职", RESOURCE_PRE + "_33", "swc-hsas-business"), "checkbox", 100, "center", "empposorgrelv.isprimary", RESOURCE_PRE + "_33"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.postype.name", ResManager.loadKDString("任职类型", RESOURCE_PRE + "_34", "swc-hsas-business"), "text", 100, "left", "empposorgrelv.postype.name", RESOURCE_PRE + "_34"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.posstartdate", ResManager.loadKDString("任职开始日期", RESOURCE_PRE + "_35", "swc-hsas-business"), "date", 100, "center", "empposorgrelv.posstartdate", RESOURCE_PRE + "_35"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel.posenddate", ResManager.loadKDString("任职结束日期", RESOURCE_PRE + "_36", "swc-hsas-business"), "date", 100, "center", "empposorgrelv.posenddate", RESOURCE_PRE + "_36"));

        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.laborrelstatus.name", ResManager.loadKDString("用工关系状态", RESOURCE_PRE + "_42", "swc-hsas-business"), "text", 120, "left", "laborrelstatus.name", RESOURCE_PRE + "_42"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.org.name", ResManager.loadKDString("职位体系所属业务单元", RESOURCE_PRE + "_43", "swc-hsas-business"), "text", 200, "left", "empposorgrelentryv.org.name", RESOURCE_PRE + "_43"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.jobscm.name", ResManager.loadKDString("职位体系方案", RESOURCE_PRE + "_44", "swc-hsas-business"), "text", 120, "left", "empposorgrelentryv.jobscm.name", RESOURCE_PRE + "_44"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.job.number", ResManager.loadKDString("职位编码", RESOURCE_PRE + "_45", "swc-hsas-business"), "text", 120, "default", "empposorgrelentryv.job.number", RESOURCE_PRE + "_45"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.job.name", ResManager.loadKDString("职位", RESOURCE_PRE + "_46", "swc-hsas-business"), "text", 120, "left", "empposorgrelentryv.job.name", RESOURCE_PRE + "_46"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.joblevel.number", ResManager.loadKDString("职级编码", RESOURCE_PRE + "_47", "swc-hsas-business"), "text", 120, "default", "empposorgrelentryv.joblevel.number", RESOURCE_PRE + "_47"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.joblevel.name", ResManager.loadKDString("职级", RESOURCE_PRE + "_48", "swc-hsas-business"), "text", 100, "left", "empposorgrelentryv.joblevel.name", RESOURCE_PRE + "_48"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.jobgrade.number", ResManager.loadKDString("职等编码", RESOURCE_PRE + "_49", "swc-hsas-business"), "text", 120, "default", "empposorgrelentryv.jobgrade.number", RESOURCE_PRE + "_49"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.jobgrade.name", ResManager.loadKDString("职等", RESOURCE_PRE + "_50", "swc-hsas-business"), "text", 100, "left", "empposorgrelentryv.jobgrade.name", RESOURCE_PRE + "_50"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.entrydate", ResManager.loadKDString("入职日期", RESOURCE_PRE + "_37", "swc-hsas-business"), "date", 100, "center", "entrydate", RESOURCE_PRE + "_37"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.regulardate", ResManager.loadKDString("转正日期", RESOURCE_PRE + "_38", "swc-hsas-business"), "date", 100, "center", "regulardate", RESOURCE_PRE + "_38"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.quitdate", ResManager.loadKDString("离职/退休日期", RESOURCE_PRE + "_39", "swc-hsas-business"), "date", 100, "center", "actualquitdate", RESOURCE_PRE + "_39"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.lastworkdate", ResManager.loadKDString("用工最后工作日", RESOURCE_PRE + "_40", "swc-hsas-business"), "date", 100, "center", "empposorgrelentryv.lastworkdate", RESOURCE_PRE + "_40"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry.lastworkday", ResManager.loadKDString("任职最后工作日", RESOURCE_PRE + "_41", "swc-hsas-business"), "date", 100, "center", "empposorgrelentryv.lastworkday", RESOURCE_PRE + "_41"));

        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.number", ResManager.loadKDString("档案编号", RESOURCE_PRE + "_51", "swc-hsas-business"), "text", 200, "left", "salaryfile.number", RESOURCE_PRE + "_51"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.org.number", ResManager.loadKDString("薪资业务单元编码", RESOURCE_PRE + "_52", "swc-hsas-business"), "text", 120, "default", "org.number", RESOURCE_PRE + "_52"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.org.name", ResManager.loadKDString("薪资业务单元", RESOURCE_PRE + "_53", "swc-hsas-business"), "text", 200, "left", "org.name", RESOURCE_PRE + "_53"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.paysubject.number", ResManager.loadKDString("支付主体编码", RESOURCE_PRE + "_54", "swc-hsas-business"), "text", 120, "default", "paysubject.number", RESOURCE_PRE + "_54"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.paysubject.name", ResManager.loadKDString("支付主体", RESOURCE_PRE + "_55", "swc-hsas-business"), "text", 120, "left", "paysubject.name", RESOURCE_PRE + "_55"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.payrollgroup.number", ResManager.loadKDString("薪资核算组编码", RESOURCE_PRE + "_56", "swc-hsas-business"), "text", 120, "default", "payrollgroup.number", RESOURCE_PRE + "_56"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.payrollgroup.name", ResManager.loadKDString("薪资核算组", RESOURCE_PRE + "_57", "swc-hsas-business"), "text", 150, "left", "payrollgroup.name", RESOURCE_PRE + "_57"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.paystatus", ResManager.loadKDString("发薪状态", RESOURCE_PRE + "_58", "swc-hsas-business"), "combofield", 120, "left", "salaryfilev.paystatus", RESOURCE_PRE + "_58"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.startpaydate", ResManager.loadKDString("开始发薪年月", RESOURCE_PRE + "_59", "swc-hsas-business"), "text", 100, "center", "salaryfilev.startpaydate", RESOURCE_PRE + "_59"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.prepaystatusdate", ResManager.loadKDString("预计发薪状态变化日期", RESOURCE_PRE + "_60", "swc-hsas-business"), "text", 150, "center", "salaryfilev.prepaystatusdate", RESOURCE_PRE + "_60"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.adminorg.number", ResManager.loadKDString("挂靠行政组织编码", RESOURCE_PRE + "_61", "swc-hsas-business"), "text", 120, "default", "adminorg.number", RESOURCE_PRE + "_61"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.adminorg.name", ResManager.loadKDString("挂靠行政组织", RESOURCE_PRE + "_62", "swc-hsas-business"), "text", 200, "left", "adminorg.name", RESOURCE_PRE + "_62"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.empgroup.number", ResManager.loadKDString("计薪人员组编码", RESOURCE_PRE + "_63", "swc-hsas-business"), "text", 120, "default", "salaryfilev.empgroup.number", RESOURCE_PRE + "_63"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.empgroup.name", ResManager.loadKDString("计薪人员组", RESOURCE_PRE + "_64", "swc-hsas-business"), "text", 150, "left", "salaryfilev.empgroup.name", RESOURCE_PRE + "_64"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile.isescrowstaff", ResManager.loadKDString("代管员工", RESOURCE_PRE + "_65", "swc-hsas-business"), "text", 90, "center", "salaryfilev.isescrowstaff", RESOURCE_PRE + "_65"));

        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.number", ResManager.loadKDString("核算任务编码", RESOURCE_PRE + "_68", "swc-hsas-business"), "text", 200, "default", "caltask.number", RESOURCE_PRE + "_68"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.name", ResManager.loadKDString("核算任务名称", RESOURCE_PRE + "_69", "swc-hsas-business"), "text", 200, "left", "caltask.name", RESOURCE_PRE + "_69"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.adminorg.number", ResManager.loadKDString("所属行政组织编码", RESOURCE_PRE + "_70", "swc-hsas-business"), "text", 120, "default", "caltask.adminorg.number", RESOURCE_PRE + "_70"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.adminorg.name", ResManager.loadKDString("所属行政组织", RESOURCE_PRE + "_71", "swc-hsas-business"), "text", 120, "left", "caltask.adminorg.name", RESOURCE_PRE + "_71"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.periodcategory", ResManager.loadKDString("周期分类", RESOURCE_PRE + "_72", "swc-hsas-business"), "combofield", 120, "left", "caltask.periodcategory", RESOURCE_PRE + "_72"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.calrule.number", ResManager.loadKDString("计算规则编码", RESOURCE_PRE + "_73", "swc-hsas-business"), "text", 120, "default", "calrule.number", RESOURCE_PRE + "_73"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.calrule.name", ResManager.loadKDString("计算规则", RESOURCE_PRE + "_74", "swc-hsas-business"), "text", 120, "left", "calrule.name", RESOURCE_PRE + "_74"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.payrolldate", ResManager.loadKDString("薪资所属年月", RESOURCE_PRE + "_75", "swc-hsas-business"), "text", 100, "center", "caltask.payrolldate", RESOURCE_PRE + "_75"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.STARTDATE", ResManager.loadKDString("薪资开始日期", RESOURCE_PRE + "_76", "swc-hsas-business"), "date", 100, "center", "caltask.startdate", RESOURCE_PRE + "_76"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.ENDDATE", ResManager.loadKDString("薪资结束日期", RESOURCE_PRE + "_77", "swc-hsas-business"), "date", 100, "center", "caltask.enddate", RESOURCE_PRE + "_77"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.calcount", ResManager.loadKDString("核算次数", RESOURCE_PRE + "_78", "swc-hsas-business"), "integer", 90, "right", "calcount", RESOURCE_PRE + "_78"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask.exratedate", ResManager.loadKDString("汇率日期", RESOURCE_PRE + "_79", "swc-hsas-business"), "date", 100, "center", "exratedate", RESOURCE_PRE + "_79"));

        // The person count column is built with the full constructor rather than `newDim`, and it
        // is the single entry in `specialColSum`.
        fieldList.add(new QueryColumnEntity("personnum", ResManager.loadKDString("人数", RESOURCE_PRE + "_80", "swc-hsas-business"), "integer", "0", 100, "center", "personnum", RESOURCE_PRE + "_80"));
        // 实体根节点 表
        fieldList.add(QueryColumnEntity.newDim("hsas_person", ResManager.loadKDString("计薪人员基本信息", RESOURCE_PRE + "_82", "swc-hsas-business"), "text", 120, "default", "hsas_person", RESOURCE_PRE + "_82"));
        fieldList.add(QueryColumnEntity.newDim("hsas_personalinfo", ResManager.loadKDString("计薪人员个人信息", RESOURCE_PRE + "_83", "swc-hsas-business"), "text", 120, "default", "hsas_personalinfo", RESOURCE_PRE + "_83"));
        fieldList.add(QueryColumnEntity.newDim("hsas_educationexp", ResManager.loadKDString("计薪人员教育经历", RESOURCE_PRE + "_84", "swc-hsas-business"), "text", 120, "default", "hsas_educationexp", RESOURCE_PRE + "_84"));
        fieldList.add(QueryColumnEntity.newDim("hsas_salaryfile", ResManager.loadKDString("个人发薪档案", RESOURCE_PRE + "_85", "swc-hsas-business"), "text", 120, "default", "hsas_salaryfile", RESOURCE_PRE + "_85"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrel", ResManager.loadKDString("档案内任职信息", RESOURCE_PRE + "_86", "swc-hsas-business"), "text", 120, "default", "hsas_empposorgrel", RESOURCE_PRE + "_86"));
        fieldList.add(QueryColumnEntity.newDim("hsas_empposorgrelentry", ResManager.loadKDString("档案内任职信息分录", RESOURCE_PRE + "_87", "swc-hsas-business"), "text", 120, "default", "hsas_empposorgrelentry", RESOURCE_PRE + "_87"));
        fieldList.add(QueryColumnEntity.newDim("hsas_calpayrolltask", ResManager.loadKDString("薪资核算任务", RESOURCE_PRE + "_89", "swc-hsas-business"), "text", 120, "default", "hsas_calpayrolltask", RESOURCE_PRE + "_89"));
        fieldList.add(QueryColumnEntity.newDim("hsas_orgnempgroup", ResManager.loadKDString("挂靠行政组织及计薪人员组", RESOURCE_PRE + "_90", "swc-hsas-business"), "text", 120, "default", "hsas_orgnempgroup", RESOURCE_PRE + "_90"));
        // 查询用字段关系
        fieldMap = fieldList.stream().collect(
                Collectors.toMap(QueryColumnEntity::getSelectField, Function.identity(), (entity1, entity2) -> entity2));
        // Both maps pass the merge function `(entity1, entity2) -> entity2`, so a repeated select
        // field or alias keeps the later catalog entry instead of making `Collectors.toMap` throw
        // `IllegalStateException` during class initialization.
        fieldAliasMap = fieldList.stream().collect(
                Collectors.toMap(QueryColumnEntity::getFieldAlias, Function.identity(), (entity1, entity2) -> entity2));
    }

    /**
     * Returns null for any key not in the catalog; `addColumn` and `checkDimensionNumber` take
     * that null as the signal to use the tree node's own data type.
     */
    public static QueryColumnEntity getSelectFieldAtt(String key) {
        return fieldMap.get(key);
    }

    /**
     * Returns null when no catalog entry carries this alias.
     */
    public static QueryColumnEntity getFieldAliasAtt(String key) {
        return fieldAliasMap.get(key);
    }

    /**
     * Returns the shared static map itself, so a change made through it is seen by every caller in
     * the same class loader.
     */
    public static Map<String, String> getRelationMap() {
        return relationMap;
    }

    /**
     * <h3> 构造第一层节点 </h3>
     * <p> 构造第一层节点:salaryperson,salaryfile,caltable </p>
     *
     * @return {@link: java.util.Map<java.lang.String,kd.bos.designer.query.QueryEntityTreeNode> }
     */
    public static Map<String, QueryEntityTreeNode> buildQueryEntityFirstTreeNode() {
        // Creates fresh nodes on each call. The keys of the returned map equal the aliases set on
        // the nodes, and they match the values in `relationMap`.
        Map<String, QueryEntityTreeNode> queryEntityTreeNodeMap = Maps.newHashMapWithExpectedSize(3);
        QueryEntityTreeNode personNode = new QueryEntityTreeNode();
        personNode.setEntityName(ResManager.loadKDString("计薪人员", "SalaryRptService_0", "swc-hsas-business"));
        // Entity numbers "1", "2" and "3" are plain text ids that give the three nodes a fixed
        // order.
        personNode.setEntityNumber("1");
        personNode.setEntityAlias("salaryperson");
        queryEntityTreeNodeMap.put("salaryperson", personNode);
        QueryEntityTreeNode salaryfileNode = new QueryEntityTreeNode();
        salaryfileNode.setEntityName(ResManager.loadKDString("发薪档案", "SalaryRptService_1", "swc-hsas-business"));
        salaryfileNode.setEntityNumber("2");
        salaryfileNode.setEntityAlias("salaryfile");
        queryEntityTreeNodeMap.put("salaryfile", salaryfileNode);
        QueryEntityTreeNode calTableNode = new QueryEntityTreeNode();
        calTableNode.setEntityName(ResManager.loadKDString("薪资核算信息", "SalaryRptService_2", "swc-hsas-business"));
        calTableNode.setEntityNumber("3");
        calTableNode.setEntityAlias("caltable");
        queryEntityTreeNodeMap.put("caltable", calTableNode);
        return queryEntityTreeNodeMap;
    }

    /**
     * 修改更新查询配置缓存
     * 
     * @param view
     * @param reportType
     * @param sumtype
     * @param isShowTotal
     */
    public void updateDisplaySettingCache(IFormView view, int reportType, int sumtype, boolean isShowTotal) {
        // Same keys as `getDisplaySettingFromDB` returns, plus `isLoad` set to TRUE, which only
        // appears in settings written through this overload.
        Map<String, Object> map = new HashMap<>();
        map.put("reporttype", reportType);
        map.put("sumtype", sumtype);
        map.put("isshowtotal", isShowTotal);
        map.put("isLoad", Boolean.TRUE);
        updateDisplaySettingCache(view, map, reportType);
    }

    /**
     * Replaces whatever was cached for this user and report type; the map is stored as given.
     */
    public void updateDisplaySettingCache(IFormView view, Map<String, Object> map, int reportType) {
        SWCPageCache pageCache = new SWCPageCache(view);
        String userId = RequestContext.get().getUserId();
        // The user id and report type are joined with no separator, for example user "1001" and
        // report type 2 give `rptDispalySetting_10012`; `getDisplaySettingCache` builds the key in
        // the same way and must stay in step with it.
        String key = "rptDispalySetting_" + userId + reportType;
        pageCache.put(key, map);
    }

    /**
     * `getDisplaySetting` treats a null result from here as "nothing cached yet".
     */
    public Map<String, Object> getDisplaySettingCache(IFormView view, int reportType) {
        String userId = RequestContext.get().getUserId();
        String key = "rptDispalySetting_" + userId + reportType;
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String, Object> settingMap = new HashMap<>();
        // The new `HashMap` only supplies its class for deserialization; its empty contents are
        // discarded when the cached value is assigned.
        settingMap = pageCache.get(key, settingMap.getClass());
        return settingMap;
    }

    /**
     * 根据操作用户与报表类型查询显示配置
     * 
     * @param reportType
     * @return
     */
    public Map<String, Object> getDisplaySettingFromDB(int reportType) {
        // An empty user id becomes 0, so the filter then looks for settings stored with
        // `operateuser.id` equal to 0.
        String userIdStr = RequestContext.get().getUserId();
        long userId = SWCStringUtils.isEmpty(userIdStr) ? 0 : Long.parseLong(userIdStr);
        QFilter reportTypeFilter = new QFilter("reporttype", "=", reportType);
        QFilter userFilter = new QFilter("operateuser.id", "=", userId);
        QFilter[] filters = {userFilter, reportTypeFilter};
        String fields = "sumtype,reporttype, operateuser, isshowtotal";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryrptdisset");
        // Asks for one record matching both filters in `hsas_salaryrptdisset`; the ANDed filters
        // are the user and the report type.
        DynamicObject info = helper.queryOne(fields, filters);
        Map<String, Object> map = new HashMap<>();
        // No stored record gives null, which `getDisplaySetting` answers by writing defaults.
        if (info == null) {
            return null;
        }
        // Only three values are copied, so a setting loaded from the database carries no `isLoad`
        // entry.
        map.put("reporttype", info.getInt("reporttype"));
        map.put("sumtype", info.getInt("sumtype"));
        map.put("isshowtotal", info.getBoolean("isshowtotal"));
        return map;
    }

    /**
     * 根据传入查询配置参数构造报表界面
     * 
     * @param disPlayData
     * @return
     */

    public Map<String, Object> buildReportForm(Map<String, Object> disPlayData) {
        Map<String, Object> rptForm = new HashMap<>();
        // `MapUtils` defaults cover missing or unparsable values, for example an empty map gives
        // reporttype 0 and sumtype 1.
        int reporttype = MapUtils.getIntValue(disPlayData, "reporttype", 0);
        // Other entries such as `isshowtotal` are not carried into the form map.
        int sumtype = MapUtils.getIntValue(disPlayData, "sumtype", 1);
        rptForm.put("reporttype", reporttype);
        rptForm.put("sumtype", sumtype);
        return rptForm;
    }

    /**
     * 根据当前用户和 报表类型查询报表显示设置
     * 
     * @param view
     * @param reportType
     * @return
     */

    public Map<String, Object> getDisplaySetting(IFormView view, int reportType) {
        // Lookup order is page cache, then database, then built-in defaults. Each branch leaves
        // the cache filled, so the next call for the same user and report type ends at this first
        // step.
        Map<String, Object> settingMap = getDisplaySettingCache(view, reportType);
        if (settingMap == null) {
            settingMap = getDisplaySettingFromDB(reportType);
            if (settingMap == null) {
                // 如果为null, 创建默认的显示设置
                updateDisplaySettingCache(view, reportType, 2, true);// 默认设置写入缓存
                // Reads the defaults back from the cache, so the caller gets the same map as later
                // cache hits, `isLoad` included.
                settingMap = getDisplaySettingCache(view, reportType);
            } else {
                // The database map is cached as it is, without `isLoad`.
                updateDisplaySettingCache(view, settingMap, reportType);// 说明缓存中的设置为空，那么更新缓存
            }

        }
        return settingMap;
    }

    // 薪酬项目

    public void updateSalaryItemCache(IFormView view, Map<String, Object> map) {
        // Salary item selections are keyed by user only, so one map per user is kept per page,
        // whatever the report type.
        SWCPageCache pageCache = new SWCPageCache(view);
        String userId = RequestContext.get().getUserId();
        // The same key text is rebuilt in `getSalaryItemCache`; the two must match.
        String key = "rptSalaryItem_" + userId;
        pageCache.put(key, map);
    }

    public Map<String, Object> getSalaryItemCache(IFormView view) {
        String userId = RequestContext.get().getUserId();
        String key = "rptSalaryItem_" + userId;
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String, Object> settingMap = new HashMap<>();
        // As in `getDisplaySettingCache`, the empty map only provides the class token for
        // deserialization.
        settingMap = pageCache.get(key, settingMap.getClass());
        return settingMap;
    }

    /**
     * Returns salary items whose storage type is in `types`, whose enable value is "0" or "1", and
     * which pass the organization permission filter, ordered by item type number, then index, then
     * item number.
     */
    public static DataSet getSalaryItem(IFormView view, List<String> types, String reportFormId) {

        // Callers read columns by these aliases, for example `createorgid` and `salaryitemtypeid`,
        // so renaming an alias changes the result columns.
        String selectFields =
            "id,number,createorg.id createorgid,name,index,salaryitemtype.name salaryitemtypename,salaryitemtype.id salaryitemtypeid, datatype.name, datatype.storagetype, datatype.showtype";
        String orderBys = "salaryitemtype.number,index,number";
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");

        // The storage type filter uses the `in` operator on the passed list of type codes.
        QFilter filter = new QFilter("datatype.storagetype", "in", types);
        // 启用状态过滤
        List<String> enables = new ArrayList<>(1);
        // Both enable values are accepted; the list grows past its initial capacity of 1 as
        // needed.
        enables.add("0");
        enables.add("1");
        filter.and("enable", "in", enables);
        // 加入业务单元权限过滤

        filter.and(getPermissionFilter(view, reportFormId));
        // This class's name is passed as the algo key, which labels the query.
        DataSet salaryItems =
            serviceHelper.queryDataSet(SalaryRptService.class.getName(), selectFields, new QFilter[] {filter}, orderBys);

        return salaryItems;
    }

    /**
     * Returns null when the user has permission on all organizations, a filter that matches
     * nothing when no organization is permitted, and otherwise the platform's base data filter for
     * `hsbs_salaryitem` over the permitted organization ids.
     */
    private static QFilter getPermissionFilter(IFormView view, String reportFormId) {
        IPageCache pageCache = view.getPageCache();
        String hasAllOrgPerm = pageCache.get(CACHE_HASALLORGPERM);
        List<Long> HasPermOrgs = new ArrayList<>(1);
        // The organization list is restored from JSON only if it was cached; otherwise the empty
        // list stays until the service is asked.
        if (pageCache.get(CACHE_HASPERMORGS) != null) {
            HasPermOrgs = SerializationUtils.fromJsonStringToList(pageCache.get(CACHE_HASPERMORGS), Long.class);
        }
        // The service is only called when the flag is missing from the cache. The flag and the
        // organization list are written together, so later calls reuse both.
        if (hasAllOrgPerm == null) {
            // The permission item string and `reportFormId` are passed to the permission service
            // as they are.
            HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", reportFormId);
            hasAllOrgPerm = String.valueOf(hasPermOrgResult.hasAllOrgPerm());
            HasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            pageCache.put(CACHE_HASALLORGPERM, String.valueOf(hasAllOrgPerm));
            pageCache.put(CACHE_HASPERMORGS, SerializationUtils.toJsonString(HasPermOrgs));
        }
        // With permission on all organizations no organization filter is needed.
        if (Boolean.parseBoolean(hasAllOrgPerm)) {
            return null;
        }
        // The condition `"1" = 2` is never true, so a user without any permitted organization gets
        // an empty salary item list instead of all items.
        QFilter qFilter = new QFilter("1", "=", 2); // 无权限
        // A single permitted organization is enough to build the real filter.
        if (HasPermOrgs.size() >= 1) {
            qFilter = SWCPermissionServiceHelper.getBaseDataFilterByOrgIds("hsbs_salaryitem", HasPermOrgs);
        }
        return qFilter;
    }

    /**
     * 根据搜索框的文字 搜索左树节点
     *
     * @param searchText 搜索内容
     * @param iFormView 页面
     * @param isSelected 是否选中
     */
    public static void searchTreeNode(String searchText, IFormView iFormView, boolean isSelected) {
        // Reads the root nodes from the page cache, finds nodes whose text matches, and keeps the
        // match list and a position in page cache keys prefixed by the page id. Each call with
        // `isSelected` moves to the next match; past the end it shows a notice and wraps to the
        // first.
        SWCPageCache swcPageCache = new SWCPageCache(iFormView);
        String rootNode = swcPageCache.get(CACHE_ROOTNODE, String.class);
        if (rootNode == null) {
            return;
        }
        // The tree is rebuilt from its Base64 form on every call, so searches always match against
        // the cached snapshot.
        List<TreeNode> rootNodes = SerializationUtils.deSerializeFromBase64(rootNode);
        // Search state goes into the raw `IPageCache`, while the root nodes come through
        // `SWCPageCache`.
        IPageCache pageCache = iFormView.getService(IPageCache.class);
        TreeView treeView = iFormView.getControl("treeviewap");

        // Prefixing with the page id keeps the search state of different pages apart.
        String searchNodesCacheKey = iFormView.getPageId() + "_searchNodes";
        String matchNodesCacheKey = iFormView.getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = iFormView.getPageId() + "_oldSearchText";
        String searchIndexCacheKey = iFormView.getPageId() + "_searchIndex";

        // The previous text is read before being overwritten, so the comparison below is between
        // the last search and this one.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);

        List<TreeNode> treeNodes;

        //如果本次和上次的搜索字段相同，则直接拿缓存上的数据，减少遍历次数，提升加载速度
        boolean flag = (oldSearchText == null || oldSearchText.equals(searchText)) && !SWCStringUtils.isEmpty(matchNodesCache);
        // True when the text is unchanged, or no previous text was stored, and a non-empty match
        // list is cached; in that case the matches are reused instead of walking the tree again.
        if (flag) {

            //如果树已被修改，则从新获取处理了的树节点
            String treeViewNode = pageCache.get(searchNodesCacheKey);
            // The working list under `searchNodesCacheKey` takes precedence over the raw match
            // list, because the end of this method writes the current list back there.
            if (SWCStringUtils.isEmpty(treeViewNode)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(treeViewNode, TreeNode.class);
            }

        } else {
            // New text: the matches are recomputed, both caches are reset to them and the position
            // goes back to 0.
            treeNodes = getNodes(rootNodes, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            //匹配的缓存，可以定位，定位后也不清除;
            //匹配后同步put匹配缓存,和被修改的缓存
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        // Nothing matched: the search is redone once more, the caches and position are reset, and
        // a "no match" notice is shown.
        if (treeNodes.isEmpty()) {
            //从新查询并赋值，清除缓存之类的
            treeNodes = getNodes(rootNodes, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            //匹配的缓存，可以定位，定位后也不清除;
            //匹配后同步put匹配缓存,和被修改的缓存
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            iFormView.showTipNotification(
                ResManager.loadKDString("已完成搜索,没有找到搜索项。", "SalaryRptService_3", "swc-hsas-business"));
        } else {
            // With a stored position, the node at that position is selected and the position
            // advanced. Once the position reaches the list size, a "search finished" notice
            // appears and the position returns to 0, for example with three matches, position 3
            // shows the notice and the next call selects the first match again.
            if (SWCStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // The position is 0-based and compared against the current match count.
                if (indexCache < treeNodes.size()) {
                    TreeNode treeNode = treeNodes.get(indexCache);
                    // Without `isSelected` the position is not advanced, so the same node stays
                    // next in line.
                    if (isSelected) {
                        keyWordSearchSelected(treeView, iFormView, pageCache, searchIndexCacheKey, indexCache, treeNode);
                    }
                } else {
                    iFormView.showTipNotification(
                        ResManager.loadKDString("已完成搜索。", "SalaryRptService_4", "swc-hsas-business"));
                    // Wrap-around: the next call starts again at the first match.
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // With no stored position the first match is expanded and focused but not checked,
                // and the position is set to 0.
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // Writes the list back so the next call with the same text reads it through
            // `searchNodesCacheKey`.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 根据搜索框的文字以及 根节点 找到所有匹配的节点
     *
     * @param rootNodes 所有的根节点
     * @param searchText 搜索内容
     * @return
     */
    private static List<TreeNode> getNodes(List<TreeNode> rootNodes, String searchText) {
        // Matches are gathered root by root, so their order follows the order of `rootNodes` and
        // the tree order inside each root.
        List<TreeNode> nodes = new ArrayList<>(10);
        for (TreeNode rootNode : rootNodes) {
            // Each root gets a fresh `LinkedList` to collect into, and the numeric argument is
            // passed through as it is.
            nodes.addAll(rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText, 16));
        }
        return nodes;
    }

    /**
     * 选中搜索到的节点，并记录下一次搜索的位置
     *
     * @param treeView
     * @param iFormView
     * @param pageCache
     * @param searchIndexCacheKey
     * @param indexCache
     * @param treeNode
     */

    private static void keyWordSearchSelected(TreeView treeView, IFormView iFormView, IPageCache pageCache, String searchIndexCacheKey, int indexCache,
        TreeNode treeNode) {
        // 展开并聚焦treeNode
        treeView.showNode(treeNode.getParentid());
        // The parent is expanded first so the focused node is visible.
        treeView.focusNode(treeNode);
        // 清空所有选中项
        TreeView tree = iFormView.getControl("treeviewap");
        // Every checked node is unchecked before the match is checked, so after a search step
        // exactly one node is checked.
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        treeView.uncheckNodes(checkedNodeIds);
        // 选中treeNode
        treeView.checkNode(treeNode);
        // Raises the tree's click for this node and its parent, so the page reacts as if the user
        // had clicked the node.
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        // 下次点击搜索时选中下一个
        indexCache++;
        // The advanced position is stored as text and compared with the match count by
        // `searchTreeNode` on the next call.
        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
    }

    /**
     * 定位功能的实现
     *
     * @param searchText 搜索内容
     * @param iFormView 页面
     */
    public static void searchFieldName(String searchText, IFormView iFormView) {
        // Empty text returns at once without a notice.
        if (searchText.isEmpty()) {
            return;
        }
        // `minSequenceNo` ends as the seq of the first matching row and `maxSequenceNo` as the seq
        // of the last one when two or more rows match; with a single match `maxSequenceNo` stays
        // 0.
        int minSequenceNo = 0;
        int maxSequenceNo = 0;
        DynamicObjectCollection entryColl = iFormView.getModel().getEntryEntity("entryentity");

        // The linked map keeps grid order; rows that share a field name collapse into one entry
        // holding the later seq.
        Map<String, Integer> fieldNameSeqMap = Maps.newLinkedHashMapWithExpectedSize(entryColl.size());

        for (DynamicObject entryObj : entryColl) {
            String fieldName = entryObj.getString("fieldname");
            // A case-sensitive substring test on the field name.
            if (fieldName.contains(searchText)) {
                int sequenceNo = entryObj.getInt("seq");
                fieldNameSeqMap.put(fieldName, sequenceNo);
                // Example: matches at seq 2, 5 and 9 give min 2 and max 9.
                if (fieldNameSeqMap.size() == 1) {
                    minSequenceNo = sequenceNo;
                } else {
                    maxSequenceNo = sequenceNo;
                }
            }
        }

        // No matching row: a notice is shown and the selection is left unchanged.
        if (fieldNameSeqMap.isEmpty()) {
            iFormView.showTipNotification(
                ResManager.loadKDString("已完成搜索,没有找到搜索项。", "SalaryRptService_3", "swc-hsas-business"));
            return;
        }

        IClientViewProxy proxy = iFormView.getService(IClientViewProxy.class);
        // The selected rows come from the client state; the last element is taken as the current
        // position.
        int[] rows = proxy.getEntryState("entryentity").getSelectedRows();

        int len = rows.length;
        boolean isSelected = true;
        // With no selected row, the loop below selects the first match.
        if (0 == len) {
            isSelected = false;
        }

        EntryGrid grid = iFormView.getControl("entryentity");
        for (Map.Entry<String, Integer> entry : fieldNameSeqMap.entrySet()) {
            int sequenceNo = entry.getValue();
            // Matches at or before the last selected row are skipped; the first match after it is
            // selected, and reaching the last match wraps to the first. Example with matches at
            // seq 2, 5, 9: selected row index 4 skips seq 2 and 5 and selects row 8; selected row
            // index 8 reaches seq 9, which equals max, so row 1 (seq 2) is selected.
            if (isSelected && sequenceNo - 1 <= rows[rows.length - 1]) {
                if (sequenceNo == maxSequenceNo) {
                    grid.selectRows(minSequenceNo - 1, true);
                    break;
                }
            } else {
                // 选中下一个匹配项
                grid.selectRows(sequenceNo - 1, true);
                break;
            }
        }
    }

    /**
     *
     * <h3> 移动字段位置 </h3>
     * <p> 移动字段位置 </p>
     *
     * @param returnData    回传参数
     * @param row           要移动的行
     * @param view          菜单项
     */
    public static void moveToSpecLocation(Map<String, Object> returnData, int row, IFormView view) {
        // `returnData` must carry a 1-based target `rownumber`, while `row` is the 0-based index
        // of the row being moved.
        if (returnData == null) {
            return;
        }
        Object rowNumberObj = returnData.get("rownumber");
        if (rowNumberObj == null) {
            return;
        }
        // The target number is parsed from its text form, so an Integer or a numeric String both
        // work.
        int rowNo = Integer.parseInt(rowNumberObj.toString());
        DynamicObjectCollection entryEntities = (DynamicObjectCollection) view.getModel().getEntryEntity("entryentity");
        int size = entryEntities.size();
        // A target beyond the last row is clamped to the last row, for example 12 with 8 rows
        // becomes 8.
        if (rowNo > size) {
            rowNo = size;
        }
        // 当前要移动的位置对应的分录数据
        DynamicObject dyObj = (DynamicObject) entryEntities.get(rowNo - 1);
        // The moving row takes the freeze flag of the row at the target position, and its
        // secondary header is cleared when frozen; this is done before reordering, so the values
        // move with the row.
        Boolean isFreezed = dyObj.getBoolean("freeze");
        // 将要移动的分录数据的是否冻结的状态记录到该分录行中
        ((DynamicObject) entryEntities.get(row)).set("freeze", isFreezed);
        // 如果是冻结的状态，二级表头不发生变化
        ((DynamicObject) entryEntities.get(row)).set("secondaryheader", isFreezed ? null : dyObj.getString("secondaryheader"));
        // 交换分录数据位置
        LinkedList<Integer> linkedList = new LinkedList<>();
        // Builds a permutation: start from 0..size-1, remove the moving index and insert it at the
        // target. Example with size 5, row 1, rowNo 4: [0,1,2,3,4] becomes [0,2,3,4] and then
        // [0,2,3,1,4], so new position i takes the old row indexs[i].
        for (int i = 0; i < size; i++) {
            linkedList.add(i);
        }
        // `remove(int)` removes by position; that equals removing the value `row` only because the
        // list starts as the identity sequence.
        linkedList.remove(row);
        linkedList.add(rowNo - 1, row);
        // 更改分录信息
        int[] indexs = new int[linkedList.size()];
        for (int i = 0; i < linkedList.size(); i++) {
            indexs[i] = linkedList.get(i);
        }
        // Writes the rows back in the new order instead of moving row objects, so the grid keeps
        // its own row instances.
        setEntryInfo(entryEntities, indexs, view);

        // The view is refreshed before the enable states, because the freeze flags may have moved
        // to other rows.
        view.updateView("entryentity");
        refreshSecondaryHeaderByFreeze(view);
        EntryGrid grid = view.getControl("entryentity");
        // The moved row ends up at the 0-based position rowNo - 1 and is selected there.
        grid.selectRows(rowNo - 1, true);
    }

    /**
     * 根据序号重新设置分录的值
     *
     * @param entryEntities 分录集合
     * @param indexs 序号集合
     */
    @SuppressWarnings("unchecked")
    private static void setEntryInfo(DynamicObjectCollection entryEntities, int[] indexs, IFormView formView) {
        // First copies each row, in the new order, into entry objects of a throwaway empty scheme
        // object, then writes those values back into the existing rows by position. The copy is
        // needed because writing in place would overwrite rows that are still to be read.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
        // 拿到设置完值的分录集合
        DynamicObjectCollection newEntryColl = emptyDynamicObject.getDynamicObjectCollection("entryentity");

        // `indexs` must be a permutation of the row indices with the same length as the grid;
        // position i of the result takes old row indexs[i].
        for (int i = 0; i < indexs.length; i++) {
            DynamicObject originEntryObj = (DynamicObject) entryEntities.get(indexs[i]);
            DynamicObject newEntryObj = serviceHelper.generateEmptyEntryDynamicObject("entryentity");

            // The seq set on the copy is not written back, so the grid rows keep their own seq
            // values.
            newEntryObj.set("seq", i + 1);
            newEntryObj.set("fieldtype", originEntryObj.get("fieldtype"));
            newEntryObj.set("isdimension", originEntryObj.get("isdimension"));
            newEntryObj.set("fieldvalue", originEntryObj.get("fieldvalue"));
            newEntryObj.set("fieldname", originEntryObj.get("fieldname"));
            newEntryObj.set("displayname", originEntryObj.get("displayname"));
            newEntryObj.set("secondaryheader", originEntryObj.get("secondaryheader"));
            newEntryObj.set("freeze", originEntryObj.get("freeze"));
            newEntryObj.set("columnwidth", originEntryObj.get("columnwidth"));
            newEntryObj.set("alignment", originEntryObj.get("alignment"));
            newEntryObj.set("sort", originEntryObj.get("sort"));
            newEntryObj.set("sorttype", originEntryObj.get("sorttype"));
            newEntryObj.set("fieldgroup", originEntryObj.get("fieldgroup"));
            newEntryObj.set("fieldalias", originEntryObj.get("fieldalias"));
            // The field list here and the write-back list below must match; a grid field missing
            // from either would stay with its old position instead of moving with its row.
            newEntryColl.add(newEntryObj);
        }

        // 重新分录赋值
        for (int i = 0; i < entryEntities.size(); i++) {
            ((DynamicObject) entryEntities.get(i)).set("fieldtype", ((DynamicObject) newEntryColl.get(i)).get("fieldtype"));
            ((DynamicObject) entryEntities.get(i)).set("isdimension", ((DynamicObject) newEntryColl.get(i)).get("isdimension"));
            ((DynamicObject) entryEntities.get(i)).set("fieldvalue", ((DynamicObject) newEntryColl.get(i)).get("fieldvalue"));
            ((DynamicObject) entryEntities.get(i)).set("fieldname", ((DynamicObject) newEntryColl.get(i)).get("fieldname"));
            ((DynamicObject) entryEntities.get(i)).set("displayname", ((DynamicObject) newEntryColl.get(i)).get("displayname"));
            ((DynamicObject) entryEntities.get(i)).set("secondaryheader", ((DynamicObject) newEntryColl.get(i)).get("secondaryheader"));
            ((DynamicObject) entryEntities.get(i)).set("freeze", ((DynamicObject) newEntryColl.get(i)).get("freeze"));
            ((DynamicObject) entryEntities.get(i)).set("columnwidth", ((DynamicObject) newEntryColl.get(i)).get("columnwidth"));
            ((DynamicObject) entryEntities.get(i)).set("alignment", ((DynamicObject) newEntryColl.get(i)).get("alignment"));
            ((DynamicObject) entryEntities.get(i)).set("sort", ((DynamicObject) newEntryColl.get(i)).get("sort"));
            ((DynamicObject) entryEntities.get(i)).set("sorttype", ((DynamicObject) newEntryColl.get(i)).get("sorttype"));
            ((DynamicObject) entryEntities.get(i)).set("fieldgroup", ((DynamicObject) newEntryColl.get(i)).get("fieldgroup"));
            ((DynamicObject) entryEntities.get(i)).set("fieldalias", ((DynamicObject) newEntryColl.get(i)).get("fieldalias"));
            // 当排序/拖拽后，是否冻结项有变化的话，同步刷新冻结项信息
            formView.setEnable(!((DynamicObject) newEntryColl.get(i)).getBoolean("freeze"), i, "secondaryheader");
        }
    }

    /**
     * 修改排序列
     *
     * @param returnData 动态参数
     * @param formView 菜单项
     */
    public static void setSortColumn(Map<String, Object> returnData, IFormView formView) {
        // Applies sort settings returned by a sort dialog to the grid, matching rows by field
        // value, and clears the sort on rows that are no longer in the returned set.
        if (returnData == null) {
            return;
        }
        DynamicObjectCollection columnSortEntryEntities =
            (DynamicObjectCollection) returnData.getOrDefault("sortColumnEntryEntity", null);

        // Keyed by field value; if two returned rows share a value, the later one wins.
        Map<String, DynamicObject> sortFieldValMap = Maps.newHashMapWithExpectedSize(columnSortEntryEntities.size());
        columnSortEntryEntities.forEach(entryDyObj -> sortFieldValMap.put(entryDyObj.getString("fieldvalue"), entryDyObj));

        DynamicObjectCollection entryEntities = (DynamicObjectCollection) formView.getModel().getEntryEntity("entryentity");
        // Example: returned set {A: sort 1}; row A takes sort 1, row B with sort 2 is reset to 0,
        // and row C with sort 0 is left as it is.
        entryEntities.forEach(entryObj -> {
            String fieldVal = entryObj.getString("fieldvalue");
            DynamicObject sortedDyObj = sortFieldValMap.get(fieldVal);
            // A returned row copies both its sort order and its sort type onto the grid row.
            if (sortedDyObj != null) {
                entryObj.set("sort", sortedDyObj.get("sort"));
                entryObj.set("sorttype", sortedDyObj.get("sorttype"));
            }
            // 如果原先是设置排序的，而本次不在要设置排序的集合中，那么应该清除对应的排序设置
            int sort = entryObj.getInt("sort");
            // The `return` inside the lambda only skips to the next row.
            if (sort == 0) {
                // 该列原先没有设置排序，跳过
                return;
            }
            // Reached only by rows that still have a non-zero sort, so rows just updated from the
            // returned set keep their new values.
            if (!sortFieldValMap.containsKey(fieldVal)) {
                entryObj.set("sort", 0);
                entryObj.set("sorttype", 0);
            }
        });

        // Both refresh steps follow the data change so the grid and the secondary header states
        // reflect it.
        formView.updateView("entryentity");
        refreshSecondaryHeaderByFreeze(formView);
    }

    /**
     *
     * <h3> 复制报表设置 </h3>
     * <p> 复制用户分享的报表设置 </p>
     *
     * @param reportFormId  报表ID
     * @param pkId          被复制的报表设置ID
     * @param returnData    动态参数
     * @return {@link: kd.bos.dataentity.entity.DynamicObject }
     */
    public static DynamicObject copyDisplayScheme(String reportFormId, String pkId, Map<String, Object> returnData) {
        // Needs both an id and the dialog data; otherwise returns null without touching the
        // database.
        if (pkId == null || returnData == null) {
            return null;
        }
        // 查询分享的报表方案对象
        DynamicObject shareSchemeObj = queryRptDisplaySchemeObj(Long.parseLong(pkId));
        // 复制

        DynamicObject newCopyDyObj = copyDynamicObj(shareSchemeObj);

        // The new name and description come from the dialog and replace the ones copied from the
        // source scheme.
        Object schemeName = returnData.get("name");
        Object schemeDesc = returnData.get("schemedesc");
        newCopyDyObj.set("name", schemeName);
        newCopyDyObj.set("schemedesc", schemeDesc);
        newCopyDyObj.set("reportformid", reportFormId);
        // The copy is bound to the calling report and stamped with the current time as its
        // creation time.
        newCopyDyObj.set("createtime", new Date());
        // 保存被复制的分享方案对象
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // The copy already carries a new id from `copyDynamicObj`, so saving adds a scheme and
        // leaves the source untouched.
        DynamicObject result = (DynamicObject) serviceHelper.saveOne(newCopyDyObj);
        return result;
    }

    /**
     *
     * <h3> 复制报表设置 </h3>
     * <p> 复制用户分享的报表设置 </p>
     *
     * @param sourceSchmId    被复制的报表设置ID
     * @param reportFormId  报表ID
     * @return {@link: kd.bos.dataentity.entity.DynamicObject }
     */
    public static DynamicObject copyDisplayScheme(Long sourceSchmId, String reportFormId) {
        // This variant keeps the source's name and description and only rebinds the report and the
        // timestamps.
        if (sourceSchmId == null) {
            return null;
        }
        // 查询分享的报表方案对象
        DynamicObject shareSchemeObj = queryRptDisplaySchemeObj(sourceSchmId);
        // 复制

        DynamicObject newCopyDyObj = copyDynamicObj(shareSchemeObj);
        // The copy is attached to the given report form, which may differ from the source's.
        newCopyDyObj.set("reportformid", reportFormId);
        Date currTime = new Date();
        // Creation and modification time share one `Date` instance, so they are equal.
        newCopyDyObj.set("createtime", currTime);
        newCopyDyObj.set("modifytime", currTime);

        // 保存被复制的分享方案对象
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        DynamicObject result = (DynamicObject) serviceHelper.saveOne(newCopyDyObj);
        return result;
    }

    /**
     *
     * <h3> 设置分享方案 </h3>
     * <p> 当分享方案被选中后进行导入 </p>
     *
     * @param returnData    动态参数
     * @param view          菜单项
     * @return {@link: kd.bos.dataentity.entity.DynamicObject }
     */
    public static DynamicObject setShareSchemeAfterSelectedOne(ListSelectedRowCollection returnData, IFormView view) {
        // Only the first selected row is used; an empty selection or a missing view returns null.
        if (returnData == null || returnData.isEmpty() || view == null) {
            return null;
        }
        // The primary key is cast to Long.
        ListSelectedRow selectedRow = returnData.get(0);
        Long pkId = (Long) selectedRow.getPrimaryKeyValue();
        // 获取被选中分享方案对象
        DynamicObject schemeObj = queryRptDisplaySchemeObj(pkId);
        // 检测是否是本人的配置，是本人的配置则不处理
        if (StringUtils.equals(RequestContext.get().getUserId(), schemeObj.getDynamicObject("creator").getString("id"))) {
            // A scheme created by the current user is returned as it is, with no copy made.
            return schemeObj;
        }

        // 检测重名字段
        if (checkNameExists(view, schemeObj)) {
            // 复制此方案
            DynamicObject newCopyDyObj = copyDynamicObj(schemeObj);
            // The report form id comes from the page's custom parameter `reportformid`.
            String reportFormId = (String) view.getFormShowParameter().getCustomParam("reportformid");

            // The copy keeps the source name and is bound to the current report form.
            newCopyDyObj.set("reportformid", reportFormId);
            // 保存并设置新值
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
            // The saved copy belongs to the current user, since `copyDynamicObj` sets creator and
            // modifier to them.
            DynamicObject result = (DynamicObject) serviceHelper.saveOne(newCopyDyObj);
            return result;
        }
        // Null here means a name clash: `checkNameExists` has already shown the confirm dialog and
        // parked the scheme id for its callback.
        return null;
    }

    /**
     *
     * <h3> 检测新的配置名称是否存在重名 </h3>
     * <p> 如果存在重名则提示、确认是否将本方案重命名后引入 </p>
     *
     * @param view          菜单项
     * @param schemeObj     选中的配置对象
     * @return {@link: boolean}
     */
    private static boolean checkNameExists(IFormView view, DynamicObject schemeObj) {
        // Returns true when the import may go ahead with the current name, including when no
        // scheme node list is cached. On the first node whose text equals the scheme's localized
        // name it stores the scheme id, shows an OK/Cancel confirm and returns false.
        String currName = schemeObj.getLocaleString("name").getLocaleValue();
        String schmNodeStr = view.getPageCache().get("schmNodes");
        // Without cached scheme nodes there is nothing to compare against, so no clash is assumed.
        if (schmNodeStr == null) {
            return true;
        }
        List<TreeNode> schmNodes = SerializationUtils.deSerializeFromBase64(schmNodeStr);
        TreeNode schmNode = null;
        for (int i = 0; i < schmNodes.size(); i++) {
            schmNode = schmNodes.get(i);
            // An exact, case-sensitive text comparison against the node caption.
            if (schmNode.getText().equals(currName)) {
                // 属于重名
                view.getPageCache().put("waitImportSchmId", schemeObj.getString("id"));
                view.showConfirm(ResManager.loadKDString("个人方案列表中存在名称相同的显示方案，是否将本方案重命名后引入？",
                                "SalaryDisplaySchemeRpt_0",
                                "swc-hsas-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("importShareSchemeCheckNameExists"));
                // Stops at the first clash, so only one confirm dialog is shown.
                return false;
            }
        }

        // No node text matched the name.
        return true;
    }

    /**
     *
     * <h3> 查询报表显示方案 </h3>
     * <p> 查询报表显示方案的动态对象 </p>
     *
     * @param pkId          报表设置ID
     * @return {@link: kd.bos.dataentity.entity.DynamicObject }
     */
    public static DynamicObject queryRptDisplaySchemeObj(Long pkId) {
        // Loads every property the helper lists for the scheme entity, with the entry seq
        // appended.
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_salaryrptdisplayschm");
        // The leading comma and space join onto the generated property list.
        selectProperties += ", entryentity.seq";
        QFilter qFilter = new QFilter("id", "=", pkId);
        // 执行查询
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // Loads the single scheme whose id equals pkId, entries included through the selected
        // properties.
        return serviceHelper.queryOne(selectProperties, new QFilter[] {qFilter});
    }

    /**
     *
     * <h3> 复制动态对象 </h3>
     * <p> 复制动态对象：用于分享和复制配置 </p>
     *
     * @param originDyObj 被复制的对象
     * @return {@link: kd.bos.dataentity.entity.DynamicObject }
     */
    public static DynamicObject copyDynamicObj(DynamicObject originDyObj) {
        // The entity name is taken from the object's own type, so any entity handled by
        // `SWCHisBaseDataHelper` can be copied, not just display schemes.
        String entityNumber = originDyObj.getDataEntityType().getName();

        // 获取主实体及分录标识集合
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Lists the entry entities of the main entity; each one is copied below.
        List<String> entryEntities = SWCHisBaseDataHelper.getEntryEntitys(mainEntityType);

        // 获取实体及分录对应的字段集合
        Map<String, List<String>> fieldMaps = SWCHisBaseDataHelper.getEntityFieldsMap(mainEntityType);

        // A helper for the same entity creates the empty main object and empty entry rows.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);
        // 生成一个新的空的动态对象
        DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
        // 生成一个新的主键

        Long pkId = ORM.create().genLongId(mainEntityType);
        // 复制主实体
        for (String fieldName : fieldMaps.get(entityNumber)) {
            // The new object gets a freshly generated long id, so saving it adds a record instead
            // of overwriting the source.
            if (fieldName.equals("id")) {
                // 设置为生成的新的id
                emptyDynamicObject.set("id", pkId);
                continue;
            }

            // Creator and modifier become the current user, which makes the copy a personal scheme
            // of that user.
            if (fieldName.equals("creator") || fieldName.equals("modifier")) {
                // 创建人、修改人设置为当前登录人
                emptyDynamicObject.set(fieldName, RequestContext.get().getUserId());
                continue;
            }

            // A copy never starts as shared or default, whatever the source was.
            if (fieldName.equals("sharescheme") || fieldName.equals("defaultscheme")) {
                // 复制后的方案不是分享方案，也不是默认方案
                emptyDynamicObject.set(fieldName, "0");
            } else {
                // Every other main field takes the source's value as returned by `get`.
                emptyDynamicObject.set(fieldName, originDyObj.get(fieldName));
            }
        }

        // 复制分录数据
        for (String entryEntity : entryEntities) {
            // Entry collections that are null or empty are skipped.
            DynamicObjectCollection coll = originDyObj.getDynamicObjectCollection(entryEntity);
            if (coll == null || coll.isEmpty()) {
                // 如果没明细数据，则不复制
                continue;
            }
            // Field lists are looked up by entry name in the same map used for the main entity.
            List<String> entryFields = fieldMaps.get(entryEntity);
            // Entry rows are added to the collection of the new object, so the copy holds its own
            // rows rather than the source's.
            copyEntryEntities(serviceHelper, emptyDynamicObject, entryEntity, entryFields, coll);
        }
        // The result is not saved here; every caller in this class saves it.
        return emptyDynamicObject;
    }

    /**
     * Copies each listed field from each source row into a new entry row and renumbers seq from 1
     * in source order, for example source seqs 3, 7, 9 become 1, 2, 3.
     */
    private static void copyEntryEntities(SWCDataServiceHelper serviceHelper, DynamicObject dynamicObject, String entryEntity, List<String> entryFields, DynamicObjectCollection coll) {
        // 复制分录数据
        DynamicObjectCollection newColl = dynamicObject.getDynamicObjectCollection(entryEntity);
        // Counting from 1 gives a contiguous seq regardless of gaps in the source.
        int index = 1;
        for (DynamicObject entryDyObj : coll) {
            DynamicObject newEntryDy = serviceHelper.generateEmptyEntryDynamicObject(entryEntity);

            for (String entryField : entryFields) {
                newEntryDy.set(entryField, entryDyObj.get(entryField));
            }
            // Set after the field loop, so it replaces any seq value copied from the source.
            newEntryDy.set("seq", index);
            newColl.add(newEntryDy);
            index++;
        }
    }

    /**
     *
     * <h3> 解除冻结 </h3>
     * <p> 解除表格已冻结的列 </p>
     *
     * @param entryEntity   分录集合
     * @param rowIndex      行索引
     * @param formView      菜单项
     */
    public static void unFreeze(DynamicObjectCollection entryEntity, int rowIndex, IFormView formView) {
        // Unfreezes from `rowIndex` to the last row and makes their secondary header editable;
        // rows before `rowIndex` keep their freeze. Example: 6 rows and rowIndex 2 unfreeze rows 2
        // through 5.
        for (int i = rowIndex; i < entryEntity.size(); i++) {
            formView.setEnable(true, i, "secondaryheader");
            formView.getModel().setValue("freeze", false, i);
        }

        // Refreshing the enable states afterwards keeps them consistent with any freeze flags left
        // on earlier rows.
        formView.updateView("entryentity");
        refreshSecondaryHeaderByFreeze(formView);
    }

    /**
     *
     * <h3> 根据冻结状态刷新二级表头 </h3>
     * <p> 根据冻结状态刷新二级表头的置灰和正常编辑的状态 </p>
     *
     * @param formView 菜单项
     */
    public static void refreshSecondaryHeaderByFreeze(IFormView formView) {
        // Frozen rows get a read-only secondary header, all other rows an editable one. The
        // methods in this class call it after rebuilding the grid, since `updateView` alone does
        // not restore these states.
        DynamicObjectCollection entryEntities = (DynamicObjectCollection) formView.getModel().getEntryEntity("entryentity");

        for (int i = 0; i < entryEntities.size(); i++) {
            DynamicObject entryObj = entryEntities.get(i);
            // A frozen row cannot carry a secondary header, which matches `freeze` refusing rows
            // that already have one.
            if (entryObj.getBoolean("freeze")) {
                formView.setEnable(false, i, "secondaryheader");
            } else {

                formView.setEnable(true, i, "secondaryheader");
            }
        }
    }

    /**
     * 冻结
     *
     * @param entryEntity 分录集合
     * @param rowIndex 行序号
     * @param formView 操作模型结构
     */
    public static void freeze(DynamicObjectCollection entryEntity, int rowIndex, IFormView formView) {

        // Set when any row up to and including `rowIndex` already has a secondary header; freezing
        // is then refused.
        boolean isChanged = false;

        // The check covers rows 0 through rowIndex inclusive, for example rowIndex 3 checks four
        // rows.
        for (int i = 0; i <= rowIndex; i++) {
            DynamicObject entryObj = entryEntity.get(i);
            String secondaryHeader = entryObj.getString("secondaryheader");
            // Only a non-empty header blocks freezing; null or empty text passes.
            if (SWCStringUtils.isNotEmpty(secondaryHeader)) {
                isChanged = true;
                formView.showTipNotification(
                        String.format(
                                ResManager.loadKDString("第%d行的二级表头列设置了值，无法冻结。",
                                        "SalaryRptService_5",
                                        "swc-hsas-business"),
                                i + 1));
                // Only the first offending row is reported, by its 1-based number.
                break;
            }
        }

        // Sets freeze on rows 0 to rowIndex - 1 and disables the secondary header of rowIndex; the
        // freeze value of rowIndex itself is not set here. Example: rowIndex 3 freezes rows 0, 1,
        // 2.
        if (!isChanged) {
            for (int i = 0; i < rowIndex; i++) {
                formView.getModel().setValue("freeze", true, i);
            }
            // The row at `rowIndex` has its header locked just like the rows frozen before it.
            formView.setEnable(false, rowIndex, "secondaryheader");

        } else {
            // When refused, the freeze flag of the row at rowIndex is set back to false.
            formView.getModel().setValue("freeze", false, rowIndex);
        }
    }

    /**
     *
     * <h3> 查询当前用户配置 </h3>
     * <p> 查询当前用户的所有配置 </p>
     *
     * @param reportFormId  报表ID
     * @return {@link: kd.bos.dataentity.entity.DynamicObject[] }
     */
    public static DynamicObject[] queryPersonalScheme(String reportFormId) {
        // Only schemes created by the current user for this report form are returned.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getUserId());
        filter.and("reportformid", "=", reportFormId);

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // Sorting by `defaultscheme` descending puts a default scheme first, then newer schemes
        // before older ones.
        DynamicObject[] personalSchemeObj = serviceHelper.query("id, name, defaultscheme",
                new QFilter[] {filter }, "defaultscheme desc, createtime desc");
        return personalSchemeObj;
    }

    /**
     *
     * <h3> 查询默认方案 </h3>
     * <p> 查询默认显示的报表方案设置 </p>
     *
     * @return {@link: kd.bos.dataentity.entity.DynamicObject }
     */
    public static DynamicObject queryDefaultScheme(String reportFormId) {
        // Finds the current user's default scheme for this report; only `defaultscheme` is loaded,
        // which is enough to test whether one exists.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getUserId());
        filter.and(new QFilter("defaultscheme", "=", Boolean.TRUE));
        filter.and(new QFilter("reportformid", "=", reportFormId));
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // If several schemes match, a single one is returned.
        return serviceHelper.queryOne("defaultscheme", new QFilter[] {filter});
    }
    /**
     * 薪酬档案信息表查询设置，查询
     * @param pkId
     * @return
     */
    public static DynamicObject querySalaryDetailRptScheme(Long pkId) {
        // Loads only the id and the two flags, which callers test before deleting or switching
        // defaults.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // This overload of `queryOne` takes the primary key directly instead of filters.
        return serviceHelper.queryOne("id,defaultscheme, sharescheme", pkId);

    }

    /**
     * 删除薪酬档案信息表查询配置
     * @param pkId
     */
    public static void deleteSalaryDetailRptScheme(Long pkId) {
        // Deletion is by primary key with no check on the creator here.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // Removes only the scheme with this primary key.
        serviceHelper.deleteOne(pkId);
    }

    /**
     * 取消默认选项
     * @param reportFormId
     * @param pkId
     */
    public static void cancelOtherDefaultScheme(String reportFormId, Long pkId) {
        // Finds the current user's other default schemes on this report and clears their flag, so
        // `pkId` can be the only default. Example: schemes 5 and 8 are default and pkId is 8, so
        // only scheme 5 is changed.
        QFilter qFilter = new QFilter("creator", "=", RequestContext.get().getUserId());
        qFilter.and(new QFilter("defaultscheme", "=", 1));
        qFilter.and(new QFilter("id", "!=", pkId));
        qFilter.and(new QFilter("reportformid", "=", reportFormId));

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // Only id and the flag are loaded, which is all the update below needs.
        DynamicObject[] dynamicObjects = serviceHelper.query("id, defaultscheme", new QFilter[] {qFilter});

        for (DynamicObject dyObj : dynamicObjects) {
            // The flag is written as 0 here, while other methods use Boolean values for the same
            // field.
            dyObj.set("defaultscheme", 0);
        }
        // All changed schemes are written in one update call; with no match the array is empty.
        serviceHelper.update(dynamicObjects);
    }

    /**
     * 循环遍历
     * @param elements
     * @param action
     * @param <T>
     */
    public static <T> void forEach(Iterable<? extends T> elements, BiConsumer<Integer, ? super T> action) {
        // Null arguments fail before iteration; the index passed to `action` starts at 0 and
        // follows iteration order.
        Objects.requireNonNull(elements);
        Objects.requireNonNull(action);
        // The running index is kept separate from the iterable, so any `Iterable` works, not only
        // lists.
        int index = 0;
        for (T element : elements) {
            action.accept(index, element);
            index++;
        }
    }

    /**
     * A missing pkId on the show parameter means no scheme is open; a notice is shown and false
     * returned, and `addColumn` then does nothing.
     */
    private static boolean checkSelectedSchm(IFormView formView) {
        BaseShowParameter showParameter = (BaseShowParameter) formView.getFormShowParameter();
        Object pkId = showParameter.getPkId();
        // Whatever type pkId has, only its presence is checked.
        if (pkId == null) {
            formView.showTipNotification(
                ResManager.loadKDString("请选择方案或者新增方案后再操作。", "SalaryRptService_81", "swc-hsas-business"));

            return false;
        }
        return true;
    }

    /**
     * 添加列
     * @param formView
     */
    public static void addColumn(IFormView formView) {
        // Adds a grid row for each checked leaf node that is not yet in the grid, taking catalog
        // attributes when present and otherwise defaults derived from the node's data type.
        if (!checkSelectedSchm(formView)) {
            return;
        }
        // The checked node ids come from the tree state, not from the focused node.
        TreeView treeView = formView.getControl("treeviewap");
        // 选中的节点
        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        // With nothing checked a notice is shown and no row is added.
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            formView.showTipNotification(
                ResManager.loadKDString("请先选中数据。", "SalaryRptService_6", "swc-hsas-business"));
            return;
        }
        // 树节点缓存(全部节点)
        SWCPageCache pageCache = new SWCPageCache(formView);
        // The `tree` cache holds a Base64-serialized map of all nodes keyed by node id.
        String cacheTreeNodeStr = pageCache.get("tree", String.class);
        // Nodes not found in this map are skipped in the loop below.
        Map<String, TreeNode> nodeMap = SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
        // Maps each field value already in the grid to its row, so nodes added earlier are
        // skipped.
        Map<String, Integer> treeNodeTableRowMap = geTreeNodeBindTableRowMap(formView);

        IDataModel model = formView.getModel();
        // The report form id decides whether summary rules apply: the dimension limit here and the
        // `isdimension` flag in `setColumnFieldType`.
        String reportFormId = (String) formView.getFormShowParameter().getCustomParam("reportformid");
        // 汇总报表添加字段时，不能超过规定的维度字段的数量
        if ("hsas_salarysumrpt".equals(reportFormId) && !checkDimensionNumber(model, nodeMap, treeNodeTableRowMap, selectNodeIds)) {
            // When the limit would be exceeded nothing at all is added, not even the first columns
            // that would still fit.
            formView.showTipNotification(
                String.format(ResManager.loadKDString("最多存在%d个汇总维度。", "SalaryRptService_90", "swc-hsas-business"), 10));
            return;
        }
        // Non-leaf nodes, unknown ids and ids already in the grid are passed over silently.
        for (String selectNodeId : selectNodeIds) {
            TreeNode selectNode = nodeMap.get(selectNodeId);
            // 是叶子节点的才能被选
            if (selectNode != null && selectNode.isLeaf() && !treeNodeTableRowMap.containsKey(selectNodeId)) {
                // The new row is appended at the end, and its index is used for every value set
                // below.
                int detailIndex = model.createNewEntryRow("entryentity");
                model.setValue("fieldname", selectNode.getText(), detailIndex);
                model.setValue("fieldvalue", selectNodeId, detailIndex);
                model.setValue("fieldgroup", selectNode.getParentid(), detailIndex);
                // 查询方案表定义的属性值
                QueryColumnEntity fieldAttr = getSelectFieldAtt(selectNodeId);
                // Catalog columns take their width, alignment, alias, type and dimension flag from
                // the catalog entry.
                if (fieldAttr != null) {
                    model.setValue("columnwidth", fieldAttr.getColumnWidth(), detailIndex);
                    model.setValue("alignment", fieldAttr.getAlignment(), detailIndex);
                    model.setValue("fieldalias", fieldAttr.getFieldAlias(), detailIndex);
                    model.setValue("fieldtype", fieldAttr.getFieldType(), detailIndex);
                    model.setValue("isdimension", fieldAttr.getIsDimension(), detailIndex);
                } else {
                    // Outside the catalog the column gets width 120, alignment default and the
                    // node id as alias.
                    model.setValue("columnwidth", 120, detailIndex);
                    model.setValue("alignment", "default", detailIndex);
                    model.setValue("fieldalias", selectNodeId, detailIndex);
                    // Type and dimension flag are then derived from the node's data tag.
                    setColumnFieldType(formView, model, selectNodeId, detailIndex, selectNode);
                }
                // 添加了的列跟树的节点绑定关联起来
                treeNodeTableRowMap.put(selectNodeId, detailIndex);
            }
        }
    }

    /**
     * 添加字段时，控制汇总字段的数量
     *
     * @param model 数据模型
     * @param nodeMap 目前字段树
     * @param treeNodeTableRowMap 目前选中字段
     * @param selectNodeIds 添加字段
     * @return
     */
    private static boolean checkDimensionNumber(IDataModel model, Map<String, TreeNode> nodeMap, Map<String, Integer> treeNodeTableRowMap, List<String> selectNodeIds) {

        // Counts the grid rows flagged as dimensions, then adds each new leaf that would be a
        // dimension, and returns false as soon as the total exceeds 10. Example: 9 existing
        // dimensions plus two new text fields reach 11, so false is returned.
        boolean isQualified = true;
        int count = 0;
        // 已经选中的字段进行计数
        DynamicObjectCollection dyCollection = model.getDataEntity().getDynamicObjectCollection("entryentity");
        // Existing rows are counted by their `isdimension` flag, whatever their field type.
        for (DynamicObject dyObject : dyCollection) {
            if (dyObject.getBoolean("isdimension")) {
                count ++;
            }
        }
        // 被添加的字段
        for (String selectNodeId : selectNodeIds) {
            TreeNode selectNode = nodeMap.get(selectNodeId);
            // The same conditions as in `addColumn`, so only nodes that would really be added are
            // counted.
            if (selectNode != null && selectNode.isLeaf() && !treeNodeTableRowMap.containsKey(selectNodeId)) {
                //如果是维度字段，需要做计数
                QueryColumnEntity fieldAttr = getSelectFieldAtt(selectNodeId);
                // Catalog fields count when their dimension flag is "1".
                if (fieldAttr != null) {
                    // 预置的字段
                    if ("1".equals(fieldAttr.getIsDimension())) {
                        // A catalog field flagged "1" adds one dimension.
                        count++;
                    }
                } else {
                    //没有预置的字段
                    //非基础数值的字段都认为是维度字段
                    String dataShowTypeOrg = String.valueOf(selectNode.getData());
                    // 查字段在数据库中的映射
                    String dataShowType = rlsMap.get(dataShowTypeOrg);
                    // A node with null data becomes the text "null", finds no entry in `rlsMap`
                    // and is counted as a dimension.
                    if (!statType.contains(dataShowType)) {
                        count++;
                    }
                }
            }
            // 一旦超过阈值，退出计数
            if (count > 10) {
                // Exactly 10 dimensions is still allowed; the check only fails above 10.
                isQualified =  false;
                break;
            }
        }
        // True when the total never went above 10 during the loop.
        return isQualified;
    }

    // 根据字段数据类型设置字段类型，汇总报表中非数值字段设为维度
    private static void setColumnFieldType(IFormView view, IDataModel model, String selectNodeId, int detailIndex, TreeNode selectNode) {
        // A null data value becomes the text "null", which maps to a null field type.
        String dataShowTypeOrg = String.valueOf(selectNode.getData());
        // 查字段在数据库中的映射
        String dataShowType = rlsMap.get(dataShowTypeOrg);
        // The mapped type is written even when null, for example a "num" node becomes "decimal".
        model.setValue("fieldtype", dataShowType, detailIndex);
        // Only the summary report sets the dimension flag here; on other reports it stays unset.
        String reportFormId = (String) view.getFormShowParameter().getCustomParam("reportformid");
        //非基础数值的字段都认为是维度字段
        if ("hsas_salarysumrpt".equals(reportFormId)) {
            // The flag is stored as text, "0" for numeric types and "1" for everything else, the
            // same form `checkDimensionNumber` compares against.
            if (statType.contains(dataShowType)) {
                model.setValue("isdimension", "0", detailIndex);
            } else {
                model.setValue("isdimension", "1", detailIndex);
            }
        }
    }

    /**
     * Maps each grid row's field value to its 0-based row index; `addColumn` also adds new rows to
     * this map as it goes.
     */
    public static Map<String, Integer> geTreeNodeBindTableRowMap(IFormView formView) {
        // A new map on each call, so the result reflects the grid at the time of the call.
        Map<String, Integer> treeNodeTableRowMap = Maps.newHashMapWithExpectedSize(16);
        treeNodeTableRowMap.clear();
        DynamicObjectCollection entity = formView.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject obj = entity.get(i);
            String nodeid = obj.getString("fieldvalue");
            // When two rows share a field value, the later row index is kept.
            treeNodeTableRowMap.put(nodeid, i);
        }
        return treeNodeTableRowMap;
    }

    /**
     * 删除列
     * @param formView
     */
    public static void removeColumn(IFormView formView) {
        // Deletes the selected grid rows unless any of them is a protected column, then renumbers
        // the sort order of what remains.
        EntryGrid entryGrid = formView.getControl("entryentity");
        // Selected row indices come from the grid control.
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            formView.showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作。", "SalaryRptService_7", "swc-hsas-business"));
            return;
        }
        // Detail reports protect employee number, name and task name; the summary report protects
        // only the person count column.
        Set<String> specialCol = specialColDetail;
        // 汇总报表不能删除人数列
        String reportFormId = (String) formView.getFormShowParameter().getCustomParam("reportformid");
        // The report type comes from the page's `reportformid` parameter.
        if ("hsas_salarysumrpt".equals(reportFormId)) {
            specialCol = specialColSum;
        }
        String removeTip =
            ResManager.loadKDString("%s行不能移除。", "SalaryRptService_8", "swc-hsas-business");
        StringBuilder removeCol = new StringBuilder();

        // Collects the captions of every protected row in the selection for the notice.
        for (int i = 0; i < rows.length; i++) {
            DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity", rows[i]);
            String value = rowEntity.getString("fieldvalue");
            // Rows are matched by field value, so a renamed caption does not change protection.
            if (specialCol.contains(value)) {
                if (removeCol.length() > 0) {
                    // Captions are separated by the Chinese enumeration comma, for example two
                    // protected rows show both names in one notice.
                    removeCol.append('、');
                }
                removeCol.append(rowEntity.getString("fieldname"));
            }
        }
        // One protected row blocks the whole deletion; the selected ordinary rows stay as well.
        if (removeCol.length() > 0) {
            formView.showTipNotification(String.format(removeTip, removeCol));
            return;
        }

        // All selected rows are deleted in one call.
        formView.getModel().deleteEntryRows("entryentity", rows);

        // Deleting rows can leave gaps in the sort numbers, so they are renumbered.
        refreshColumnSort(formView);
    }

    /**
     * 删除列之后，刷新列排序字段
     * @param formView
     */
    private static void refreshColumnSort(IFormView formView) {
        // Renumbers the rows that have a sort order to 1..n, keeping their relative order.
        // Example: sorts 1, 3, 4 left after deleting the row with sort 2 become 1, 2, 3.
        AtomicInteger index = new AtomicInteger();
        IDataModel dataModel = formView.getModel();
        DynamicObjectCollection entryEntities = (DynamicObjectCollection) dataModel.getEntryEntity("entryentity");

        // The sort values are set between `beginInit` and `endInit` so the model does not handle
        // each change as a user edit.
        dataModel.beginInit();
        entryEntities.stream().filter(entryObj -> entryObj.getInt("sort") > 0)
                .sorted(Comparator.comparing(entryObj -> entryObj.getInt("sort")))
                .forEach(entryObj -> entryObj.set("sort", index.incrementAndGet()));
        // Rows with sort 0 are left out of the renumbering and keep 0; equal sort values keep grid
        // order because `sorted` is stable on this ordered stream.
        dataModel.endInit();

        // The refresh follows `endInit` so the grid shows the renumbered values.
        formView.updateView("entryentity");
        refreshSecondaryHeaderByFreeze(formView);
    }

    /**
     *
     * <h3> 添加方案配置 </h3>
     * <p> 新增薪酬福利统计报表方案 </p>
     *
     * @param reportFormId  报表ID
     * @param returnData    方案名称、方案说明
     * @return {@link: kd.bos.dataentity.entity.DynamicObject }
     */
    public static DynamicObject addDisplayScheme(String reportFormId, Map<String, Object> returnData) {
        // Creates and saves a scheme with the given name and description that is neither default
        // nor shared, has status "A", enable "1", the current user as creator and modifier, and
        // equal creation and modification times.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        DynamicObject schmObj = serviceHelper.generateEmptyDynamicObject();
        schmObj.set("reportformid", reportFormId);
        schmObj.set("name", returnData.get("name"));
        schmObj.set("schemedesc", returnData.get("schemedesc"));
        // A new scheme never starts as the default; `cancelOtherDefaultScheme` handles switching
        // defaults.
        schmObj.set("defaultscheme", Boolean.FALSE);
        schmObj.set("sharescheme", Boolean.FALSE);
        // Status and enable are written as text codes.
        schmObj.set("status", "A");
        schmObj.set("creator", RequestContext.get().getUserId());
        Date currDate = new Date();
        schmObj.set("createtime", currDate);
        schmObj.set("modifier", RequestContext.get().getUserId());
        schmObj.set("modifytime", currDate);
        schmObj.set("enable", "1");
        // The saved object is returned so the caller can read its generated id.
        DynamicObject result = (DynamicObject) serviceHelper.saveOne(schmObj);
        return result;
    }

    /**
     *
     * <h3> 更新方案配置 </h3>
     * <p> 更新保存方案名称、方案说明 </p>
     *
     * @param pkId          报表方案ID
     * @param returnData    方案名称、方案说明
     * @return {@link: kd.bos.dataentity.entity.DynamicObject }
     */
    public static DynamicObject updateDisplayScheme(String pkId, Map<String, Object> returnData) {
        // The id arrives as text and is parsed to a long before loading the scheme.
        DynamicObject shareSchemeObj = queryRptDisplaySchemeObj(Long.parseLong(pkId));

        Object schemeName = returnData.get("name");
        // The new name is written to the log as JSON at error level.
        logger.error("schemeName:" + JSON.toJSONString(schemeName));
        Object schemeDesc = returnData.get("schemedesc");
        shareSchemeObj.set("name", schemeName);
        shareSchemeObj.set("schemedesc", schemeDesc);
        // Only name, description and modification time change; entries and flags are left as
        // loaded.
        shareSchemeObj.set("modifytime", new Date());
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // `updateOne` writes the loaded object back under its existing id.
        return (DynamicObject) serviceHelper.updateOne(shareSchemeObj);
    }

    /**
     * 获取时间格式
     * @return
     */
    public static FormatObject getDateFormat() {
        // Reads the current user's format settings from the internationalization service.
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        // The user id text is parsed to a Long, so it must be numeric.
        Map<String, Object> userFormat = inteService.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
        FormatObject result = new FormatObject();
        // Only the date format pattern is carried over; any other entries of the user's format map
        // are ignored.
        result.setDateFormat(new DateFormatObject(userFormat.get("dateFormat").toString()));
        return result;
    }

}
