/*
 * Reads payroll approval bills and their calculation-detail entries, turns submit, unsubmit and
 * delete operation results into user notifications, and builds a default bill name from a
 * calculation task. The lookup methods either run direct SQL over the bill header and entry tables
 * or query the "hsas_approvebill" entity through a fresh SWCDataServiceHelper, returning maps
 * whose Integer values are only presence markers. The three result methods share one flow: filter
 * error messages, compare bill count with getSuccessSize, then choose a single notification or
 * hand the remaining errors to showOperationResult. No mutable state is kept between calls; the
 * logger is the only field.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * Stateless helper: every method builds its own query objects, so one instance can be reused
 * across calls in any order.
 */
public class HSASCalApproveBillHelper {
	
	private static final Log logger = LogFactory.getLog(HSASCalApproveBillHelper.class);
	
    /**
     * Maps each calculation-detail id to the id of the approval bill that holds it, for a single
     * calculation task.
     */
    public Map<Long, Long> getApproveBillIdMap(Long calTaskId) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(" SELECT T1.FID CALAPPROVEID,T1.FCALTASKID CALTASKID,T2.FCALTABLEID CALTABLEID").append(
                SWCConstants.NEW_LINE);
        querySql.append(" FROM T_HSAS_APPROVEBILL T1 ").append(SWCConstants.NEW_LINE);
        // The LEFT JOIN keeps bills that have no entry rows; the single '?' placeholder is bound
        // to calTaskId in the query call below.
        querySql.append(" LEFT JOIN T_HSAS_APPROVEBILLENT T2 ON T1.FID = T2.FID WHERE T1.FCALTASKID = ").append('?');
        ResultSetHandler<Map<Long, Long>> handler = rs -> {
            Map<Long, Long> map = new HashMap<>(16);
            while (rs.next()) {
                long calApproveID = rs.getLong("CALAPPROVEID");
                long calTableId = rs.getLong("CALTABLEID");
                // Keyed by detail id, so if the same detail id appears on two rows, the row read
                // last decides the bill id kept.
                map.put(calTableId, calApproveID);
            }
            return map;
        };
        return SWCDbUtil.query(SWCConstants.SWC_ROUETE, querySql.toString(), new Object[] { calTaskId }, handler);
    }

    /**
     * 获取 已在审批单中存在的核算明细id数组
     *
     * @param calTaskIdList 核算任务id
     * @param approveStatus 审批状态
     * @return map，key->核算id caltableId
     */
    public Map<Long, Integer> getMatchCalTableIds(List<Long> calTaskIdList, String approveStatus) {
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        String approveBillFields = "id,calentryentity,caltableid";
        // Both conditions must hold: the bill's task is in calTaskIdList and its approval status
        // equals approveStatus exactly.
        QFilter filter = new QFilter("caltask.id", "in", calTaskIdList);
        filter.and("approvestatus", "=",approveStatus);
        DynamicObject[] calTableList = approveHelper.query(approveBillFields, new QFilter[] {filter});
        Map<Long,Integer> calTableMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : calTableList) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                Long caltableId = calEntryEntityDy.getLong("caltableid");
                // The value 1 is only a marker; callers use the map as a set, and a detail listed
                // on several bills is stored once.
                calTableMap.put(caltableId,1);
            }
        }
        return calTableMap;
    }

    /**
     * 获取审批单中的核算明细及其关联明细
     *
     * @param approveBillIdList  审批单id集合
     * @param calHelper 明细serviceHelper查询
     * @return 核算明细对象数组（id,calstate）
     */
    public DynamicObject[] getNeedUpdateCalTableList(List<Long> approveBillIdList, SWCDataServiceHelper calHelper) {
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        String approveBillFields = "id,calentryentity,caltableid";
        // Loads the listed bills with their entry collection, from which every detail id is
        // gathered in entry order, duplicates kept.
        DynamicObject[] calTableList = approveHelper.query(approveBillFields, new QFilter[] {new QFilter("id", "in", approveBillIdList)});
        List<Long> calTableIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : calTableList) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                Long caltableId = calEntryEntityDy.getLong("caltableid");
                calTableIdList.add(caltableId);
            }
        }
        //查询出关联的核算明细id
        List<Long> calTableIdRelationList = HandleProrationHelper.getCaltableRelationData(calTableIdList);
        // Queries whatever entity calHelper is bound to and loads only id and calstate, enough for
        // a caller to inspect or change the state.
        return   calHelper.query("id,calstate", new QFilter[] { new QFilter("id", "in", calTableIdRelationList) });
    }

    /**
     * 获取审批状态为E的审批单中的核算明细id，审核状态为1的明细同时放入unAuditCalTableMap
     *
     * @param calTaskIdList 核算任务id
     * @param unAuditCalTableMap 收集审核状态为1的核算明细id
     * @return map，key->核算明细id
     */
    public Map<Long, Integer> getNotPassCalTableIds(List<Long> calTaskIdList, Map<Long, Integer> unAuditCalTableMap) {
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        String approveBillFields = "id,calentryentity,caltableid,auditstatus";
        QFilter filter = new QFilter("caltask.id", "in", calTaskIdList);
        // The status is fixed to "E" here, unlike getMatchCalTableIds, which takes it as a
        // parameter.
        filter.and("approvestatus", "=","E");
        DynamicObject[] calTableList = approveHelper.query(approveBillFields, new QFilter[] {filter});
        Map<Long,Integer> calTableMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : calTableList) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("calentryentity");
            for (DynamicObject calEntryEntityDy : dynamicObjectCollection) {
                String auditstatus = calEntryEntityDy.getString("auditstatus");
                Long caltableId = calEntryEntityDy.getLong("caltableid");
                // Writes into the caller's map as a side effect; only entries whose audit status
                // is exactly "1" go there, while every entry still lands in the returned map.
                if("1".equals(auditstatus)){
                    unAuditCalTableMap.put(caltableId,1);
                }
                calTableMap.put(caltableId,1);
            }
        }
        return calTableMap;
    }

    /**
     * 显示提交单据结果
     *
     * @param operationResult 操作结果对象
     * @param view 表单视图
     */
    public void showSubmitBillResult(OperationResult operationResult, IFormView view) {
        // 存在错误信息
        if (!operationResult.isSuccess() || !operationResult.getAllErrorInfo().isEmpty()) {
            // Validation messages are read together with errors, so a failed validation is
            // classified the same way as a failed operation.
            List<IOperateInfo> errorList = operationResult.getAllErrorOrValidateInfo();
            List<IOperateInfo> errorResultList = new ArrayList<>();
            List<String> failList = new ArrayList<>(10);
            if (!errorList.isEmpty()) {
                for (IOperateInfo errorInfo : errorList) {
                    String errMessage = errorInfo.getMessage();
                    // The first message containing the localized permission text ends the method
                    // with a generic no-permission notice, and all other messages are ignored.
                    if (errMessage.indexOf(ResManager.loadKDString("功能权限", "HSASCalApproveBillHelper_1", "swc-hsas-business", new Object[0])) != -1) {
                        view.showErrorNotification(
                            ResManager.loadKDString("没有操作权限！", "HSASCalApproveBillHelper_2", "swc-hsas-business", new Object[0]));
                        return;
                    }
                    // Messages carrying the localized "only draft data can be submitted" text are
                    // dropped from both lists; they are covered by the generic status message
                    // chosen further down.
                    if (errMessage.indexOf(ResManager.loadKDString("只有暂存的数据才允许提交", "HSASCalApproveBillHelper_3", "swc-hsas-business", new Object[0])) == -1) {
                        // Messages tagged "specialremark" go only to errorResultList, for the
                        // result form, so failList counts just the plain messages.
                        if (errMessage.indexOf("specialremark") == -1) {
                            failList.add(errMessage);
                        }
                        errorResultList.add(errorInfo);
                    }
                }
            }

            int total = operationResult.getBillCount();
            int succeed = getSuccessSize(operationResult);
            // succeed comes from getSuccessSize rather than the raw success-id count; with 3 bills
            // and 2 summarized successes, fail is 1.
            int fail = total - succeed;
            // One bill with exactly one plain message shows that message as it is instead of
            // opening the result form.
            if (total == 1 && failList.size() == 1) {
                // 只有一张单据时，直接提示错误
                String errorMessage = failList.get(0);
                view.showErrorNotification(errorMessage);
                return;
            }

            // Every bill failed, yet only filtered or tagged messages remain, so one generic
            // status message stands in for them.
            if (total == fail && failList.isEmpty()) {
                String simpleErrorMessage = ResManager.loadKDString("只可对审批状态为暂存或待重新提交的审批单操作提交", "HSASCalApproveBillHelper_4",
                    "swc-hsas-business", new Object[0]);
                view.showErrorNotification(simpleErrorMessage);
                return;
            }

            // Error info can exist even though every bill counted as successful; in that case only
            // success is reported.
            if (fail == 0) {
                String successMessage = ResManager.loadKDString("提交成功", "HSASCalApproveBillHelper_22", "swc-hsas-business", new Object[0]);
                view.showSuccessNotification(successMessage);
                return;
            }

            String format = ResManager.loadKDString("共%d张审批单，%d张提交成功，%d张失败，只可对审批状态为暂存或待重新提交的审批单操作提交",
                "HSASCalApproveBillHelper_5", "swc-hsas-business", new Object[0]);
            // The three %d slots are filled in order with total, succeeded and failed counts, e.g.
            // 5, 3, 2.
            String title = String.format(format, total, succeed, fail);
            String operateName = ResManager.loadKDString("提交", "HSASCalApproveBillHelper_6", "swc-hsas-business", new Object[0]);
            // The mixed case opens a result form listing errorResultList, including the tagged
            // messages that failList left out.
            showOperationResult(title, operateName, errorResultList, view);
        } else {
            String successMessage = ResManager.loadKDString("提交成功", "HSASCalApproveBillHelper_22", "swc-hsas-business", new Object[0]);
            view.showSuccessNotification(successMessage);
        }
    }

    /**
     * Counts successes by converting each success primary key through its string form to a long,
     * so a non-numeric key throws NumberFormatException.
     */
    public int getSuccessSize(OperationResult operationResult) {
        List<Object> successPkIdsObj = operationResult.getSuccessPkIds();
        List<Long> successList = new ArrayList<>(10);
        for (Object idObj : successPkIdsObj) {
            long id = Long.parseLong(String.valueOf(idObj));
            successList.add(id);
        }
        // The count is the size of the list HandleProrationHelper returns for these ids, which can
        // differ from the number of raw success ids.
        List<Long> sumSuccessPkIds = HandleProrationHelper.getSummaryCaltableIdList(successList);
        return sumSuccessPkIds.size();
    }

    /**
     * 显示撤销单据结果
     *
     * @param operationResult 操作结果对象
     * @param view 表单视图
     */
    public void showUnsubmitBillResult(OperationResult operationResult, IFormView view) {
        // 存在错误信息
        if (!operationResult.isSuccess() || !operationResult.getAllErrorInfo().isEmpty()) {
            List<IOperateInfo> errorList = operationResult.getAllErrorOrValidateInfo();
            List<IOperateInfo> errorResultList = new ArrayList<>();
            List<String> failList = new ArrayList<>(10);
            if (!errorList.isEmpty()) {
                for (IOperateInfo errorInfo : errorList) {
                    String errMessage = errorInfo.getMessage();
                    if (errMessage.indexOf(ResManager.loadKDString("功能权限", "HSASCalApproveBillHelper_8", "swc-hsas-business", new Object[0])) != -1) {
                        view.showErrorNotification(ResManager.loadKDString("没有操作权限！", "HSASCalApproveBillHelper_9", "swc-hsas-business", new Object[0]));
                        return;
                    }
                    
                    // Messages with the localized "only submitted bills can be revoked" text are
                    // dropped here, mirroring the draft filter in the submit flow.
                    if (errMessage.indexOf(ResManager.loadKDString("已提交单据才能撤销", "HSASCalApproveBillHelper_10", "swc-hsas-business", new Object[0])) == -1) {
                        if(errMessage.indexOf("specialremark") == -1) {
                        	 failList.add(errMessage);
                        }
                        errorResultList.add(errorInfo);
                    }
                }

            }
            int total = operationResult.getBillCount();
            int succeed = getSuccessSize(operationResult);
            int fail = total - succeed;
            // Unlike submit and delete, a lone message is shown directly only if it contains the
            // localized "cannot revoke" text or the "cannotCancel" marker.
            if (total == 1 && failList.size() == 1){
                // 只有一张单据且为不能撤销的错误时，直接提示错误
                String errorMessage = failList.get(0);
                // Otherwise control falls through: with total 1 and failList holding 1 message,
                // the all-failed branch is skipped because failList is not empty, and unless fail
                // is 0 the result form is shown.
                if (errorMessage.indexOf(ResManager.loadKDString("不能撤销", "HSASCalApproveBillHelper_11", "swc-hsas-business", new Object[0])) != -1) {
                    view.showErrorNotification(errorMessage);
                    return;
                } else if (errorMessage.indexOf("cannotCancel") != -1) {
                    view.showErrorNotification(errorMessage);
                    return;
                }
            }

            // Reached when all bills failed and every message was either filtered out or tagged
            // "specialremark".
            if (total == fail && failList.isEmpty()) {
                // 所有单据均失败且没有其他错误信息时，提示通用错误
                String simpleErrorMessage = ResManager.loadKDString("只可对审批状态为已提交的审批单操作撤销", "HSASCalApproveBillHelper_12", "swc-hsas-business",
                    new Object[0]);
                view.showErrorNotification(simpleErrorMessage);
                return;
            }

            if (fail == 0) {
                String simpleErrorMessage = ResManager.loadKDString("撤销成功", "HSASCalApproveBillHelper_7", "swc-hsas-business", new Object[0]);
                view.showSuccessNotification(simpleErrorMessage);
                return;
            }

            String format = ResManager.loadKDString("共%d张审批单，%d张撤销成功，%d张失败，只可对审批状态为已提交的审批单操作撤销", "HSASCalApproveBillHelper_13", "swc-hsas-business", new Object[0]);
            String title = String.format(format, total, succeed, fail);
            String operateName = ResManager.loadKDString("撤销", "HSASCalApproveBillHelper_23", "swc-hsas-business", new Object[0]);
            showOperationResult(title, operateName, errorResultList, view);
        } else {

            String successMessage = ResManager.loadKDString("撤销成功", "HSASCalApproveBillHelper_7", "swc-hsas-business", new Object[0]);
            view.showSuccessNotification(successMessage);
        }
    }

    /**
     * 显示删除单据结果
     *
     * @param operationResult 操作结果对象
     * @param view 表单视图
     */
    public void showDeleteBillResult(OperationResult operationResult, IFormView view) {
        // 存在错误信息
        if (!operationResult.isSuccess() || !operationResult.getAllErrorInfo().isEmpty()) {
            List<IOperateInfo> errorList = operationResult.getAllErrorOrValidateInfo();
            List<IOperateInfo> errorResultList = new ArrayList<>();
            List<String> failList = new ArrayList<>(10);
            if (!errorList.isEmpty()) {
                for (IOperateInfo errorInfo : errorList) {
                    String errMessage = errorInfo.getMessage();
                    if (errMessage.indexOf(ResManager.loadKDString("功能权限", "HSASCalApproveBillHelper_15", "swc-hsas-business", new Object[0])) != -1) {
                        view.showErrorNotification(ResManager.loadKDString("没有操作权限！", "HSASCalApproveBillHelper_16", "swc-hsas-business", new Object[0]));
                        return;
                    }
                    // Messages with the localized "only draft data can be deleted" text are left
                    // out of both lists, so they only feed the generic message below.
                    if (errMessage.indexOf(ResManager.loadKDString("只能删除暂存的数据", "HSASCalApproveBillHelper_17", "swc-hsas-business", new Object[0])) == -1) {
                        if (errMessage.indexOf("specialremark") == -1) {
                            failList.add(errMessage);
                        }
                        errorResultList.add(errorInfo);
                    }
                }
            }

            int total = operationResult.getBillCount();
            int succeed = getSuccessSize(operationResult);
            int fail = total - succeed;
            // 只有一张单据时，直接提示错误
            if (total == 1 && failList.size() == 1) {
                String errorMessage = failList.get(0);
                view.showErrorNotification(errorMessage);
                return;
            }

            // 所有单据均失败且没有其他错误信息时，提示通用错误
            if (total == fail && failList.isEmpty()) {
                String simpleErrorMessage = ResManager.loadKDString("只可对审批状态为暂存的审批单操作删除", "HSASCalApproveBillHelper_20",
                    "swc-hsas-business", new Object[0]);
                view.showErrorNotification(simpleErrorMessage);
                return;
            }
            // Success is reported when no bill counts as failed, even though error info was
            // present.
            if (fail == 0) {
                String simpleErrorMessage = ResManager.loadKDString("删除成功", "HSASCalApproveBillHelper_14", "swc-hsas-business", new Object[0]);
                view.showSuccessNotification(simpleErrorMessage);
                return;
            }
            String format = ResManager.loadKDString("共%d张审批单，%d张删除成功，%d张失败，只可对审批状态为暂存的审批单操作删除", "HSASCalApproveBillHelper_18",
                "swc-hsas-business", new Object[0]);
            // Same counting as the other flows: total from the bill count, succeeded from
            // getSuccessSize.
            String title = String.format(format, total, succeed, fail);
            String operateName = ResManager.loadKDString("删除", "HSASCalApproveBillHelper_21", "swc-hsas-business", new Object[0]);
            showOperationResult(title, operateName, errorResultList, view);
        } else {
        	String simpleErrorMessage = ResManager.loadKDString("删除成功", "HSASCalApproveBillHelper_14", "swc-hsas-business", new Object[0]);
            view.showSuccessNotification(simpleErrorMessage);
        }
    }

    /**
     * 显示操作结果
     *
     * @param title 标题
     * @param operateName 操作名称
     * @param errorResultList 错误信息集合
     * @param view 表单视图
     */
    private void showOperationResult(String title, String operateName, List<IOperateInfo> errorResultList, IFormView view) {
        List<String> failList = new ArrayList<>(10);
        for (IOperateInfo operateInfo : errorResultList) {
            String errInfo = operateInfo.getMessage();
            // A tagged message is turned into a "bill number X failed" line: the tag is removed
            // and the last two characters are cut off before the rest is used as the bill number.
            if (errInfo.indexOf("specialremark") >= 0) {
                //构建错误信息，失败单号
                String replace = errInfo.replace("specialremark", "");
                // Example: "specialremarkNO-1xy" becomes "NO-1xy" and then "NO-1"; fewer than two
                // characters left after removing the tag would make substring throw.
                String sub = replace.substring(0, replace.length() - 2);
                String str = ResManager.loadKDString("单据编号为%s的审批单%s失败", "HSASCalApproveBillHelper_19", "swc-hsas-business", new Object[0]);
                failList.add(String.format(str, sub, operateName));
                continue;
            }
            // Untagged messages are listed unchanged.
            failList.add(errInfo);
        }
        // Sorting orders the lines by string value, independent of the order in which the errors
        // arrived.
        Collections.sort(failList);
        // The result form receives the operation name, the count summary title and the sorted
        // lines, and is opened on the given view.
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
        view.showForm(parameters);
    }


    /**
     * 创建单据默认单据名称：组织名-2021年3月第1次
     * @param orgName 组织名称
     * @param calTaskId 核算任务id
     * @return 默认单据名称，查不到核算任务时返回组织名称
     */
	 public String createDefaultBillName(String orgName, Long calTaskId) {
		 // calTaskId is unboxed for the lookup, so a null id throws NullPointerException before
		 // any query runs.
		 DynamicObject calTaskDy = queyTaskDateById(calTaskId);
		 if (calTaskDy != null) {
			 Date payrolldate = calTaskDy.getDate("payrolldate");
			 // Year and month both come from the task's payroll date, and calcount supplies the
			 // ordinal in the name.
			 int year = SWCDateTimeUtils.getYear(payrolldate);
			 int month = SWCDateTimeUtils.getMonth(payrolldate);
			 int calCount = calTaskDy.getInt("calcount");
			 logger.info("createDefaultBillName year:"+year+"month:"+month+"calCount:"+calCount);
			 StringBuilder sb = new StringBuilder();
			 // The pattern uses %s for int values, so numbers print without padding, e.g. year
			 // 2021, month 3, count 2 gives the second run of that month.
			 String dateInfo = String.format(ResManager.loadKDString("%s年%s月第%s次", "HSASCalApproveBillHelper_24", "swc-hsas-business", new Object[0]), year,month,calCount);
			 logger.info("calapproveBillName" + dateInfo);
			 return sb.append(orgName).append('-').append(dateInfo).toString();
		 }
		 // If no task matches the id, the organization name alone is the bill name, with no
		 // suffix.
		 return  orgName;
	   }

    /**
     * Static lookup loading only the two fields the name builder reads; its result is null-checked
     * by createDefaultBillName.
     */
    public static DynamicObject queyTaskDateById(long taskId) {
        QFilter filter = new QFilter("id", "=",taskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne("payrolldate,calcount", new QFilter[] { filter });
    }

}
