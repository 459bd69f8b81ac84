/*
 * Helpers around salary files. The main path is setAndSyncEmpPosInfoAndEnt. It loads the persons
 * behind the given salary files and points each person at the employment info the file already
 * references. It then copies each person's current employment info into new hsas_empposorgrel
 * rows, one per salary file, and copies the matching entry detail into new hsas_empposorgrelentry
 * rows linked to them. Finally it writes the new ids back onto the in-memory salary files. The
 * remaining methods read currencies, open the personal salary file page, open a salary item picker
 * that hides items already chosen, and set the escrow-staff flag.
 */
package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 处理业务类薪资档案相关业务方法
 */
public class SWCSalaryFileServiceHelper {

	// 结果 Map 中任职信息分录的键
	public static final String EMP_POS_INFO_ENT = "EmpPosInfoEnt";
	
	// 结果 Map 中任职信息的键
	public static final String EMP_POS_INFO = "EmpPosInfo";

	// 根据薪资档案ID获取币种
	public static Long getCurrencyId(String fileId) {
		// An empty id returns 0 without querying, so setCurrencyIntoEntryentity then writes 0 as
		// the currency.
		if (SWCStringUtils.isEmpty(fileId)) {
			return 0L;
		}
		// 获取薪资档案的薪资核算主体
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		String properties = "paysubject,currency.id";
		QFilter qFilter = new QFilter("id", "=", fileId);
		QFilter[] filters = { qFilter };
		DynamicObject salaryFile = serviceHelper.queryOne(properties, filters);
		// 档案不存在时返回 0
		if (null == salaryFile) {
			return 0L;
		}
		// The value is read through the paysubject reference, so the result is the currency id of
		// the file's pay subject; a missing file gives 0.
		return salaryFile.getLong("paysubject.currency.id");

	}
	
	/**
	 * 把人员档案中的任职信息同步到薪资档案的任职信息记录及其分录，并回写到薪资档案
	 * @param dataEntities 薪资档案 dynamicObject
	 * @param personIdAndSalaryFileIdRel 人员与薪资档案的对应关系
	 * @return 包含已同步的任职信息及其分录 DynamicObject 的 Map
	 */
	public static Map<String, DynamicObject[]> setAndSyncEmpPosInfoAndEnt(DynamicObject[] dataEntities, Map<String, List<String>> personIdAndSalaryFileIdRel) {
		// Sized for the two result keys; empty input returns the map with neither key present.
		Map<String, DynamicObject[]> resultMap = new HashMap<>(2);
		if (SWCArrayUtils.isEmpty(dataEntities)) {
			return resultMap;
		}
		// 查询人员的任职信息与任职信息分录
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
		// Only the persons named as keys of the relation map are loaded, with just their id and
		// the two employment info references.
		QFilter qFilter = new QFilter("id", "in", personIdAndSalaryFileIdRel.keySet());
		DynamicObject[] personDyobjs = serviceHelper.query("id, empposinfo.id, empposinfoent.id",
				new QFilter[] {qFilter});
		// The person objects are changed in memory only and are not saved here, so the later sync
		// copies from the employment info each file already points to.
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObject personDyobj = getPersonOfSalaryFile(personDyobjs, personIdAndSalaryFileIdRel,
					dataEntity.getString("id"));
			if (personDyobj == null) {
				continue;
			}
			// Both nested ids must be non-zero to be used; otherwise the plain reference values
			// are tried, and if neither pair is complete the person keeps its own references. When
			// a person owns several files, the last file processed wins: files F1 (10, 20) then F2
			// (30, 40) leave the person at 30 and 40.
			if (dataEntity.getLong("empposinfo.id") != 0
					&& dataEntity.getLong("empposinfoent.id") != 0) {
				personDyobj.set("empposinfo.id", dataEntity.getLong("empposinfo.id"));
				personDyobj.set("empposinfoent.id", dataEntity.getLong("empposinfoent.id"));
			} else {
				if (dataEntity.getLong("empposinfo") != 0
						&& dataEntity.getLong("empposinfoent") != 0) {
					personDyobj.set("empposinfo.id", dataEntity.getLong("empposinfo"));
					personDyobj.set("empposinfoent.id", dataEntity.getLong("empposinfoent"));
				}
			}
		}
		
		// 把人员的当前任职信息同步到薪资档案的任职信息记录 orgRel
		DynamicObject[] syncEmpPosOrgRels = syncEmpPosInfo(personDyobjs, personIdAndSalaryFileIdRel);
		// 把人员的当前任职信息分录同步到任职信息记录分录 orgRelEnt 中
		DynamicObject[] syncEmpPosOrgRelEntrys = syncEmpPosInfoEnt(personDyobjs, syncEmpPosOrgRels);
		// 把 syncEmpPosOrgRels 与 syncEmpPosOrgRelEntrys 的对应关系按薪资档案存储到 updateJSONObject
		JSONObject updateJSON = assembleUpdateJSONObject(syncEmpPosOrgRels, syncEmpPosOrgRelEntrys);
		// The JSON is empty when either sync returned nothing or no rel found a matching entry,
		// and then the files are left untouched.
		if (!updateJSON.isEmpty()) {
			// 回写薪资档案的任职信息
			updateSalaryFile(dataEntities, updateJSON);
		}
		// Either value may be null when the matching sync step returned null.
		resultMap.put(EMP_POS_INFO, syncEmpPosOrgRels);
		resultMap.put(EMP_POS_INFO_ENT, syncEmpPosOrgRelEntrys);
		return resultMap;
	}

	/**
	 * Linear scan per file: returns the first person whose mapped file list contains the file id,
	 * or null when persons are null or none match.
	 */
	private static DynamicObject getPersonOfSalaryFile(DynamicObject[] personDyobjs,
			Map<String, List<String>> personIdAndSalaryFileIdRel, String salaryFileId) {
		if (personDyobjs == null) {
			return null;
		}
		for (DynamicObject personDyobj : personDyobjs) {
			List<String> salaryFileIds = personIdAndSalaryFileIdRel.get(personDyobj.getString("id"));
			if (salaryFileIds != null && salaryFileIds.contains(salaryFileId)) {
				return personDyobj;
			}
		}
		return null;
	}

	/**
	 * Builds a JSON keyed by salary file id, each value holding the new rel id and entry id; an
	 * empty array on either side gives an empty JSON.
	 */
	private static JSONObject assembleUpdateJSONObject(Object[] syncEmpPosOrgRels, Object[] syncEmpPosOrgRelEntrys) {
		JSONObject updateJSON = new JSONObject();
		if (SWCArrayUtils.isEmpty(syncEmpPosOrgRels)) {
			return updateJSON;
		}
		if (SWCArrayUtils.isEmpty(syncEmpPosOrgRelEntrys)) {
			return updateJSON;
		}
		Map<String,DynamicObject> empPosOrgRelEntryMap = getEmpPosOrgRelEntryMap(syncEmpPosOrgRelEntrys);
		for (Object empPosOrgRel : syncEmpPosOrgRels) {
			DynamicObject empPosOrgRelDy = (DynamicObject) empPosOrgRel;
			DynamicObject empPosOrgRelEntry = empPosOrgRelEntryMap.get(empPosOrgRelDy.getString("id"));
			// A rel with no entry is skipped, so that file keeps its old references.
			if (empPosOrgRelEntry != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("empposorgrel",
						empPosOrgRelDy.getString("id"));
				jsonObject.put("empposorgrelent",
						empPosOrgRelEntry.getString("id"));
				updateJSON.put(empPosOrgRelDy.getString("salaryfile"), jsonObject);
			}
		}
		return updateJSON;
	}

	/**
	 * Keys entries by their empposorgrel value, which setSyncEmpPosOrgRelEntryVal set to the
	 * parent rel's id, letting assembleUpdateJSONObject pair each rel with its entry.
	 */
	private static Map<String, DynamicObject> getEmpPosOrgRelEntryMap(Object[] syncEmpPosOrgRelEntrys) {
		Map<String, DynamicObject> map = new HashMap<>(16);
		for (Object empPosOrgRelEntry : syncEmpPosOrgRelEntrys) {
			DynamicObject empPosOrgRelEntryDyobj = (DynamicObject) empPosOrgRelEntry;
			map.put(empPosOrgRelEntryDyobj.getString("empposorgrel"), empPosOrgRelEntryDyobj);
		}
		return map;
	}

	/**
	 * Changes are made on the given objects only; persisting them is left to the caller.
	 */
	private static void updateSalaryFile(DynamicObject[] dataEntities, JSONObject updateJSON) {
		if (!SWCArrayUtils.isEmpty(dataEntities)) {
			for (DynamicObject dataEntity : dataEntities) {
				setSalaryFileVal(dataEntity, updateJSON);
			}
		}
	}

	/**
	 * Files with no JSON key are unchanged, and an empty id string leaves that one reference as it
	 * was.
	 */
	private static void setSalaryFileVal(DynamicObject dataEntity, JSONObject updateJSON) {
		JSONObject updateData = updateJSON.getJSONObject(dataEntity.getString("id"));
		if (null != updateData) {
			String empPosOrgRelId = updateData.getString("empposorgrel");
			if (!SWCStringUtils.isEmpty(empPosOrgRelId)) {
				dataEntity.set("empposinfo", empPosOrgRelId);
			}
			String empPosOrgRelEntId = updateData.getString("empposorgrelent");
			if (!SWCStringUtils.isEmpty(empPosOrgRelEntId)) {
				dataEntity.set("empposinfoent", empPosOrgRelEntId);
			}
		}
	}

	/**
	 * 把人员当前任职信息分录的详细信息（不包括 vid、mvid）同步到任职信息记录分录中
	 * @param personDyobjs 人员Dyobjs
	 * @param syncEmpPosOrgRels 已同步到 hsas_empposorgrel 中的 dynamicObject
	 * @return 已同步到 hsas_empposorgrelentry 中的 dynamicObject
	 */
	private static DynamicObject[] syncEmpPosInfoEnt(DynamicObject[] personDyobjs, Object[] syncEmpPosOrgRels) {
		// Needs the saved rels, because each entry row is attached to a rel through the rel's id
		// and its empposinfo value.
		if (SWCArrayUtils.isEmpty(personDyobjs)||SWCArrayUtils.isEmpty(syncEmpPosOrgRels)) {
			return null;
		}
		// 获取所有 person 的当前任职信息分录对应实体 id
		List<Long> targetEntityPkIds = getTargetEntityPkIds(personDyobjs, "empposinfoent");
		if (targetEntityPkIds.isEmpty()) {
			return null;
		}
		// 获取完整的需要复制的字段
		List<String> fieldKeysAll = getEntityFields("hsas_empposinfoent");
		List<String> fieldKeys = removeNotSyncField(fieldKeysAll);
		// 当前任职信息的详细信息
		DynamicObject[] targetDyobjs = getTargetDyobjs(fieldKeys, "hsas_empposinfoent", targetEntityPkIds);
		// 同步当前任职信息的详细信息
		return syncEmpPosOrgRelEntry(targetDyobjs, fieldKeys, syncEmpPosOrgRels);
	}

	/**
	 * 最终同步到 hsas_empposorgrelentry 中当前任职信息的详细信息 dynamicObject
	 * @param targetDyobjs 当前任职信息的详细信息 dynamicObject
	 * @param fieldKeys 字段
	 * @param syncEmpPosOrgRels hsas_empposorgrel 中的数据
	 * @return targetDyobjs 与 fieldKeys 以及 syncEmpPosOrgRels 的 id 组成新的 dynamicObject 保存到 hsas_empposorgrelentry 中
	 */
	private static DynamicObject[] syncEmpPosOrgRelEntry(DynamicObject[] targetDyobjs,
														 List<String> fieldKeys, Object[] syncEmpPosOrgRels) {
		// Returns null when nothing was built; otherwise returns the rows saved through the
		// helper.
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrelentry");
		DynamicObjectCollection syncDyobjColl = new DynamicObjectCollection();
		if (!SWCArrayUtils.isEmpty(syncEmpPosOrgRels) && !SWCArrayUtils.isEmpty(targetDyobjs)) {
			// The detail lookup is keyed by each detail's parent employment info id, which matches
			// the empposinfo value set on every rel in setSyncEmpPosOrgRelVal.
			Map<String, DynamicObject> targetDyMap = getTargetDyMap(targetDyobjs);
			// 批量生成 Id
			long[] ids = getPkId("hsas_empposorgrelentry", syncEmpPosOrgRels.length);
			Integer currIndex = 0;
			for (Object syncEmpPosOrgRel : syncEmpPosOrgRels) {
				setSyncEmpPosOrgRelEntryVal(syncEmpPosOrgRel, targetDyMap, syncDyobjColl, fieldKeys, serviceHelper, ids[currIndex++]);
			}
		}
		if (!syncDyobjColl.isEmpty()) {
			return (DynamicObject[]) serviceHelper.save(syncDyobjColl);
		}
		return null;
	}

	private static Map<String, DynamicObject> getTargetDyMap(DynamicObject[] targetDyobjs) {
		Map<String, DynamicObject> map = new HashMap<>(16);
		for (Object targetObj : targetDyobjs) {
			DynamicObject targetDy = (DynamicObject) targetObj;
			// Two details with the same parent id keep only the last one.
			map.put(targetDy.getString("empposinfo.id"), targetDy);
		}
		return map;
	}

	/**
	 * 设置 hsas_empposorgrelentry 中所需要保存的值，并放入 syncDyobjColl
	 * @param syncEmpPosOrgRel 已同步的任职信息记录
	 * @param targetDyMap 需要同步给 syncEmpPosOrgRel 的 任职信息的详细信息
	 * @param syncDyobjColl 待保存的 dynamicObject 集合
	 * @param fieldKeys 需要 set 的字段
	 * @param serviceHelper 获取实体空的 dynamicObject
	 * @param pkId 新记录的 id
	 */
	private static void setSyncEmpPosOrgRelEntryVal(Object syncEmpPosOrgRel,
													Map<String, DynamicObject> targetDyMap, DynamicObjectCollection syncDyobjColl,
													List<String> fieldKeys, SWCDataServiceHelper serviceHelper, Long pkId) {
		// 已同步的任职信息记录
		DynamicObject syncEmpPosOrgRelDyobj = (DynamicObject) syncEmpPosOrgRel;
		// 当前人员对应任职信息单
		DynamicObject targetDyobj = targetDyMap.get(syncEmpPosOrgRelDyobj.getString("empposinfo"));
		// No detail for this rel's employment info means no entry row is built.
		if (targetDyobj == null) {
			return;
		}
		DynamicObject syncDyobj = serviceHelper.generateEmptyDynamicObject();
		// 当前人员对应任职信息详细信息按照同步的字段放到同步的实体中
		putCurrDyobjFieldIntoSyncDyobjField(targetDyobj, syncDyobj, fieldKeys);
		syncDyobj.set("id", pkId);
		syncDyobj.set("empposorgrel", syncEmpPosOrgRelDyobj.get("id"));
		syncDyobj.set("status", "A");
		syncDyobjColl.add(syncDyobj);
	}

	/**
	 * Reserves a batch of count long ids for the entity in one call.
	 */
	private static long[] getPkId(String entityId, int count) {
		return ORM.create().genLongIds(entityId, count);
	}

	private static List<Long> getTargetEntityPkIds(DynamicObject[] personDyobjs, String mainFieldKey) {
		List<Long> targetEntityPkIds = new ArrayList<>();
		if (!SWCArrayUtils.isEmpty(personDyobjs)) {
			for (DynamicObject personDyobj : personDyobjs) {
				// Reads the id under the given reference, e.g. "empposinfo" reads empposinfo.id.
				targetEntityPkIds.add(personDyobj.getLong(mainFieldKey + ".id"));
			}
		}
		return targetEntityPkIds;
	}

	/**
	 * 把人员的当前任职信息（不包括 vid、mvid）同步到对应的薪资档案的任职信息记录中
	 * @param personDyobjs 人员所对应的任职信息
	 * @param personIdAndSalaryFileIdRel 人员-薪资档案关系
	 * @return 已同步 hsas_empposorgrel 中的 dynamicObject
	 */
	private static DynamicObject[] syncEmpPosInfo(DynamicObject[] personDyobjs, Map<String, List<String>> personIdAndSalaryFileIdRel) {

		// Returns null for no persons, and then the entry sync also returns null.
		if (null ==personDyobjs || SWCArrayUtils.isEmpty(personDyobjs)) {
			return null;
		}
		// 获取所有 person 的当前任职信息对应实体 id
		List<Long> targetEntityPkIds = getTargetEntityPkIds(personDyobjs, "empposinfo");
		if (targetEntityPkIds.isEmpty()) {
			return null;
		}
		// 获取完整的需要复制的字段
		List<String> fieldKeysAll = getEntityFields("hsas_empposinfo");
		List<String> fieldKeys = removeNotSyncField(fieldKeysAll);
		// 当前任职信息
		DynamicObject[] targetDyobjs = getTargetDyobjs(fieldKeys, "hsas_empposinfo", targetEntityPkIds);
		// 同步当前任职信息
		return syncEmpPosOrgRel(targetDyobjs, fieldKeys, personIdAndSalaryFileIdRel);
	}

	/**
	 * 去除不需要同步的 vid 与 mvid 字段
	 * @param fieldKeysAll 完整字段
	 * @return 需要同步的字段
	 */
	private static List<String> removeNotSyncField(List<String> fieldKeysAll) {
		// Exact-name removal of vid and mvid; the order of the remaining fields is kept.
		Set<String> ingnoreFields = new HashSet<>(16);
		ingnoreFields.add("vid");
		ingnoreFields.add("mvid");
		List<String> fieldKeys = new ArrayList<>(fieldKeysAll.size());
		for (String field : fieldKeysAll) {
			if (!ingnoreFields.contains(field)) {
				fieldKeys.add(field);
			}
		}
		return fieldKeys;
	}

	/**
	 * 同步数据到 hsas_empposorgrel 中
	 * @param targetDyobjs 任职信息 dynamicobject
	 * @param fieldKeys hsas_empposorgrel 需要 set 的字段
	 * @param personIdAndSalaryFileIdRel 当前 person 对应多个 salaryFile
	 * @return targetDyobjs 与 fieldKeys 以及 personIdAndSalaryFileIdRel 的 id 组成新的 dynamicObject 保存到 hsas_empposorgrel 中
	 */
	private static DynamicObject[] syncEmpPosOrgRel(DynamicObject[] targetDyobjs, List<String> fieldKeys,
													Map<String, List<String>> personIdAndSalaryFileIdRel) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrel");
		DynamicObjectCollection syncDyobjColl = new DynamicObjectCollection();
		// 获取所需要的 Id 数量
		int needIds = 0;
		for (List<String> ids : personIdAndSalaryFileIdRel.values()) {
			needIds += ids.size();
		}
		// 批量生成任职信息 id
		long[] ids = getPkId("hsas_empposorgrel", needIds);
		int currIndex = 0;
		// Each employment info row is matched to files by the string form of its person.id; rows
		// whose person is not a key are skipped.
		if (!SWCArrayUtils.isEmpty(targetDyobjs)) {
			for (DynamicObject targetDyobj : targetDyobjs) {
				String perosnId = targetDyobj.getString("person.id");
				List<String> salaryFileIds = personIdAndSalaryFileIdRel.get(perosnId);
				if (null != salaryFileIds) {
					currIndex = setSyncEmpPosOrgRelVal(targetDyobj, fieldKeys, syncDyobjColl, salaryFileIds,
							serviceHelper, ids, currIndex);
				}
			}
		}
		// Returns what the helper's save returns, cast to an array.
		return (DynamicObject[]) serviceHelper.save(syncDyobjColl);
	}

	/**
	 * 将 targetDyobj 中的值按照 fieldKeys 存储到 syncDyobjColl 中; id 需单独设置
	 * @param targetDyobj 当前人员当前任职信息
	 * @param fieldKeys hsas_empposorgrel 中需要设置的字段
	 * @param syncDyobjColl 待同步到 hsas_empposorgrel 中的 dynamicObject
	 * @param salaryFileIds 当前人员对应多个薪资档案
	 * @param serviceHelper 获取实体空的 dynamicObject
	 * @param ids 预先生成的 id
	 * @param currIndex 当前使用到的 id 下标
	 * @return 下一个可用的 id 下标
	 */
	private static int setSyncEmpPosOrgRelVal(DynamicObject targetDyobj, List<String> fieldKeys,
											  DynamicObjectCollection syncDyobjColl, List<String> salaryFileIds,
											  SWCDataServiceHelper serviceHelper, long[] ids, int currIndex) {
		// 一个人员可对应多个薪资档案，为每个薪资档案生成一条 hsas_empposorgrel
		for (String salaryFileId : salaryFileIds) {
			DynamicObject syncDyobj = serviceHelper.generateEmptyDynamicObject();
			// 当前人员对应任职信息按照同步的字段放到同步的实体中
			putCurrDyobjFieldIntoSyncDyobjField(targetDyobj, syncDyobj, fieldKeys);
			// Set after the copy so the source id does not survive.
			syncDyobj.set("id", ids[currIndex++]);
			syncDyobj.set("salaryfile", salaryFileId);
			// Links the rel to its source employment info; syncEmpPosOrgRelEntry relies on this
			// value to find the entry detail.
			syncDyobj.set("empposinfo", targetDyobj.get("id"));
			syncDyobj.set("status", "A");
			syncDyobjColl.add(syncDyobj);
		}
		return currIndex;
	}

	/**
	 * 将 currDyobj 中的值按照 fieldKeys 存储到 syncDyobj 中
	 * @param currDyobj 当前 dynamicObject
	 * @param syncDyobj 同步到目标实体中的 dynamicObject
	 * @param fieldKeys 目标字段
	 */
	public static void putCurrDyobjFieldIntoSyncDyobjField(DynamicObject currDyobj, DynamicObject syncDyobj, List<String> fieldKeys) {
		// Only keys that exist as properties on the target's entity type are set; other keys are
		// skipped without error.
		DataEntityPropertyCollection entityColl = syncDyobj.getDataEntityType().getProperties();
		for (String fieldKey : fieldKeys) {
			if (entityColl.get(fieldKey) != null) {
				syncDyobj.set(fieldKey, currDyobj.get(fieldKey));
			}
		}
	}

	/**
	 * Flattens the field names of every entity in the metadata, main and child, into one list; a
	 * name shared by two entities appears twice.
	 */
	public static List<String> getEntityFields(String entityId) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
		List<String> entityFields = new ArrayList<>();
		mainEntityType.getAllEntities().forEach((k, v) -> v.getFields().forEach((fk, property) -> entityFields.add(property.getName())));
		return entityFields;
	}


	public static List<String> getEntityFields(DynamicObject dyobj) {
		// The cast requires the object's type to be a MainEntityType.
		MainEntityType mainEntityType = (MainEntityType) dyobj.getDataEntityType();
		List<String> entityFields = new ArrayList<>();
		mainEntityType.getAllEntities().forEach((k, v) -> v.getFields().forEach((fk, property) -> entityFields.add(property.getName())));
		return entityFields;
	}
	
	private static DynamicObject[] getTargetDyobjs(List<String> fieldKeys, String entityId, List<Long> targetEntityPkIds) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
		QFilter qFilter = new QFilter("id", "in", targetEntityPkIds);
		// The field list is joined with commas to form the select string.
		return serviceHelper.query(SWCBaseUtils.join(fieldKeys, ","), new QFilter[] {qFilter});
	}

	/**
	 * 查询薪资档案并打开个人发薪档案页面
	 * @param pkId 薪资档案 Id
	 * @param formView salaryFileLst view
	 */
	public static void assembleSalaryFileDataAndOpenFormView(Long pkId, IFormView formView) {
		// Opens the page from the given view itself, not its parent.
		assembleSalaryFileDataAndOpenFormView(pkId, formView, false);
	}
	
	public static void assembleSalaryFileDataAndOpenFormView(Long pkId, IFormView formView, boolean useParentView) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", pkId) };
		String property = "person, status, payrollgroup, paystatus";
		// Loads the file first so the person id and name are available; a missing file shows the
		// not-found notification instead of opening.
		DynamicObject salaryFileDyobj = helper.queryOne(property, qFilters);
		if (null != salaryFileDyobj) {
			openSalaryFile(pkId, salaryFileDyobj, formView, useParentView);
		} else {
			formView.showErrorNotification(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除，请刷新列表", "PersonListPlugin_2",
					"swc-hsas-formplugin", new Object[0]));
		}
	}

	public static void openSalaryFile(Long pkId, DynamicObject salaryFileDyobj, IFormView formView,
			boolean useParentView) {
		//是否档案过期提示
		String isCardExpire = formView.getPageCache().get("isCardExpire");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_addpersonfile");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("salaryfileid", String.valueOf(pkId));
		showParameter.setCustomParam("personid", salaryFileDyobj.getString("person.id"));
		showParameter.setCustomParam("hsbs_entitytype_id", "1010");

		showParameter.setCustomParam("currentObjectPKId", salaryFileDyobj.getString("person.id"));
		showParameter.setCustomParam("status",salaryFileDyobj.getString("status"));

		showParameter.setCustomParam("isCardExpire",isCardExpire);
		// The page id is the global session id followed by pkId, so opening the same file again in
		// one session reuses the same page id; session S and pkId 42 give S followed by 42.
		showParameter.setPageId(RequestContext.getOrCreate().getGlobalSessionId() + pkId);
		showParameter.setCaption(String.format(ResManager.loadKDString("个人发薪档案 - %s",
				"SWCSalaryFileServiceHelper_2", "swc-hsas-business", new Object[0]),
				salaryFileDyobj.getString("person.name")));
		// With useParentView the page is opened from the parent view instead.
		if (useParentView) {
			formView.getParentView().showForm(showParameter);
		} else {
			formView.showForm(showParameter);
		}
	}

	/**
	 * 根据薪资核算主体id查询币种id
	 * 
	 * @param paySubjectId 薪资核算主体id
	 * @return 币种id，主体不存在时为 null
	 */
	public static String getCurrencyIdInPaySubject(String paySubjectId) {
		// 查询薪资核算主体
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(
				"hsbs_paysubject");
		QFilter qFilter = new QFilter("id", "=", paySubjectId);
		DynamicObject paySubjectDyobj = serviceHelper.queryOne("currency", new QFilter[] {qFilter});
		// Returns null when no pay subject matches the id.
		if (null != paySubjectDyobj) {
			return paySubjectDyobj.getString("currency.id");
		} else {
			return null;
		}

	}

	public static void setCurrencyIntoEntryentity(IFormView view, int entryentitySize) {
		String salaryFileId = (String) view.getFormShowParameter().getCustomParam("salaryfileid");
		Long defaultCurrencyId = getCurrencyId(salaryFileId);
		// Writes to row entryentitySize - 1, the last row when the size is the row count; a size
		// of 3 writes row 2, so the size must be at least 1.
		view.getModel().setValue("currency", defaultCurrencyId, entryentitySize - 1);
	}

	public static Map<String, List<Long>> getSalaryFileMultiEntityPkIds(EndOperationTransactionArgs e) {
		List<Long> salaryFileIds = getSuccessPkIds(e);
		// Returns an empty map when the operation carried no entities, skipping the related-data
		// query.
		if (!salaryFileIds.isEmpty()) {
			return SalaryFileDBHelper.getInstance().queryRelatedSalaryFileDataBySalaryFileIds(salaryFileIds);
		}
		return new HashMap<>();
	}

	private static List<Long> getSuccessPkIds(EndOperationTransactionArgs e) {
		List<Long> pkIds = new ArrayList<>(10);
		DynamicObject[] dyobjs = e.getDataEntities();
		// Collects each entity's id in order; the entity array is assumed non-null.
		for (DynamicObject dyobj : dyobjs) {
			pkIds.add(dyobj.getLong("id"));
		}
		return pkIds;
	}

	/**
	 * Opens a modal multi-select lookup of salary items in view status. Filters exclude items
	 * already in the entry, add the optional caller filter, and keep only status C with enable 1;
	 * the result returns through closeCallBack.
	 */
	public static void showSalaryItemList(IFormView view, CloseCallBack closeCallBack, QFilter qFilter) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setShowTitle(false);
		showParameter.setLookUp(true);
		showParameter.setMultiSelect(true);
		showParameter.setFormId("bos_listf7");
		showParameter.setBillFormId("hsbs_salaryitem");
		//设置单据状态为查看
		showParameter.setStatus(OperationStatus.VIEW);
		
		String entityId = view.getEntityId();
		// A substring match, so any entity id that contains hsas_regularitem turns the flag on.
		if (!SWCStringUtils.isEmpty(entityId) && entityId.contains("hsas_regularitem")) {
			showParameter.setCustomParam("isAssembleStruInsCategory", "true");
		}
		
		showParameter.setCloseCallBack(closeCallBack);
		OpenStyle openStyle = showParameter.getOpenStyle();
		openStyle.setShowType(ShowType.Modal);
		StyleCss cssValue = new StyleCss();
		cssValue.setWidth("880px");
		cssValue.setHeight("600px");
		openStyle.setInlineStyleCss(cssValue);
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		// 过滤分录中已选薪资项目
		qFilters.add(filterSalaryItem(view.getModel()));
		if (null != qFilter) {
			qFilters.add(qFilter);
		}
		// 过滤当前薪资项目适用完成状态、未禁用状态的项目
		qFilters.add(new QFilter("status", "=", "C"));
		qFilters.add(new QFilter("enable", "=", "1"));
		view.showForm(showParameter);
	}

	/**
	 * A null selection gives an empty list; each primary key is cast to Long.
	 */
	public static List<Long> getF7SelectPkIds(ListSelectedRowCollection selectedRows) {
		List<Long> returnPkIds = new ArrayList<>();
		if (null != selectedRows) {
			for (ListSelectedRow selectedRow : selectedRows) {
				returnPkIds.add((Long) selectedRow.getPrimaryKeyValue());
			}
		}
		return returnPkIds;
	}

	/**
	 * 功能描述 : 根据目标行政组织与人员当前任职行政组织是否一致，设置是否托管人员
	 * @param dataModel 数据模型
	 * @param personId 人员id
	 * @param newAdminOrgDobj 目标行政组织
	 * @param view 当前视图
	 */

	public static void setIsEscrowStaff(IDataModel dataModel,Object personId,DynamicObject newAdminOrgDobj,IFormView view) {
		// The outcome depends on the case. With no target org, the flag is set false. With no
		// person or no employment info, nothing is set. With employment info but no admin org, the
		// flag is set true. With the same org, it is set false and the field locked; with a
		// different org, it is set true and the field unlocked.
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
		QFilter qFilter = new QFilter("id", "=", personId);
		DynamicObject personDyobj = serviceHelper.queryOne("empposinfo", new QFilter[] {qFilter});
		// In this case and the no-admin-org case, the field's enable state is not changed.
		if (null == newAdminOrgDobj) { // 目标组织为空时，设置为不托管
			dataModel.setValue("isescrowstaff", Boolean.FALSE);
		} else { // 目标组织，与人员任职信息中的行政组织比较
			if (null != personDyobj) {
				DynamicObject empPosInfoDyobj = personDyobj.getDynamicObject("empposinfo");
				if (null != empPosInfoDyobj) {
					DynamicObject adminOrg = empPosInfoDyobj
							.getDynamicObject("adminorg");
					long newAdminOrgId = newAdminOrgDobj.getLong("id");
					if (null == adminOrg) {
						dataModel.setValue("isescrowstaff", Boolean.TRUE);
					} else {
						if (adminOrg.getLong("id") == newAdminOrgId) {
							// 行政组织与目标组织相同，不托管
							dataModel.setValue("isescrowstaff", Boolean.FALSE);
							view.setEnable(Boolean.FALSE, new String[] {"isescrowstaff"});
						} else {
							// 行政组织与目标组织不同，托管
							dataModel.setValue("isescrowstaff", Boolean.TRUE);
							view.setEnable(Boolean.TRUE, new String[] {"isescrowstaff"});
						}
					}
				}
			}
		}
	}
	
	/**
	 * 过滤分录中已选薪资项目
	 * 
	 * @param dataModel 数据模型
	 * @return 排除已选薪资项目的过滤条件
	 */
	public static QFilter filterSalaryItem(IDataModel dataModel) {
		DynamicObjectCollection rows = null;
		rows = dataModel.getEntryEntity("entryentity");
		// Collects the salaryitem.id of every row in entryentity for a not-in filter.
		List<Long> salItemIds = rows.stream().map(x -> x.getLong("salaryitem.id")).collect(Collectors.toList());
		return new QFilter("id", "not in", salItemIds);
	}
}
