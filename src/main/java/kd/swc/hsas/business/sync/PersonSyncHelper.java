/*
 * Creates or updates platform bos_user records from person records, giving each user the same
 * primary key as its person. filterCantSyncPersonDyobjs first drops persons whose datasource is C
 * or D. syncAddNewBosPerson then loads or creates the user for each remaining person, copies the
 * number, name, phone and email, saves all users in one save operation, and turns the reported
 * errors into text.
 */
package kd.swc.hsas.business.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计薪人员同步平台用户：用户主键与人员主键相同
 */
public class PersonSyncHelper {

    private PersonSyncHelper() {
    }

    /**
     * 过滤掉不能同步的人员：苍穹人力云同步、第三方系统同步的人员由来源系统维护用户
     */
    public static DynamicObjectCollection filterCantSyncPersonDyobjs(DynamicObject[] personDyobjs) {
        DynamicObjectCollection syncPersonDyobjs = new DynamicObjectCollection();
        for (DynamicObject personDyobj : personDyobjs) {
            String dataSource = personDyobj.getString("datasource");
            // A null datasource, or any value other than C and D, is kept for syncing.
            if (!"C".equals(dataSource) && !"D".equals(dataSource)) {
                syncPersonDyobjs.add(personDyobj);
            }
        }
        return syncPersonDyobjs;
    }

    /**
     * 新增或更新人员对应的平台用户
     *
     * @return 同步失败的信息，每条为“人员编号：错误信息”，以\r\n分隔；全部成功时为空
     */
    public static String syncAddNewBosPerson(DynamicObjectCollection personDyobjs) {
        SWCDataServiceHelper userServiceHelper = new SWCDataServiceHelper("bos_user");
        Map<String, String> pkIdEmpNumberRel = new HashMap<>(16);
        List<DynamicObject> userDyobjs = new ArrayList<>(10);
        for (DynamicObject personDyobj : personDyobjs) {
            // One lookup per person. A missing user becomes a new empty object with the person's
            // key set as its id, so the person and the user share the same key.
            DynamicObject userDyobj = userServiceHelper.queryOne(personDyobj.getPkValue());
            if (null == userDyobj) {
                userDyobj = userServiceHelper.generateEmptyDynamicObject();
                userDyobj.set("id", personDyobj.getPkValue());
            }
            // An existing user has these four fields overwritten. number comes from empnumber and
            // email from peremail.
            userDyobj.set("number", personDyobj.getString("empnumber"));
            userDyobj.set("name", personDyobj.getString("name"));
            userDyobj.set("phone", personDyobj.getString("phone"));
            userDyobj.set("email", personDyobj.getString("peremail"));
            userDyobjs.add(userDyobj);
            // Keyed by the string form of the key, so it can be matched against the string form of
            // each error's pk value below.
            pkIdEmpNumberRel.put(String.valueOf(personDyobj.getPkValue()), personDyobj.getString("empnumber"));
        }

        // All users go through one save call, and every error or validation message comes back in
        // the one OperationResult.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bos_user",
            userDyobjs.toArray(new DynamicObject[0]), OperateOption.create());
        List<String> errors = new ArrayList<>(10);
        for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
            // For example, an error for pk 100 whose person has empnumber E01 becomes
            // "E01：message". An error whose pk is not in the map prints "null" as the number.
            errors.add(pkIdEmpNumberRel.get(String.valueOf(operateInfo.getPkValue())) + "：" + operateInfo.getMessage());
        }
        // When there are no errors, this returns an empty string.
        return String.join("\r\n", errors);
    }
}
