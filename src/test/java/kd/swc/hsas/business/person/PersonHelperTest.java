/*
 * Covers PersonHelper: the edit lock and the embedded pages of the person page, bulk field updates
 * with history versions, and small checks on part-time jobs, age and birth dates. It also covers
 * merging operation results. setUp saves two users, a persondatasource salary parameter, person 1
 * with personal info 2, and bank card 3 of person 1 beside card 4 of person 99, so the card list
 * filter has a record to leave out. Tests that need a second user switch the RequestContext user
 * id.
 */
package kd.swc.hsas.business.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class PersonHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        save(obj("bos_user", 1L, "number", "admin", "name", "administrator"));
        save(obj("bos_user", 2L, "number", "u2", "name", "张经理"));
        // The salary parameter's value is a JSON string that turns on new and import and sets
        // hsas_perbankcard, hsas_persontag and hsas_educationexp to true under salarynewperson.
        save(obj("hsbs_salaryparam", 90L, "number", "persondatasource", "value",
            "{\"isallownewandimport\": true, \"salarynewperson\": {\"hsas_perbankcard\": true, "
                + "\"hsas_persontag\": true, \"hsas_educationexp\": true}}"));
        save(obj("hsas_person", 1L, "status", "C", "datasource", "B"));
        save(obj("hsas_personalinfo", 2L, "person", 1L));
        save(obj("hsas_perbankcard", 3L, "person", 1L, "status", "A"));
        save(obj("hsas_perbankcard", 4L, "person", 99L, "status", "A"));
    }

    @Test
    public void theLockHolderGetsThePersonPageWithItsRecords() {
        DynamicObject person = Store.find("hsas_person", 1L);
        FormView view = new FormView("hsas_person_add");

        // The first caller gets null back, meaning no other holder, and takes the lock: the next
        // test shows a second user getting "1" back.
        String mutexId = PersonHelper.getPersonDataMutexLockUserId(person);
        PersonHelper.embedFormViewInPersonAddPage(person, view, mutexId);

        assertNull(mutexId);
        List<String> forms = new ArrayList<>();
        for (FormShowParameter shown : view.shownForms) {
            forms.add(shown.getFormId() + "@" + shown.getOpenStyle().getTargetKey());
        }
        // Seven pages are embedded in this order, each given as form id @ target flex key.
        assertEquals(Arrays.asList("hsas_person_preview@personpreviewflex", "hsas_person@personflex",
            "hsas_personalinfo@personalinfoflex", "hsbp_noline_list@empposinfolistflex",
            "hsbp_noline_list@perbankcardflex", "hsas_nullpage@persontagflex", "hsas_nullpage@educationexpflex"),
            forms);
        SWCPageCache cache = new SWCPageCache(view);
        // Each embedded page's id is cached under its flex key, and FormView.of turns it back into
        // the view.
        FormView personalInfoView = FormView.of(cache.get("personalinfoflex", String.class));
        assertEquals(false, personalInfoView.visible.get("advbar_modify"));
        assertEquals(true, view.visible.get("perbankcardtbmain"));
        // 银行卡列表只列出该人员的有效银行卡
        ListShowParameter bankCards = (ListShowParameter) view.shownForms.get(4);
        // Applied to all bank cards, the list filter keeps only card 3 and drops card 4 of person
        // 99.
        assertEquals(Collections.singletonList(3L), ids(Store.load("hsas_perbankcard", "id",
            new QFilter[] {bankCards.getListFilterParameter().getFilter()}, null, 0)));
    }

    @Test
    public void anotherUserGetsThePageReadOnlyWithTheLockHoldersName() {
        DynamicObject person = Store.find("hsas_person", 1L);
        // User 1 takes the lock, and the request then switches to user 2.
        PersonHelper.getPersonDataMutexLockUserId(person);
        RequestContext.get().setUserId("2");
        FormView view = new FormView("hsas_person_add");

        String mutexId = PersonHelper.getPersonDataMutexLockUserId(person);
        PersonHelper.embedFormViewInPersonAddPage(person, view, mutexId);

        // The holder's user id comes back, and the tip names the holder by the name stored for
        // user 1.
        assertEquals("1", mutexId);
        assertTrue(view.messages.contains("tip: administrator正在编辑该记录，当前无法进行修改。"));
        assertEquals(false, view.visible.get("bar_submit"));
        SWCPageCache cache = new SWCPageCache(view);
        assertEquals(false, FormView.of(cache.get("personflex", String.class)).visible.get("advbar_modify"));
        assertEquals(false, FormView.of(cache.get("perbankcardflex", String.class)).visible.get("baraddnew"));
    }

    @Test
    public void settingAFieldOnPersonsRecordsAHistoryVersion() {
        // Person 5 has its own bsled and person 1 has none.
        save(obj("hsas_person", 5L, "enable", "1", "bsled", Date.valueOf("2025-12-31")));
        Map<String, List<Long>> ids = new HashMap<>();
        ids.put("hsas_person", Arrays.asList(1L, 5L));

        PersonHelper.personListOperation(ids, "enable", "0");

        DynamicObject p1 = Store.find("hsas_person", 1L);
        DynamicObject p5 = Store.find("hsas_person", 5L);
        assertEquals("0", p1.getString("enable"));
        assertEquals("0", p5.getString("enable"));
        // Person 1's missing bsled becomes 2999-12-31, while person 5 keeps 2025-12-31.
        assertEquals(Date.valueOf("2999-12-31"), p1.getDate("bsled"));
        assertEquals(Date.valueOf("2025-12-31"), p5.getDate("bsled"));
        // Person 5's vid leads to a history row with bo 5 that already holds the new enable value
        // and is marked as the last version.
        DynamicObject version = Store.find("hsas_personhis", p5.getLong("vid"));
        assertEquals(5L, version.getLong("bo"));
        assertEquals("0", version.getString("enable"));
        assertTrue(version.getBoolean("islastversion"));
    }

    @Test
    public void personOperationUtilities() {
        save(obj("hsas_empposinfo", 10L, "person", 1L, "isprimary", true));
        // With only a primary record there is no part-time job; one non-primary record makes the
        // check true.
        assertFalse(PersonHelper.existPartTimeJob("1"));
        save(obj("hsas_empposinfo", 11L, "person", 1L, "isprimary", false));
        assertTrue(PersonHelper.existPartTimeJob("1"));

        // Twenty years of age passes and ten fails; the exact boundary lies between and is not
        // probed.
        assertTrue(PersonHelper.isAgeValidatePass(java.sql.Date.valueOf(LocalDate.now().minusYears(20))));
        assertFalse(PersonHelper.isAgeValidatePass(java.sql.Date.valueOf(LocalDate.now().minusYears(10))));
        // The birth date is taken from digits 7–14 of the 18-character ID number, 19900307, giving
        // 1990-03-07.
        assertEquals(LocalDate.of(1990, 3, 7), new java.sql.Date(
            PersonHelper.getBirthDayByCredentialsNumber("11010119900307123X").getTime()).toLocalDate());
    }

    @Test
    public void aFailedSaveResultMakesTheMergedResultFail() {
        OperationResult all = new OperationResult();
        OperationResult one = new OperationResult();
        one.setSuccess(false);
        OperateErrorInfo error = new OperateErrorInfo("errorcode_002", ErrorLevel.Error, 7L);
        error.setMessage("工号不能为空");
        one.addErrorInfo(error);
        // The message holds two lines, each a code, a full-width colon and a text.
        one.setMessage("E001：手机号码格式错误\r\nE002：出生日期晚于今天");

        PersonHelper.assembleOperationResult(all, one);

        assertFalse(all.isSuccess());
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : all.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        // The merged result lists the error info first, then each message line with its code and
        // colon removed, in line order.
        assertEquals(Arrays.asList("工号不能为空", "手机号码格式错误", "出生日期晚于今天"), messages);
    }

    /**
     * Collects pks in list order, so the equality check above also fixes their order.
     */
    private static List<Object> ids(List<DynamicObject> objs) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objs) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }

    /**
     * values are alternating field name and value pairs, set after the fixed id.
     */
    private static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static void save(DynamicObject obj) {
        Store.save(obj);
    }
}
