/*
 * Builds a sidebar panel with one child container per business record, then fills each container
 * with a read-only form for that record. createFlexpanelAp queries the records, adds one child
 * panel per record, and stores the record ids under a per-user cache entry. showEntryHisPage must
 * run after that call: it reads the same entry and opens the form for the i-th id in container
 * panelKey plus i. When there are no ids, an empty page is shown instead. For the
 * "hsas_regularitem" key the cache is skipped and a filtered list is shown in the panel itself.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class FileSidebarService {

    private FileSidebarService() {

    }

    /**
     * 创建分组
     *
     * @param qFilters
     * @param cacheKey
     * @param pageKey
     * @param panelKey
     * @return
     */
    public static FlexPanelAp createFlexpanelAp(QFilter[] qFilters, String cacheKey, String pageKey, String panelKey){

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(panelKey);

        // For this key the outer panel gets no children, because showListFormParameter later shows
        // a list directly in panelKey.
        if ("hsas_regularitem".equals(cacheKey)) {
            return flexPanelAp;
        }

        // 将生效记录和历史记录的id放到缓存中去
        ISWCAppCache appCache = SWCAppCache.get(cacheKey);
        // 获取相应业务记录
        SWCDataServiceHelper helper = new SWCDataServiceHelper(pageKey);
        String orderBy = "bsed desc,createtime desc";
        // Keys ending in "his" sort by bsed, then createtime, newest first; other keys sort by
        // status and enddate descending. The order decides which record lands in which indexed
        // container.
        if (!cacheKey.endsWith("his")) {
            orderBy = "status desc,enddate desc";
        }
        // 获取数据集
        DynamicObject[] objects = helper.query("id,entryentity", qFilters, orderBy);
        // object数据元素
        if (objects.length > 0) {

            // 列表序列号
            int index = -1;
            // 打标
            List<Object> pkList = new ArrayList<>(10);
            // 创建flex容器
            FlexPanelAp flexPanel;

            // The index ties child key panelKey+index to position index in pkList. For example,
            // three records with panelKey "p" give panels "p0", "p1" and "p2", and ids at
            // positions 0 to 2; showEntryHisPage depends on this pairing.
            for (DynamicObject dynamicObject : objects) {
                index++;
                // 创建flex容器
                flexPanel = new FlexPanelAp();
                flexPanel.setWidth(new LocaleString("100%"));
                flexPanel.setKey(panelKey + index);
                // 添加到分组中
                flexPanelAp.getItems().add(flexPanel);
                // 保存pkId到List
                pkList.add(dynamicObject.getPkValue());
            }
            // 将列表打标
            appCache.put(getUserCacheKey(cacheKey), pkList);
        } else {
            // 列表首次展开时，未加载任何主数据，并且再次点击折叠列表之后，删除之前列表打标的缓存。
            clearCacheByClosePage(cacheKey);
        }
        return flexPanelAp;
    }

    /**
     * 展开列表的回调函数
     * @param view
     * @param cacheKey
     * @param panelKey
     */
    public static void showEntryHisPage(IFormView view, String cacheKey, String panelKey) {

        // A true result means the list variant was already shown, so the cache-driven path must
        // not run.
        if (showListFormParameter(view, cacheKey, panelKey)) {
            return;
        }

        ISWCAppCache appCache = SWCAppCache.get(cacheKey);
        // 从缓存中获取数据
        List<?> cachePkList = appCache.get(getUserCacheKey(cacheKey), List.class);
        // A missing entry, or the empty list stored by clearCacheByClosePage, leads to the
        // empty-page branch.
        if (null != cachePkList && cachePkList.size() > 0) {
            // 列表中数据元素的个数
            int size = cachePkList.size();
            for (int i = 0; i < size; i++) {
                // 加载展开后的历史信息列表
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.setFormId(cacheKey);
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                formShowParameter.getOpenStyle().setTargetKey(panelKey + i);
                formShowParameter.setPkId(cachePkList.get(i));
                formShowParameter.setStatus(OperationStatus.VIEW);
                // Each child form receives the host form's "customvariables" custom parameter map
                // as its own custom parameters.
                formShowParameter.setCustomParams((Map) view.getFormShowParameter()
                    .getCustomParam("customvariables"));
                view.showForm(formShowParameter);
            }
            // 塑造视图
            view.setVisible(Boolean.FALSE, new String[] {panelKey + "empty"});
            // Only one of panelKey and panelKey+"empty" is visible at a time; the else branch
            // reverses the pair.
            view.setVisible(Boolean.TRUE, new String[] {panelKey});
        } else {
            // The empty page is loaded into the sibling container panelKey+"empty", not into the
            // record panel.
            showEmptyPage(panelKey + "empty", view);
            view.setVisible(Boolean.FALSE, new String[] {panelKey});
            view.setVisible(Boolean.TRUE, new String[] {panelKey + "empty"});
        }

    }

    private static boolean showListFormParameter(IFormView view, String cacheKey, String panelKey) {

        if ("hsas_regularitem".equals(cacheKey)) {
            // 加载展开后的历史信息列表
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(cacheKey  + "layout");
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey(panelKey);
            listShowParameter.setFormId("hsbp_noline_list");
            listShowParameter.setParentPageId(view.getPageId());
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            // The filter uses the id of the parent view's salaryfile value, which the cast
            // requires to be a DynamicObject.
            listFilterParameter.setFilter(
                    new QFilter("salaryfile", "in", ((DynamicObject)view.getParentView().getModel().getValue("salaryfile")).get("id")));
            view.showForm(listShowParameter);
            return true;
        }

        return false;
    }

    /**
     * 关闭页面时，同步关闭打标的缓存
     * @param cacheKey
     */
    public static void clearCacheByClosePage(String cacheKey) {
        // 获取指定的缓存
        ISWCAppCache appCache = SWCAppCache.get(cacheKey);
        // An empty list is stored rather than the key being removed, so a later showEntryHisPage
        // sees size 0 and shows the empty page.
        appCache.put(getUserCacheKey(cacheKey), new ArrayList<>());
    }

    /**
     * 打标的缓存按用户区分，避免多个用户同时展开列表时互相覆盖
     * @param cacheKey
     * @return
     */
    private static String getUserCacheKey(String cacheKey) {
        // For example, cacheKey "abc" for user 100 becomes "abc_100".
        return cacheKey + "_" + RequestContext.get().getUserId();
    }

    /**
     * Opens list form listFormId for bills of billFormId inside container targetKey, passing the
     * params string as custom parameter "params".
     */
    public static void listParameterShow(String targetKey, String billFormId, IFormView iFormView, String params,String listFormId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey(targetKey);
        listShowParameter.setFormId(listFormId);
        listShowParameter.setBillFormId(billFormId);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("params",params);
        listShowParameter.setCustomParams(paramMap);
        iFormView.showForm(listShowParameter);
    }

    /**
     * Loads the form "hsas_emptypage" into the container named by panelKey.
     */
    public static void showEmptyPage(String panelKey, IFormView view) {
        FormShowParameter formShowParameter =new FormShowParameter();
        formShowParameter.setFormId("hsas_emptypage");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(panelKey);
        view.showForm(formShowParameter);
    }

}
