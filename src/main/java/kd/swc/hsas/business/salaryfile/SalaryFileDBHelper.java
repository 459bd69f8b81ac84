/*
 * Collects ids of records linked to salary files and checks whether a salary file with given key
 * attributes already exists. The class is a singleton reached through getInstance. The two query
 * methods left-join the salary file table to its related tables through SQL, walk every row in a
 * result set handler, and gather non-null ids per entity key through shared private helpers. Those
 * helpers log an SQL error and skip that one column. The validation pair does not use SQL; it
 * filters the salary file entity through the data service helper.
 */
package kd.swc.hsas.business.salaryfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 算薪档案数据库操作工具类
 */
public class SalaryFileDBHelper {

	private SalaryFileDBHelper() {
	}

	/**
	 * Holder class: the JVM loads it and builds the single instance only on the first getInstance
	 * call, and class initialisation makes that creation happen once even under concurrent calls.
	 */
	private static class load {
		private static SalaryFileDBHelper SALARY_FILE_DB = new SalaryFileDBHelper();
	}

	public static final SalaryFileDBHelper getInstance() {
		return load.SALARY_FILE_DB;
	}

	private static final Log LOG = LogFactory.getLog(SalaryFileDBHelper.class);

	/**
	 * 通过算薪档案id查询出与算薪档案相关的数据信息
	 * 
	 * @param salaryFileIds
	 *            算薪档案id的集合
	 * @return 返回与算薪档案相关的数据id，<br>
	 *         均以map集合保存，以单据标识为key，id的集合为value
	 */
	public Map<String, List<Long>> queryRelatedSalaryFileDataBySalaryFileIds(List<Long> salaryFileIds) {

		// This empty map is replaced by the map the result set handler returns.
		Map<String, List<Long>> datas = new HashMap<>();

		final StringBuilder sql = new StringBuilder();
		// Because every related table is left-joined, an id column is null when its table has no
		// row. A file with several rows in two tables yields every pairing, so 2 cost allot rows
		// and 3 pay setting rows give 6 rows, and each cost allot id is added 3 times to its list.
		sql.append("SELECT");// 算薪
		sql.append(" SALARYFILE.FID salaryfileid, COSTALLOT.FID costallotid, PAYSETTING.FID paysettingid, SALARYSTRU.FID salarystruid, REGULARITEM.FID");// 核算信息、发放设置、薪资结构
		sql.append("  regularitemid, EMPPOSORGREL.FID empposorgrelid, EMPPOSORGRELENTRY.FENTRYID empposorgrelentid");// 定调薪
		sql.append(" FROM T_HSAS_SALARYFILE SALARYFILE");
		sql.append(" LEFT JOIN T_HSAS_COSTALLOT COSTALLOT ON COSTALLOT.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" LEFT JOIN T_HSAS_PAYSETTING PAYSETTING ON PAYSETTING.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" LEFT JOIN T_HSAS_SALARYSTRU SALARYSTRU ON SALARYSTRU.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" LEFT JOIN T_HSAS_REGULARITEM REGULARITEM ON REGULARITEM.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" LEFT JOIN T_HSAS_EMPPOSORGREL EMPPOSORGREL ON EMPPOSORGREL.FPERSONID = SALARYFILE.FPERSONID AND EMPPOSORGREL.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" LEFT JOIN T_HSAS_EMPPOSORGENTRY EMPPOSORGRELENTRY ON EMPPOSORGRELENTRY.FID = EMPPOSORGREL.FID");
		sql.append(" WHERE SALARYFILE.FID IN (?");

		// Emits one placeholder per id: the first "?" comes from the WHERE clause, and the loop
		// adds size minus one more. For example, 3 ids give "IN (?, ?, ?)".
		final int size = salaryFileIds.size();
		for (int i = 1; i < size; i++) {
			sql.append(", ?");
		}
		sql.append(" )");

		// Parameters are copied in list order so each id binds to the matching placeholder.
		List<Object> paramList = new ArrayList<>(10);
		for (Object salaryFileId : salaryFileIds) {
			paramList.add(salaryFileId);
		}
		Object[] params = paramList.stream().toArray(Object[]::new);

		datas = SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql.toString(), params, new ResultSetHandler<Map<String, List<Long>>>() {

			public Map<String, List<Long>> handle(ResultSet rs) throws Exception {
				Map<String, List<Long>> datas = new HashMap<>();
				List<Long> costAllotIds = new ArrayList<>(10), paySettingIds = new ArrayList<>(10), salaryStruIds = new ArrayList<>(10), regularItemIds = new ArrayList<>(10), empPosOrgRelIds = new ArrayList<>(10), empPosOrgRelEntIds = new ArrayList<>(10);
				while (rs.next()) {
					addInputPkIdList(costAllotIds, "costallotid", rs);
					addInputPkIdList(paySettingIds, "paysettingid", rs);
					addInputPkIdList(salaryStruIds, "salarystruid", rs);
					addInputPkIdList(regularItemIds, "regularitemid", rs);
					addInputPkIdList(empPosOrgRelIds, "empposorgrelid", rs);
					addInputPkIdList(empPosOrgRelEntIds, "empposorgrelentid", rs);
				}

				// The salary file entry is the caller's own list object, unchanged. It lists every
				// requested id whether or not a row matched, and later changes to that list show
				// through the returned map.
				inputIntoDatasMap("hsas_salaryfile", datas, salaryFileIds);
				inputIntoDatasMap("hsas_costallot", datas, costAllotIds);
				inputIntoDatasMap("hsas_paysetting", datas, paySettingIds);
				inputIntoDatasMap("hsas_salarystru", datas, salaryStruIds);
				inputIntoDatasMap("hsas_regularitem", datas, regularItemIds);
				inputIntoDatasMap("hsas_empposorgrel", datas, empPosOrgRelIds);
				inputIntoDatasMap("hsas_empposorgrelentry", datas, empPosOrgRelEntIds);

				return datas;
			}

		});

		return datas;
	}

	/**
	 * 通过算薪档案id查询出所有与算薪档案相关的数据信息
	 * 
	 * @param salaryFileId
	 *            算薪档案id
	 * @return 返回与算薪档案相关的数据id，<br>
	 *         均以map集合保存，以单据标识为key，id为value
	 */
	public Map<String, Long> queryAllSalaryFileRelatedPkId(Object salaryFileId) {
		// Returns one id per related entity for a single salary file. This query also joins the
		// employee group table, which the list version does not. When joins produce several rows,
		// the map keeps the value from the last row read.
		final StringBuilder sql = new StringBuilder();
		sql.append("SELECT");// 算薪
		sql.append(" EMPGROUP.FID empgroupid, REGULARITEM.FID regularitemid, SALARYSTRU.FID salarytruid");// 人员分组,定调薪,薪资结构
		sql.append(" , PAYSETTING.FID paysettingid, COSTALLOT.FID costallotid");// 发放设置,核算信息
		sql.append(" FROM T_HSAS_SALARYFILE SALARYFILE");
		sql.append(" LEFT JOIN T_HSAS_ORGNEMPGROUP EMPGROUP ON EMPGROUP.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" LEFT JOIN T_HSAS_REGULARITEM REGULARITEM ON REGULARITEM.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" LEFT JOIN T_HSAS_SALARYSTRU SALARYSTRU ON SALARYSTRU.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" LEFT JOIN T_HSAS_PAYSETTING PAYSETTING ON PAYSETTING.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" LEFT JOIN T_HSAS_COSTALLOT COSTALLOT ON COSTALLOT.FSALARYFILEID = SALARYFILE.FID");
		sql.append(" WHERE SALARYFILE.FID = ?");

		return SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql.toString(), new Object[] { salaryFileId }, new ResultSetHandler<Map<String, Long>>() {
			public Map<String, Long> handle(ResultSet rs) throws Exception {
				Map<String, Long> result = new HashMap<>();
				while (rs.next()) {
					putValueIfNotEmpty(result, rs, "empgroupid", "hsas_orgnempgroup");
					putValueIfNotEmpty(result, rs, "regularitemid", "hsas_regularitem");
					// The column alias "salarytruid" must match the alias in the SELECT above, or
					// no salary structure id is ever found.
					putValueIfNotEmpty(result, rs, "salarytruid", "hsas_salarystru");
					putValueIfNotEmpty(result, rs, "paysettingid", "hsas_paysetting");
					putValueIfNotEmpty(result, rs, "costallotid", "hsas_costallot");
				}
				return result;
			}
		});
	}

	/**
	 * 非空的放入map <br>
	 * 值放在key为单据标识的map
	 * 
	 * @param result
	 *            结果Map
	 * @param rs
	 *            结果集
	 * @param fieldKey
	 *            结果集的属性
	 * @param mapKey
	 *            要赋值给map中key值
	 */
	private void putValueIfNotEmpty(Map<String, Long> result, ResultSet rs, String fieldKey, String mapKey) {
		try {
			// getLong returns 0 for an SQL NULL, so this check is what keeps a missing related
			// record from being stored as id 0.
			if (null != rs.getObject(fieldKey)) {
				result.put(mapKey, rs.getLong(fieldKey));
			}
		} catch (SQLException e) {
			// The error is only logged; the other columns of the same row are still read.
			LOG.error(e);
		}
	}

	private void addInputPkIdList(List<Long> pkIds, String dbFieldId, ResultSet rs) {
		try {
			if (null != rs.getObject(dbFieldId)) {
				// 添加id到对应标识的集合中
				pkIds.add(rs.getLong(dbFieldId));
			}
		} catch (SQLException e) {
			LOG.error(e);
		}
	}

	/**
	 * 放入数据中，以单据标识为key，集合为value
	 * 
	 * @param entityId
	 *            单据标识
	 * @param datas
	 *            数据中心
	 * @param pkIds
	 *            所需记录id的集合
	 */
	private void inputIntoDatasMap(String entityId, Map<String, List<Long>> datas, List<Long> pkIds) {
		// Entities with no ids get no key at all, so callers must treat a missing key as having no
		// related records.
		if (!pkIds.isEmpty()) {
			datas.put(entityId, pkIds);
		}
	}

	/**
	 * 唯一性字段校验
	 */
	public boolean uniqueFieldValidation(String personId, String orgId, String payRollGroupId, String payRollRegionId, String empType) {
		// Passes a null empId. For empType "B" this always yields false, because that branch only
		// returns true when empId is non-null.
		return uniqueFieldValidation(personId, orgId, payRollGroupId, payRollRegionId, empType, null);
	}

	/**
	 * Files with status "E" are excluded. The pay roll region filter compares the field itself
	 * rather than its ".id", unlike the person, org and pay roll group filters.
	 */
	public boolean uniqueFieldValidation(String personId, String orgId, String payRollGroupId, String payRollRegionId, String empType, String empId) {
		SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		QFilter personFilter = new QFilter("person.id", "=", personId);
		QFilter orgFilter = new QFilter("org.id", "=", orgId);
		QFilter payRollGroupFilter = new QFilter("payrollgroup.id", "=", payRollGroupId);
		QFilter notAbandonFilter = new QFilter("status", "!=", "E");
		QFilter payRollRegionFilter = new QFilter("payrollregion", "=", payRollRegionId);
		QFilter empTypeFilter = new QFilter("emptype", "=", empType);
		// For empType "B", only the employment position field is loaded. The result is true only
		// when a matching file's employment position id equals empId; for example, empId "1001"
		// matches a row whose id is 1001. A non-numeric empId makes Long.parseLong throw
		// NumberFormatException.
		if ("B".equals(empType)) {
            // 兼职：按任职经历比对
            DynamicObject[] dynamicObjects = salaryFileDataServiceHelper.query(
                    "empposinfo.empposinfo", new QFilter[]{personFilter, orgFilter, payRollGroupFilter, notAbandonFilter, payRollRegionFilter, empTypeFilter});
            if (null == dynamicObjects) {
                return false;
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (empId != null && dynamicObject.getLong("empposinfo.empposinfo.id") == Long.parseLong(empId)) {
                    return true;
                }
            }
           return false;
        } else {
            // For any other employee type, the result is true as soon as one file matches all six
            // filters, and empId is ignored.
            DynamicObject[] dynamicObjects = salaryFileDataServiceHelper.query(new QFilter[]{personFilter, orgFilter, payRollGroupFilter, notAbandonFilter, payRollRegionFilter, empTypeFilter});
            return null != dynamicObjects && dynamicObjects.length > 0;
        }
	}
}
