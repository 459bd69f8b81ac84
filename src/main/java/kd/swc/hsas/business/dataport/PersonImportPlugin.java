/*
 * Implements the person import hooks, which carry data between steps through plain maps rather
 * than fields. Before objects are built, it looks up existing user ids by employee number. Before
 * base data is filled, and only when job level or grade is imported, it collects job family and
 * job scheme ids from the matched jobs. It asks the hjms service for each family's level and grade
 * schemes and keys the results by the job's original import value. The fill hooks then pick the
 * level or grade whose scheme matches, and admit admin org, position, job scheme and job only when
 * enabled. After assembly it checks duplicate numbers and permissions, links each person to its
 * related objects, and finally syncs error-free persons and maps sync errors back to rows.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.person.PersonPermissionHelper;
import kd.swc.hsas.business.sync.PersonSyncHelper;
import kd.swc.hsbp.business.servicehelper.SWCPersonServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The class has no fields, so every piece of shared data arrives through method arguments and
 * returned maps.
 */
public class PersonImportPlugin implements IPersonImportPlugin {

    /**
     * 去数据库查询人员编码对应已存在人员的用户id;
     * 用于同步人员主数据使用; 若根据人员编码找不到已存在的人员id,则使用新的ID
     * @param rowInfos
     * @return
     */
    @Override
    public Map<String, Object> beforeGenDyobjData(List<ImportRowInfo> rowInfos) {
        // Keys are employee numbers and values are user ids; a number with no existing user is
        // simply absent, which later makes assemblePersonData generate a new id.
        Map<String, Object> fillData = getPersonSyncPkId(rowInfos);

        return fillData;
    }

    /**
     * 例如：从职务基本必查询职务模型, 方案等
     * @param entityId
     * @param selectProps
     */
    @Override
    public void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
        // Adds extra properties to load for some base-data entities so later steps can read them;
        // for example, jobscm and jobfamily on matched jobs feed getJobInfos, and company on the
        // admin org feeds assemblePersonData.
        switch (entityId) {

            case "hbss_job":
                selectProps.add("jobscm");
                selectProps.add("jobfamily");
                break;

            case "hbss_joblevel":
                selectProps.add("joblevelscm");
                break;

            case "hbss_jobgrade":
                selectProps.add("jobgradescm");
                break;

            case "hbss_laborrelstatus":
                selectProps.add("laborreltype");
                break;

            case "hbss_adminorg":
                selectProps.add("company");
                break;

            default:
                break;

        }

    }

    /*
     * 存在职级或职等时, 查询职务对应的职级方案、职等方案, 以便于后续的基础资料匹配
     * 填充数据的key为职务原始值
     */
    @Override
    public Map<String, Object> beforeFillBasedata(Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {

        Map<String, Object> fillData = new HashMap<>(16);

        // Without a level or grade column the map stays empty, so getJobOriginalVal finds no
        // importprop and fillSpecificBasedataBasedOnRel falls back to the first candidate.
        if (isHaveJobLevelOrGrade(basedataValRels)) {

            // 此处存在需要查询的公共关联数据, 例如：职务族, 职务方案等
            Map<String, Object> commonRel = getJobInfos(basedataValRels);

            // 调用hjms服务查询职务族方案对象
            DynamicObject[] jobFamilyScmDyobjs = getJobFamilyScmDyobjs(commonRel);
            // Null comes back when getJobInfos found no jobs (no jobscm or jobfamily list), in
            // which case the service is not called and fillData stays empty.
            if (null != jobFamilyScmDyobjs) {
                // 将查询出来的关联数据根据key的值填充到对应的数据集合中, 便于后续执行方案匹配校验
                assembleFillData(fillData, commonRel, jobFamilyScmDyobjs);
            }

        }

        return fillData;
    }

    /**
     * 根据职务族id将职级方案、职等方案id按职务原始值填充到fillData中
     * @param fillData
     * @param commonRel
     * @param jobFamilyScmDyobjs
     */
    private void assembleFillData(Map<String, Object> fillData, Map<String, Object> commonRel, DynamicObject[] jobFamilyScmDyobjs) {

        // 职务族id与导入数据中的职务原始值的映射关系
        Map<String, List<String>> JobFamilyAndjobRel = (Map<String, List<String>>) commonRel.get("rel");
        // Each returned row ties one job family to its level and grade schemes, and every original
        // job value recorded for that family gets the same small map; e.g. family 100 with level
        // scheme 7 and grade scheme 9, and jobs "J01" and "J02" under it, gives
        // "J01"->{joblevelscm:7, jobgradescm:9} and the same for "J02". If two rows share a
        // family, the later one overwrites the earlier.
        for (DynamicObject jobFamilyScmDyobj : jobFamilyScmDyobjs) {

            // 将取到的职级方案和职等方案id填充到对应的数据中, 具体数据如：{"joblevelscm" : "id"}
            Map<String, String> jobPropScmIds = new HashMap<>(16);
            jobPropScmIds.put("joblevelscm", jobFamilyScmDyobj.getString("joblevelscm.id"));
            jobPropScmIds.put("jobgradescm", jobFamilyScmDyobj.getString("jobgradescm.id"));

            // 根据职务族id取得对应的职务原始值
            String jobFamilyId = jobFamilyScmDyobj.getString("jobfamily.id");
            List<String> jobOriginalVals = JobFamilyAndjobRel.get(jobFamilyId);
            if (null != jobOriginalVals) {
                for (String jobOriginalVal : jobOriginalVals) {
                    fillData.put(jobOriginalVal, jobPropScmIds);
                }
            }
            // The "importprop" key shares the map with the original-value keys; getJobOriginalVal
            // reads it to know which property to take the job value from.
            fillData.put("importprop", commonRel.get("importprop"));
        }
    }

    /**
     * 根据查询的basedataValRels中的公共关联数据,获取职务方案族关联的职级方案, 职等方案的对象数据
     * @param commonRel
     * @return
     */
    private DynamicObject[] getJobFamilyScmDyobjs(Map<String, Object> commonRel) {

        // Both lists hold one entry per matched job, so they can contain repeats; getJobInfos only
        // puts them in the map when they are non-empty, hence the null check.
        List<String> jobScmIds = (List<String>) commonRel.get("jobscm");
        List<String> jobFamilyIds = (List<String>) commonRel.get("jobfamily");
        if(null == jobFamilyIds || null == jobScmIds){
            return null;
        }
        // The remote method is invoked by name with the two lists as arguments, and the result is
        // cast to an array of objects carrying jobfamily, joblevelscm and jobgradescm.
        return (DynamicObject[]) SWCMServiceUtils.invokeODCService("hjms", "IHJMSService","getJobFamilyScmDyobjsByJobScmIdsAndJobFamilyIds",
                new Object[]{jobScmIds,jobFamilyIds});
    }

    /**
     * 根据查询出来的数据,获取校验所需要的映射关系, 如职务族id和原始值的映射关系, 职务族id,职务方案id等
     * @param basedataValRels
     * @return
     */
    private Map<String, Object> getJobInfos(Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        Map<String, Object> jobInfos = new HashMap<>(16);
        Map<String, List<String>> jobFamilyAndjobRel = new HashMap<>(16); // 职务族id和职务原始值的映射关系
        List<String> jobFamilyIds = new ArrayList<>(10); // 关联表查询的作为过滤条件的关联id
        List<String> jobScmIds = new ArrayList<>(10); // 关联表查询的作为过滤条件的关联id
        // The outer key is read as the import property, the inner key is the original cell value,
        // and the list holds the jobs it matched.
        Map<String, Map<String, List<DynamicObject>>> jobPropValRels = basedataValRels.get("hbss_job"); // 查询job对应的basedataRel的值
        if (null != jobPropValRels) {

            jobPropValRels.forEach((key, importVals) -> {
                if (null != importVals) {
                    importVals.forEach((originVal, jobs) -> {
                        if (null != jobs) {
                            for (DynamicObject job : jobs) {
                                // 获取用于查询职务族方案的id
                                jobFamilyIds.add(job.getString("jobfamily.id"));
                                jobScmIds.add(job.getString("jobscm.id"));
                                // 记录职务族id与职务原始值的映射关系, 用于后续使用
                                jobFamilyAndjobRel.computeIfAbsent(job.getString("jobfamily.id"), k -> new ArrayList<>()).add(originVal);
                            }
                        }
                    });
                    // Written once per outer key, so with several keys the last one iterated is
                    // what remains.
                    jobInfos.put("importprop", key);
                }
            });
        }

        // 将查询出来的数据存放进数据集中
        if (!jobFamilyAndjobRel.isEmpty()) {
            jobInfos.put("rel", jobFamilyAndjobRel);
        }

        if (!jobFamilyIds.isEmpty()) {
            jobInfos.put("jobfamily", jobFamilyIds);
        }

        if (!jobScmIds.isEmpty()) {
            jobInfos.put("jobscm", jobScmIds);
        }

        return jobInfos;
    }

    /**
     * 判断是否存在职级职等等作为组合校验基础资料的属性
     * @param basedataValRels
     * @return
     */
    private boolean isHaveJobLevelOrGrade(Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        // Presence of either entity key is enough, even if its inner map is empty.
        Map<String, Map<String, List<DynamicObject>>> JobLevelValRels = basedataValRels.get("hbss_joblevel");
        if (null != JobLevelValRels) {
            return true;
        }
        Map<String, Map<String, List<DynamicObject>>> jobGradeValRels = basedataValRels.get("hbss_jobgrade");
        if (null != jobGradeValRels) {
            return true;
        }
        return false;
    }



    /**
     * 个别基础必录的属性根据实际情况进行个别判断
     * 返回是否已经获取到了值, 若已经获取到, 则不再执行原本的单条件校验逻辑
     * <p>
     * 此处以职级和职等为例, 若存在多个满足条件的数据存在, 则根据如下方法进行赋值
     * 若不存在上述需要特殊处理的基础数据, 则返回false,执行基本的赋值逻辑
     * @return 是否已经处理掉该条数据
     */
    @Override
    public boolean fillSpecificBasedataBasedOnRel(DynamicProperty dp, DynamicObject dyobj, List<DynamicObject> basedataDyobjs, Map<String, Object> fillData, int rowIndex, PersonImportLogger importLogger) {
        // A true result tells the caller to skip its default single-match assignment for this
        // field.
        String fieldId = dp.getName();
        boolean isBreak = false;
        switch (fieldId) {

            // 职级和职等需根据职务对应的方案进行筛选
            case "joblevel":
            case "jobgrade":

                if (null != basedataDyobjs) {

                    // 根据职务原始值找到对应的方案id进行比对
                    String jobPropScmId = getJobOriginalVal(fieldId, dyobj, fillData);
                    // Once a scheme id is known, the field counts as handled even if no candidate
                    // matches; in that case nothing is set and the error below is logged.
                    if (!SWCStringUtils.isEmpty(jobPropScmId)) {
                        isBreak = true;
                        for (DynamicObject basedataDyobj : basedataDyobjs) {

                            // 根据方案id判断是否与职务对应的方案id匹配
                            if (SWCStringUtils.equals(basedataDyobj.getString(fieldId + "scm.id"), jobPropScmId)) {
                                dyobj.set(fieldId, basedataDyobj);
                                break;
                            }
                        }

                    } else if (basedataDyobjs.size() > 0) {
                        isBreak = true;

                        // 找不到职务对应的方案时, 默认存放第一个数据
                        dyobj.set(fieldId, basedataDyobjs.get(0));
                    }

                    // 未匹配到基础资料时记录行错误
                    Object fieldValue = dyobj.get(fieldId);
                    // This check runs in every branch, including an empty candidate list; a field
                    // still holding raw text or null means no candidate was chosen, and the
                    // message names the field's display name twice.
                    if (!(fieldValue instanceof DynamicObject)) {
                        String jobPropDisplayName = dp.getDisplayName().getLocaleValue();
                        importLogger.putRowError(rowIndex, String.format(ResManager.loadKDString("该%s与职务对应的%s方案不一致, 请修改",  "PersonImportDataTask_11", "swc-hsas-business", new Object[0]), jobPropDisplayName, jobPropDisplayName));
                    }
                }

                break;
            default:
                break;
        }
        return isBreak;
    }

    /**
     * 根据职务的原始值获取对应的方案id
     * @param fieldId
     * @param dyobj
     * @param fillData
     * @return
     */
    private String getJobOriginalVal(String fieldId, DynamicObject dyobj, Map<String, Object> fillData) {

        // 职务导入时使用的属性
        String jobProp = (String) fillData.get("importprop");
        String jobOriginalVal = null;

        // check中对基础资料进行了判断,若存在值, 则必为基础资料对象, 如果基础资料中没有, 则存放的就是字符串
        Object jobObj = dyobj.get("job");
        // Both the job field and the import property must be present; otherwise no original value
        // is found and null is returned.
        if (null != jobObj && null != jobProp) {
            if (jobObj instanceof DynamicObject) {
                jobOriginalVal = dyobj.getString(jobProp);
            } else if (jobObj instanceof String) {
                jobOriginalVal = (String) jobObj;
            }
        }
        if (!SWCStringUtils.isEmpty(jobOriginalVal)) {
            Map<String, String> jobPropScmIds = (Map<String, String>) fillData.get(jobOriginalVal);
            if (null != jobPropScmIds) {

                // The key is built from the field id, e.g. "joblevel" + "scm" gives "joblevelscm",
                // matching the keys written in assembleFillData.
                return jobPropScmIds.get(fieldId + "scm");
            }
        }
        return null;
    }

    /* 判断基础资料是否需要特殊处理
     * 例如：adminorg, position等必须使用业务状态为启用
     * 返回是否已经获取到了值, 若已经获取到, 则不再执行原本的单条件校验逻辑
     * @return 是否已经处理掉该条数据
     */
    @Override
    public boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj, DynamicObject basedataDyObj, int rowIndex, PersonImportLogger importLogger) {
        String fieldId = dp.getName();
        boolean isBreak = false;
        // For these four fields the method returns true whether or not the record is enabled, so a
        // disabled record is left unset with a row error instead of reaching the default
        // assignment.
        switch (fieldId) {
            case "adminorg":
            case "position":
            case "jobscm":
            case "job":

                isBreak = true;
                // Enabled status is compared as the string "1".
                if (SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")) { // 只有当状态是启用的时候才会对属性进行赋值
                    dyobj.set(fieldId, basedataDyObj);
                } else {
                    importLogger.putRowError(rowIndex, String.format(ResManager.loadKDString("基础资料(%s)业务状态≠已启用",  "PersonImportPlugin_2", "swc-hsas-business", new Object[0]), dp.getDisplayName()));
                }
                break;
            default:
                break;
        }
        return isBreak;
    }

    /**
     * Rows are handled in order, and each row's persons are prepared only if its admin org passes
     * the permission check; a row flagged as a duplicate number is still assembled when permission
     * passes.
     */
    @Override
    public void afterAssembleData(Map<String, Object> data, Map<String, Object> fillData, PersonImportLogger importLogger, List<ImportRowInfo> rowInfos) {

        //获取当前可维护部门范围ID
        Set<Long> hrPermOrgIds = PersonPermissionHelper.getOrgIdsByPermissionId("4730fc9f000003ae");

        //Excel是否已经存在的人员编号
        List<String> existEmpNumber = new ArrayList<>(10);
        // The number list is searched linearly for every row, so the cost grows with the square of
        // the row count.
        for (ImportRowInfo rowInfo : rowInfos) {
            Map<String, DynamicObject> dyobjs = rowInfo.getDyobjs();

            // 1. 判断并设置人员编码的唯一性
            DynamicObject personDyobj = dyobjs.get("hsas_person");
            // The first occurrence of a number is kept and only later ones are logged; e.g. E001
            // on rows 3 and 8 logs an error for row 8 alone.
            if(existEmpNumber.contains(personDyobj.getString("empnumber"))){
                importLogger.putRowError(rowInfo.getRowIndex(), String.format(ResManager.loadKDString("%s: 人员编号已存在，请修改",  "PersonImportPlugin_0", "swc-hsas-business", new Object[0]),personDyobj.getString("empnumber")));
            } else {
                existEmpNumber.add(personDyobj.getString("empnumber"));
            }

            DynamicObject empPosInfoDyobj = dyobjs.get("hsas_empposinfo");

            //2. 判断当前人员是否属于当前操作管理员可维护的部门范围内;
            boolean isPass = validatePerm(hrPermOrgIds, empPosInfoDyobj, rowInfo, importLogger);

            // 3. 权限验证通过的情况下进行预处理
            if (isPass) {
                DynamicObject personalInfoDyobj = dyobjs.get("hsas_personalinfo");
                DynamicObject empPosInfoEntDyobj = dyobjs.get("hsas_empposinfoent");
                assemblePersonData(data, personDyobj, personalInfoDyobj, empPosInfoDyobj, empPosInfoEntDyobj);
            }
        }
    }

    /**
     * 判断当前行中人员是否属于管理员可维护人员范围;
     *
     * @param hasPermOrgIds
     * @param empPosInfoDyobj
     * @param rowInfo
     * @param importLogger
     * @return
     */
    private boolean validatePerm(Set<Long> hasPermOrgIds, DynamicObject empPosInfoDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        boolean isPass = true;
        // A null permission set means no restriction, and a row with no admin org object also
        // passes.
        if (null != hasPermOrgIds) {
            Long adminOrgId = null;
            Object adminOrgObj = empPosInfoDyobj.get("adminorg");
            if (null != adminOrgObj && adminOrgObj instanceof DynamicObject) {
                adminOrgId = ((DynamicObject) adminOrgObj).getLong("id");
            }

            if (null != adminOrgId && !hasPermOrgIds.contains(adminOrgId)) {
                isPass = false;
                String noPermTips = ResManager.loadKDString("您没有权限维护该部门下的计薪人员，请联系管理员！", "PersonImportPlugin_1", "swc-hsas-business", new Object[0]);
                importLogger.putRowError(rowInfo.getRowIndex(), noPermTips);
            }
        }
        return isPass;
    }

    /**
     * 对各dyobj赋值person和该person的关系对象, 并对同步主数据和最终的保存进行必要的属性预处理
     * @param data
     * @param personDyobj
     * @param personalInfoDyobj
     * @param empPosInfoDyobj
     * @param empPosInfoEntDyobj
     */
    private void assemblePersonData(Map<String, Object> data, DynamicObject personDyobj, DynamicObject personalInfoDyobj,
                                    DynamicObject empPosInfoDyobj, DynamicObject empPosInfoEntDyobj) {
        // Expects data keyed by employee number with user ids as values, the shape
        // getPersonSyncPkId builds.
        Object pkId = data.get(personDyobj.getString("empnumber")); // 取已存在用户的id, 不存在则生成新id
        if (null == pkId) {
            // The new id is drawn from the bos_user sequence, so new persons share the id space of
            // users.
            pkId = ORM.create().genLongId("bos_user");
        }
        // The id must be a Long, since it is cast to Long on the next line.
        personDyobj.set("id", pkId);

        // 根据主键生成人员对象
        DynamicObject personDyobjWithPkId = PersonHelper.genDyobjById("hsas_person", (Long) pkId);

        // 人员和其对应的其他关联关系信息
        personalInfoDyobj.set("person", personDyobjWithPkId);
        empPosInfoDyobj.set("person", personDyobjWithPkId);
        empPosInfoEntDyobj.set("person", personDyobjWithPkId);
        // The person and its related objects point at each other through reference objects built
        // from each object's own id.
        personDyobj.set("personalinfo", PersonHelper.genDyobjById("hsas_personalinfo", personalInfoDyobj.getLong("id")));

        personDyobj.set("empposinfo", PersonHelper.genDyobjById("hsas_empposinfo", empPosInfoDyobj.getLong("id")));
        personDyobj.set("empposinfoent", PersonHelper.genDyobjById("hsas_empposinfoent", empPosInfoEntDyobj.getLong("id")));
        // 同步调用接口和保存的预处理
        {
            //性别
            personDyobj.set("gender", personalInfoDyobj.get("gender"));
            //手机
            personDyobj.set("phone", personalInfoDyobj.get("phone"));
            //邮箱
            personDyobj.set("peremail", personalInfoDyobj.get("peremail"));

            // 将员工信息表的值复制给该实体
            // 1. 包括行政组织和岗位
            personDyobj.set("adminorg", empPosInfoDyobj.get("adminorg"));
            personDyobj.set("position", empPosInfoDyobj.get("position"));

            // 2. 将职务复制给人员
            personDyobj.set("job", empPosInfoEntDyobj.get("job"));
            personDyobj.set("isprimary", empPosInfoDyobj.get("isprimary"));


            // The person's birthday is copied to position info here and also becomes the personal
            // info effective date below.
            empPosInfoDyobj.set("birthday", personDyobj.get("birthday"));
            empPosInfoDyobj.set("joincompanydate", personalInfoDyobj.get("joincompanydate"));
            empPosInfoDyobj.set("beginservicedate", personalInfoDyobj.get("beginservicedate"));

            Object adminOrgObj = empPosInfoDyobj.get("adminorg");
            if (null != adminOrgObj && adminOrgObj instanceof DynamicObject) {
                // The company comes from the admin org object, whose company property is loaded
                // because setDataBaseSelectProp requests it.
                empPosInfoDyobj.set("company", ((DynamicObject) adminOrgObj).get("company"));
            }

            // 3. 工作经历的预处理
            empPosInfoEntDyobj.set("laborreltype", empPosInfoDyobj.get("laborreltype"));
            empPosInfoEntDyobj.set("position", empPosInfoDyobj.get("position"));
            // The link is set only when absent, and it stores the position info's id as a number
            // rather than an object.
            if (null == empPosInfoEntDyobj.get("empposinfo")) {
                empPosInfoEntDyobj.set("empposinfo", empPosInfoDyobj.getLong("id"));
            }

            // 设置各实体的生效日期
            Date date = new Date();
            // The person takes effect now, personal info from the birthday, and position info and
            // its entry from the position start date.
            personDyobj.set("bsed", date);
            personalInfoDyobj.set("bsed", personDyobj.get("birthday"));
            personalInfoDyobj.set("birthday", personDyobj.get("birthday"));
            Date posStartDate = empPosInfoDyobj.getDate("posstartdate");
            empPosInfoDyobj.set("bsed", posStartDate);
            empPosInfoEntDyobj.set("bsed", posStartDate);
        }

    }

    /**
     * 根据人员编号查询已存在用户的id
     *
     * @param rowInfos
     * @return
     */
    private Map<String, Object> getPersonSyncPkId(List<ImportRowInfo> rowInfos) {
        Map<String, Object> personSyncMap = new HashMap<>(16);
        List<String> empNumbers = new ArrayList<>(10);
        for (ImportRowInfo rowInfo : rowInfos) {
            JSONObject jsonObj = rowInfo.getData().getJSONObject("hsas_person");
            empNumbers.add(jsonObj.getString("empnumber"));
        }

        // All numbers go to one lookup call instead of a query per row.
        List<Map<String, Object>> userInfos = SWCPersonServiceHelper.getUserInfoByNumber(empNumbers);

        // If a number comes back twice, its last user id wins.
        for (Map<String, Object> userInfo : userInfos) {
            // 一个编码对应一个人员
            personSyncMap.put((String) userInfo.get("number"), userInfo.get("userID"));
        }

        return personSyncMap;
    }


    /**
     * 先除去校验失败的数据，再同步新增人员
     * @param rowInfos
     * @param importLogger
     */
    @Override
    public void implementAPI(List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        List<DynamicObject> personDyobjs = new ArrayList<>(10);

        // 用于回写错误信息, 根据empnumber来定位错误所在行
        Map<String, Integer> personEmpnumberIndexRel = new HashMap<>(16);
        // Any row with a logged error, from earlier checks or hooks, is left out of the sync.
        Set<Integer> errorRowIndexs = importLogger.getLogCache().keySet();
        for (ImportRowInfo rowInfo : rowInfos) {

            // 构建一个empnumber和rowindex的关联关系
            personEmpnumberIndexRel.put(rowInfo.getEntityDyobj("hsas_person").getString("empnumber"), rowInfo.getRowIndex());
            if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
                personDyobjs.add(rowInfo.getEntityDyobj("hsas_person"));
            }
        }

        if (!personDyobjs.isEmpty()) {

            // 同步人员时过滤掉不能同步的
            DynamicObjectCollection syncPersonDyobjColl = PersonSyncHelper
                    .filterCantSyncPersonDyobjs(personDyobjs.stream().toArray(DynamicObject[]::new));

            // Errors come back as one string, lines split by CRLF, each in the form
            // "number：message" with a full-width colon.
            String errorMsg = PersonSyncHelper.syncAddNewBosPerson(syncPersonDyobjColl);

            // 根据上述构建的MAP关系表中的empnumber信息将接口调用错误回写到对应行
            if (!SWCStringUtils.isEmpty(errorMsg)) {
                boolean snycDataError = false;
                String[] errors = errorMsg.split("\r\n");
                // The flag stays true only if every error line maps to a row; any line whose
                // number is unknown makes the whole task throw with the full message, even though
                // matched lines were already logged. E.g. "E001：bad phone\r\nservice down" logs
                // row E001, then throws.
                if (!SWCArrayUtils.isEmpty(errors)) {
                    snycDataError = true;
                    for (String error : errors) {

                        // 错误中的编码和错误信息通过中文冒号进行分割
                        String errorNumber = error.split("：")[0].trim();
                        Integer index = personEmpnumberIndexRel.get(errorNumber);
                        if (null != index) {
                            // Only the text between the first and second full-width colon is kept
                            // as the row message.
                            importLogger.putRowError(index, error.split("：")[1].trim());
                        } else {
                            snycDataError = false;
                        }
                    }
                }

                // 若错误无法按行处理，则导致整个导入任务失败，抛出异常给用户
                if (!snycDataError) {
                    throw new RuntimeException(errorMsg);
                }
            }

        }
    }
}
