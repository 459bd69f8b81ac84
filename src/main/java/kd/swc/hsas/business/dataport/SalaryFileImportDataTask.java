/*
 * Saves one batch of imported salary-file rows by calling each entity's save operation in-process
 * rather than remotely. importData gets the qualified objects per entity from the inherited
 * getQualifiedMultiEntityDyobjs and runs localImportData only when isImportDataEmpty reports data.
 * localImportData invokes each entity's operation through OperationServiceImpl, records the
 * results by entity id and stops at the first failure. It then hands the collected results to
 * assembleErrorInfosDuringImport, which maps them back onto the rows.
 */
package kd.swc.hsas.business.dataport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <code>SalaryFileImportDataTask</code>
 * <p>
 * <p>
 * 薪资档案本地导入类
 * </p>
 */
public class SalaryFileImportDataTask extends PersonImportDataTask{

    public SalaryFileImportDataTask(RequestContext ctx, PersonImportConfig conf, String action) {
        super(ctx, conf, action);
    }


    /**
     * 根据配置，顺序地对各个实体分别地(这里是单个实体插入)进行数据插入
     * 如果某步插入未成功，则中断导入
     *
     * @param importEntityRel 实体导入配置
     * @param entityOpRel     各个导入实体与保存操作的对应关系
     * @param rowInfos        行数据
     * @param importLogger    日志记录器
     */
    @Override
    public void importData(ImportEntityRel importEntityRel, Map<String, String> entityOpRel, List<ImportRowInfo> rowInfos,
                           LinkedBlockingQueue<ImportRowInfo> reimportDataQueue, PersonImportLogger importLogger) {

        // 步骤1，获取该批次需要保存的多表实体的DynamicObject集合数据
        Map<String, List<DynamicObject>> multiEntityDyobjRel =
                getQualifiedMultiEntityDyobjs(importEntityRel, rowInfos, importLogger);

        // 步骤2，将所有满足保存条件的DynamicObject集合批量地进行保存
        Map<String, OperationResult> operationResults = new HashMap<>(16);
        // When no entity has qualified objects, localImportData is not called, so no save runs and
        // assembleErrorInfosDuringImport is not reached for this batch.
        if (!isImportDataEmpty(importEntityRel, multiEntityDyobjRel)) {
            // 步骤3，启动批量保存，依次按照顺序来保存
            localImportData(importEntityRel, multiEntityDyobjRel, operationResults, entityOpRel, rowInfos, importLogger);
        }
    }

    /**
     * 以本地调用操作的方式批量保存DynamicObject到数据库中
     *
     * @param importEntityRel       实体导入配置
     * @param multiEntityDyobjRel   每个导入实体对应的保存数据
     * @param operationResults      每个导入实体保存后的执行结果
     * @param entityOpRel           实体的操作关系
     * @param rowInfos              批量数据
     * @param importLogger          日志记录器
     */
    public void localImportData(ImportEntityRel importEntityRel, Map<String, List<DynamicObject>> multiEntityDyobjRel,
                                 Map<String, OperationResult> operationResults, Map<String, String> entityOpRel,
                                 List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        OperationServiceImpl opImpl = new OperationServiceImpl();
        for (Map.Entry<String, List<DynamicObject>> entrySet : multiEntityDyobjRel.entrySet()) {
            String entityId = entrySet.getKey();
            String opKey = entityOpRel.get(entityId);
            // 转换为数组
            DynamicObject[] multiEntityDyobjRelArray = entrySet.getValue().stream().toArray(DynamicObject[]::new);
            // An entity with no mapped operation key is skipped and gets no entry in
            // operationResults.
            if (SWCStringUtils.isEmpty(opKey)) {
                continue;
            }
            // Each entity gets a fresh OperateOption, so variables set for one invocation cannot
            // carry over into the next.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ignoreinteraction", "true");
            operateOption.setVariableValue("normalsave", "true");
            operateOption.setVariableValue("import", "1");
            OperationResult operationResult = opImpl.localInvokeOperation(opKey, multiEntityDyobjRelArray,
                    operateOption);
            operationResults.put(entityId, operationResult);
            // After a failed entity, the remaining entities are neither saved nor given a result,
            // so operationResults only covers entities up to and including the failure.
            if (!operationResult.isSuccess()) {
                break;
            }
        }
        // This runs whether the loop finished or broke early, so row errors come from whatever
        // results were collected.
        assembleErrorInfosDuringImport(operationResults, importEntityRel, rowInfos, importLogger);
    }
}
