// Stand-in for the platform's metadata cache (kd.bos.entity). An entity's type is read from
// metadata/<entity>.json in resources where a job needs its properties; otherwise it is an empty type whose
// properties come from what is set. The resource format:
//   {"name": "display name", "kind": "query", "properties": {"number": "text",
//     "org": {"type": "basedata", "entity": "bos_org", "name": "组织"},
//     "entryentity": {"type": "entry", "properties": {...}}}}
// Property types are the keys of PROPS; "items" gives a combo's {value: text}.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.*;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Supplier<DynamicProperty>> PROPS = new HashMap<>();

    static {
        PROPS.put("text", TextProp::new);
        PROPS.put("largetext", LargeTextProp::new);
        PROPS.put("multilangtext", MuliLangTextProp::new);
        PROPS.put("combo", ComboProp::new);
        PROPS.put("mulcombo", MulComboProp::new);
        PROPS.put("decimal", DecimalProp::new);
        PROPS.put("amount", AmountProp::new);
        PROPS.put("price", PriceProp::new);
        PROPS.put("integer", IntegerProp::new);
        PROPS.put("long", LongProp::new);
        PROPS.put("bigint", BigIntProp::new);
        PROPS.put("date", DateProp::new);
        PROPS.put("datetime", DateTimeProp::new);
        PROPS.put("time", TimeProp::new);
        PROPS.put("boolean", BooleanProp::new);
        PROPS.put("basedata", BasedataProp::new);
        PROPS.put("mulbasedata", MulBasedataProp::new);
        PROPS.put("creator", CreaterProp::new);
        PROPS.put("modifier", ModifierProp::new);
        PROPS.put("createdate", CreateDateProp::new);
        PROPS.put("modifydate", ModifyDateProp::new);
        PROPS.put("entry", EntryProp::new);
        PROPS.put("subentry", SubEntryProp::new);
        PROPS.put("flex", FlexProp::new);
        PROPS.put("admindivision", AdminDivisionProp::new);
    }

    public static MainEntityType getDataEntityType(String entity) {
        if (entity == null) {
            return null;
        }
        return TYPES.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> load(entity));
    }

    /** Whether resources hold metadata for the entity. */
    public static boolean hasMetadata(String entity) {
        return EntityMetadataCache.class.getClassLoader()
            .getResource("metadata/" + entity.toLowerCase(Locale.ROOT) + ".json") != null;
    }

    private static MainEntityType load(String entity) {
        String path = "metadata/" + entity.toLowerCase(Locale.ROOT) + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return new MainEntityType(entity);
            }
            byte[] bytes = ByteStreams.toByteArray(in);
            JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            MainEntityType type = "query".equals(json.getString("kind")) ? new QueryEntityType(entity)
                : new MainEntityType(entity);
            type.setAppId(json.getString("app"));
            if (json.containsKey("name")) {
                type.setDisplayName(new LocaleString(json.getString("name")));
            }
            fill(type, json.getJSONObject("properties"), true);
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    private static void fill(DynamicObjectType type, JSONObject props, boolean main) {
        type.addProperty(new LongProp("id"));
        if (!main) {
            type.addProperty(new IntegerProp("seq"));
        }
        if (props == null) {
            return;
        }
        for (Map.Entry<String, Object> e : props.entrySet()) {
            JSONObject def = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : def.getString("type");
            Supplier<DynamicProperty> factory = PROPS.get(kind == null ? "text" : kind.toLowerCase(Locale.ROOT));
            if (factory == null) {
                throw new IllegalArgumentException("unknown property type " + kind + " of " + e.getKey());
            }
            DynamicProperty p = factory.get();
            p.setName(e.getKey());
            p.setAlias(def.getString("alias"));
            p.setDisplayName(new LocaleString(def.containsKey("name") ? def.getString("name") : e.getKey()));
            p.setMustInput(def.getBooleanValue("mustinput"));
            if (p instanceof BasedataProp) {
                ((BasedataProp) p).setBaseEntityId(def.getString("entity"));
            } else if (p instanceof MulBasedataProp) {
                ((MulBasedataProp) p).setBaseEntityId(def.getString("entity"));
            } else if (p instanceof ComboProp && def.containsKey("items")) {
                Map<String, String> items = new LinkedHashMap<>();
                for (Map.Entry<String, Object> item : def.getJSONObject("items").entrySet()) {
                    items.put(item.getKey(), String.valueOf(item.getValue()));
                }
                ((ComboProp) p).setItems(items);
            } else if (p instanceof EntryProp) {
                EntryType itemType = new EntryType(e.getKey());
                itemType.setDisplayName(p.getDisplayName());
                itemType.setParent(type);
                fill(itemType, def.getJSONObject("properties"), false);
                ((EntryProp) p).setItemType(itemType);
            }
            type.addProperty(p);
        }
    }
}
