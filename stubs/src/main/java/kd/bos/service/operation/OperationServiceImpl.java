// Stand-in for the platform's operation service (kd.bos.service.operation). The entities' operation plugins and
// validators are not part of this project, so an operation is the plain data action its key names: "delete" removes
// the objects, a "donothing..." key and a run with option op=validate (the callers' validate-only pass) change
// nothing, every other key saves the objects into the store. The result lists the objects' ids.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
        OperateOption option) {
        OperationResult result = new OperationResult();
        boolean validateOnly = option != null && "validate".equals(option.getVariableValue("op"));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            if (!validateOnly && "delete".equals(operationKey)) {
                Store.delete(obj.getDataEntityType().getName(), Collections.singletonList(obj.getPkValue()));
            } else if (!validateOnly && !operationKey.startsWith("donothing")) {
                Store.save(obj);
            }
            ids.add(obj.getPkValue());
        }
        result.setSuccessPkIds(ids);
        result.setBillCount(dataEntities.length);
        return result;
    }
}
