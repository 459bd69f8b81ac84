/*
 * Static helpers for allocation result bills ("hsas_allotbill"). Some pull id or bill-number lists
 * out of loaded objects. Others query bills, or read and reset their financing status through
 * SWCDataServiceHelper, building a new helper on each call. Raw SQL on the "fa" route joins the
 * tracker table T_AI_DAPTRACKER with T_GL_VOUCHER to map bills to vouchers and to voucher status.
 * The rest sorts a map by value and removes one user's entries from app caches. No state is held
 * between calls.
 */
package kd.swc.hsas.business.costallot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 分摊结果助手类
 */
public class AllotBillHelper {

    /**
     * 根据数组取出ID list集合
     *
     * @param dataEntities
     * @return List<String>
     */
    public static List<String> getPkIds(DynamicObject[] dataEntities) {
        // The list is sized to the array, keeps array order and keeps duplicates; an empty array
        // gives an empty list.
        List<String> pkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pkIds.add(dataEntity.getString("id"));
        }
        return pkIds;
    }

    /**
     * Reads "id" with getString exactly as getPkIds does, so the returned list holds strings.
     */
    public static List<String> getPkIdByLongArr(DynamicObject[] dataEntities){
        List<String> pkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pkIds.add(dataEntity.getString("id"));
        }
        return pkIds;
    }

    /**
     * 根据数组取出编号list集合
     *
     * @param dataEntities
     * @return List<String>
     */
    public static List<String> getBillNo(DynamicObject[] dataEntities) {
        List<String> pkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Same walk as getPkIds, but collects the "billno" property in array order.
            pkIds.add(dataEntity.getString("billno"));
        }
        return pkIds;
    }

    /**
     * 根据数组取出ID list集合
     *
     * @param dataEntities
     * @return List<Long>
     */
    public static List<Long> getPkIdList(DynamicObject[] dataEntities) {
        List<Long> pkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // getLong returns each id as a Long, unlike the string lists above.
            pkIds.add(dataEntity.getLong("id"));
        }
        return pkIds;
    }

    /**
     * 根据单据编号查单据实体
     *
     * @param billNo
     * @return
     */
    public static DynamicObject getAllotBillByBillNo(String billNo) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotbill");
        QFilter qFilter = new QFilter("billno", QCP.equals, billNo);
        // Selects only the "allotbill" property of the bill whose billno matches.
        DynamicObject allotBill = serviceHelper.queryOne("allotbill", new QFilter[]{qFilter});
        return allotBill;
    }

    /**
     * 根据pkId集合批量查询分摊结果
     *
     * @param idList
     * @return DynamicObject[]
     */
    public static DynamicObject[] getBillListByPkIds(List<String> idList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotbill");
        QFilter qFilter = new QFilter("id", QCP.in, idList);
        // Only the "caltablecurrency" and "calamount" properties are selected for the matching
        // ids.
        DynamicObject[] allotBillArr = serviceHelper.query("caltablecurrency,calamount", new QFilter[]{qFilter});
        return allotBillArr;
    }

    /**
     * 批量查询分摊结果
     *
     * @param pkIdList
     * @return
     */
    public static DynamicObject[] getBillListByPkIdList(List<String> pkIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotbill");
        // Turns the id list into an Object array and passes it to the helper's query overload that
        // takes that array directly.
        DynamicObject[] allotBillArr = serviceHelper.query((Object[]) pkIdList.stream().toArray(Object[]::new));
        return allotBillArr;
    }

    /**
     * 根据主键批量查融资状态
     *
     * @param pkIdList
     * @return Map<String, String>
     */
    public static Map<String, String> getAllotBillFinaccountStatusMap(List<String> pkIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotbill");
        DynamicObject[] allotBillArr = serviceHelper.query((Object[]) pkIdList.stream().toArray(Object[]::new));
        // The map is sized to the number of bills returned. Each bill's id maps to its
        // "financingStatus", and ids with no bill have no key.
        Map<String, String> finaccountStatusMap = new HashMap<>(allotBillArr.length);
        for (DynamicObject obj : allotBillArr) {
            finaccountStatusMap.put(obj.getString("id"), obj.getString("financingStatus"));
        }
        return finaccountStatusMap;
    }

    /**
     * 传入分摊结果单号列表，打开分摊明细界面
     *
     * @param billNoList
     */
    public static void showAllotDetailList(List<String> billNoList, IFormView view) {
        // An empty list returns before anything is opened, so no blank list tab appears.
        if (billNoList.isEmpty()) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_allotdetail");
        // The allocation detail list opens as a new main tab, not as a modal dialog.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 报表查询条件的参数化，传递自定义参数 key-value
        // 设置list模板过滤条件
        showParameter.setCustomParam("allotbillStatus", "allotbill");
        // The bill-number list and an "allotbillStatus" marker travel as custom parameters for the
        // opened list to read.
        showParameter.setCustomParam("allotBillNo", billNoList);
        view.showForm(showParameter);
    }

    /**
     * 查询分摊单对应的凭证数量
     *
     * @param fid
     * @return int
     */
    public static int queryVouncherCount(String fid) {
        StringBuilder sb = new StringBuilder();
        // COUNT(1) over a LEFT JOIN counts every tracker row for the source bill, including rows
        // whose voucher id has no match in T_GL_VOUCHER.
        sb.append("SELECT COUNT(1) COUNT");
        sb.append(" FROM T_AI_DAPTRACKER AI LEFT JOIN T_GL_VOUCHER GL ");
        sb.append(" ON AI.FVOUCHERID = GL.FID ");
        sb.append(" WHERE AI.FSOURCEBILLID=?");
        DataSet dataSet = DB.queryDataSet(AllotBillHelper.class.getName(), DBRoute.of("fa"),
                sb.toString(), new Object[]{fid});
        int count = 0;
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            // An aggregate query yields one row, so only the first row is read. count stays 0 if
            // nothing comes back.
            if (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                count = row.getInteger("count");
            }
        } catch (Exception e) {
            // Any read failure is rethrown as a KDException with the SQL error code, and the
            // finally block closes the DataSet on both paths.
            throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
        } finally {
            dataSet.close();
        }
        return count;
    }

    /**
     * 传入凭证的id,查分摊单的id
     *
     * @param voucherIds
     * @return List<String>
     */
    public static List<String> getAllotBillPkIdsByVoucherIds(List<Object> voucherIds) {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT FSOURCEBILLID AS ID FROM T_GL_VOUCHER ");
        sb.append(" WHERE FID IN (");
        // Adds one "?" placeholder and one bound parameter per voucher id, so the values never
        // enter the SQL text.
        List<Object> params = new ArrayList<>(voucherIds.size());
        Iterator<Object> fidIterator = voucherIds.iterator();
        while (fidIterator.hasNext()) {
            params.add(fidIterator.next());
            sb.append('?');
            sb.append(',');
        }
        // Drops the trailing comma. For ids [11, 12] the clause becomes "WHERE FID IN (?,?)".
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        DataSet dataSet = DB.queryDataSet(AllotBillHelper.class.getName(), DBRoute.of("fa"),
                sb.toString(), params.toArray());
        List<String> sourceBillIdList = new ArrayList<>();
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                // Reads FSOURCEBILLID through its alias. If several vouchers share a source bill,
                // that bill id appears more than once.
                sourceBillIdList.add(row.getString("id"));
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
        } finally {
            dataSet.close();
        }
        return sourceBillIdList;
    }

    /**
     * 传入AllotBillPkId 返回凭证ID与分摊单ID的映射
     *
     * @param allotBillPkIds
     * @return Map<String, String>
     */
    public static Map<String, String> getVouncherIdMap(List<String> allotBillPkIds) {
        // Null or empty input returns null, not an empty map, so callers must check for null.
        if (CollectionUtils.isEmpty(allotBillPkIds)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT FSOURCEBILLID FSID,FID AS ID FROM T_GL_VOUCHER ");
        sb.append(" WHERE FSOURCEBILLID IN (");
        List<Object> params = new ArrayList<>(allotBillPkIds.size());
        Iterator<String> fidIterator = allotBillPkIds.iterator();
        while (fidIterator.hasNext()) {
            String fid = fidIterator.next();
            params.add(fid);
            sb.append('?');
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        DataSet dataSet = DB.queryDataSet(AllotBillHelper.class.getName(), DBRoute.of("fa"),
                sb.toString(), params.toArray());
        Map<String, String> returnMap = new HashMap<>();
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                // Keyed by voucher id with the source bill id as value, so a bill with two
                // vouchers has two entries pointing back to it.
                returnMap.put(row.getString("id"), row.getString("FSID"));
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
        } finally {
            dataSet.close();
        }
        return returnMap;
    }

    /**
     * 获取分摊单与凭证状态的映射
     *
     * @param fids
     * @return Map<String, String>
     */
    public static Map<String, String> getVouncherStatus(List<String> fids) {
        // As in getVouncherIdMap, null or empty input yields null.
        if (CollectionUtils.isEmpty(fids)) {
            return null;
        }
        Map<String, String> returnMap = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        // The LEFT JOIN keeps tracker rows with no matching voucher; their status and ISPOST come
        // back null.
        sb.append(" SELECT AI.FSOURCEBILLID AS ID,GL.FBILLSTATUS AS VOUNCHERSTATUS,GL.FISPOST ISPOST");
        sb.append(" FROM T_ai_daptracker AI LEFT JOIN T_GL_VOUCHER GL");
        sb.append(" ON AI.FVOUCHERID = GL.FID");
        sb.append(" WHERE AI.FSOURCEBILLID IN (");
        List<Object> params = new ArrayList<>(fids.size());
        Iterator<String> fidIterator = fids.iterator();
        while (fidIterator.hasNext()) {
            String fid = fidIterator.next();
            params.add(fid);
            sb.append('?');
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        DataSet dataSet = DB.queryDataSet(AllotBillHelper.class.getName(), DBRoute.of("fa"),
                sb.toString(), params.toArray());
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                String isPost = row.getString("ISPOST");
                // 已过账的凭证状态记为E
                if ("1".equals(isPost)) {
                    returnMap.put(row.getString("id"), "E");
                    continue;
                }
                // If a bill has several tracker rows, each put replaces the previous one, so the
                // map keeps whichever row came last.
                returnMap.put(row.getString("id"), row.getString("VOUNCHERSTATUS"));
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
        } finally {
            dataSet.close();
        }
        return returnMap;
    }


    /**
     * 批量将分摊结果融资状态更新为未提交
     *
     * @param pkIds
     */
    public static void updateFinancingStatus(List<String> pkIds) {
        // Loads only financingStatus for the given ids, sets every bill to "A", then saves them
        // all in one update call.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotbill");
        QFilter qFilter = new QFilter("id", QCP.in, pkIds);
        DynamicObject[] allotBillObjs = serviceHelper.query("financingStatus", new QFilter[]{qFilter});
        for (DynamicObject obj : allotBillObjs) {
            obj.set("financingStatus", "A");
        }
        serviceHelper.update(allotBillObjs);
    }

    /**
     * Single-bill form of the reset. It loads one bill by id, sets "financingstatus" to "A" and
     * saves it with updateOne.
     */
    public static void updateFinancingStatus(String pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotbill");
        QFilter qFilter = new QFilter("id", QCP.equals, pkId);
        DynamicObject allotBillObj = serviceHelper.queryOne("financingstatus", new QFilter[]{qFilter});
        allotBillObj.set("financingstatus", "A");
        serviceHelper.updateOne(allotBillObj);
    }

    /**
     * 获取未提交融资的ID集合
     *
     * @param selectedPkList
     * @return List<String>
     */
    public static List<String> getUnSubmitFinancePkIds(List<String> selectedPkList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotbill");
        QFilter qFilter = new QFilter("id", QCP.in, selectedPkList);
        DynamicObject[] allotBillObjs = serviceHelper.query("financingStatus", new QFilter[]{qFilter});
        List<String> unSubmitFinancePkIdList = new ArrayList<>();
        for (DynamicObject obj : allotBillObjs) {
            // Only bills whose status is "A" are kept. Ids that match no bill are left out, and
            // order follows the query result.
            if ("A".equals(obj.getString("financingStatus"))) {
                unSubmitFinancePkIdList.add(obj.getString("id"));
            }
        }
        return unSubmitFinancePkIdList;
    }

    public static String getsalaryitemNameById(BigDecimal salaryitemId) {

        // Looks up the "name" of the salary item record in "hsbs_salaryitem" whose id matches.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter qFilter = new QFilter("id", QCP.equals, salaryitemId);
        DynamicObject salaryitemObj = serviceHelper.queryOne("name", new QFilter[]{qFilter});
        return salaryitemObj.getString("name");
    }

    /**
     * 将Map按照BigDecimal的value倒序排列
     *
     * @param originalMap
     * @return Map<String, BigDecimal>
     */
    public static Map<String, BigDecimal> sortMapByValue(Map<String, BigDecimal> originalMap) {
        // A null map is returned as null. An empty map gives an empty LinkedHashMap.
        if (originalMap == null) {
            return null;
        }
        Map<String, BigDecimal> sortedLinkedMap = new LinkedHashMap<>();
        // Entries are sorted by value in descending order and inserted into a LinkedHashMap, which
        // keeps that order on iteration. For {a=1, b=3, c=2} the result iterates b=3, c=2, a=1.
        originalMap.entrySet().stream().sorted(Map.Entry.<String, BigDecimal>comparingByValue().reversed())
                .forEach(map -> {
                    BigDecimal decimal = sortedLinkedMap.put(map.getKey(), map.getValue());
                });
        return sortedLinkedMap;
    }


    /**
     * 根据当前用户，清理缓存中的单表汇总信息
     *
     * @param userId
     */
    public static void clearSummaryCache(String userId) {
        // Summary data and unqualified-info data sit in two separate caches, each keyed by user
        // id. The user's entry is removed from both.
        ISWCAppCache allotCreateBillCache = SWCAppCache.get("createallotbill_summarizing_appcache");
        ISWCAppCache allotUnqualifiedInfoCache = SWCAppCache.get("createallotbill_unqualified_appcache");

        allotCreateBillCache.remove(userId);
        allotUnqualifiedInfoCache.remove(userId);
    }

    /**
     * 清除用户在分摊明细锁定分摊结果缓存
     *
     * @param userId
     */
    @SuppressWarnings("unchecked")
    public static void clearLockedCache(String userId) {
        // This cache stores, under its own name as key, one map from user key to a set of Long
        // ids.
        ISWCAppCache appCache = SWCAppCache.get("createallotbill_lock_appcache");
        LinkedHashMap<String, Set<Long>> lockedAllotDetailObj =
                (LinkedHashMap<String, Set<Long>>) appCache.get("createallotbill_lock_appcache",
                        LinkedHashMap.class);

        // Removing through the iterator lets entries be deleted mid-loop without
        // ConcurrentModificationException. A null or empty map is skipped.
        if (lockedAllotDetailObj != null && !lockedAllotDetailObj.isEmpty()) {
            Iterator<Map.Entry<String, Set<Long>>> iterator = lockedAllotDetailObj.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Set<Long>> entry = iterator.next();
                String entryKey = entry.getKey();
                if (entryKey.equals(userId)) {
                    iterator.remove();
                }
            }
        }
        // Writes the map back under the same key, so the cache holds the version without this
        // user's entry.
        appCache.put("createallotbill_lock_appcache", lockedAllotDetailObj);
    }
}
