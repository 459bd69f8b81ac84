/*
 * Static lookups and writes over the allotment-template scope entity "hsas_allottplscope", plus
 * single lookups of administrative organizations and templates. Each method builds QFilter
 * conditions, runs one query, count, save or update through a new SWCDataServiceHelper, and
 * usually folds the rows into a map or list keyed by administrative-organization ID or scope ID.
 * No state is shared beyond the constant field paths, so the methods can be called in any order.
 * The enable flag is tested two ways: some methods require exactly "1", while others only exclude
 * "0", so a row with any other enable value passes the second kind of check but not the first.
 */
package kd.swc.hsas.business.costallot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * 分摊范围工具类
 */

public class AllotScopeHelper {

    /**
     * 分摊模板ID字段
     */
    private static final String ALLOT_TPL_ID = "allottpl.id";
    /**
     * 行政组织ID字段
     */
    private static final String ADMIN_ORG_ID = "adminorg.id";
    /**
     * 行政组织标识号
     */
    private static final String HBSS_ADMINORG = "hbss_adminorg";
    /**
     * 校验选定的行政组织是否被引入过
     *
     * @param adminorgIdList
     * @return Map<Long, Object>
     */
    public static Map<Long, Object> getExistedOrgMap(List<Long> adminorgIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        QFilter adminOrdIdFilter = new QFilter("adminorg", QCP.in, adminorgIdList);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObject[] dynamicObjects = serviceHelper.query("adminorg", new QFilter[] {adminOrdIdFilter, enableFilter});
        // The map is sized to the row count. Key and value are both the org ID, so it works as a
        // set: an org enabled in two templates collapses to one entry, and callers only test for
        // presence.
        Map<Long, Object> existedOrgMap = new HashMap<>(dynamicObjects.length);
        for (DynamicObject obj : dynamicObjects) {
            existedOrgMap.put(obj.getLong(ADMIN_ORG_ID), obj.getLong(ADMIN_ORG_ID));
        }
        return existedOrgMap;
    }

    /**
     * 获取模板下未停用且行政组织未停用的行政组织ID集合
     *
     * @param allotTplId
     * @return List<Long>
     */
    public static List<Long> getAdminOrgIdList(Object allotTplId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        QFilter allotTplFilter = new QFilter("allottpl.id", QCP.equals, allotTplId);
        // Scope rows pass unless enable is "0" or status is "LD", which is looser than the exact
        // "1" match used by getScopeCount.
        QFilter enableFilter = new QFilter("enable", QCP.not_equals, "0");
        QFilter statusFilter = new QFilter("status", QCP.not_equals, "LD");
        String selectProperties = "id,adminorg";
        DynamicObject[] dynamicObjects = serviceHelper.query(selectProperties, new QFilter[] {allotTplFilter, enableFilter, statusFilter});
        List<Long> adminOrgIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A second check on the organization's own enable flag drops scopes whose org is
            // disabled. A null or any non-"0" value is kept, because "0".equals(null) is false.
            String orgEnableStatus = dynamicObject.getString("adminorg.enable");
            if (!"0".equals(orgEnableStatus)) {
                Long adminorgId = dynamicObject.getLong("adminorg.id");
                adminOrgIdList.add(adminorgId);
            }
        }

        return adminOrgIdList;
    }

    /**
     * 根据模板ID实时获得分摊范围个数
     *
     * @param allotTplId
     * @return int
     */
    public static int getScopeCount(Object allotTplId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        // The enable condition is joined onto qFilter, so a single combined filter goes to count,
        // for example template 100 with three enabled scopes and one disabled gives 3.
        QFilter qFilter = new QFilter(ALLOT_TPL_ID, QCP.equals, allotTplId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        qFilter.and(enableFilter);
        int count = serviceHelper.count("hsas_allottplscope", new QFilter[] {qFilter});
        return count;
    }

    /**
     * 按模板ID查询未停用的分摊范围，以行政组织ID为键
     */
    public static Map<Long, DynamicObject> getAllotTplScopeMapByAllotTplId(Long allotTplSelectId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        QFilter allotTplFilter = new QFilter(ALLOT_TPL_ID, QCP.equals, allotTplSelectId);
        QFilter enableFilter = getDefaultFilter();
        String selectProperties = "adminorg,enable";
        DynamicObject[] dynamicObjects =
                serviceHelper.query(selectProperties, new QFilter[] {allotTplFilter, enableFilter});
        // An empty result yields an empty map, never null, so callers can look up keys without a
        // null check.
        Map<Long, DynamicObject> allotTplScopeMap = new HashMap<>(16);
        if (SWCArrayUtils.isEmpty(dynamicObjects)) {
            return allotTplScopeMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long adminOrgId = dynamicObject.getLong(ADMIN_ORG_ID);
            // If two scope rows share an org, the later row overwrites the earlier one in the map.
            allotTplScopeMap.put(adminOrgId, dynamicObject);
        }
        return allotTplScopeMap;
    }

    /**
     * 查询模板关联的指定行政组织的分摊范围，排除状态为LD的
     *
     * @param orgIdList org id set
     * @return org id => scope dyobj
     */
    public static Map<Long, DynamicObject> getOrgIdScopeMap(DynamicObject allotTpl, List<Long> orgIdList) {
        SWCDataServiceHelper scopeServiceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        // The filter combines org membership, template ID and status not equal to "LD". There is
        // no enable condition, so disabled scopes for these orgs are returned too.
        QFilter qFilter = new QFilter("adminorg.id", QCP.in, orgIdList);
        Long allotTplId = allotTpl.getLong("id");
        qFilter.and(ALLOT_TPL_ID, QCP.equals, allotTplId);
        qFilter.and("status", QCP.not_equals, "LD");

        // Audit fields and status are selected with the IDs, so the returned objects carry
        // everything a caller needs to inspect or modify an existing scope.
        String selectProperties = "id,adminorg,allottpl,enable,status,createtime,creator";
        DynamicObject[] scopeDyObjArr =
                scopeServiceHelper.query(selectProperties, new QFilter[] {qFilter});
        // Keyed by org ID, so each org maps to at most one scope object of this template.
        Map<Long, DynamicObject> orgIdScopeMap = new HashMap<>(scopeDyObjArr.length);
        for (DynamicObject dynamicObject : scopeDyObjArr) {
            Long adminOrgId = dynamicObject.getLong(ADMIN_ORG_ID);
            orgIdScopeMap.put(adminOrgId, dynamicObject);
        }

        return orgIdScopeMap;
    }

    /**
     * 根据ORgIdList获取对应的行政组织对象的集合
     *
     * @param orgIds
     * @return
     */
    public static DynamicObject[] getAdminOrgObjArr(List<Long> orgIds) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(HBSS_ADMINORG);
        QFilter permFilter = new QFilter("id", QCP.in, orgIds);
        // Only a filter is passed, with no property list, so the helper decides which fields of
        // the organization rows are loaded.
        DynamicObject[] adminOrgDyObjs = serviceHelper.query(new QFilter[] {permFilter});
        return adminOrgDyObjs;
    }

    public static DynamicObject getAllotTplObjById(Long allotTplId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottpl");
        // Looks the template up by primary key alone, with no enable or status condition.
        DynamicObject dynamicObject = serviceHelper.queryOne(allotTplId);
        return dynamicObject;
    }

    /**
     * 根据行政组织带出所有启用分摊模板编号
     *
     * @param primaryKeyValues
     * @return Map<Long, String>
     */
    public static Map<Long, String> getAdminOrgRefAllotTplNumberMap(Object[] primaryKeyValues) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // Matches scopes whose org is among the given keys, and only enabled ones through
        // enableFilter.
        QFilter qFilter = new QFilter("adminorg.id", "in", primaryKeyValues);
        String selectProperties = "status,enable,adminorg,allottpl";
        DynamicObject[] dynamicObjects = serviceHelper.query(selectProperties, new QFilter[] {qFilter, enableFilter});
        Map<Long, String> orgIdDyObjMap = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long adminOrgId = dynamicObject.getLong("adminorg.id");
            String tplNumber = dynamicObject.getString("allottpl.number");
            // When one org is enabled in several templates, only the number from the last row read
            // survives, so the result for that org depends on query row order.
            orgIdDyObjMap.put(adminOrgId, tplNumber);
        }
        return orgIdDyObjMap;
    }

    /**
     * 根据分摊范围id集合批量查enable
     *
     * @param scopeIdList
     */
    public static Map<Long, String> getScopeIdStatusRefMap(List<Long> scopeIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        QFilter qFilter = new QFilter("id", QCP.in, scopeIdList);
        // No enable condition here, because the enable value itself is what the caller wants back
        // for each scope ID.
        DynamicObject[] dynamicObjects = serviceHelper.query("id,enable", new QFilter[] {qFilter});
        Map<Long, String> scopeIdStatusRefMap = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long scopeId = dynamicObject.getLong("id");
            String scopeEnable = dynamicObject.getString("enable");
            // The raw enable string is stored as read; IDs with no matching row are simply absent
            // from the map.
            scopeIdStatusRefMap.put(scopeId, scopeEnable);
        }
        return scopeIdStatusRefMap;
    }

    /**
     * 保存并且更新分摊范围
     *
     * @param saveCollection
     * @param updateCollection
     */
    public static Object[] saveAndUpdateScope(DynamicObjectCollection saveCollection,
                                              DynamicObjectCollection updateCollection) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
        // 保存分摊范围
        Object[] reaultScopeObjArr = serviceHelper.save(saveCollection);
        // 更新使用分摊范围的状态
        if (updateCollection.size() > 0) {
            // The array is pre-sized so toArray fills it in place, giving update a DynamicObject[]
            // of exactly the collection's length.
            DynamicObject[] updateAllotTplScopeArr = new DynamicObject[updateCollection.size()];
            serviceHelper.update(updateCollection.toArray(updateAllotTplScopeArr));
        }
        return reaultScopeObjArr;
    }

    /**
     * Shared condition that keeps every scope whose enable flag is not "0", including values other
     * than "1".
     */
    private static QFilter getDefaultFilter() {
        QFilter filter = new QFilter("enable", QCP.not_equals, "0");
        return filter;
    }
}
