/*
 * Extension points an import task calls at each stage; every method has a default, so a plugin
 * overrides only the ones it needs. The defaults return null, false or nothing, which under the
 * contracts below means no extra data, no failure and no custom handling.
 */
package kd.swc.hsas.business.dataport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 引入插件：引入任务在各个处理环节调用的扩展点，插件只需实现需要的方法
 */
public interface IPersonImportPlugin {

    /**
     * 生成数据对象之前，返回值合并到组装数据中
     */
    default Map<String, Object> beforeGenDyobjData(List<ImportRowInfo> rowInfos) {
        // Null adds nothing to the assembled data.
        return null;
    }

    /**
     * 组装各关联实体的数据对象
     *
     * @return true代表执行不通过
     */
    default boolean assembleMultiEntityRel(Map<String, Object> data, Map<String, DynamicObject> dyobjs) {
        // False by default, so the row passes this step unless a plugin reports otherwise.
        return false;
    }

    /**
     * 填充基础资料之前，返回值合并到填充数据中
     */
    default Map<String, Object> beforeFillBasedata(
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        // The nested map argument is ignored by the default, and null adds nothing to the fill
        // data.
        return null;
    }

    /**
     * 根据关联关系填充特殊的基础资料
     *
     * @return true代表已处理，不再执行默认填充
     */
    default boolean fillSpecificBasedataBasedOnRel(DynamicProperty dp, DynamicObject dyobj,
        List<DynamicObject> basedataDyobjs, Map<String, Object> fillData, int rowIndex,
        PersonImportLogger importLogger) {
        // False leaves the default fill in place.
        return false;
    }

    /**
     * 填充特殊使用状态的基础资料
     *
     * @return true代表已处理，不再执行默认填充
     */
    default boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj,
        DynamicObject basedataDyObj, int rowIndex, PersonImportLogger importLogger) {
        // False here too, so the default fill also runs for basedata with a special use status.
        return false;
    }

    /**
     * 组装数据的后置处理
     */
    default void afterAssembleData(Map<String, Object> data, Map<String, Object> fillData,
        PersonImportLogger importLogger, List<ImportRowInfo> rowInfos) {
    }

    /**
     * 设置基础资料的查询字段
     */
    default void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
    }

    /**
     * 保存之前调用的开放API
     */
    default void implementAPI(List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
    }
}
