// Stand-in for the platform's operation service helper (kd.bos.servicehelper.operation): runs an operation of an
// entity through the operation service stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber,
        DynamicObject[] dataEntities, OperateOption option) {
        // This stub ignores entityNumber, while the platform's helper uses it to find the entity
        // whose operation runs.
        return new OperationServiceImpl().localInvokeOperation(operationKey, dataEntities, option);
    }
}
