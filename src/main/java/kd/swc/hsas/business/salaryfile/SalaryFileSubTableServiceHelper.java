/*
 * Supplies the checks and form parameters used when a salary file sub-table record is opened for
 * modification from a list. verifyPermAndIsSelected and verifyHisDataStatus each show a
 * notification and cancel the given BeforeDoOperationEventArgs at their first failed check,
 * returning false so the caller can stop. getBaseShowParameter derives the entity code from the
 * form id and asks the data mutex whether a modify lock exists on the record's bo value. When a
 * lock exists, it opens the form read-only.
 */
package kd.swc.hsas.business.salaryfile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileSubTableServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileSubTableServiceHelper.class);

    /**
     * Checks in a fixed order: modify permission on the list form, then that something is
     * selected, then that the selection names one record. Selected rows are reduced to distinct
     * primary keys parsed as Long, so the same record in two rows, with keys 10 and 10, passes,
     * while keys 10 and 11 are rejected. A key that is not numeric throws.
     */
    public static boolean verifyPermAndIsSelected(BeforeDoOperationEventArgs args, IFormView view,
                                                         ListSelectedRowCollection selectIds, String listFormId) {
        // 校验操作执行权限
        boolean hasPerm = checkPermission("4715a0df000000ac", listFormId);
        if (!hasPerm) {
            String errorTips = ResManager.loadKDString("很抱歉，您没有[修改]的操作权限，请联系管理员！",
                    "SalaryFileSubTableServiceHelper_0", "swc-hsas-business");
            view.showErrorNotification(errorTips);
            args.setCancel(true);
            return false;
        }
        if (selectIds == null || selectIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据！",
                    "SalaryFileSubTableServiceHelper_1", "swc-hsas-business"));
            args.setCancel(true);
            return false;
        } else {
            // 只能选中单条记录
            int selectSize = 0;
            Set<Long> removeDuplicateSet = new HashSet<>();
            for (ListSelectedRow selectedRow : selectIds) {
                // 按主键去重
                removeDuplicateSet.add(Long.valueOf(selectedRow.getPrimaryKeyValue().toString()));
            }
            selectSize = removeDuplicateSet.size();
            if (selectSize > 1) {
                view.showTipNotification(ResManager.loadKDString("只能选中单条记录修改！",
                        "SalaryFileSubTableServiceHelper_2", "swc-hsas-business"));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects, in order, a missing object, a salary file with status E and a record whose
     * datastatus is "-1". The salaryfile reference is expected to be present once the object
     * exists.
     */
    public static boolean verifyHisDataStatus(BeforeDoOperationEventArgs args, IFormView view,
                                              DynamicObject salaryfileSubObj) {
        if (salaryfileSubObj == null) {
            view.showTipNotification(ResManager.loadKDString("您选择的数据可能被删除！",
                    "SalaryFileSubTableServiceHelper_3", "swc-hsas-business"));
            args.setCancel(true);
            return false;
        }
        DynamicObject salaryfile = salaryfileSubObj.getDynamicObject("salaryfile");
        // 状态为E-已废弃的档案不能修改
        if ("E".equals(salaryfile.getString("status"))) {
            String msg = String.format(ResManager.loadKDString("档案编号%s: 该档案已废弃，不能修改！",
                "SalaryFileSubTableServiceHelper_6", "swc-hsas-business"), salaryfile.getString("number"));
            view.showTipNotification(msg);
            args.setCancel(true);
            return false;
        }
        // 数据状态为-1，废弃状态的数据不可修改
        String dataStatus = salaryfileSubObj.getString("datastatus");
        if ("-1".equals(dataStatus)) {
            view.showTipNotification(ResManager.loadKDString("废弃状态的数据不能修改！",
                    "SalaryFileSubTableServiceHelper_4", "swc-hsas-business"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Takes the current user from the request context and checks the given permission item on the
     * given entity under a fixed application id.
     */
    public static boolean checkPermission(String permItemId, String entityName) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        return SWCPermissionServiceHelper.hasPerm(userId.longValue(), "/UHMBBGZQ65X", entityName, permItemId);
    }

    /**
     * Builds parameters to open the record in a new main tab, read-only when any user holds a
     * modify lock on its bo value and editable otherwise. The salary file id, the person id and
     * the currency id of the salary file's pay subject are passed as custom parameters; the
     * currency needs an extra query on hsbs_paysubject.
     */
    public static BaseShowParameter getBaseShowParameter(String pkId, String formId, DynamicObject salaryfileSubObj) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(pkId);
        parameter.setFormId(formId);
        // 判断该数据当前是否已加锁
        String boId = salaryfileSubObj.getString("bo");
        String userId = getDataMutexLockUserId(boId, getCurrEntity(formId));
        if (!SWCStringUtils.isEmpty(userId)) {
            // 该数据已加锁，查看不能编辑
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            // 该数据未加锁，可编辑
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setCustomParam("salaryfileid",
            salaryfileSubObj.getString("salaryfile" + "." + "id"));
        parameter.setCustomParam("personid",
            salaryfileSubObj.getString("salaryfile" + "." + "person" + "." + "id"));
        // 将档案所属paysubject的币别传递给单据界面
        Long paySubjectId = salaryfileSubObj.getLong("salaryfile" + "." + "paysubject" + "." + "id");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_paysubject");
        DynamicObject paySubjectObj = serviceHelper.queryOne("id,currency", paySubjectId);
        parameter.setCustomParam("currency",
            paySubjectObj.getString("currency" + "." + "id"));
        return parameter;
    }

    /**
     * 从传入的formid中截取出当前的实体编码
     */
    public static String getCurrEntity(String modifyFormId) {
        // 以_m结尾时截掉末尾5个字符，否则截掉末尾3个字符
        if (modifyFormId.endsWith("_m")) {
            // For example, a 12-character id ending in _m gives its first 7 characters, and any
            // other 12-character id gives its first 9. An id shorter than the cut makes substring
            // throw.
            return modifyFormId.substring(0, modifyFormId.length() - 5);
        }
        return modifyFormId.substring(0, modifyFormId.length() - 3);
    }

    /**
     * Opens a DataMutex only to read lock info for the entity's modify mutex group, and closes it
     * in finally, logging a failed close instead of throwing. Returns the userid from the lock
     * info, or null when there is none, which getBaseShowParameter treats as unlocked.
     */
    private static String getDataMutexLockUserId(String boId, String entityId) {
        Map<String, String> mutex = null;
        // 取修改操作的互斥分组id
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
        DataMutex dataMutex = DataMutex.create();
        try {
            mutex = dataMutex.getLockInfo(boId, groupId, entityId);
        } finally {
            try {
                dataMutex.close();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
        if (null != mutex && !mutex.isEmpty()) {
            return mutex.get("userid");
        } else {
            return null;
        }
    }

}
