/*
 * Holds the ordered, read-only map from the container keys of the list sub-pages on the person
 * page to the entities they show.
 */
package kd.swc.hsas.common.constants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 计薪人员常量
 */
public class PersonConstants {

    private PersonConstants() {
    }

    /**
     * 人员增加页面中以列表嵌入的人员子页面：容器标识 -> 实体标识
     */
    public static final Map<String, String> PERSON_RELATED_LIST_PAGES;

    static {
        // LinkedHashMap keeps insertion order, so code iterating the values sees hsas_perbankcard
        // before hsas_persontag.
        Map<String, String> pages = new LinkedHashMap<>(4);
        // 个人银行卡
        pages.put("perbankcardflex", "hsas_perbankcard");
        // 人员标签
        pages.put("persontagflex", "hsas_persontag");
        // Wrapped as unmodifiable, so any put by a caller throws UnsupportedOperationException.
        PERSON_RELATED_LIST_PAGES = Collections.unmodifiableMap(pages);
    }
}
