/*
 * Builds the person add page from embedded child views and supplies helpers for person records and
 * save results. embedFormViewInPersonAddPage drives the page: it loads the related record keys,
 * embeds a preview, the person and personal-info forms, the position list, each related list or a
 * blank page, and the education form. It then hides toolbar buttons by lock holder or person
 * status. Each embedded view's page id is kept in the parent's SWCPageCache under its container
 * key, which getChildFormView, setAdvConCollapse and setEmpPosInfoPageValue read back. The other
 * helpers batch-update fields with history audit, check age and part-time jobs, derive a birthday
 * from a credentials number, and merge operation results.
 */
package kd.swc.hsas.business.person;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsas.common.constants.PersonConstants;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.history.BaseDataHistoryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * This class supplies public methods for person.
 *
 */
public class PersonHelper {

    /**
     * Used only to log an IOException raised while closing the data mutex in
     * getPersonDataMutexLockUserId.
     */
    private static final Log logger = LogFactory.getLog(PersonHelper.class);
    
    /**
     * 人员增加页签动态表单嵌入
     * 
     * @param personDyobj
     * @param formView
     */
    public static void embedFormViewInPersonAddPage(DynamicObject personDyobj, IFormView formView, String mutexId) {
        // A person without an id has no related records yet, so nothing is embedded.
        String personId = personDyobj.getString("id");
        if(SWCStringUtils.isEmpty(personId)) {
            return;
        }
        // 查询关联的人员信息主表主键
        Map<String, Object> relatedPageIds = PersonDBHelper.getInstance().queryRelatedPersonPkIdByPersonId(personId);
        
        if(null == relatedPageIds || relatedPageIds.isEmpty()) {
            return;
        }
        
        // Calls run in page order. Only page ids from syncEmbedFormView reach embedFormPageIds, so
        // the final button pass touches the person, personal info and education forms, never the
        // list pages, which handle the lock themselves.
        embedPersonPreviewInPersonAddPage(formView, personId);

        // Holds the person and personal-info page ids, plus the education page id when that record
        // exists.
        List<String> embedFormPageIds = new ArrayList<>(3);

        // 人员信息标签页
        embedFormPageIds.add(syncEmbedFormView("personflex", "hsas_person", personId, formView,
                personId));
        // 个人信息标签页
        embedFormPageIds.add(syncEmbedFormView("personalinfoflex", "hsas_personalinfo", relatedPageIds.get("hsas_personalinfo"),
                formView, personId));
        // 任职记录标签页
        embedEmpPosInfoListInPersonAddPage(formView);
        // 其他标签页
        embedRelatedPageList(personDyobj, relatedPageIds, formView, mutexId);

        // 教育经历标签页
        embedEduPageForm(personDyobj, (Long)relatedPageIds.get("hsas_educationexp"), formView, embedFormPageIds, mutexId);
        
        // 是否显示子表单结果集页签的功能按钮
        setAllEmbedFormViewBtnVisible(formView, personDyobj, embedFormPageIds, mutexId);
    }
    
    /**
     * 是否存在兼职
     * @param personId
     * @return
     */
    public static boolean existPartTimeJob(String personId) {
        // True when the person has at least one position record whose isprimary flag is 0, meaning
        // a non-primary post.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        QFilter qIdFilter = new QFilter("person","=",personId);
        QFilter qEmpTypeFilter = new QFilter("isprimary","=",0);
        return serviceHelper.isExists(new QFilter[]{qIdFilter.and(qEmpTypeFilter)});
    }
    
    
    /**
     * 设置所有个人主页签下动态表单界面按钮是否可见
     * 
     * @param formView
     */
    private static void setAllEmbedFormViewBtnVisible(IFormView formView, DynamicObject personDyobj, List<String> embedFormPageIds, String mutexId) {
        
        // A non-empty mutexId means another user holds the person lock, so modify buttons are
        // hidden on every listed child form whatever the status.
        if(! SWCStringUtils.isEmpty(mutexId)) {
            // 有人锁人
            embedFormPageIds.forEach(
                embedFormPageId -> setEmbedFormViewBtnVisible(formView, embedFormPageId, "advtoolbar",
                        "advbar_modify", "advbar_modifyafteraudit"));
            // 显示提示信息
            showMutexTip(formView, mutexId);
            return;
        }
        
        // Status B hides each child's whole advtoolbar; status C hides only modify, save and
        // cancel; any other status leaves buttons as they are.
        String status = personDyobj.getString("status");
        switch (status) {
            case "B":
                embedFormPageIds.forEach(embedFormPageId -> setEmbedFormViewBtnVisible(formView, embedFormPageId, "advtoolbar"));
                break;
            case "C":
                embedFormPageIds.forEach(embedFormPageId -> setEmbedFormViewBtnVisible(formView, embedFormPageId, "advbar_modify",
                        "advbar_save", "advbar_cancel"));
                break;
            default:
                break;
        }
    }
    
    /**
     * Hides the parent's submit, audit and add-file buttons, then tells the user who holds the
     * lock.
     */
    private static void showMutexTip(IFormView formView, String mutexId) {
        formView.setVisible(false, "bar_submit", "bar_audit", "bar_addfile");
        
        // mutexId：租户ID + 用户ID
        String accountId = RequestContext.getOrCreate().getAccountId();
        // Stripping the current account id from mutexId must leave a plain number, or
        // Long.parseLong fails; with the account id removed, the rest is taken as the locking
        // user's id.
        String userId = mutexId.replace(accountId, "").trim();
        
        Map<String,Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
        // When no user info comes back, no tip is shown; a user without a name gets the generic
        // network-mutex message.
        if(null != userInfo) {
            String userName = (String)userInfo.get("name");
            if(! SWCStringUtils.isEmpty(userName)) {
                formView.showTipNotification(userName 
                        + ResManager.loadKDString("正在编辑该记录，当前无法进行修改。", "SWCHisBlockBaseDataEdit_0", "swc-hsbp-formplugin"));
            } else {
                formView.showTipNotification(ResManager.loadKDString("网络互斥检测出有人正在编辑该记录，当前无法进行修改。", "SWCHisBlockBaseDataEdit_1", "swc-hsbp-formplugin"));
            }
        }
    }

    /**
     * 设置动态表单界面按钮是否可见
     * 
     * @param formView
     */
    public static void setEmbedFormViewBtnVisible(IFormView formView, String pageId, String... invisibleBtns) {
        // A page id not open under formView yields null and the call does nothing, so callers may
        // pass ids of pages that were never embedded.
        IFormView childView = formView.getView(pageId);
        if (null != childView) {
            childView.setVisible(false, invisibleBtns);
            // The child's visibility change reaches the client only through the parent's
            // sendFormAction.
            formView.sendFormAction(childView);
        }
    }
    
    
    /**
     * 嵌入个人信息详情页
     * @param formView
     */
    private static void embedPersonPreviewInPersonAddPage(IFormView formView, String personId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("personpreviewflex");
        showParameter.setFormId("hsas_person_preview");
        showParameter.setCustomParam("personid", personId);
        
        SWCPageCache pageCache = new SWCPageCache(formView);
        // The page id is known from the parameter before showForm, so caching it first or after
        // gives the same key and value.
        pageCache.put("personpreviewflex", showParameter.getPageId());
        formView.showForm(showParameter);
    }
    
    
    /**
     * 嵌入任职记录列表页
     * @param formView
     */
    private static void embedEmpPosInfoListInPersonAddPage(IFormView formView) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("empposinfolistflex");
        showParameter.setFormId("hsbp_noline_list");
        showParameter.setBillFormId("hsas_empposinfowithent");
        showParameter.setLookUp(false);
        // Copies all of the parent's custom params so the list sees the same context as the add
        // page, then sets datasource from the parent's page cache.
        showParameter.setCustomParams(formView.getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("datasource", formView.getPageCache().get("datasource"));
        formView.showForm(showParameter);
        
        SWCPageCache pageCache = new SWCPageCache(formView);
        pageCache.put("empposinfolistflex", showParameter.getPageId());
    }
    
    /**
     * 嵌入教育经历界面
     * @param personDyobj
     * @param pkId
     * @param formView
     * @param embedFormPageIds
     */
    public static void embedEduPageForm(DynamicObject personDyobj, Long pkId, IFormView formView, List<String> embedFormPageIds, String mutexId) {
        // Registers the education entity against its container in the pageids cache entry, whether
        // or not a record exists.
        Map<String, String> pageIds = new HashMap<>();
        pageIds.put("hsas_educationexp", "educationexpflex");
        SWCPageCache pageCache = new SWCPageCache(formView);
        pageCache.put("pageids", pageIds);

        // Both null and 0 count as no education record.
        if (null != pkId && !pkId.equals(0L)) {
            embedFormPageIds.add(syncEmbedFormView("educationexpflex", "hsas_educationexp", pkId, formView,
                    personDyobj.getString("id")));
        } else {
            embedNullPage("educationexpflex", "hsas_educationexp", personDyobj, formView, mutexId);
        }
    }
    
    
    /**
     * 嵌入个人主页签其他列表页
     * @param personDyobj
     * @param relatedPageIds
     * @param formView
     */
    public static void embedRelatedPageList(DynamicObject personDyobj, Map<String, Object> relatedPageIds,
           IFormView formView, String mutexId) {

        // Each entry maps a container key to a list entity id; the flag from relatedPageIds
        // decides between a filtered list and a blank page.
        Set<Map.Entry<String, String>> relatedPageEntrys = PersonConstants.PERSON_RELATED_LIST_PAGES.entrySet();
        for (Map.Entry<String, String> relatedPageEntry : relatedPageEntrys) {
            String entityId = relatedPageEntry.getValue();
            Boolean isExistPkId = (Boolean) relatedPageIds.get(entityId);
            String flexKey = relatedPageEntry.getKey();
            // A missing flag is treated as false, so entities absent from the map get a blank
            // page.
            if (null != isExistPkId && isExistPkId) {
                syncEmbedListView(flexKey, entityId, personDyobj, formView, mutexId);
            } else {
                embedNullPage(flexKey, entityId, personDyobj, formView, mutexId);
            }
        }
    }
    
    
    /**
     * 嵌入子表单空白页
     * @param flexKey
     * @param entityId
     * @param formView
     */
    public static void embedNullPage(String flexKey, String entityId, DynamicObject personDyobj, IFormView formView, String mutexId) {
        // The container is made collapsible before any content is embedded into it.
        setParentAdvCollapsible(formView, flexKey);
        String pageId = "hsas_nullpage";
        // checkSalaryParam returns true when the salary parameter check fails for the person's
        // data source, which selects the abandoned blank page instead of the normal one.
        if (checkSalaryParam(personDyobj.getString("id"), entityId)){
            pageId = "hsas_abandonednullpage";
        }else {
            pageId = "hsas_nullpage";
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flexKey);
        showParameter.setFormId(pageId);
        showParameter.setCustomParam("personid", personDyobj.getString("id"));
        // targetFlex and pageNumber tell the blank page which container and entity it stands for.
        showParameter.setCustomParam("isrefresh", true);
        showParameter.setCustomParam("targetFlex", flexKey);
        showParameter.setCustomParam("pageNumber", entityId);
        formView.showForm(showParameter);

        // 置灰失效人员的点和鼠标样式
        String status = personDyobj.getString("status");
        // The add-entry dot and label are hidden when the person is locked by someone, has status
        // B, or fails the salary parameter check.
        if (!SWCStringUtils.isEmpty(mutexId) || SWCStringUtils.equals(status, "B")
                || checkSalaryParam(personDyobj.getString("id"), entityId)) {
            IFormView childView = formView.getView(showParameter.getPageId());
            childView.setVisible(false, "dotlabel", "newlabel");
            formView.sendFormAction(childView);
        }
        // For the bank card entity, passing FALSE hides the bank card toolbar and panel while the
        // blank page is shown.
        setPerBankCardButtonVisible(entityId, formView, Boolean.FALSE,showParameter.getPageId());
    }

    /**
     * Inverts the helper's result: true means the check did not pass for the data source found
     * from the person id.
     */
    private static boolean checkSalaryParam (String personId, String entityId){
        String dataSoure = PersonSalaryParamCheckHelper.getDataSourceByPersonId(personId);
        return !PersonSalaryParamCheckHelper.checkSalaryParam(dataSoure, entityId);
    }
    
    /**
     * 嵌入空白背景的子表单列表页
     * @param flexKey
     * @param entityId
     * @param personDyobj
     * @param formView
     */
    public static void syncEmbedListView(String flexKey, String entityId, DynamicObject personDyobj, IFormView formView, String mutexId) {
        setParentAdvCollapsible(formView, flexKey);
        
        // The list page id is cached under the container key so it can be found later, such as in
        // the close callback named with the same key.
        SWCPageCache pageCache = new SWCPageCache(formView);
        
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flexKey);
        showParameter.setBillFormId(entityId);
        showParameter.setFormId("hsbp_noline_list");
        showParameter.setCustomParam("personid", personDyobj.getString("id"));
        pageCache.put(flexKey, showParameter.getPageId());
        showParameter.setCustomParam("datasource", formView.getPageCache().get("datasource"));
        showParameter.setCloseCallBack(new CloseCallBack("kd.swc.hsas.formplugin.web.basedata.person.PersonAddNewPlugin", flexKey));

        QFilter personFilter = new QFilter("person.id","=",personDyobj.getString("id"));
        // "1 = 1" is a filter that matches every row, so the and() below is the same for all
        // entities; bank cards narrow it to status A.
        QFilter perBankCardFilter = new QFilter("1", "=", "1");
        if ("hsas_perbankcard".equals(entityId)){
            perBankCardFilter = new QFilter("status", "=", "A");
        }
        ListFilterParameter listFilter = showParameter.getListFilterParameter();
        // Every list is limited to rows whose person.id equals this person.
        listFilter.setFilter(personFilter.and(perBankCardFilter));
        formView.showForm(showParameter);

        // 隐藏列表态新增按钮
        if (!SWCStringUtils.isEmpty(mutexId)) {
            IFormView childView = formView.getView(showParameter.getPageId());
            childView.setVisible(false, "baraddnew", "listoperationcolumnap");
            formView.sendFormAction(childView);
        }
        // TRUE here shows the bank card toolbar and panel because the list has rows to act on.
        setPerBankCardButtonVisible(entityId, formView, Boolean.TRUE,showParameter.getPageId());
    }

    /**
     * 设置个人银行卡列表按钮是否可以显示
     * @param entityId
     * @param formView
     * @param isNew
     */
    private static void setPerBankCardButtonVisible(String entityId, IFormView formView, Boolean isNew,String pageId ){
        // Acts only for the bank card entity; every other entity returns at once.
        if (!"hsas_perbankcard".equals(entityId)){
            return;
        }
        // Visibility is set on the parent of the embedded child, which is the view that owns these
        // controls.
        formView.getView(pageId).getParentView().setVisible(isNew,"perbankcardtbmain");
        formView.getView(pageId).getParentView().setVisible(isNew,"flexpanelap1");
    }
    
    
    /**
     * 动态表单（控件）设置为可折叠
     * @param formView
     * @param flexKey
     */
    private static void setParentAdvCollapsible(IFormView formView, String flexKey) {
        // Sends a one-entry metadata update that turns on the collapsible property of the
        // container.
        Map<String, Object> map = new HashMap<>(1);
        map.put("collapsible", Boolean.TRUE);
        formView.updateControlMetadata(flexKey, map);
    }
    
    
    
    /**
     * 嵌入异步加载静态单据页
     * 
     * @param flexKey
     * @param entityId
     * @param pkId
     * @param formView
     */
    public static String asyncEmbedEmpPosinfoentFormView(String flexKey, String entityId, Object pkId,
            IFormView formView, String personId) {
        SWCPageCache pageCache = new SWCPageCache(formView);
        
        // Differs from asyncEmbedFormView only by passing personid and opening in ADDNEW status,
        // so a new position record is created for that person.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flexKey);
        showParameter.setFormId(entityId);
        // setSendToClient(true) makes the form load on the client separately, unlike
        // syncEmbedFormView, which uses false.
        showParameter.setSendToClient(true);
        showParameter.setPkId(pkId);
        // 任职记录新增
        showParameter.setCustomParam("personid", personId);
        showParameter.setStatus(OperationStatus.ADDNEW);
        formView.showForm(showParameter);
        
        String pageId = showParameter.getPageId();
        pageCache.put(flexKey, pageId);
        return pageId;
    }
    
    
    /**
     * 嵌入异步加载静态单据页
     * 
     * @param flexKey
     * @param entityId
     * @param pkId
     * @param formView
     */
    public static String asyncEmbedFormView(String flexKey, String entityId, Object pkId,
            IFormView formView) {
        // Opens the record read-only in VIEW status; no personid or datasource is passed.
        SWCPageCache pageCache = new SWCPageCache(formView);
        
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flexKey);
        showParameter.setFormId(entityId);
        showParameter.setSendToClient(true);
        showParameter.setPkId(pkId);
        showParameter.setStatus(OperationStatus.VIEW);
        formView.showForm(showParameter);
        
        String pageId = showParameter.getPageId();
        pageCache.put(flexKey, pageId);
        return pageId;
    }
    
    
    

    /**
     * 嵌入同步加载动态显单据页
     * @param flexKey
     * @param entityId
     * @param pkId
     * @param formView
     */
    private static String syncEmbedFormView(String flexKey, String entityId, Object pkId,
            IFormView formView, String personId) {
        // Loads the record in VIEW status with sendToClient false. It passes personid and the
        // parent's datasource, caches the page id under flexKey and returns it for button
        // handling.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flexKey);
        showParameter.setFormId(entityId);
        showParameter.setPkId(pkId);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setSendToClient(false);
        showParameter.setCustomParam("personid", personId);
        showParameter.setCustomParam("datasource", formView.getPageCache().get("datasource"));
        formView.showForm(showParameter);
        
        SWCPageCache pageCache = new SWCPageCache(formView);
        String pageId = showParameter.getPageId();
        pageCache.put(flexKey, pageId);
        return pageId;
    }
    

    /**
     * 通过ID生成dyobj
     * 
     * @param entityId
     * @param id
     * @return
     */
    public static DynamicObject genDyobjById(String entityId, Long id) {
        // Returns a new empty object of the entity with only its id set; no other field is loaded.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        DynamicObject personDynamicObject = serviceHelper.generateEmptyDynamicObject();
        personDynamicObject.set("id", id);
        return personDynamicObject;
    }

    
    /**
     * 更新修改后的dyobjs
     * 
     * @param assembleIds
     * @param fieldKey
     * @param value
     */
    public static void personListOperation(Map<String, List<Long>> assembleIds, String fieldKey, String value) {
        // Keys are entity ids and values the record ids in that entity; each entity is updated
        // with the same field and value.
        for (Map.Entry<String, List<Long>> entrySet : assembleIds.entrySet()) {
            List<Long> ids = entrySet.getValue();
            updateAfterModifyDyobjs(entrySet.getKey(), ids, fieldKey, value);
        }
    }
    

    /**
     * 更新修改后的dyobjs
     * 
     * @param entityId
     * @param ids
     * @param fieldKey
     * @param value
     */
    private static void updateAfterModifyDyobjs(String entityId, List<Long> ids, String fieldKey, String value) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        // Loads the full history property set so the saved objects and the audit below carry every
        // field.
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] dyobjs = serviceHelper.query(
                SWCHisBaseDataHelper.getSelectProperties(entityId),
                new QFilter[] {qFilter});

        Date bsled = null;

        for (DynamicObject dyobj : dyobjs) {
            dyobj.set(fieldKey, value);
            
            // Any record with no bsled gets the default from BaseDataHistoryHelper before update,
            // so all saved rows have one.
            bsled = dyobj.getDate("bsled");
            if (bsled == null) {
                dyobj.set("bsled", BaseDataHistoryHelper.getDefBsled());
            }
        }
        // The update runs before batchAuditBoDataHis, so the history audit works on records that
        // already hold the new value.
        serviceHelper.update(dyobjs);
        
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(entityId);
        facade.batchAuditBoDataHis(Arrays.asList(dyobjs));
    }
    

    /**
     * 作废历史数据状态（目前弃用）
     * 
     * @param entityId
     * @param pkId
     */
    public static void abandonHisDataStatus(String entityId, Long pkId) {
    }

    /**
     * 获取子表单视图
     * @param pageCache
     * @param parentFormView
     * @param pageCacheKey
     * @return
     */
    public static IFormView getChildFormView(SWCPageCache pageCache, IFormView parentFormView, String pageCacheKey) {
        // Returns null when there is no cache, no page id under the key, or no open view for that
        // id.
        IFormView childFormView = null;
        if (null != pageCache) {
            String childPageId = pageCache.get(pageCacheKey, String.class);
            if (null != childPageId) {
                childFormView = parentFormView.getView(childPageId);
            }
        }
        return childFormView;
    }
    
    /**
     * 判断年龄校验是否通过
     * 
     * @param birthDay
     * @return
     */
    public static boolean isAgeValidatePass(Date birthDay) {
        // Counts age as year difference plus one, then takes one off when this year's birthday has
        // not passed. Month and day equal to the birthday also count as not passed.
        boolean result = false;
        int year = SWCDateTimeUtils.getYear(birthDay);
        int month = SWCDateTimeUtils.getMonth(birthDay);
        int day = SWCDateTimeUtils.getDay(birthDay);
        
        Date dateNow = new Date();
        int yearNow = SWCDateTimeUtils.getYear(dateNow);
        int monthNow = SWCDateTimeUtils.getMonth(dateNow);
        int dayNow = SWCDateTimeUtils.getDay(dateNow);
        
        // Example: birth month 6 and day 10, checked 17 years later on month 6 day 10. Age starts
        // at 18, the same month with dayNow <= day drops it to 17, and 17 > 16 passes.
        int age = yearNow - year + 1;
        if (monthNow <= month) {
            if (monthNow == month) {
                if (dayNow <= day) {
                    age--;
                }
            } else {
                age--;
            }
        }
        // Only a computed age above 16 passes; 16 or less returns false.
        if (age > 16) {
            result = true;
        }
        return result;
    }

    /**
     * 获取操作成功的主键集合
     * 
     * @param e
     * @return
     */
    public static List<Long> getSuccessPkIds(BeginOperationTransactionArgs e) {
        // Collects the id of every entity carried by the args, in array order; no entity is
        // filtered out.
        List<Long> pkIds = new ArrayList<>(10);
        DynamicObject[] dyobjs = e.getDataEntities();
        for (DynamicObject dyobj : dyobjs) {
            pkIds.add(dyobj.getLong("id"));
        }
        return pkIds;
    }

    /**
     * 获取操作成功的主键集合
     * 
     * @param e
     * @return
     */
    public static List<Long> getSuccessPkIds(EndOperationTransactionArgs e) {
        // Same as the overload above, but for the end-of-transaction args.
        List<Long> pkIds = new ArrayList<>(10);
        DynamicObject[] dyobjs = e.getDataEntities();
        for (DynamicObject dyobj : dyobjs) {
            pkIds.add(dyobj.getLong("id"));
        }
        return pkIds;
    }


    /**
     * 设置基本信息页签收起或者展开
     * 
     * @param view
     */
    public static void setAdvConCollapse(IFormView view) {
        // Expands the advconap container in both the position form and the position entry form
        // found through the page cache. A view that is not open is skipped.
        if (null != view) {
            SWCPageCache pageCache = new SWCPageCache(view);
            String empPosInfoPageId = pageCache.get("empposinfoflex", String.class);
            String empPosInfoEntPageId = pageCache.get("empposinfoentflex", String.class);
            
            IFormView empPosInfoView = view.getView(empPosInfoPageId);
            if (null != empPosInfoView) {
                Container advCon = (Container)empPosInfoView.getControl("advconap");
                advCon.setCollapse(false);
                view.sendFormAction(empPosInfoView);
            }
            
            IFormView empPosInfoEntView = view.getView(empPosInfoEntPageId);
            if (null != empPosInfoEntView) {
                Container entAdvCon = (Container)empPosInfoEntView.getControl("advconap");
                entAdvCon.setCollapse(false);
                view.sendFormAction(empPosInfoEntView);
            }
        }
    }
    
    /**
     * 获取人员数据锁userid
     * @param personDyobj
     * @return
     */
    public static String getPersonDataMutexLockUserId(DynamicObject personDyobj) {
        // Reads the person's modify lock group under the hsas_person_add scope.
        String groupId = MutexHelper.getMutexGroupId("hsas_person", "modify");
        
        DataMutex dataMutex = DataMutex.create();
        try {
            String personId = personDyobj.getString("id");
            Map<String, String> mutex = dataMutex.getLockInfo(personId, groupId, "hsas_person_add");
            
            // With no current lock, the current user takes a view lock and null is returned.
            // Otherwise the holder's userid is returned and no lock is taken.
            if (null == mutex || mutex.isEmpty()) {
                dataMutex.require(personId, groupId, "hsas_person_add", "view");
                return null;
            }
            
            return mutex.get("userid");
        } finally {
            // The mutex is always closed; a close failure is only logged and does not replace the
            // return value.
            try {
                dataMutex.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }
    
    
    /**
     * 获取出生日期
     * 
     * @param personDyobj
     * @return
     */
    public static Date getPersonBirthDay(DynamicObject personDyobj) {
        // A null person gives null rather than an exception.
        Date birthDay = null;
        if (null != personDyobj) {
            birthDay = personDyobj.getDate("birthday");
        }
        return birthDay;
    }
    
    
    /**
     * 区分显示提示信息
     * @param parentFormView
     * @param formView
     * @param errorMsg
     */
    public static void showNotification(IFormView parentFormView, IFormView formView, String errorMsg) {
        // On the person add page the tip is shown on the parent and pushed through the child's
        // sendFormAction. Otherwise the child view shows it.
        if(SWCStringUtils.equals(parentFormView.getEntityId(), "hsas_person_add")) {
            // 人员增加base页面
            parentFormView.showTipNotification(errorMsg);
            formView.sendFormAction(parentFormView);
        } else {
            // 任职记录静态base界面
            formView.showTipNotification(errorMsg);
        }
    }
    
    
    /**
     * 将值设置给任职记录静态页面
     * @param view
     * @param fieldKey
     * @param date
     */
    public static void setEmpPosInfoPageValue(IFormView view, String fieldKey, Date date) {
        // The position form is found through the parent's page cache under empposinfoflex; if it
        // is not open, nothing is set.
        IFormView parentView = view.getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        String empPosInfoPageId = pageCache.get("empposinfoflex", String.class);
        IFormView empPosInfoView = parentView.getView(empPosInfoPageId);
        if (null != empPosInfoView) {
            empPosInfoView.getModel().setValue(fieldKey, date);
            view.sendFormAction(empPosInfoView);
        }
    }
    
    /**
     * 汇总保存结果集
     * @param allOperationResult
     * @param operationResult
     */
    public static void assembleOperationResult(OperationResult allOperationResult, OperationResult operationResult) {
        // A successful result adds nothing; a failed one copies each error, which must be an
        // OperateErrorInfo for the cast to hold.
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> opErrors = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo opError : opErrors) {
                allOperationResult.addErrorInfo((OperateErrorInfo) opError);
            }
            
            // 处理输出信息格式
            assembleOperationResultMsgError(allOperationResult, operationResult);
            
            // A merged result still marked successful is set to failed once it holds any error
            // info.
            if(allOperationResult.isSuccess()) {
                List<IOperateInfo> allOpErrors = allOperationResult.getAllErrorOrValidateInfo();
                if(null != allOpErrors && ! allOpErrors.isEmpty()) {
                    allOperationResult.setSuccess(false);
                }
            }
        }
    }

    /**
     * 处理输出信息格式
     * @param allOperationResult
     * @param operationResult
     */
    private static void assembleOperationResultMsgError(OperationResult allOperationResult, OperationResult operationResult) {
        String errorMsg = operationResult.getMessage();
        // Only messages containing CRLF are split; a one-line message adds no extra entries here.
        if(! SWCStringUtils.isEmpty(errorMsg) && errorMsg.contains("\r\n")) {
            String[] errors = errorMsg.split("\r\n");
            for (String error : errors) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.FatalError, 0);
                // Splits on the full-width colon and keeps only the second segment as the message:
                // "A：B" gives "B", "A：B：C" also gives "B", and a line with no colon is kept whole.
                String[] errorParts = error.split("：");
                operateErrorInfo.setMessage(errorParts.length > 1 ? errorParts[1] : error);
                allOperationResult.addErrorInfo(operateErrorInfo);
            }
        }
    }

    /**
     * 根据身份证号计算生日
     * 
     * @param credentialsNumber
     * @return
     */
    public static Date getBirthDayByCredentialsNumber(String credentialsNumber) {
        // Reads the year from characters 6 to 9, month from 10 to 11 and day from 12 to 13. The
        // month is made zero-based for Calendar, so "05" becomes 4. The time of day stays that of
        // the current moment.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.parseInt(credentialsNumber.substring(6, 10)),
                Integer.parseInt(credentialsNumber.substring(10, 12)) - 1,
                Integer.parseInt(credentialsNumber.substring(12, 14)));
        return calendar.getTime();
    }
}
