/*
 * Parses the header row of a person import template into per-entity column descriptions, then
 * turns each data row into a JSON object keyed by entity id and field id. create reads header
 * cells built from an optional "*", a caption, " # " and a dotted path (entity.field or
 * entity.field.prop), and stores them in colInfoMaps, whose entity keys come from the
 * ImportEntityRel. pushData walks those entities and skips any whose parent on/off field does not
 * hold a true word. It converts cell text by property type: base data columns are merged into one
 * object, numbers and admin divisions are checked, and booleans and combos are mapped. Problems
 * come back as a set of messages instead of being thrown.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;

/**
 * 人员导入模板表头解析类
 */
public class PersonImportEntityMapping {

	// 记录模板头中字段信息的Map<实体编号,Map<字段编号，ColInfo>>
	private Map<String, Map<String, List<ColInfo>>> colInfoMaps = new LinkedHashMap<>(16);

	// 不同实体对应的启用禁用字段
	private Map<String, Map<String, String>> onOffMaps = new HashMap<>(16);

	// 实体与DynamicObjectType的关系
	private Map<String, DynamicObjectType> multiEntityDyobjType;

	// 模板从0开始的下标
	private static final Integer ENTITY_INDEX = 0;

	/**
	 * Positions within the dotted path after " # ": 0 is the entity, 1 the field, 2 the base data
	 * sub-property.
	 */
	private static final Integer FIELD_KEY_INDEX = 1;

	private static final Integer PROP_INDEX = 2;

	// 头部字段的格式定义
	private static final String POUND_SIGN = " # ";

	/**
	 * setColInfoMapKey must run after multiEntityDyobjType is set, because it creates the empty
	 * field map for each known entity; header columns naming any other entity are then dropped by
	 * putColInfo. Example: "*Employee # ent.emp.number" splits into ["ent", "emp", "number"] and
	 * gives a required base data column.
	 */
	public static PersonImportEntityMapping create(ImportEntityRel importEntityRel, Map<Integer, String> rowData) {
		PersonImportEntityMapping mapping = new PersonImportEntityMapping();
		mapping.multiEntityDyobjType = importEntityRel.getMultiEntityDyobjType();
		mapping.setColInfoMapKey();
		mapping.onOffMaps = importEntityRel.getOnOffMaps();
		for (Map.Entry<Integer, String> rowDataEntry : rowData.entrySet()) {
			Integer columnIndex = rowDataEntry.getKey();
			String fullName = rowDataEntry.getValue();
			// Cells that are blank or lack the " # " separator are not field columns and get no
			// ColInfo.
			if (!StringUtils.isNotBlank(fullName) || !fullName.contains(POUND_SIGN)) {
				continue;
			}
			// Only part 1, the dotted path, is parsed further; from the caption only the leading
			// "*" (required marker) matters.
			String[] propertyName = fullName.split(POUND_SIGN);
			String[] propNameSplit = propertyName[FIELD_KEY_INDEX].split("\\.");
			putColInfo(mapping, propNameSplit, columnIndex, fullName);
		}
		return mapping;
	}

	/**
	 * 将表头列的字段信息记录到对应实体下
	 * 
	 * @param mapping
	 * @param propNameSplit
	 * @param columnIndex
	 * @param fullName
	 */
	private static void putColInfo(PersonImportEntityMapping mapping, String[] propNameSplit, Integer columnIndex,
			String fullName) {
		int fieldLength = propNameSplit.length;
		String entityId = propNameSplit[ENTITY_INDEX].trim();
		DynamicObjectType dyobjType = mapping.multiEntityDyobjType.get(entityId);
		Map<String, List<ColInfo>> colInfoMap = mapping.colInfoMaps.get(entityId);
		if (colInfoMap == null) {
			return;
		}
		// Paths of three or more parts describe one sub-property of a base data field; several
		// such columns of one field share a list so their values can be merged later.
		if (fieldLength > 2) {
			ColInfo colInfo = getBaseDataColInfo(columnIndex, fullName.startsWith("*"), dyobjType, propNameSplit);
			String fieldId = colInfo.getProperty().getName();
			List<ColInfo> colInfos = colInfoMap.get(fieldId);
			if (null == colInfos || colInfos.isEmpty()) {
				colInfos = new ArrayList<>(10);
				colInfos.add(colInfo);
				colInfoMap.put(fieldId, colInfos);
			} else {
				// 处理相同基础资料的多列
				colInfos.add(colInfo);
			}
		} else {
			// In a two-part path the field key is used untrimmed and gets a one-element list,
			// replacing any earlier list under the same field id.
			String fieldId = propNameSplit[FIELD_KEY_INDEX];
			colInfoMap.put(fieldId,
					Collections.singletonList(new ColInfo(columnIndex.intValue(), fullName.startsWith("*"),
							dyobjType.getProperty(fieldId))));
		}
	}

	/**
	 * 处理赋值基础资料中含有的列
	 *
	 * @param index
	 * @param mustInput
	 * @param dyobjType
	 * @param propNameSplit
	 * @return
	 */
	private static ColInfo getBaseDataColInfo(Integer index, boolean mustInput, DynamicObjectType dyobjType,
			String[] propNameSplit) {
		ColInfo colInfo = new ColInfo();
		colInfo.setIndex(index);
		colInfo.setMustInput(mustInput);
		int len = propNameSplit.length;
		// Only an exact three-part path sets the property and the sub-property key, e.g.
		// basedataId "number" for ent.emp.number.
		if (3 == len) {
			colInfo.setProperty(dyobjType.getProperty(propNameSplit[FIELD_KEY_INDEX].trim()));
			colInfo.setBasedataId(propNameSplit[PROP_INDEX].trim());
		}
		return colInfo;
	}

	/**
	 * Entities get their maps in the key order of multiEntityDyobjType, and that is the order
	 * pushData visits them.
	 */
	private void setColInfoMapKey() {
		for (String entityId : multiEntityDyobjType.keySet()) {
			colInfoMaps.put(entityId, new HashMap<>(16));
		}
	}

	/**
	 * 向JSONData中赋值
	 *
	 * @param rowData
	 * @param JSONData
	 * @param mainEntityId
	 * @return 原因
	 * @throws KDBizException
	 */
	public Set<String> pushData(Map<Integer, String> rowData, JSONObject JSONData, String mainEntityId)
			throws KDBizException {
		Set<String> logs = new HashSet<>();
		// ORed over all entities, so one empty required cell anywhere marks the row.
		boolean isNeedInputEmpty = false;
		for (Map.Entry<String, Map<String, List<ColInfo>>> entrySet : colInfoMaps.entrySet()) {
			String entityId = entrySet.getKey();
			// 判断实体的启用或禁用字段
			if (!validIsOn(entityId, JSONData))
				continue;
			// A fresh object per entity; it is stored only if JSONData has no entry for the entity
			// yet, so an object the caller already placed there is kept.
			JSONObject entityJson = new JSONObject();
			isNeedInputEmpty |= pushFieldDatas(entrySet.getValue(), rowData, entityJson, logs);
			if (!JSONData.containsKey(entityId)) {
				JSONData.put(entityId, entityJson);
			}
		}
		// The message is added only when the main entity collected some value, so a row with no
		// main entity data reports nothing; JSONData must hold an object for mainEntityId here.
		if (isNeedInputEmpty && !JSONData.getJSONObject(mainEntityId).isEmpty()) {
			logs.add(ResManager.loadKDString("数据行或者分录行存在必录项未录入！", "PersonImportEntityMapping_4",
					"swc-hsas-business", new Object[0]));
		}
		return logs;
	}

	/**
	 * 实体中的启用或禁用字段影响赋值逻辑
	 *
	 * @param entityId
	 * @param jSONData
	 * @return
	 */
	private boolean validIsOn(String entityId, JSONObject jSONData) {
		// Each child entity's entry holds two keys: the child id mapped to its parent entity id,
		// and the parent id mapped to the parent's on/off field.
		Map<String, String> onOffInfo = onOffMaps.get(entityId);
		if (onOffInfo != null) {
			String parentEntityId = onOffInfo.get(entityId);
			String parentOnOffField = onOffInfo.get(parentEntityId);
			// The parent object is read from JSONData, so it must already be there, put by the
			// caller or by an earlier entity in the pushData loop.
			JSONObject parentObject = jSONData.getJSONObject(parentEntityId);
			if (parentObject.isEmpty()) {
				return false;
			}
			String onOffField = parentObject.getString(parentOnOffField);
			if (StringUtils.isEmpty(onOffField))
				return false;
			// This match is case-sensitive. A boolean parent field stored by pushFieldData as
			// Boolean true reads back through getString as "true", which is in TRUE.
			if (!TRUE.contains(onOffField)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 遍历字段信息进行赋值
	 *
	 * @param colInfoMap
	 * @param rowData
	 * @param entityJson
	 * @param logs
	 * @return
	 */
	private boolean pushFieldDatas(Map<String, List<ColInfo>> colInfoMap, Map<Integer, String> rowData,
			JSONObject entityJson, Set<String> logs) {
		boolean isNeedInputEmpty = false;
		for (Map.Entry<String, List<ColInfo>> colInfoEntrySet : colInfoMap.entrySet()) {
			for (ColInfo colInfo : colInfoEntrySet.getValue()) {
				// rowData is keyed by column index; a missing or blank cell counts as empty.
				Object val = rowData.get(colInfo.getIndex());
				if (!StringUtils.isNotBlank(val)) {
					// 模板中没有填写该字段，且该字段为必录字段时，标记为未填
					if (colInfo.isMustInput()) {
						isNeedInputEmpty = true;
					}
					continue;
				}
				pushFieldData(colInfoEntrySet.getKey(), entityJson, val, colInfo, logs);
			}
		}
		return isNeedInputEmpty;
	}

	/**
	 * 向JSONData赋值时需要对基础资料，数值，行政区划，布尔，下拉等字段分别处理
	 *
	 * @param fieldId
	 * @param JSONdata
	 * @param val
	 * @param colInfo
	 */
	private void pushFieldData(String fieldId, JSONObject JSONdata, Object val, ColInfo colInfo, Set<String> logs) {
		IDataEntityProperty dataEntityProp = colInfo.getProperty();
		// Base data columns are merged whatever their order; the other branches store a value only
		// when the field has none yet, so the first non-blank column of a field wins.
		if (dataEntityProp instanceof BasedataProp || dataEntityProp instanceof MulBasedataProp) {
			resolveeBaseData(fieldId, JSONdata, val, colInfo);
		} else if (dataEntityProp instanceof DecimalProp) {
			resolveBigDecimal(fieldId, JSONdata, val, dataEntityProp, logs);
		} else if (dataEntityProp instanceof AdminDivisionProp) {
			resolveAdminDivision(fieldId, JSONdata, val, logs);
		} else if (dataEntityProp instanceof BooleanProp) {
			// The text is lower-cased first, so "YES" or "True" give true; any other non-blank
			// text gives false and no log.
			val = TRUE.contains(((String) val).toLowerCase());
			if (!JSONdata.containsKey(fieldId)) {
				JSONdata.put(fieldId, val);
			}
		} else if (dataEntityProp instanceof ComboProp) {
			resolveCombo(fieldId, JSONdata, val, dataEntityProp);
		} else {
			// Other property types keep the raw cell text.
			if (!JSONdata.containsKey(fieldId)) {
				JSONdata.put(fieldId, val);
			}
		}
	}

	/**
	 * 处理基础资料字段
	 *
	 * @param fieldId
	 * @param JSONdata
	 * @param val
	 * @param colInfo
	 */
	private void resolveeBaseData(String fieldId, JSONObject JSONdata, Object val, ColInfo colInfo) {
		// Example: columns ent.emp.number = "N1" and ent.emp.name = "Wang" give
		// {"importprop":"number","number":"N1","name":"Wang"}; importprop names the sub-property
		// of the first non-blank column.
		JSONObject basedataJson = JSONdata.getJSONObject(fieldId);
		if (null != basedataJson) {
			basedataJson.put(colInfo.getBasedataId(), val);
		} else {
			basedataJson = new JSONObject();
			basedataJson.put("importprop", colInfo.getBasedataId());
			basedataJson.put(colInfo.getBasedataId(), val);
			JSONdata.put(fieldId, basedataJson);
		}
	}

	/**
	 * 处理数值类型字段
	 *
	 * @param fieldId
	 * @param JSONdata
	 * @param val
	 * @param dataEntityProp
	 * @param logs
	 */
	private void resolveBigDecimal(String fieldId, JSONObject JSONdata, Object val, IDataEntityProperty dataEntityProp,
			Set<String> logs) {
		try {
			// Example: "12.50" becomes BigDecimal 12.50, while "12,5" throws
			// NumberFormatException; val is replaced only on success, so the log shows the display
			// name and the original text.
			val = new BigDecimal((String) val);
			if (!JSONdata.containsKey(fieldId))
				JSONdata.put(fieldId, val);
		} catch (NumberFormatException e) {
			logs.add(
					String.format(ResManager.loadKDString("数值字段 %s 格式异常：%s", "PersonImportEntityMapping_5",
							"swc-hsas-business", new Object[0]), dataEntityProp.getDisplayName(), val));
		}
	}

	/**
	 * 处理行政区划字段
	 *
	 * @param fieldId
	 * @param JSONdata
	 * @param val
	 * @param logs
	 */
	private void resolveAdminDivision(String fieldId, JSONObject JSONdata, Object val, Set<String> logs) {
		// Only slash-separated paths are looked up; text without "/" is logged as not existing and
		// never queried.
		if (((String) val).contains("/")) {
			// E.g. "A/B/C" is looked up by the name "A_B_C".
			Object adminId = ORMUtil.getAdminDivisionByName(((String) val).replace('/', '_'));
			if (StringUtils.isNotBlank(adminId)) {
				val = adminId;
				if (!JSONdata.containsKey(fieldId))
					JSONdata.put(fieldId, val);
			} else {
				// val still holds the cell text here, so the message quotes what the user typed.
				logs.add(String.format(ResManager.loadKDString("行政区划“%s”不存在", "PersonImportEntityMapping_7",
						"swc-hsas-business", new Object[0]), val));
			}
		} else {
			logs.add(String.format(ResManager.loadKDString("行政区划“%s”不存在", "PersonImportEntityMapping_7",
					"swc-hsas-business", new Object[0]), val));
		}
	}

	private void resolveCombo(String fieldId, JSONObject JSONdata, Object val, IDataEntityProperty dataEntityProp) {
		// A combo with no items writes nothing and logs nothing.
		List<ValueMapItem> items = ((ComboProp) dataEntityProp).getComboItems();
		if (items == null || items.isEmpty()) {
			return;
		}
		List<String> values = new ArrayList<>(10);
		assembleComboVal(val, dataEntityProp, items, values);
		// If no item matched, the empty string is stored.
		val = String.join(",", values);
		if (!JSONdata.containsKey(fieldId))
			JSONdata.put(fieldId, val);
	}

	/**
	 * combo和muticombo
	 *
	 * @param val
	 * @param dataEntityProp
	 * @param items
	 * @param values
	 */
	private void assembleComboVal(Object val, IDataEntityProperty dataEntityProp, List<ValueMapItem> items,
			List<String> values) {
		// Parts are not trimmed, so "A, B" yields " B", which matches no item name.
		List<String> cellValueSplit = Arrays.asList(((String) val).split(","));
		boolean isMulCombo = dataEntityProp instanceof MulComboProp;
		// A single combo takes the first item whose name equals the whole cell; a multi combo
		// takes each item whose name is among the parts, in item order, e.g. items A→1, B→2 and
		// cell "B,A" give "1,2". The MulComboProp test only sees properties that passed the
		// ComboProp check in pushFieldData.
		for (ValueMapItem item : items) {
			if (isMulCombo ? !cellValueSplit.contains(item.getName().toString())
					: !item.getName().toString().equals(val))
				continue;
			values.add(item.getValue());
			if (!isMulCombo) {
				break;
			}
		}
	}

	/**
	 * True when no header column was mapped to any entity; putColInfo only stores non-empty lists,
	 * so any mapped column makes this false.
	 */
	public boolean isEntityEmpty() {
		for (Map.Entry<String, Map<String, List<ColInfo>>> entrySet : colInfoMaps.entrySet()) {
			Map<String, List<ColInfo>> colInfoMap = entrySet.getValue();
			for (Map.Entry<String, List<ColInfo>> entry : colInfoMap.entrySet()) {
				if (!entry.getValue().isEmpty())
					return false;
			}
		}
		return true;
	}

	/**
	 * Describes one header column: its index in the row, whether its header began with "*", the
	 * target property and, for base data, the sub-property key.
	 */
	public static class ColInfo {
		private int index;
		private boolean mustInput;
		private IDataEntityProperty property;
		private IDataEntityProperty entryentityProperty;

		/**
		 * 字段 eg.basedataproperty1,basedataproperty2,basedataproperty3
		 */
		private String basedataId;

		public ColInfo() {
		}

		public ColInfo(int index, boolean mustInput, IDataEntityProperty property) {
			this.index = index;
			this.mustInput = mustInput;
			this.property = property;
		}

		public ColInfo(int index, boolean mustInput, IDataEntityProperty property,
				IDataEntityProperty entryentityProperty) {
			this.index = index;
			this.mustInput = mustInput;
			this.property = property;
			this.entryentityProperty = entryentityProperty;
		}

		public ColInfo(int index, boolean mustInput, IDataEntityProperty property,
				IDataEntityProperty entryentityProperty, String basedataId) {
			this.index = index;
			this.mustInput = mustInput;
			this.property = property;
			this.entryentityProperty = entryentityProperty;
			this.basedataId = basedataId;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public boolean isMustInput() {
			return mustInput;
		}

		public void setMustInput(boolean mustInput) {
			this.mustInput = mustInput;
		}

		public IDataEntityProperty getProperty() {
			return property;
		}

		public void setProperty(IDataEntityProperty property) {
			this.property = property;
		}

		public IDataEntityProperty getEntryentityProperty() {
			return entryentityProperty;
		}

		public void setEntryentityProperty(IDataEntityProperty entryentityProperty) {
			this.entryentityProperty = entryentityProperty;
		}

		public String getBasedataId() {
			return basedataId;
		}

		public void setBasedataId(String basedataId) {
			this.basedataId = basedataId;
		}
	}

	/**
	 * An instance field, filled when the object is built, so it is ready before create returns; it
	 * holds localized true words plus "true", "yes" and "ok", and the lower-case entries match any
	 * case only in the boolean branch, which lower-cases first.
	 */
	private Set<String> TRUE = new HashSet<>(
			Arrays.asList(ResManager.loadKDString("是", "PersonImportEntityMapping_0", "swc-hsas-business"),
					ResManager.loadKDString("真", "PersonImportEntityMapping_1", "swc-hsas-business"),
					ResManager.loadKDString("勾选", "PersonImportEntityMapping_2", "swc-hsas-business"),
					ResManager.loadKDString("对", "PersonImportEntityMapping_3", "swc-hsas-business"), "true", "yes",
					"ok"));
}
