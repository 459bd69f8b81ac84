/*
 * Tests the salary file service helper against a person whose current position record (10, admin
 * org 11, position 12, primary) and its entry (100, job 31) are saved in setUp. The first test has
 * the helper create one org relation and one relation entry per new file from those records and
 * write their ids back onto the unsaved files; the others cover opening a file's card, the salary
 * item picker and the escrow-staff flag.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class SWCSalaryFileServiceHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        save(obj("hsas_empposinfo", 10L, "person", 1L, "adminorg", 11L, "position", 12L, "isprimary", true,
            "posstartdate", Date.valueOf("2020-01-01"), "vid", 99L));
        save(obj("hsas_empposinfoent", 100L, "person", 1L, "empposinfo", 10L, "job", 31L,
            "startdate", Date.valueOf("2020-01-01")));
        save(obj("hsas_person", 1L, "name", "张三", "empposinfo", 10L, "empposinfoent", 100L));
    }

    @Test
    public void thePersonsCurrentEmploymentIsCopiedIntoEachNewFile() {
        // Both files are new and belong to person 1; rel maps the person id to the file ids, all
        // as strings.
        DynamicObject[] files = {obj("hsas_salaryfile", 5L, "person", 1L), obj("hsas_salaryfile", 6L, "person", 1L)};
        Map<String, List<String>> rel = new HashMap<>();
        rel.put("1", Arrays.asList("5", "6"));

        Map<String, DynamicObject[]> synced = SWCSalaryFileServiceHelper.setAndSyncEmpPosInfoAndEnt(files, rel);

        assertEquals(2, synced.get(SWCSalaryFileServiceHelper.EMP_POS_INFO).length);
        assertEquals(2, synced.get(SWCSalaryFileServiceHelper.EMP_POS_INFO_ENT).length);
        for (DynamicObject file : files) {
            // The file's empposinfo field now holds the id of the created org relation, so it
            // serves as the lookup key.
            DynamicObject orgRel = Store.find("hsas_empposorgrel", file.getLong("empposinfo.id"));
            assertEquals(file.getPkValue(), orgRel.getLong("salaryfile.id"));
            // The relation refers to the person's position record 10 and carries its org, position
            // and primary flag.
            assertEquals(10L, orgRel.getLong("empposinfo.id"));
            assertEquals(11L, orgRel.getLong("adminorg.id"));
            assertEquals(12L, orgRel.getLong("position.id"));
            assertTrue(orgRel.getBoolean("isprimary"));
            assertEquals("A", orgRel.getString("status"));
            DynamicObject orgRelEnt = Store.find("hsas_empposorgrelentry", file.getLong("empposinfoent.id"));
            // Each relation entry points back to the relation created for the same file.
            assertEquals(orgRel.getPkValue(), orgRelEnt.getLong("empposorgrel.id"));
            assertEquals(31L, orgRelEnt.getLong("job.id"));
            assertEquals("A", orgRelEnt.getString("status"));
        }
        assertEquals(2, Store.count("hsas_empposorgrel", null));
        // 未保存薪资档案，仅回写
        assertEquals(0, Store.count("hsas_salaryfile", null));
    }

    @Test
    public void theCardOpensForAnExistingFileWithItsPersonAndCurrency() {
        save(obj("hsbs_paysubject", 40L, "currency", 41L));
        save(obj("hsas_salaryfile", 5L, "person", 1L, "status", "C", "paysubject", 40L));
        FormView list = new FormView("hsas_salaryfile");

        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(5L, list);
        // File 6 does not exist: no card is opened, and an error message is expected instead.
        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(6L, list);

        FormShowParameter card = list.shownForms.get(0);
        assertEquals("hsas_addpersonfile", card.getFormId());
        assertEquals("5", card.getCustomParam("salaryfileid"));
        assertEquals("1", card.getCustomParam("personid"));
        assertEquals("C", card.getCustomParam("status"));
        // The caption is built from the name of file 5's person.
        assertEquals("个人发薪档案 - 张三", card.getCaption());
        assertEquals(1, list.shownForms.size());
        assertTrue(list.messages.get(0).startsWith("error: 您要读取的数据在系统中不存在"));
        // File 5's pay subject 40 has currency 41; one lookup starts from the file id and returns
        // a Long, the other from the pay subject id and returns a String.
        assertEquals(Long.valueOf(41L), SWCSalaryFileServiceHelper.getCurrencyId("5"));
        assertEquals("41", SWCSalaryFileServiceHelper.getCurrencyIdInPaySubject("40"));
    }

    @Test
    public void theItemPickerLeavesOutChosenItemsAndTheEscrowFlagFollowsTheAdminOrg() {
        FormView view = new FormView("hsas_regularitem");
        // Item 71 already sits in the entry, so the picker's first filter must reject it and
        // accept item 72.
        view.getModel().getEntryEntity("entryentity").addNew().set("salaryitem", 71L);

        SWCSalaryFileServiceHelper.showSalaryItemList(view, null, null);

        ListShowParameter picker = (ListShowParameter) view.shownForms.get(0);
        assertEquals("hsbs_salaryitem", picker.getBillFormId());
        assertEquals("true", picker.getCustomParam("isAssembleStruInsCategory"));
        QFilter notChosen = picker.getListFilterParameter().getQFilters().get(0);
        DynamicObject chosen = obj("hsbs_salaryitem", 71L);
        assertFalse(notChosen.test(chosen, null));
        assertTrue(notChosen.test(obj("hsbs_salaryitem", 72L), null));

        // Org 12 differs from admin org 11 of person 1's position record and sets the flag; org 11
        // clears it and also disables the field.
        SWCSalaryFileServiceHelper.setIsEscrowStaff(view.getModel(), 1L, obj("hbss_adminorg", 12L), view);
        assertEquals(Boolean.TRUE, view.getModel().getValue("isescrowstaff"));
        SWCSalaryFileServiceHelper.setIsEscrowStaff(view.getModel(), 1L, obj("hbss_adminorg", 11L), view);
        assertEquals(Boolean.FALSE, view.getModel().getValue("isescrowstaff"));
        assertEquals(Boolean.FALSE, view.enabled.get("isescrowstaff"));
    }

    private static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }
}
