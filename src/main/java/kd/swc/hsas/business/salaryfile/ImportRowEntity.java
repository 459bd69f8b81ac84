/*
 * Holds the state of one imported row during the salary-file import: the source JSON node, its
 * start and end row indices, and the dynamic objects built from it, keyed by entity id either
 * singly or as lists. A free-form store map carries other per-row values. Callers fill the maps
 * through the put methods and read them back by key.
 */
package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入算薪档案。具体每行doc节点信息对象。
 */
public class ImportRowEntity {
    private int rowIndex;// 具体行
    private JSONObject data;// 具体doc节点信息
    private Map<String, DynamicObject> dyobjs = new HashMap();// 需要执行插入的动态对象。(实体Id)-->对象
    private Map<String, List<DynamicObject>> dyobjListMap = new HashMap();// 需要执行插入的动态对象List。(实体Id)-->对象
    /**
     * Last row this record spans; the no-arg constructor leaves it and rowIndex at 0.
     */
    private int endRowIndex;
    /**
     * getStoreMap returns this typed as Object, so callers read entries through getStoreMapValue.
     */
    private Map<String, Object> storeMap = new HashMap<String, Object>();
    
    public ImportRowEntity() {
        super();
    }
    
    public ImportRowEntity(int rowIndex,int endRowIndex, JSONObject data) {
        super();
        this.rowIndex = rowIndex;
        this.endRowIndex=endRowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getEndRowIndex() {
        return endRowIndex;
    }

    public void setEndRowIndex(int endRowIndex) {
        this.endRowIndex = endRowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Map<String, DynamicObject> getDyobjs() {
        return dyobjs;
    }

    public void setDyobjs(Map<String, DynamicObject> dyobjs) {
        this.dyobjs = dyobjs;
    }
    
    /**
     * A row is empty only when no JSON data is set; an empty JSONObject still counts as non-empty.
     */
    public boolean isEmpty() {
        boolean empty = true;
        if (null != this.data) {
            empty = false;
        }
        return empty;
    }
    /**
     * A second put with the same entity id replaces the earlier object.
     */
    public void putEntityDyobj(String key, DynamicObject val) {
        this.dyobjs.put(key, val);
    }

    public DynamicObject getEntityDyobj(String key) {
        return this.dyobjs.get(key);
    }

    public Map<String, List<DynamicObject>> getDyobjListMap() {
        return dyobjListMap;
    }

    public void setDyobjListMap(Map<String, List<DynamicObject>> dyobjListMap) {
        this.dyobjListMap = dyobjListMap;
    }

    public void putEntityDyObjList(String key, List<DynamicObject> dyObjList) {
        this.dyobjListMap.put(key, dyObjList);
    }

    public List<DynamicObject> getEntityDyobjList(String key) {
        return this.dyobjListMap.get(key);
    }

    public Object getStoreMap() {
        return storeMap;
    }

    /**
     * Later puts and lookups go to the supplied map; passing null makes them throw
     * NullPointerException.
     */
    public void setStoreMap(Map<String, Object> storeMap) {
        this.storeMap = storeMap;
    }

    public void putStoreMap(String key, Object value) {
        this.storeMap.put(key, value);
    }
    
    public Object getStoreMapValue(String key) {
        return this.storeMap.get(key);
    }
    
}
