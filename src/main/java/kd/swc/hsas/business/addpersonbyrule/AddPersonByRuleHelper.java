/*
 * Finds the salary files that a payroll-calculation task should cover and sends their ids to a
 * remote service that adds them as calculation persons. addPersonByRuleId reads the task period
 * and payroll group, optionally deletes the task's existing persons, builds one parameterised SQL
 * query, drops files already in the task, stores a progress record in the app cache and then calls
 * the service. The SQL is built by appending fragments to a StringBuilder while the matching
 * values are pushed onto one shared params list, so each helper must add its values in the same
 * order as its placeholders. getHisIdMap reuses the same query to return version ids of matching
 * files for the current user.
 */
package kd.swc.hsas.business.addpersonbyrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 根据组合条件添加批次算薪人员
 *
 */
public class AddPersonByRuleHelper {

    private static final Log logger = LogFactory.getLog(AddPersonByRuleHelper.class);

    /**
     * Single space used as the separator between tokens when the SQL fragments are built.
     */
    private static final char BLANK = ' ';

    private static final String AND = "AND";

    /**
     * Marker value that a ".id" rule field can carry; getFilterString turns it into the id 0.
     */
    private static final String EMPTY = "EMPTY";

    private static final char QUESTIONMARK = '?';

    /**
     * Whitelist for column names spliced into the SQL text: letters, digits, underscore and dot
     * only. A rule field that yields anything else is rejected in getFilterString.
     */
    private static final Pattern DB_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_.]+");

    /**
     * Lower-case operators accepted from a rule; getFilterString compares the lower-cased operator
     * against this set before writing it into the SQL.
     */
    private static final Set<String> COMPARE_OPERATORS = new HashSet<>(Arrays.asList(
            "=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like", "in", "not in", "is null", "is not null"));

    /**
     * 按照规则添加人员
     * @param taskId
     * @param ruleId
     */
    public static void addPersonByRuleId(Long taskId,Long ruleId,String userId) {
        // 算薪任务
        DynamicObject calTask = CalPayrollTaskHelper.queryOriginalTaskInfoById("payrollgroup.id,startdate,enddate", taskId);

        // Rule configuration; its addmethod decides whether existing persons are deleted first,
        // and its rulecontent holds the serialised filter condition.
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calperaddcfghis");
        DynamicObject rule = ruleHelper.queryOne(ruleId);

        // 添加方式为1时，先删除原有算薪人员
        String addmethod = rule.getString("addmethod");
        // Deletion runs, and commits batch by batch, before the new query, so a later failure does
        // not bring the deleted persons back.
        if(SWCStringUtils.equals(addmethod, "1")) {
            logger.info(taskId+"开始删除人员:"+System.currentTimeMillis());
            deleteCalPerson(taskId);
            logger.info(taskId+"结束删除人员:"+System.currentTimeMillis());
        }

        // Both task dates feed every period-overlap and version-date placeholder in the query.
        Date endData = SWCDateTimeUtils.getDateWithoutMinTs(calTask.getDate("enddate"));
        Date startDate = SWCDateTimeUtils.getDateWithoutMinTs(calTask.getDate("startdate"));

        List<Object> params = new ArrayList<>(10);
        Long payrollgroupId = calTask.getLong("payrollgroup.id");
        String rulecontent = rule.getString("rulecontent");
        // Only the salary file id is selected here, under the alias BO that querySalaryFiles
        // reads.
        String queryFields = " HSAS_SALARYFILEHIS.FID BO ";

        StringBuilder sql = getQueryFileSql(endData, startDate, params, payrollgroupId, rulecontent, queryFields,userId);

        // The returned ids already exclude files that are attached to this task.
        List<Long> files = querySalaryFiles(params, sql, taskId);

        logger.info("addPersonCount:"+files.size());

        String sqlLog=sql.toString();

        logger.info("按规则添加人员sql:"+sqlLog+"参数:"+params);

        // 记录添加进度
        CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        progress.setTotal(files.size());
        progress.setStartDate(new Date());
        // Status 0 is stored when there is work to do and 2 when nothing matched; in the second
        // case the method returns without calling the service.
        if(files.size()>0) {
            progress.setStatus(0);
        }else {
            progress.setStatus(2);
        }
        // The progress object is cached per task under a key such as cache_addperson_key_42 for
        // task 42.
        SWCAppCache.get("hsas").put(String.format("cache_addperson_key_%s", taskId), progress);
        if(files.size() == 0) {
            return;
        }
        // Hands the task id and the filtered file ids to the addCalPerson method of the
        // IHSCSService service in the hscs app.
        SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "addCalPerson", new Object[] {taskId,files});
    }

    private static StringBuilder getQueryFileSql(Date endData, Date startDate, List<Object> params, Long payrollgroupId,
        String rulecontent, String queryFields,String userId) {
        // Thin wrapper; the parameter order is rearranged for getSqlStr.
        StringBuilder sql = getSqlStr(payrollgroupId, params, endData,startDate, queryFields, rulecontent,userId);
        return sql;
    }

    /**
     * 查询薪资档案
     * @param params 参数
     * @param sql sql
     * @return
     */
    private static List<Long> querySalaryFiles(List<Object> params, StringBuilder sql,Long taskId) {
        // 过滤掉已添加到批次中的人员
        Set<Long> salaryFileIds = CalPayrollTaskHelper.getSalaryFileIds(taskId);

        // The set of ids already in the task is loaded once before the query and checked in memory
        // for each row. For example, if the query returns 1, 2, 3 and the task already holds 2,
        // the result is [1, 3].
        return SWCDbUtil.query(new DBRoute("swc"), sql.toString(), params.toArray(), rs -> {
            logger.info("按规则添加人员sql处理dataset开始时间:"+System.currentTimeMillis());

            List<Long> datas = new ArrayList<>(10);
            while (rs.next()) {
                long bo = rs.getLong("bo");

                if(!salaryFileIds.contains(bo)) {
                    datas.add(bo);
                }
            }
            logger.info("按规则添加人员sql处理dataset结束时间时间:"+System.currentTimeMillis());
            return datas;
        });
    }


    /**
     * 删除算薪人员记录
     * 分批删除，每批一个独立事务
     * @param taskId
     */
    private static void deleteCalPerson(Long taskId) {
        // Ids of the calculation-table records that belong to the task; these are deleted together
        // with their proration data.
        List<Long> calTableIds = CalPayrollTaskHelper.getCalTableIds(taskId);

        logger.info("delPersonCount:"+calTableIds.size());



        int size = calTableIds.size();
        // Deletes in pages of 500 ids. With 1203 ids, page is 2 and the loop covers 0-500,
        // 500-1000 and 1000-1203.
        int pageInt = 500;
        int page = size/pageInt;
        for (int i = 0; i <= page; i++) {
            int start = i*pageInt;
            int end = start+pageInt;
            // Caps the last page at the list size so subList stays in range.
            end = end>size?size:end;
            // Each page runs in its own new transaction. A failure rolls back only the current
            // page, leaves earlier pages committed and rethrows, so later pages are not attempted.
            TXHandle txHandle = TX.requiresNew();
            try{
                // Copies the page so the delete helpers get an independent list rather than a view
                // of calTableIds.
                List<Long> ids = new ArrayList<>(calTableIds.subList(start, end));
                // 删除算薪人员
                CalPayrollTaskHelper.deleteCalPerson(taskId, ids);
                // 删除对应的分摊数据
                HandleProrationHelper.deleteProration(ids, taskId);
            }catch (Exception e){
                txHandle.markRollback();
                throw e;
            }finally {
                txHandle.close();
            }

        }

    }

    /**
     * Groups filter rows by field name and keeps the order they arrived in. Rows whose only value
     * is empty are skipped, so a field with no real value gets no entry.
     */
    private static Map<String, LinkedList<SimpleFilterRow>> getFieldMap(FilterCondition fc) {
        Map<String, LinkedList<SimpleFilterRow>> fieldFilterRowMap = new HashMap<>(16);
        for (SimpleFilterRow filterRow : fc.getFilterRow()) {
            List<FilterValue> values = filterRow.getValue();
            if (values.size() == 1 && SWCObjectUtils.isEmpty(values.get(0).getValue())) {
                continue;
            }
            LinkedList<SimpleFilterRow> simpleFilterRows = fieldFilterRowMap.get(filterRow.getFieldName());
            if (simpleFilterRows == null) {
                simpleFilterRows = new LinkedList();
                fieldFilterRowMap.put(filterRow.getFieldName(), simpleFilterRows);
            }
            simpleFilterRows.add(filterRow);
        }
        return fieldFilterRowMap;
    }

    /**
     * The query starts from salary file history rows and joins position-organisation history rows
     * whose position period overlaps the task period. Position start must be at or before the end
     * date, and the position end must be at or after the start date or be null.
     */
    private static StringBuilder getSqlStr(Long payrollgroupId, List<Object> params, Date endData, Date startDate, String queryFields, String rulecontent,String userId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT");
        sql.append(queryFields );
        sql.append(" FROM T_HSAS_SALARYFILEHIS  HSAS_SALARYFILEHIS");
        // 人员组织信息历史表
        sql.append(" INNER JOIN T_HSAS_EMPPOSORGRELHIS HSAS_EMPPOSORGRELHIS ON HSAS_EMPPOSORGRELHIS.FSALARYFILEID = HSAS_SALARYFILEHIS.FID ");
        sql.append(" AND HSAS_EMPPOSORGRELHIS.FPOSSTARTDATE <= ? AND (HSAS_EMPPOSORGRELHIS.FPOSENDDATE>= ? OR HSAS_EMPPOSORGRELHIS.FPOSENDDATE IS NULL) ");
        params.add(endData);
        params.add(startDate);
        // No dates are passed, so the position history rows are checked only for data status,
        // status and enable, not for version dates.
        sql.append(getDateFilterStr("HSAS_EMPPOSORGRELHIS", null, null, params));


        sql.append(" INNER JOIN T_HSAS_EMPPOSORGENTRYHIS HSAS_EMPPOSORGRELENTRYHIS ON HSAS_EMPPOSORGRELENTRYHIS.FID = HSAS_EMPPOSORGRELHIS.FID ");
        sql.append(getDateFilterStr("HSAS_EMPPOSORGRELENTRYHIS", endData, startDate, params));




        // 每个档案在任务期间内的主任职开始时间、任职开始时间及最大版本生效日期
        sql.append("INNER JOIN (SELECT MAX(PRIMARYEMP.FPOSSTARTDATE) FPRIMARYEMPPOSSTARTDATE ,MAX(EMP.FPOSSTARTDATE) FEMPPOSSTARTDATE,MAX(SALARYFILE.FBRED) FFILEBRED, SALARYFILE.FID  FFILEID ");
        sql.append("FROM  T_HSAS_SALARYFILEHIS SALARYFILE  ");
        sql.append(" INNER JOIN T_HSAS_EMPPOSORGRELHIS EMP ");
        sql.append(" ON EMP.FSALARYFILEID=SALARYFILE.FID AND ");
        sql.append("EMP.FPOSSTARTDATE <= ? AND (EMP.FPOSENDDATE>= ? OR EMP.FPOSENDDATE IS NULL) ");
        params.add(endData);
        params.add(startDate);

        sql.append(getDateFilterStr("EMP",null,null,params));
        sql.append(" LEFT JOIN T_HSAS_EMPPOSORGRELHIS PRIMARYEMP");
        // The LEFT JOIN keeps files with no primary position; for them FPRIMARYEMPPOSSTARTDATE is
        // null.
        sql.append(" ON PRIMARYEMP.FVID=EMP.FVID AND PRIMARYEMP.FISPRIMARY=?");
        sql.append(" WHERE  SALARYFILE.FPAYROLLGROUPID = ? ");

        // Bound in the order of their placeholders: the FISPRIMARY value first, then the payroll
        // group in the WHERE clause. The date-filter values from the previous line were added
        // earlier because their text was appended earlier.
        params.add("1");
        params.add(payrollgroupId);

        sql.append(getDateFilterStr("SALARYFILE",endData,startDate,params));


        sql.append("   GROUP BY SALARYFILE.FID ) FILEMAXBRED ON FILEMAXBRED.FFILEID =HSAS_SALARYFILEHIS.FID ");


        sql.append(" WHERE  ");
        // Adds the payroll group condition on the outer salary file row together with its
        // parameter.
        sql.append(getPayRollGroupFilterStr(payrollgroupId,params));
        // 只取最大版本的档案
        sql.append(" AND HSAS_SALARYFILEHIS.FBRED =FILEMAXBRED.FFILEBRED " ) ;
        // Picks the position row whose start equals the latest primary-position start, or the
        // latest position start when the file has no primary position.
        sql.append("AND ( ( FILEMAXBRED.FPRIMARYEMPPOSSTARTDATE IS NOT NULL AND  HSAS_EMPPOSORGRELHIS.FPOSSTARTDATE =FILEMAXBRED.FPRIMARYEMPPOSSTARTDATE AND HSAS_EMPPOSORGRELHIS.FISPRIMARY=? ) OR")
                .append( "( FILEMAXBRED.FPRIMARYEMPPOSSTARTDATE IS NULL AND  HSAS_EMPPOSORGRELHIS.FPOSSTARTDATE =FILEMAXBRED.FEMPPOSSTARTDATE  ))");
        params.add("1");

        // 档案版本日期过滤
        sql.append(getDateFilterStr("HSAS_SALARYFILEHIS", endData, startDate, params));

        // 权限过滤
        sql.append(getPermFilterStr(userId,params));
        // 条件过滤
        if(SWCStringUtils.isNotEmpty(rulecontent)) {
            // The rule is a serialised FilterCondition. It is turned into a QFilter against the
            // hsas_salaryfilehisquery entity and then rendered into SQL by getFilterString, which
            // adds its own parameters.
            FilterCondition fc = (FilterCondition)SerializationUtils.fromJsonString(rulecontent, FilterCondition.class);
            QueryEntityType entityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_salaryfilehisquery");
            QFilter filter = PermCommonUtil.getQFilterFromFilterCondition(entityType, fc);
            String filterStr = getFilterString(filter, entityType,params);
            sql.append(" AND ").append(filterStr);
        }else {
            // Without a rule, only files with a non-null admin organisation other than 0 are
            // taken; the same 0 value is bound to both placeholders.
            sql.append(" AND ").append("((HSAS_SALARYFILEHIS.FADMINORGID IS NOT NULL AND HSAS_SALARYFILEHIS.FADMINORGID != ? ) AND HSAS_SALARYFILEHIS.FADMINORGID != ? )");
            params.add(0);
            params.add(0);
        }



        // Restricts entry history rows to the latest version (maximum FBRED) of each position
        // record within the period, so each position contributes one entry row.
        sql.append(" AND HSAS_EMPPOSORGRELENTRYHIS.FVID IN   ");
        sql.append(" (SELECT B.FVID  FROM T_HSAS_EMPPOSORGENTRYHIS B  INNER JOIN  (SELECT MAX( EMPENT1.FBRED) FEMPENTBRED , EMP1.FID  FEMPID ");
        sql.append("FROM  T_HSAS_SALARYFILEHIS SALARYFILE1  ");
        sql.append(" INNER JOIN T_HSAS_EMPPOSORGRELHIS EMP1 ");
        sql.append(" ON EMP1.FSALARYFILEID=SALARYFILE1.FID AND ");
        sql.append("EMP1.FPOSSTARTDATE <= ? AND (EMP1.FPOSENDDATE>= ? OR EMP1.FPOSENDDATE IS NULL) ");
        params.add(endData);
        params.add(startDate);
        sql.append(getDateFilterStr("EMP1",null,null,params));
        sql.append(" INNER JOIN T_HSAS_EMPPOSORGENTRYHIS EMPENT1 ");
        sql.append(" ON EMPENT1.FID=EMP1.FID ");
        sql.append(getDateFilterStr("empent1",endData,startDate,params));
        sql.append(" WHERE  SALARYFILE1.FPAYROLLGROUPID = ? ");
        params.add(payrollgroupId);
        sql.append(getDateFilterStr("SALARYFILE1",endData,startDate,params));
        sql.append("   GROUP BY EMP1.FID) A  ON A.FEMPID=B.FID AND A.FEMPENTBRED=B.FBRED )");

        return sql;
    }

    private static String getPayRollGroupFilterStr(Long payrollgroupId, List<Object> params) {

        StringBuilder payrollgroupFilterSb = new StringBuilder();
        // Produces " HSAS_SALARYFILEHIS.FPAYROLLGROUPID=? " and binds the group id.
        payrollgroupFilterSb.append(' ').append("HSAS_SALARYFILEHIS.FPAYROLLGROUPID").append('=').append(QUESTIONMARK).append(' ');
        params.add(payrollgroupId);
        return payrollgroupFilterSb.toString();
    }

    private static String getPermFilterStr(String userIdStr,List<Object> params) {
        if(SWCStringUtils.isEmpty(userIdStr)) {
            return "";
        }
        Long userId=Long.valueOf(userIdStr);
        // Super users skip the organisation, admin organisation and personnel-range filters
        // entirely.
        if(SuperUserCache.isSuperUser(userId)){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // 所属组织（业务组织-所属组织权限）
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "11","/UHMBBGZQ65X","hsas_caltablelist","13MFXPK6=4IK");
        // Each of the three permission scopes adds its own IN condition. An empty scope adds "and
        // 1 != 1", so the query then returns no rows.
        sb.append(getInFilterStr(permOrgResult.getHasPermOrgs(), "HSAS_SALARYFILEHIS.FORGID",params));
        // 所属管理组织（行政组织-所属组织权限）
        Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(userId,"/UHMBBGZQ65X","hsas_caltablelist","13MFXPK6=4IK",Boolean.TRUE);
        sb.append(getInFilterStr(adminOrgIds, "HSAS_SALARYFILEHIS.FADMINORGID",params));
        // 所属人员范围（人员范围-人员范围查看权限）
        Set<Long> empgrpIds = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(userId,"/UHMBBGZQ65X","hsas_caltablelist","13MFXPK6=4IK");
        sb.append(getInFilterStr(empgrpIds, "HSAS_SALARYFILEHIS.FEMPGROUPID",params));
        return sb.toString();
    }

    private static String getInFilterStr(Collection col, String fieldName,List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if(col!=null && col.size()>0){
            // Removes duplicate values before one placeholder per value is written; for [5, 5, 7]
            // the fragment ends as "in (?,?)" with params 5 and 7, assuming the utility drops
            // repeats as its name says.
            Object[] objs = QFilterUtil.getWithoutDuplicateInValues(col);
            String valuesStr = getInValues(objs,params);
            sb.append(AND).append(BLANK).append(fieldName).append(BLANK).append("in").append(BLANK).append('(').append(valuesStr).append(')');
        }else{
            // No permitted values means no rows, not an unrestricted query.
            sb.append("and 1 != 1 ");
        }
        return sb.toString();
    }

    /**
     * Builds the standard version and status conditions for one table alias. With both dates,
     * alias T yields " AND T.FBRED <= ? AND T.FBRLED > ? AND T.FDATASTATUS = ? AND T.FSTATUS = ?
     * AND T.FENABLE = ? ", binding endDate, startDate, "1", "C", "1" in that order. A null date
     * drops its condition and its parameter.
     */
    private static String getDateFilterStr(String tableCode, Date endData, Date startDate,List<Object> params){
        StringBuilder baseFilter = new StringBuilder().append(' ');
        if(endData!=null){
            baseFilter.append(AND).append(Character.valueOf(BLANK)).append(tableCode).append(".FBRED").append(BLANK).append("<=").append(BLANK).append('?').append(' ');
            params.add(endData);
        }
        if(startDate!=null){
            baseFilter.append(AND).append(BLANK).append(tableCode).append(".FBRLED").append(BLANK).append('>').append(BLANK).append('?').append(BLANK);
            params.add(startDate);
        }
        baseFilter.append(AND).append(BLANK).append(tableCode).append(".FDATASTATUS").append(BLANK).append('=').append(BLANK).append('?').append(BLANK);
        params.add("1");

        baseFilter.append(AND).append(BLANK).append(tableCode).append(".FSTATUS").append(BLANK).append('=').append(BLANK).append('?').append(BLANK);
        params.add("C");

        baseFilter.append(AND).append(BLANK).append(tableCode).append(".FENABLE").append(BLANK).append('=').append(BLANK).append('?').append(BLANK);
        params.add("1");

        return baseFilter.toString();

    }

    /**
     * Renders a QFilter tree into SQL with placeholders. The root condition is written first, then
     * each nested filter is joined recursively with AND or OR and wrapped in parentheses.
     */
    private static String getFilterString(QFilter filter, QueryEntityType type,List<Object> params){
        StringBuilder filterSb = new StringBuilder();
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        String cp = filter.getCP();
        String filedName = filter.getProperty();
        // Maps the entity property to a column; see getRealDbName.
        String realDbName=getRealDbName(filedName);

        String lcp = cp.toLowerCase();

        Object value = filter.getValue();

        // Columns ending in "id" are reference fields. A rule value such as a name is first
        // resolved to primary keys of the referenced entity, and the operator is then rewritten to
        // match.
        if(realDbName.endsWith("id")){
            if(SWCObjectUtils.isEmpty(value) || (filedName.endsWith(".id") && EMPTY.equals(value.toString()))){

                // An empty value, or the EMPTY marker on a ".id" field, is compared with the id 0.
                value = 0L;
            }else{
                String entityId = SWCBaseUtils.getEntityNameByFieldName(filedName,type);

                if(SWCStringUtils.isNotEmpty(entityId)){

                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
                    // Looks up ids in the referenced entity where its last property segment is in
                    // the rule value. For "adminorg.name" this queries "name in value".
                    DynamicObjectCollection query = serviceHelper.queryOriginalCollection("id", new QFilter[] {new QFilter(getLastField(filedName),"in",value)});

                    List<Long> pks = query.stream().map(o->o.getLong("id")).collect(Collectors.toList());

                    value = pks;

                    // Once values are ids, any non-list operator becomes a list operator. != , <>
                    // and "not like" become "not in", and every other operator becomes "in". For
                    // example, name like X resolving to [3, 9] becomes "...FADMINORGID IN (?,?)".
                    if((pks.size()>=1) && !SWCStringUtils.equalsIgnoreCase(lcp, "in")
                            && !SWCStringUtils.equalsIgnoreCase(lcp, "not in") ){
                        if(SWCStringUtils.equalsIgnoreCase("!=", lcp) || SWCStringUtils.equalsIgnoreCase("<>", lcp)
                                || SWCStringUtils.equalsIgnoreCase("not like", lcp)){
                            lcp="not in";
                        }else{
                            lcp="in";
                        }
                    }

                    // When nothing resolves, a constant comparison of 1 with "1" replaces the
                    // column. = , in and like become "1 != ?", which matches nothing; other
                    // operators become "1 = ?", which matches everything.
                    if(pks.size()<1){
                        realDbName="1";
                        value = "1";
                        if(SWCStringUtils.equalsIgnoreCase("=", lcp) || SWCStringUtils.equalsIgnoreCase("in", lcp)
                                || SWCStringUtils.equalsIgnoreCase("like", lcp)){
                            lcp="!=";
                        }else{
                            lcp="=";
                        }
                    }
                }else{
                    throw new KDBizException("error filter field");
                }
            }
        }


        // Runs after all rewrites, so both the column name and the final operator, including the
        // constant "1", are checked before they reach the SQL text.
        if(!DB_NAME_PATTERN.matcher(realDbName).matches() || !COMPARE_OPERATORS.contains(lcp)){
            throw new KDBizException("error filter field");
        }

       filterSb.append(realDbName.toUpperCase())
    		   .append(BLANK);

        filterSb
                .append(lcp.toUpperCase());


        // Null checks take no value and no parameter.
        if(lcp.equals("is null") || lcp.equals("is not null")){

        }else if(lcp.equals("in")  || lcp.equals("not in")){

            // List operators get one placeholder per distinct value.
            Object[] objs = QFilterUtil.getWithoutDuplicateInValues(value);

            String valuesStr = getInValues(objs,params);
            filterSb.append(" (").append(valuesStr).append(") ");
        }else{
            filterSb
                    .append(BLANK)
                    .append('?')
            		.append(BLANK);
            params.add(value);
        }

        // Each nest wraps everything built so far. With root A and nests (AND B) and (OR C) the
        // result is "((A AND B) OR C)", and the parameters of B and C are added after those of A.
        for (QFilter.QFilterNest nest : nests) {
            filterSb.insert(0, '(');
            filterSb.append(BLANK);
            if (nest.isAnd()){

            	filterSb.append(AND);
            }else {
            	filterSb.append("OR");
            }

            filterSb.append(BLANK).append(getFilterString(nest.getFilter(), type,params));
            filterSb.append(')');
        }
        return filterSb.toString();
    }

    /**
     * Turns a property path into a column reference. "adminorg.id" or "adminorg.name" becomes
     * "hsas_salaryfilehis.fadminorgid". "status" becomes "hsas_salaryfilehis.fstatus". "x.status"
     * keeps its prefix and becomes "x.fstatus".
     */
    private static String getRealDbName(String filedName) {
        String realDbName;
        if(filedName.endsWith(".id") || filedName.endsWith(".name")){
			String[] splits = filedName.split("\\.");

			// The prefix is cut at the first occurrence of the second-to-last segment; only a
			// top-level reference (index 0) gets the salary file alias added.
			int changeIndexStart = filedName.indexOf(splits[splits.length-2]);

			StringBuilder sb = new StringBuilder(filedName.substring(0,changeIndexStart));
			if(changeIndexStart==0){
				sb.append("hsas_salaryfilehis.");
			}
			realDbName = sb.append('f').append(splits[splits.length-2]).append("id").toString();
		}else{
			String[] splits = filedName.split("\\.");

			int changeIndexStart = filedName.indexOf(splits[splits.length-1]);

			StringBuilder sb = new StringBuilder(filedName.substring(0,changeIndexStart));
			// A path without a dot gets the salary file alias.
			if(!filedName.contains(".")){
				sb.append("hsas_salaryfilehis.");
			}
			realDbName = sb.append('f').append(splits[splits.length-1]).toString();
		}
		return realDbName;
    }


    /**
     * Writes one "?" per value and adds each value to params in the same order, so [5, 7] gives
     * "?,?". An empty array gives "" and null gives "".
     */
    private static String getInValues(Object[] objs,List<Object> params) {
        if (objs == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        int length = objs.length;
        for (int i = 0; i < length; i++) {
            buffer.append(QUESTIONMARK);
            params.add(objs[i]);
            buffer.append(',');
        }
        // Removes the trailing comma left by the loop.
        if (buffer.length() > 0) {
            return buffer.substring(0, buffer.length() - 1);
        }
        return buffer.toString();
    }

    /**
     * 根据规则查询人员的各个ID
     *
     * @param ruleContent
     * @return
     */
    public static  Map<String, List<Long>> getHisIdMap(String ruleContent,Long payrollgroupId,Date startDate,Date endDate) {
        // Same query as addPersonByRuleId but selects the version ids of the file, position and
        // entry rows, and applies the permissions of the user in the current request context.
        List<Object> params = new ArrayList<>(10);
        String queryFields = " HSAS_SALARYFILEHIS.FVID FILEVID,HSAS_EMPPOSORGRELHIS.FVID EMPVID,HSAS_EMPPOSORGRELENTRYHIS.FVID EMPENTVID ";
        // No task is involved here, so files already in a task are not excluded and nothing is
        // deleted.
        String sql = getQueryFileSql(endDate, startDate, params, payrollgroupId, ruleContent, queryFields, RequestContext.get().getUserId()).toString();

        Map<String, List<Long>> hisIdMap = SWCDbUtil.query(new DBRoute("swc"), sql, params.toArray(), rs -> {
            logger.info("预览添加人员sql处理dataset开始时间:" + System.currentTimeMillis());
            List<Long> fileVids = new ArrayList<>(10);
            List<Long> empVids = new ArrayList<>(10);
            List<Long> empentVids = new ArrayList<>(10);
            Set<Long> fileSet=new HashSet<>(16);
            while (rs.next()) {
                long filevid = rs.getLong("filevid");

                // Keeps only the first row for each file version id. The three lists stay
                // index-aligned, so position i in "emp" and "empent" belongs to file i.
                if(!fileSet.add(filevid)){
                	continue;
                }

                fileVids.add(filevid);
                empVids.add(rs.getLong("empvid"));
                empentVids.add(rs.getLong("empentvid"));
            }
            logger.info("预览添加人员sql处理dataset结束时间时间:" + System.currentTimeMillis());
            Map<String, List<Long>> resultMap = new HashMap<>(16);
            resultMap.put("file", fileVids);
            resultMap.put("emp", empVids);
            resultMap.put("empent", empentVids);
            return resultMap;
        });

        return hisIdMap;
    }

    /**
     * Returns the text after the last dot: "adminorg.name" gives "name". Input without a dot, or
     * empty input, is returned unchanged.
     */
    private static String getLastField(String fields) {
        if(SWCStringUtils.isEmpty(fields)) {
            return fields;
        }
        int i = fields.lastIndexOf('.');
        if(i<0) {
            return fields;
        }else {
            return fields.substring(i+1);
        }
    }

}
