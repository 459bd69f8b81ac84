/*
 * Builds the column headers and row data for exporting salary file records, driven by a parameter
 * map from the front end. getEntityRel picks and caches the entity relation from the import flag
 * and the tax-file permission, and getHeader turns each of its field keys into a column descriptor
 * with code, display name, data type, width and combo options. getData pages rows either from the
 * source list's batch query or from the cached selected ids, then passes the ids and the entity
 * relation to SalaryFileExportService. getData passes the entityRel field as it stands, so
 * getEntityRel or getHeader runs first to have it set.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.AbstractListView;
import kd.swc.hsas.business.dataport.ImportEntity;
import kd.swc.hsas.business.dataport.ImportEntityRel;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 导出配置类，负责与前台交互
 */
public class SalaryFileExportConfig {
    
    /**
     * Replaced by the map given to the constructor, so every later lookup reads the caller's
     * parameters.
     */
    private Map<String, Object> params = new HashMap<>();

    private IFormView targetView;
    private ImportEntityRel entityRel;
    /**
     * 是否拥有税务档案信息查看权限
     */
    private final boolean hasTaxPerms;
    
    /**
     * MapUtils.getBooleanValue yields false when the "hastaxfileperm" key is absent, so tax data
     * is left out unless the flag is explicitly true.
     */
    public SalaryFileExportConfig(Map<String, Object> params) {
        this.params = params;
        // 导出时，判断是否有税务档案信息查看权限，有则导出
        hasTaxPerms = MapUtils.getBooleanValue(params, "hastaxfileperm");
    }
    
    public Map<String, Object> getParams() {
        return params;
    }
    
    /**
     * 获取文件名称
     * @param isImport
     * @return
     */
    public String getFileName(boolean isImport) {
        String fileName = "";
        if (isImport) {
            LocalDate now = LocalDate.now();
            // Year padded to four digits, month and day to two, joined with no separator, giving
            // an eight-digit suffix for the localized file name.
            String date = String.format("%04d", now.getYear()) + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
            fileName = String.format(ResManager.loadKDString("个税业务档案引入_%s", "SalaryFileExportConfig_1", "swc-hsas-business"), date);
        } else {
            LocalDate now = LocalDate.now();
            String date = String.format("%04d", now.getYear()) + String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
            fileName = String.format(ResManager.loadKDString("个人发薪业务档案引出（按引入模板）_%s", "SalaryFileExportConfig_2", "swc-hsas-business"), date);
        }
        
        return fileName;
    }
    
    
    /**
     * 获取导出表头
     * @return
     */
    public List<Map<String, Object>> getHeader(boolean isImport) {
        // The header comes from getEntityRel, which decides by the "isimport" parameter and caches
        // the relation that getData later relies on.
        List<Map<String, Object>> headerList;
        headerList = parseEntityRel(getEntityRel());
        return headerList;
    }

    /**
     * 获取目标数据界面视图
     *
     * @return 数据来源页面
     */
    public IFormView getTargetView() {
        // Built once and reused; when buildView returns null because no page id was given, the
        // field stays null and each later call tries again.
        if (targetView == null) {
            targetView = buildView();
        }
        return targetView;
    }
    
    /**
     * 获取ListView视图
     * @return
     */
    private IFormView buildView() {
        // 获取来源列表ID
        String parentPageId = (String)getParams().get("targetpageid");
        // Without a source page id there is no view, and getBatchData then returns null instead of
        // a list.
        if(StringUtils.isBlank(parentPageId)){
            return null;
        }
        // 根据ID查出列表视图
        IFormView targetView = new SessionManager().getView(parentPageId);
        ((AbstractListView) targetView).getEntityTypeId();
        // The view's form controller registers its listeners before the view is handed back for
        // querying.
        IFormController srv =targetView.getService(IFormController.class);
        srv.registerListener();
        return targetView;
    }
    
    
    /**
     * 解析动态实体获取表头
     * @param entityRel
     * @return
     */
    private List<Map<String, Object>> parseEntityRel(ImportEntityRel entityRel) {
        // One column per field key, entity by entity in the map's iteration order, so columns line
        // up with the field order each ImportEntity declares.
        List<Map<String, Object>> headerList = new ArrayList<>(10);
        Map<String, ImportEntity> allEntity = entityRel.getAllEntity();
        for (Map.Entry<String, ImportEntity> entitys : allEntity.entrySet()) {
            String entityKey = entitys.getKey();
            // The relation's map key is used as the entity number for the metadata lookup and
            // later as the prefix of each column code.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entitys.getKey());
            ImportEntity entity = entitys.getValue();
            String[] fields = entity.getFieldKey();
            for(int i = 0; i < fields.length; i++) {
                String fieldKey = fields[i];
                Map<String, Object> columnInfo = transfColumnInfo(fieldKey, entityType, entityKey);
                headerList.add(columnInfo);
            }
        }
        return headerList;
    }
    
    /**
     * 转换列信息
     * @param fieldKey
     * @param entityType
     * @return
     */
    private Map<String, Object> transfColumnInfo(String fieldKey, MainEntityType entityType, String entityKey) {
        // A dotted key is walked segment by segment; whenever a segment is a basedata property,
        // the display name becomes that property's name and lookup moves to the referenced base
        // entity, so for a key like "addr.zip", with addr a basedata property, the column is
        // captioned with addr's name.
        String[] splitField = fieldKey.split("\\.");
        String displayName = "";
        DynamicProperty dynProperty = new DynamicProperty();
        // 第一层属性名称。避免显示父级别名称时额外带上上级属性名称，如：居住地址_邮编(N)
        Map<String, Object> columnInfo = new HashMap<>(6);
        for (int i = 0; i < splitField.length; i++) {
            String field = splitField[i];
            dynProperty = entityType.getProperty(field);
            // 基础资料类型切换entityType,重置DynamicProperty
            if (dynProperty instanceof BasedataProp) {
                BasedataProp baseDataDp = (BasedataProp) dynProperty;
                displayName = dynProperty.getDisplayName().toString();
                entityType = EntityMetadataCache.getDataEntityType(baseDataDp.getBaseEntityId());
            }
        }
        // 有些属性名称未从根级别上级属性名称，如：项目(N)
        if(SWCStringUtils.isEmpty(displayName)) {
            // With no basedata segment in the path, the caption is the final property's own
            // display name.
            displayName = dynProperty.getDisplayName().toString();
        }
        // Type and combo options always come from the last segment's property, even when the
        // caption came from a basedata parent.
        String dataType = parsePropertyType(dynProperty);
        // 下拉单选属性额外处理
        if (dynProperty instanceof ComboProp){
            putComboOption(columnInfo, dynProperty);
        }
        // Width is 768 per UTF-8 byte of the caption: "Name" is 4 bytes, giving 3072, while two
        // Chinese characters take 6 bytes, giving 4608.
        int width = calcColumnWidth(displayName);
        // The code joins the entity key and the full field path, e.g. entity "e" and field "a.b"
        // give "e.a.b".
        columnInfo.put("code", entityKey + "." + fieldKey);
        columnInfo.put("displayName", displayName);
        columnInfo.put("dataType", dataType);
        columnInfo.put("width", width);
        return columnInfo;
    }
    
    /**
     * 放入下拉单选选项值
     * @param columnInfo
     * @param property
     */
    private void putComboOption(Map<String, Object> columnInfo, DynamicProperty property) {
        ComboProp comboProp = (ComboProp)property;
        List<ValueMapItem> vaItems = comboProp.getComboItems();
        // Options map each stored value to its display name; a repeated value keeps the last
        // item's name.
        Map<String, String> options = new HashMap<>(vaItems.size());
        for(ValueMapItem item : vaItems) {
            options.put(item.getValue(), item.getName().toString());
        }
        columnInfo.put("options", options);
    }    
    
    /**
     * 计算列的宽度
     * @param caption
     * @return
     */
    private static int calcColumnWidth(String caption) {
        // 数字类型和文本类型中文和英文占用的空间基本一样
        return 768 * caption.getBytes(StandardCharsets.UTF_8).length;
    }
    
    /**
     * 获取字段类型
     * @return
     */
    private String parsePropertyType(DynamicProperty property) {
        // Both DateTimeProp and TimeProp map to "date", DecimalProp to "num", and every other
        // property type falls back to "text".
        if (property instanceof TextProp){
            return "text";
        } 
        else if (property instanceof ComboProp){
            return "combo";
        }
        else if (property instanceof DateTimeProp){
            return "date";
        }
        else if (property instanceof TimeProp){
            return "date";
        }
        else if (property instanceof DecimalProp){
            return "num";
        }
        else {
            return "text";
        }
    }

    public List<Map<String, Object>> getData(int start, int limit) {
        Map<String, Object> params = getParams();
        // MapUtils.getBoolean returns a Boolean that is unboxed here, so "isexportall" has to be
        // present in the parameters.
        boolean isExportAll = MapUtils.getBoolean(params, "isexportall");
        if (isExportAll) {
            // 获取列表数据
            return getBatchData(start, limit);
        } else {
            return getSelectData(start, limit);
        }
    }

    /**
     * 获取列表数据
     *
     * @param start
     * @param limit
     * @return
     */
    private List<Map<String, Object>> getBatchData(int start, int limit) {
        List<Map<String, Object>> data = null;
        // Calls buildView directly rather than the cached getTargetView, so each batch fetches the
        // view from the session and registers its listeners again.
        IFormView view = buildView();
        if (view != null) {
            // 获取查询结果
            BillList billList = (BillList) view.getControl("billlistap");
            // Fetches the page of the list's current query starting at row start with at most
            // limit rows.
            QueryResult queryResult = billList.queryBatchData(start, limit);
            List<Long> dataIds = new ArrayList<Long>(limit);
            // 解析成ID
            dataIds = getDataIds(queryResult);
            data = SalaryFileExportService.getExportData(dataIds, entityRel, hasTaxPerms);
        }
        return data;
    }


    private List<Long> getDataIds(QueryResult queryResult) {
        List<Long> dataIds = new ArrayList<>(queryResult.getDataCount());
        DynamicObjectCollection dyObjColl = queryResult.getCollection();
        for (DynamicObject obj : dyObjColl) {
            // Each row's "id" value is collected in query order, so exported rows follow the
            // list's ordering.
            dataIds.add(obj.getLong("id"));
        }
        return dataIds;
    }

    /**
     * 获取选中数据
     *
     * @param start
     * @param limit
     * @return
     */
    private List<Map<String, Object>> getSelectData(int start, int limit) {
        // 获取缓存
        SWCPageCache pageCache = new SWCPageCache(getTargetView());
        // 获取总数据量信息
        List<Long> selectIds = (List<Long>)pageCache.get("selectIds", List.class);
        // Copies at most limit ids beginning at index start: with 25 selected ids, start 20 and
        // limit 10 it takes indexes 20 to 24, and a start past the end gives an empty list.
        List<Long> dataIds = new ArrayList<>(limit);
        // 分批获取ID切片
        for (int i = start, count = 0;
             i < selectIds.size() && count != limit; i++, count++) {
            dataIds.add(selectIds.get(i));
        }
        return SalaryFileExportService.getExportData(dataIds, entityRel, hasTaxPerms);
    }
    
    public ImportEntityRel getEntityRel() {
        // Resolved on first use and cached; the import template wins over the tax permission,
        // which in turn chooses the salary-and-tax relation over the salary-only one.
        if (entityRel == null) {
            boolean isImport = MapUtils.getBooleanValue(getParams(), "isimport");
            if (isImport) {
                entityRel = PersonImportHelper.getSalaryAndTaxTempExportEntityRel();
            } else if (hasTaxPerms) {
                entityRel = PersonImportHelper.getSalaryAndTaxExportEntityRel();
            } else {
                entityRel = PersonImportHelper.getSalaryFileExportEntityRel();
            }
        } 
        return entityRel;
    }
    
    
}
