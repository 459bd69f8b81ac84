/*
 * Turns parsed import rows into platform dynamic objects in two passes over the same rows. The
 * first pass builds one entity instance per row, converts text, number, date, boolean and
 * entry-table values from the row JSON, gives the instance a new long id, and records every
 * base-data lookup value in a shared map keyed by base-data entity and match field. Base-data
 * fields hold the raw imported text until the second pass. The collected values are then resolved
 * with one query per entity and match field, and the results are grouped by matched value. The
 * second pass replaces the raw text with the single matching record, and logs values that match
 * nothing, match several records or fail the status check. The order must hold, because the second
 * pass reads the objects that the first pass stored on each row.
 */
package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 导入数据组装动态对象工具类
 */
public class SalaryFileImportDataConvert2DyObj {
    /**
     * 日期格式yyyy-MM-dd
     */
    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    /**
     * 日期格式yyyy-MM-dd HH:mm:ss
     */
    private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    /**
     * 模型薪酬档案实体标识
     */
    private static final String HSAS_SALARYFILE = "hsas_salaryfile";
    /**
     * 薪酬档案基础资料字段标识
     */
    private static final String SALARYFILE = "salaryfile";
    /**
     * 基础资料默认查询字段
     */
    private static final String BASE_DATA_SELECT_PROPS = "id,name,number,status,enable";
    /**
     * 模型薪酬档案默认查询字段
     */
    private static final String HSAS_SALARYFILE_BASE_DATA_SELECT_PROPS = "id,number,bsed,bsled,enable,status,org.id,adminorg.id,payrollgroup.id,person.id,empgroup.id";

    /***
     *
     * 组装导入数据到动态对象
     *
     * @param mainEntityType  导入模板
     * @param rowInfos        导入数据
     * @param logger          导入日志
     */
    public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger) {
        // 批量查询基础资料：基础资料->基础资料字段值->字段值详情
        Map<String, Map<String, List<String>>> baseDataValMap = new HashMap<>();
        //循环第一次:给动态对象的非基础资料字段属性赋值
        for (ImportRowEntity rowInfo : rowInfos) {
            // Each call stores its row's new object on the row and appends that row's base-data
            // values to baseDataValMap, so every row must pass through here before any lookup is
            // queried.
            assemblyDynamicObject(mainEntityType, rowInfo, baseDataValMap, logger);
        }
        // 组成基础资料关联关系
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = getBasedataRel(baseDataValMap);
        //循环第二次:给动态对象的基础资料、单据体属性赋值
        fillBasedata2DynamicObject(mainEntityType, rowInfos, logger, basedataValRels);
    }

    /**
     *
     * 填充基础资料到动态对象
     *
     * @param mainEntityType  导入模板
     * @param rowInfos        导入数据
     * @param logger          导入日志
     * @param basedataValRels 基础资料关联关系
     */
    private static void fillBasedata2DynamicObject(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
                                                   ImportLogger logger, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        // The entity name is the key under which the first pass stored each row's object, so it is
        // used to read that object back and to store it again after base data is filled.
        String entityId = mainEntityType.getName();
        DynamicObject entityDyObj;
        JSONObject importJsonData;
        int rowIndex;
        for (ImportRowEntity rowInfo : rowInfos) {
            // rowIndex is the base for log row numbers, and entry rows add their own offset to it
            // later.
            rowIndex = rowInfo.getRowIndex();
            importJsonData = rowInfo.getData();
            entityDyObj = rowInfo.getEntityDyobj(entityId);
            prepareFillBasedata(importJsonData, entityDyObj, rowIndex, logger, basedataValRels);
            rowInfo.putEntityDyobj(entityId, entityDyObj);
        }
    }

    /**
     * 填充基础资料, 方便递归获取字段值
     *
     * @param entityJson      基础资料节点
     * @param entityDyObj     实体动态对象
     * @param rowIndex        行索引
     * @param logger          导入日志
     * @param basedataValRels 基础资料关联关系
     */
    private static void prepareFillBasedata(JSONObject entityJson,
                                            DynamicObject entityDyObj, int rowIndex,
                                            ImportLogger logger, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {

        // Only keys present in the row JSON are visited, each looked up on the object's own type.
        // Keys of other property types are skipped because the first pass already set them.
        DynamicObjectType dyObjType = entityDyObj.getDynamicObjectType();
        DynamicProperty basedataDP;
        for (String fieldKey : entityJson.keySet()) {
            basedataDP = dyObjType.getProperty(fieldKey);
            if (basedataDP instanceof BasedataProp) {
                // Header fields pass an offset of 0, so their errors are logged on the row's own
                // index.
                fillBasedataToEntity(fieldKey, entityJson, entityDyObj, rowIndex, logger, basedataValRels, (BasedataProp) basedataDP,
                        0);
            } else if (basedataDP instanceof EntryProp) {
                JSONObject entryEntityJson;
                // The entry JSON array and the collection built from it in the first pass hold
                // rows in the same order, so the loop index i is used as each entry row's log
                // offset.
                JSONArray entryJsonArr = entityJson.getJSONArray(fieldKey);
                DynamicObjectCollection entryEntityColl = entityDyObj.getDynamicObjectCollection(fieldKey);
                int size = entryJsonArr.size();
                // 基础资料->基础资料字段值->字段值详情
                for (int i = 0; i < size; i++) {
                    entryEntityJson = entryJsonArr.getJSONObject(i);
                    for (String entryFieldKey : entryEntityJson.keySet()) {
                        // Every key of an entry row is passed on, and fillBasedataToEntryEntity
                        // itself skips keys that are not base-data properties on the entry type.
                        fillBasedataToEntryEntity(entryFieldKey, entryEntityColl, entryEntityJson, basedataValRels, rowIndex, logger,
                                i);
                    }
                }
            }
        }
    }

    /**
     * 填充基础资料
     *
     * @param fieldKey        基础资料字段key
     * @param entityJson      基础资料节点
     * @param entityDyObj     实体动态对象
     * @param rowIndex        行索引
     * @param logger          导入日志
     * @param basedataValRels 基础资料关联关系
     * @param basedataProp    基础资料属性
     * @param index           单据体行偏移(表头默认0)
     */
    private static void fillBasedataToEntity(String fieldKey,
                                             JSONObject entityJson,
                                             DynamicObject entityDyObj, int rowIndex,
                                             ImportLogger logger, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels,
                                             BasedataProp basedataProp, int index) {
        // Without a JSON node for this key there is nothing to resolve, and the field is left
        // unchanged.
        JSONObject basedataJson = entityJson.getJSONObject(fieldKey);
        if (basedataJson == null) {
            return;
        }
        // importprop names the match field. For {"importprop":"number","number":"A01"} it is
        // number, and the same JSON holds the value A01 under that name.
        String importPropKey = basedataJson.getString("importprop");
        BasedataProp basedataDP = basedataProp;
        String basedataEntityId = basedataDP.getBaseEntityId();
        // Lookups go entity id, then match field, then value, which mirrors the map built by
        // getBasedataRel.
        Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.get(basedataEntityId);
        if (null != importPropVals) {
            Map<String, List<DynamicObject>> basedataValsMap = importPropVals.get(importPropKey);
            // If the entity was queried but not by this match field, the field is left unchanged.
            if (null != basedataValsMap) {
                // 基础资料->基础资料字段值->字段值详情
                List<DynamicObject> basedataDyobjs = basedataValsMap.get(basedataJson.get(importPropKey));
                // 没有相关数据
                if (null == basedataDyobjs) {
                    // The message is built before the field is cleared because it reads the raw
                    // imported text still stored in the field. The log row is rowIndex + index:
                    // header row 5 logs as 5, and entry offset 2 on that row logs as 7.
                    SalaryFileImportDataOperate.log(rowIndex + index,
                            getBasedNoMatchMsg(rowIndex + index, basedataProp, importPropKey, entityDyObj, fieldKey), logger);
                    entityDyObj.set(fieldKey, null);
                }
                // 有多条相关数据
                else if (basedataDyobjs.size() != 1) {
                    // Several records share the imported value, for example two records with
                    // number A01, so none can be chosen and the field is cleared.
                    SalaryFileImportDataOperate.log(rowIndex + index,
                            getDuplicateDataErrorMsg(rowIndex + index, basedataProp, importPropKey, basedataDyobjs), logger);
                    entityDyObj.set(fieldKey, null);
                } else {
                    // Exactly one record matched the imported value.
                    DynamicObject basedata = basedataDyobjs.get(0);
                    // 薪酬档案特殊处理
                    if (!SALARYFILE.equals(fieldKey)) {
                        // 使用状态 数据状态判断
                        if (isUseStatusQualified(basedata)) {
                            // Only a record that passes isUseStatusQualified replaces the raw text
                            // in the field.
                            entityDyObj.set(fieldKey, basedata);
                        } else {
                            // A single matched record that fails the status check is reported
                            // against this row.
                            SalaryFileImportDataOperate.log(rowIndex + index,
                                    getBasedataStatusUnqualifiedMsg(rowIndex + index, basedataProp, importPropKey, entityDyObj, fieldKey), logger);
                        }
                    } else {
                        // 薪酬档案特殊处理，数据全部过滤生成，直接使用
                        entityDyObj.set(fieldKey, basedata);
                    }
                }
            }
        } else {
            //基础资料关联字段值为空，基础资料为必录项
            if (basedataProp.isMustInput()) {
                // No lookup map exists for this entity, meaning nothing for it was collected in
                // the first pass. Only a must-input field is reported and cleared.
                SalaryFileImportDataOperate.log(rowIndex + index,
                        getBasedNoMatchMsg(rowIndex + index, basedataProp, importPropKey, entityDyObj, fieldKey), logger);
                entityDyObj.set(fieldKey, null);
            }
        }
    }

    /**
     * 填充基础资料(没第一个重名字段往下面查了，只有假设该列只能有一行有值)
     */
    private static void fillBasedataToEntryEntity(String entryFieldKey,
                                                  DynamicObjectCollection entryEntityColl,
                                                  JSONObject entryEntityJson, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, int rowIndex,
                                                  ImportLogger logger, int index) {
        DynamicObjectType dyObjType;
        DynamicProperty basedataDP;
        JSONObject basedataJson;
        String importPropVal;
        String basedataVal;
        String entryBasedataVal;
        // Entry objects are scanned in collection order. The first one whose stored raw text
        // equals the imported value is filled, and then the scan stops, so later entry objects
        // with the same text are not reached by this call.
        for (DynamicObject entryDyObj : entryEntityColl) {
            dyObjType = entryDyObj.getDynamicObjectType();
            basedataDP = dyObjType.getProperty(entryFieldKey);
            if (!(basedataDP instanceof BasedataProp)) {
                continue;
            }
            // 对应基础资料Json，导入的值
            basedataJson = entryEntityJson.getJSONObject(entryFieldKey);
            // 该列的基础资料值
            entryBasedataVal = entryDyObj.getString(entryFieldKey);
            // With no JSON node for this column there is no value to match against.
            if (basedataJson == null) {
                continue;
            }
            // 导入匹配字段
            importPropVal = basedataJson.getString("importprop");
            // 导入匹配字段值
            basedataVal = basedataJson.getString(importPropVal);
            // 匹配
            if (basedataVal.equals(entryBasedataVal)) {
                // index is the JSON row position, not the position of the matched entry object,
                // and it is used only as the log offset.
                fillBasedataToEntity(entryFieldKey, entryEntityJson, entryDyObj, rowIndex, logger, basedataValRels, (BasedataProp) basedataDP,
                        index);
                break;
            }
        }
    }

    /**
     * 组装动态对象
     *
     * @param mainEntityType  导入模板
     * @param rowInfo         导入数据
     * @param baseDataValMap  基础资料->基础资料字段值->字段值详情
     * @param logger          导入日志
     */
    private static void assemblyDynamicObject(MainEntityType mainEntityType, ImportRowEntity rowInfo,
                                              Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
        // Each row gets its own new instance, so rows do not share an object.
        DynamicObject dynamicObj = (DynamicObject) mainEntityType.createInstance();
        JSONObject importJsonData = rowInfo.getData();
        int rowIndex = rowInfo.getRowIndex();
        DataEntityPropertyCollection allProps = mainEntityType.getProperties();
        for (IDataEntityProperty dp : allProps) {
            // Every property of the main entity is visited, not only those in the JSON, so empty
            // fields still receive defaults, creator or timestamps.
            fillVal2DynamicObj(importJsonData, rowIndex, dynamicObj, dp, baseDataValMap, logger);
        }
        // 设置主键ID到动态对象
        Long pkId = ORM.create().genLongId(mainEntityType);
        dynamicObj.set("id", pkId);
        // The object is stored under the entity name, which is the key fillBasedata2DynamicObject
        // reads back.
        rowInfo.putEntityDyobj(mainEntityType.getName(), dynamicObj);
    }

    /***
     *
     * 获取基础资料关联关系

     * @param baseDataValMap 基础资料->基础资料字段值->字段值详情
     * @return 基础资料关联关系
     */
    private static Map<String, Map<String, Map<String, List<DynamicObject>>>> getBasedataRel(Map<String, Map<String, List<String>>> baseDataValMap) {
        // Builds entity id, then match field, then matched value, then records, from the values
        // collected in the first pass.
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = new HashMap<>();
        // 基础资料->基础资料字段值->字段值详情
        for (Map.Entry<String, Map<String, List<String>>> basedataEntityMap : baseDataValMap.entrySet()) {
            String basedataEntityId = basedataEntityMap.getKey();
            Map<String, List<String>> importPropValMap = basedataEntityMap.getValue();
            if (null != importPropValMap) {
                // 基础资料字段值
                for (Map.Entry<String, List<String>> importPropKeyMap : importPropValMap.entrySet()) {
                    String importPropKey = importPropKeyMap.getKey();
                    List<String> basedataValList = importPropKeyMap.getValue();
                    // There is one query per base-data entity and match field, so an entity
                    // matched by number in one column and by name in another costs two queries.
                    SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(basedataEntityId);
                    // The in filter takes all collected values at once, including repeats that
                    // come from many rows.
                    QFilter qFilter = new QFilter(importPropKey, "in", basedataValList);
                    DynamicObject[] basedataDyObjs;
                    String selectProperties = "";
                    // The salary file entity gets its own field list with org, person, payroll and
                    // group ids. Other base data reads only id, name, number and the status and
                    // enable fields checked by isUseStatusQualified.
                    if (HSAS_SALARYFILE.equals(basedataEntityId)) {
                        selectProperties = HSAS_SALARYFILE_BASE_DATA_SELECT_PROPS;
                    } else {
                        selectProperties = BASE_DATA_SELECT_PROPS;
                    }
                    basedataDyObjs = serviceHelper.query(selectProperties,
                            new QFilter[]{qFilter});
                    Map<String, List<DynamicObject>> basedataRelMap = new HashMap<>();
                    for (DynamicObject dyObj : basedataDyObjs) {
                        // Every returned record is grouped under its value in the match field.
                        fillBaseDataRel(basedataRelMap, dyObj, importPropKey);
                    }
                    // 同一基础资料可能按多个匹配字段导入，合并到同一映射中
                    Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.computeIfAbsent(basedataEntityId,
                            k -> new HashMap<>());
                    // Each match field appears only once per entity in the source map, so this put
                    // never overwrites a map built earlier in the loop.
                    importPropVals.put(importPropKey, basedataRelMap);
                }
            }
        }
        return basedataValRels;
    }

    /***
     *
     * 填充基础资料（目前无校验功能）
     *
     * @param basedataRelMap 基础资料->基础资料字段值->字段值详情
     * @param dyObj          动态对象
     * @param importPropKey  导入匹配字段
     */
    private static void fillBaseDataRel(Map<String, List<DynamicObject>> basedataRelMap, DynamicObject dyObj, String importPropKey) {
        // 判断基础资料重复
        List<DynamicObject> exsitDyObjList = basedataRelMap.get(dyObj.getString(importPropKey));
        // Records are grouped by their value in the match field. Two records with number A01 end
        // as a two-element list, which later triggers the duplicate-value error.
        if (null == exsitDyObjList) {
            exsitDyObjList = new ArrayList<>();
            exsitDyObjList.add(dyObj);
        } else {
            exsitDyObjList.add(dyObj);
        }
        // The put is needed for a new list. For an existing list it stores the same list again.
        basedataRelMap.put(dyObj.getString(importPropKey), exsitDyObjList);
    }

    /**
     * 填充数据值到动态对象
     *
     * @param importJsonData 导入JSON对象
     * @param rowIndex       行索引
     * @param dynamicObj     动态对象
     * @param dp             实体属性
     * @param baseDataValMap 基础资料->基础资料字段值->字段值详情
     * @param logger         导入日志
     */
    @SuppressWarnings("unchecked")
    private static void fillVal2DynamicObj(JSONObject importJsonData, int rowIndex, DynamicObject dynamicObj,
                                           IDataEntityProperty dp, Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
        // The property name keys the row JSON, so a JSON key must equal the property name to be
        // imported.
        String fieldKey = dp.getName();
        String fieldVal = importJsonData.getString(fieldKey);
        // Any non-empty value is converted according to its property type. An empty or absent
        // value goes to the defaults branch below.
        if (SWCStringUtils.isNotEmpty(fieldVal)) {
            // A non-empty value whose property type matches none of these branches is not set.
            if (dp instanceof LargeTextProp || dp instanceof VarcharProp || dp instanceof MuliLangTextProp
                    || dp instanceof TextProp || dp instanceof ComboProp) {
                // Multi-language text is read as a JSON object mapping locale to text, not from
                // the flat string.
                if (dp instanceof MuliLangTextProp) {
                    // 多语言文本
                    Map<String, String> muliLangTextMap = JSONObject
                            .parseObject(importJsonData.getJSONObject(fieldKey).toJSONString(),
                                    new TypeReference<Map<String, String>>() {
                                    });
                    dynamicObj.set(fieldKey, LocaleString.fromMap(muliLangTextMap));
                } else {
                    // Text and combo values are stored exactly as given.
                    dynamicObj.set(fieldKey, fieldVal);
                }
            } else if (dp instanceof DecimalProp) {
                // 货币值处理
                fillDecimalProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, dp);
            } else if (dp instanceof DateProp) {
                // 日期值：yyyy-MM-dd
                fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD, dp);
            } else if (dp instanceof DateTimeProp) {
                // 时间值：yyyy-MM-dd HH:mm:ss
                fillDateProp(fieldKey, fieldVal, dynamicObj, rowIndex, logger, YYYY_MM_DD_HH_MM_SS, dp);
            } else if (dp instanceof BooleanProp) {
                // 布尔值处理
                if (SWCStringUtils.equals(fieldVal, "true")) {
                    // Only the text true maps to TRUE. Any other non-empty value, such as 1 or
                    // yes, becomes FALSE.
                    dynamicObj.set(fieldKey, Boolean.TRUE);
                } else {
                    dynamicObj.set(fieldKey, Boolean.FALSE);
                }
            } else if (dp instanceof BasedataProp) {
                // 基础资料
                fillBasedataProp(fieldKey, importJsonData, dynamicObj, dp, baseDataValMap);
            } else if (dp instanceof EntryProp) {
                // 单据体
                fillEntryProp(fieldVal, rowIndex, dynamicObj, fieldKey, baseDataValMap, logger);
            } else if (dp instanceof LongProp) {
                // A value such as 12a, or one beyond the long range such as 9223372036854775808,
                // makes Long.valueOf throw. The error is logged and the field is not set.
                try {
                    dynamicObj.set(fieldKey, Long.valueOf(fieldVal));
                } catch (NumberFormatException e) {
                    String msg = ResManager.loadKDString("数据格式错误：{0}", "SalaryFileImportDataConvert2DyObj_6",
                            "swc-hsas-formplugin", new Object[0]);
                    // The message names the field by its display name, in the same way the decimal
                    // and date errors do.
                    SalaryFileImportDataOperate.log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
                }
            }
        } else {
            // The audit fields are tested before the general FieldProp case. An empty created or
            // modified time gets the current time, and an empty creator or modifier gets the
            // current user id instead of the field default.
            if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
                //创建时间、修改时间
                dynamicObj.set(fieldKey, new Date());
            } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
                //创建人、修改人
                dynamicObj.set(fieldKey, RequestContext.get().getUserId());
            } else if (dp instanceof FieldProp) {
                //默认值
                dynamicObj.set(fieldKey, ((FieldProp) dp).getDefValue());
            }
        }
    }

    /**
     * 填充基础资料
     *
     * @param fieldKey       字段KEY
     * @param importJsonData 导入JSON对象
     * @param dynamicObj     动态对象
     * @param dp             实体属性
     * @param baseDataValMap 基础资料->基础资料字段值->字段值详情
     */
    private static void fillBasedataProp(String fieldKey, JSONObject importJsonData,
                                         DynamicObject dynamicObj, IDataEntityProperty dp,
                                         Map<String, Map<String, List<String>>> baseDataValMap) {
        // 基础资料：编码、名称
        // @Param basedataJson  {"importprop":"number","number":"A01"}
        JSONObject basedataJson = importJsonData.getJSONObject(fieldKey);
        // importprop selects the match field, and the value is read under that name, so
        // {"importprop":"number","number":"A01"} gives number and A01.
        String importProp = basedataJson.getString("importprop");
        String basedataVal = basedataJson.getString(importProp);
        // Values are grouped by the base-data entity the property points to, so different fields
        // that point at one entity share one query per match field.
        String basedataEntityId = ((BasedataProp) dp).getBaseEntityId();
        // 基础资料->基础资料字段值
        Map<String, List<String>> importPropValMap = baseDataValMap.computeIfAbsent(basedataEntityId, k -> new HashMap<>());
        // 基础资料字段值->字段值详情
        List<String> basedataValList = importPropValMap.computeIfAbsent(importProp, k -> new ArrayList<>());
        // Every occurrence is appended, so a value imported on many rows appears many times in the
        // list.
        basedataValList.add(basedataVal);
        // The raw text is kept in the field as a placeholder. The second pass uses it to match
        // entry rows and to fill error messages.
        dynamicObj.set(fieldKey, basedataVal);
    }

    /***
     *
     * 填充单据体
     *
     * @param fieldVal       字段值
     * @param rowIndex       行索引
     * @param dynamicObj     动态对象
     * @param fieldKey       字段KEY
     * @param baseDataValMap 基础资料->基础资料字段值->字段值详情
     * @param logger         导入日志
     */
    private static void fillEntryProp(String fieldVal, int rowIndex,
                                      DynamicObject dynamicObj, String fieldKey,
                                      Map<String, Map<String, List<String>>> baseDataValMap, ImportLogger logger) {
        JSONObject entryJson;
        //单据体行数据集合
        JSONArray entryJsonArr = JSONArray.parseArray(fieldVal);
        // The collection belongs to the new object, and rows are added to it in JSON order.
        DynamicObjectCollection entryEntityColl = dynamicObj.getDynamicObjectCollection(fieldKey);
        DynamicObjectType entryType = null;
        //单据体动态数据对象
        DynamicObject entryDyObj = null;
        int size = entryJsonArr.size();

        for (int i = 0; i < size; i++) {
            entryJson = entryJsonArr.getJSONObject(i);
            entryType = entryEntityColl.getDynamicObjectType();
            // Each JSON row gets a new entry object whose type is taken from the collection.
            entryDyObj = new DynamicObject(entryType);
            // Entry columns go through fillVal2DynamicObj as well, so their base-data values join
            // the same shared map and empty columns get defaults.
            for (IDataEntityProperty idp : entryType.getProperties()) {
                // id is skipped, so entry rows get no generated id here, unlike the main object.
                if ("id".equals(idp.getName())) {
                    continue;
                }
                //将每一列的值集合值导入
                fillVal2DynamicObj(entryJson, rowIndex, entryDyObj, idp, baseDataValMap, logger);
            }
            // seq counts from 1, so three JSON rows get seq 1, 2 and 3.
            entryDyObj.set("seq", i + 1);
            entryEntityColl.add(entryDyObj);
        }
    }

    /**
     * 填充金额属性
     *
     * @param fieldKey   字段KEY
     * @param fieldVal   字段值
     * @param dynamicObj 动态对象
     * @param rowIndex   行索引
     * @param logger     导入日志
     * @param dp         实体属性
     */
    private static void fillDecimalProp(String fieldKey, String fieldVal,
                                        DynamicObject dynamicObj, int rowIndex, ImportLogger logger,
                                        IDataEntityProperty dp) {
        try {
            // BigDecimal accepts plain or exponent text such as 12.50 or 1E3. Text such as 1,200
            // throws, is logged against the field's display name, and leaves the field unset.
            dynamicObj.set(fieldKey, new BigDecimal(fieldVal));
        } catch (NumberFormatException e) {
            String msg = ResManager.loadKDString("数据格式错误：{0}", "SalaryFileImportDataConvert2DyObj_6",
                    "swc-hsas-formplugin", new Object[0]);
            SalaryFileImportDataOperate.log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
        }
    }

    /**
     * 填充日期属性
     *
     * @param fieldKey   字段KEY
     * @param fieldVal   字段值
     * @param dynamicObj 动态对象
     * @param rowIndex   行索引
     * @param logger     导入日志
     * @param fmt        日期格式
     * @param dp         实体属性
     */
    private static void fillDateProp(String fieldKey, String fieldVal,
                                     DynamicObject dynamicObj, int rowIndex, ImportLogger logger,
                                     String fmt, IDataEntityProperty dp) {
        try {
            // The caller passes the pattern: date fields use the date-only pattern and date-time
            // fields use the pattern with a time. Text that cannot be parsed with it is logged,
            // and the field is not set.
            dynamicObj.set(fieldKey, SWCDateTimeUtils.parseDate(fieldVal, fmt));
        } catch (ParseException e) {
            String msg = ResManager.loadKDString("日期转换错误：{0}", "SalaryFileImportDataConvert2DyObj_0",
                    "swc-hsas-formplugin", new Object[0]);
            SalaryFileImportDataOperate.log(rowIndex, MessageFormat.format(msg, dp.getDisplayName().getLocaleValue()), logger);
        }
    }

    /**
     * 基础资料没有查询到数据
     *
     * @param rowIndex   行索引
     * @param dp         实体属性
     * @param importProp 导入匹配的字段
     * @param dyobj      动态对象
     * @param fieldId    字段名称
     * @return String
     */
    private static String getBasedNoMatchMsg(int rowIndex, DynamicProperty dp, String importProp, DynamicObject dyobj,
                                             String fieldId) {
        // {0} is the property display name, {1} is the match field label from
        // getImportPropDisName, and {2} is the field's current text, which is still the raw
        // imported value when fillBasedataToEntity calls this.
        return MessageFormat.format(ResManager.loadKDString("基础资料({0})数据不存在或者不符合字段筛选条件：{1}\"{2}\"",
                        "SalaryFileImportDataConvert2DyObj_1",
                        "swc-hsas-formplugin", new Object[0]),
                dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
    }

    /**
     * 基础资料使用状态不合格
     *
     * @param rowIndex   行索引
     * @param dp         实体属性
     * @param importProp 导入匹配的字段
     * @param dyobj      动态对象
     * @param fieldId    字段名称
     * @return String
     */
    public static String getBasedataStatusUnqualifiedMsg(int rowIndex, DynamicProperty dp, String importProp,
                                                         DynamicObject dyobj, String fieldId) {
        // Uses the same placeholders as the no-match message, and {2} likewise reads the field's
        // raw imported text.
        return MessageFormat.format(
                ResManager.loadKDString("基础资料({0}对应{1}是:{2})数据状态≠已审核 或者 使用状态≠可用",
                        "SalaryFileImportDataConvert2DyObj_2",
                        "swc-hsas-formplugin", new Object[0]),
                dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
    }

    /**
     * 导入的数据值重复，不唯一
     *
     * @param rowIndex          行索引
     * @param dp                实体属性
     * @param importProp        导入匹配的字段
     * @param basedataDyObjs    动态对象
     * @return String
     */
    public static String getDuplicateDataErrorMsg(int rowIndex, DynamicProperty dp, String importProp,
                                                  List<DynamicObject> basedataDyObjs) {
        // Every record in the list shares the match value, so the first record supplies it for
        // {1}.
        return MessageFormat.format(ResManager.loadKDString("{0}的值在系统中不唯一：{1}",
                        "SalaryFileImportDataConvert2DyObj_3",
                        "swc-hsas-formplugin", new Object[0]),
                dp.getDisplayName(), basedataDyObjs.get(0).getString(importProp));
    }

    /**
     * 获取导入匹配字段名称
     *
     * @param importProp 导入匹配的字段
     * @return String importPropName导入匹配的字段名称
     */
    public static String getImportPropDisName(String importProp) {
        // 判断编码
        if (SWCStringUtils.equals(importProp, "number")) {
            // number and name are the only match fields that get a label.
            return ResManager.loadKDString("编码", "SalaryFileImportDataConvert2DyObj_4",
                    "swc-hsas-formplugin", new Object[0]);
        }
        //判断名称
        else if (SWCStringUtils.equals(importProp, "name")) {
            return ResManager.loadKDString("名称", "SalaryFileImportDataConvert2DyObj_5",
                    "swc-hsas-formplugin", new Object[0]);
        }
        // Any other match field gives an empty label in the messages.
        return "";
    }


    /**
     * 判断使用状态是否满足条件
     *
     * @param basedata 具体基础资料行
     * @return boolean
     */
    public static boolean isUseStatusQualified(DynamicObject basedata) {
        // Both conditions must hold. Status C with enable 1 passes, while status C with enable 0,
        // or any other status, fails.
        boolean isQualified = true;
        //数据状态是已审核
        if (!(SWCStringUtils.equals(basedata.getString("status"), "C")
                //使用状态是可用
                && SWCStringUtils.equals(basedata.getString("enable"), "1"))){
            isQualified = false;
        }
        return isQualified;
    }
}
