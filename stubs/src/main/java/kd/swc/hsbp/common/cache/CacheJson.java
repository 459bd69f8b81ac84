// Working replacement of the salary base module's cache serialisation (kd.swc.hsbp.common.cache): values are kept as
// JSON. Null-valued keys, map order and number types survive; dates come back as "yyyy-MM-dd HH:mm:ss" text; read as
// a map or JSONObject, nested objects come back as LinkedHashMap and arrays as List.
package kd.swc.hsbp.common.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

final class CacheJson {
    private CacheJson() {
    }

    static String write(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
            SerializerFeature.DisableCircularReferenceDetect);
    }

    @SuppressWarnings("unchecked")
    static <T> T read(String json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        if (cls == String.class) {
            return (T) (json.startsWith("\"") ? JSON.parseObject(json, String.class) : json);
        }
        Object parsed = JSON.parse(json, Feature.OrderedField);
        if (cls == Object.class) {
            return (T) plain(parsed);
        }
        if (cls == JSONObject.class) {
            return (T) new JSONObject((Map<String, Object>) plain(parsed));
        }
        if (cls == JSONArray.class) {
            return (T) new JSONArray((List<Object>) plain(parsed));
        }
        if (Map.class.isAssignableFrom(cls) || List.class.isAssignableFrom(cls)) {
            return (T) plain(parsed);
        }
        if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
            return JSON.parseObject(json, cls, Feature.OrderedField);
        }
        return TypeUtils.castToJavaBean(parsed, cls);
    }

    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) {
                list.add(plain(o));
            }
            return list;
        }
        return v;
    }
}
