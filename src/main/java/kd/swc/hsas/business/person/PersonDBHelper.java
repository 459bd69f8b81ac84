/*
 * Singleton helper that gathers, for one person, the record keys and presence flags used by the
 * person's sub-pages. queryRelatedPersonPkIdByPersonId stops after the personal information lookup
 * when no record is found. Otherwise it adds that record's id, the education record id or 0, and
 * one existence flag for each entity listed in PersonConstants.PERSON_RELATED_LIST_PAGES.
 */
package kd.swc.hsas.business.person;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.constants.PersonConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计薪人员数据查询
 */
public class PersonDBHelper {

    /**
     * Created eagerly when the class loads. The class has no other fields, so every caller shares
     * this one stateless instance.
     */
    private static final PersonDBHelper INSTANCE = new PersonDBHelper();

    private PersonDBHelper() {
    }

    public static PersonDBHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 查询人员关联的子页面数据：个人信息主键、教育经历主键（没有为0）、各列表子页面是否存在数据
     *
     * @param personId 人员主键
     * @return 人员没有个人信息时为空
     */
    public Map<String, Object> queryRelatedPersonPkIdByPersonId(String personId) {
        Map<String, Object> relatedPkIds = new HashMap<>(16);
        QFilter[] personFilters = new QFilter[] {new QFilter("person.id", "=", personId)};

        DynamicObject personalInfo =
            new SWCDataServiceHelper("hsas_personalinfo").queryOriginalOne("id", personFilters);
        if (null == personalInfo) {
            // Returns an empty map, not null. A missing hsas_personalinfo key is how callers can
            // tell that the person has no personal information.
            return relatedPkIds;
        }
        relatedPkIds.put("hsas_personalinfo", personalInfo.getLong("id"));

        DynamicObject educationExp =
            new SWCDataServiceHelper("hsas_educationexp").queryOriginalOne("id", personFilters);
        // 0L stands for no education record, so this key is always present once personal
        // information exists.
        relatedPkIds.put("hsas_educationexp", null == educationExp ? 0L : educationExp.getLong("id"));

        for (String entityId : PersonConstants.PERSON_RELATED_LIST_PAGES.values()) {
            // Each value is a Boolean keyed by entity id, for example hsas_perbankcard mapped to
            // true when a bank card row exists for the person. One existence query runs per listed
            // entity, in the map's order.
            relatedPkIds.put(entityId, new SWCDataServiceHelper(entityId).isExists(personFilters));
        }
        return relatedPkIds;
    }
}
