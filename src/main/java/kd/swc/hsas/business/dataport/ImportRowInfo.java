/*
 * Per-row import state: the row index, its raw JSON data and the data objects built for it, keyed
 * by entity id in insertion order.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 引入的每行数据信息
 */
public class ImportRowInfo {

    private int rowIndex;// 具体行

    private JSONObject data;// 行数据

    private Map<String, DynamicObject> dyobjs = new LinkedHashMap<>(16);// 需要执行插入的动态对象。(实体Id)-->对象

    public ImportRowInfo(int rowIndex, JSONObject data) {
        this.rowIndex = rowIndex;
        this.data = data;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * A row counts as empty only when it has no JSON object; an empty JSON object is not empty
     * here.
     */
    public boolean isEmpty() {
        return null == this.data;
    }

    public Map<String, DynamicObject> getDyobjs() {
        return dyobjs;
    }

    public void putEntityDyobj(String key, DynamicObject val) {
        // Putting the same entity id again replaces the earlier object.
        this.dyobjs.put(key, val);
    }

    public DynamicObject getEntityDyobj(String key) {
        return this.dyobjs.get(key);
    }
}
