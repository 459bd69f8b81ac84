/*
 * Tests the helper that embeds a tax-file form in the salary-file page, checks it, pushes it to
 * the tax app and links the saved tax file to the salary file. setUp resets Host and makes user 1
 * a super user. It links app "itc" to country 81 and gives that country view scheme 92, stores
 * salary file 5, and opens a page whose data entity repeats that file's values. The embed helper
 * must run before any step that reads the tax view, because the child view is found only through
 * the page id it leaves in the page cache. Messages and shown forms pile up on the shared view in
 * call order, so index 0 is the first one raised.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsas.common.utils.BaseResult;

public class SalaryTaxFileRelHelperTest {

    /**
     * Salary-file page built in setUp; each test embeds into it and reads its shownForms, visible
     * and messages records.
     */
    private FormView view;

    @Before
    public void setUp() {
        // Resets Host before anything is saved, so the zero counts asserted later see only rows
        // saved by this setup and the test itself.
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        // The super-user flag is what makes resetHeight report hasTaxPerm TRUE; user 2, saved
        // later without it, takes the denied path.
        save(obj("bos_user", 1L, "issuperuser", true));
        DynamicObject app = save(obj("bos_devp_bizapplist", 90L, "number", "itc"));
        // Relation 91 (status C, enable 1) maps country 81 to app "itc"; the page's payrollregion
        // 81 selects this app.
        save(obj("sitbs_appcountryrel", 91L, "country", 81L, "app", app, "status", "C", "enable", "1"));
        // Scheme 92 for country 81 and form itc_taxfileview is what the preview test expects back
        // as cfgid.
        save(obj("sitbs_combinepagecfg", 92L, "country", 81L, "formid", "itc_taxfileview", "status", "C",
            "enable", "1"));
        // The page entity below gets the same values by hand, because the form's data entity is
        // filled separately from the store.
        save(obj("hsas_salaryfile", 5L, "person", 1L, "bsed", Date.valueOf("2023-01-01")));
        // 为已有的发薪档案单独添加个税业务档案：页面加载了档案数据
        FormShowParameter parameter = new FormShowParameter();
        // The refused-push test expects this id back in the page cache as the string "5".
        parameter.setCustomParam("salaryFileId", 5L);
        view = new FormView(SalaryTaxFileRelHelper.HSAS_ADD_SALARY_FILE, parameter);
        DynamicObject salaryFile = view.getModel().getDataEntity();
        salaryFile.set("id", 5L);
        salaryFile.set("person", 1L);
        // payrollregion 81 and adminorg 11 are the values the embedded form must receive as
        // taxregion and attachadminorg.
        salaryFile.set("payrollregion", 81L);
        salaryFile.set("adminorg", 11L);
        salaryFile.set("bsed", Date.valueOf("2023-01-01"));
    }

    @Test
    public void theTaxFileFormIsEmbeddedWithTheSalaryFilesValuesOnlyForUsersWithTaxPermission() {
        FormShowParameter dialog = new FormShowParameter();
        // A fresh dialog parameter is enough: resetHeight sets hasTaxPerm for the current user and
        // a 670px inline height.
        SalaryTaxFileRelHelper.resetHeight(dialog);
        assertEquals(Boolean.TRUE, dialog.getCustomParam("hasTaxPerm"));
        assertEquals("670px", dialog.getOpenStyle().getInlineStyleCss().getHeight());

        IFormView taxView = embed();

        // First form opened by embed; it must open InContainer inside taxfileplaceflex, with the
        // salary file's region and org as params.
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("taxfileplaceflex", shown.getOpenStyle().getTargetKey());
        assertEquals(81L, (long) shown.getCustomParam("taxregion"));
        assertEquals(11L, (long) shown.getCustomParam("attachadminorg"));
        assertEquals(Boolean.TRUE, view.visible.get(SalaryTaxFileRelHelper.ADD_TAX_FILE_FLEX));
        // Changing adminorg on the parent to 12 must reach attachadminorg in the already embedded
        // child view.
        SalaryTaxFileRelHelper.propertyOfSalaryChanged(view, "adminorg", 12L);
        assertEquals(12L, taxView.getModel().getValue("attachadminorg"));

        // User 2 has no super-user flag, so the permission check fails for it.
        save(obj("bos_user", 2L));
        RequestContext.get().setUserId("2");
        FormView noPerm = new FormView(SalaryTaxFileRelHelper.HSAS_ADD_SALARY_FILE);
        // The checkbox is preset to true so the test can prove that showOrHideTaxFile clears it,
        // hides the flex and opens no form.
        noPerm.getModel().getDataEntity().set(SalaryTaxFileRelHelper.FIELD_NAME_ADD_TAX_FILE_CHECKBOX, true);
        SalaryTaxFileRelHelper.showOrHideTaxFile(noPerm);
        assertFalse(noPerm.getModel().getDataEntity().getBoolean(SalaryTaxFileRelHelper.FIELD_NAME_ADD_TAX_FILE_CHECKBOX));
        assertEquals(Boolean.FALSE, noPerm.visible.get(SalaryTaxFileRelHelper.ADD_TAX_FILE_FLEX));
        assertTrue(noPerm.shownForms.isEmpty());
    }

    @Test
    public void aValidTaxFileIsPushedAndRelatedToTheSalaryFile() {
        IFormView taxView = embed();
        fill(taxView);
        // taxunit is required; clearing it makes standardValidate fail, and the first message is a
        // tip naming that field.
        taxView.getModel().setValue("taxunit", null);

        assertFalse(SalaryTaxFileRelHelper.standardValidate(view));
        assertEquals("tip: 请按要求填写：“纳税单位”", view.messages.get(0));

        taxView.getModel().setValue("taxunit", 83L);
        assertTrue(SalaryTaxFileRelHelper.standardValidate(view));
        BaseResult<DynamicObject> result = SalaryTaxFileRelHelper.saveTaxFile(view, 5L,
            SalaryTaxFileRelHelper.TODO_VALIDATE_AND_SAVE, true);

        assertTrue(result.isSuccess());
        DynamicObject taxFile = Store.find("itc_taxfile", result.getData().getLong("taxfile"));
        assertEquals(1L, taxFile.getLong("person"));
        // 12 comes from fill's attachadminorg and not from the page's adminorg 11; person 1 comes
        // from the salary file.
        assertEquals(12L, taxFile.getLong("attachadminorg"));
        assertEquals(Boolean.TRUE, taxFile.get("isescrowstaff"));
        // Loads every relation row unfiltered; the only row links salary file 5 to the new tax
        // file.
        DynamicObject rel = Store.load("hsas_salarytaxfilerel", null, null, null, 0).get(0);
        assertEquals(5L, rel.getLong("salaryfile.id"));
        assertEquals(taxFile.getPkValue(), rel.getLong("taxfile.id"));
    }

    @Test
    public void aTaxFileTheTaxAppRefusesIsReportedAndKeptOnThePage() {
        // Tax file 700 has the same person, org, region and unit that fill sets, so the tax app
        // refuses the push as a duplicate.
        save(obj("itc_taxfile", 700L, "person", 1L, "org", 2L, "taxregion", 81L, "taxunit", 83L, "status", "C"));
        IFormView taxView = embed();
        fill(taxView);
        assertTrue(SalaryTaxFileRelHelper.standardValidate(view));

        BaseResult<DynamicObject> result = SalaryTaxFileRelHelper.saveTaxFile(view, 5L,
            SalaryTaxFileRelHelper.TODO_VALIDATE_AND_SAVE, true);

        assertFalse(result.isSuccess());
        assertEquals("已存在相同个税业务档案", result.getMessage());
        assertEquals("error: 个税业务档案因为（已存在相同个税业务档案）数据保存失败。", view.messages.get(0));
        // On refusal the page keeps salaryFileId and a taxFileId in its cache so the user can
        // retry, and neither a relation nor a temp row is stored.
        assertEquals("5", view.getPageCache().get("salaryFileId"));
        assertTrue(view.getPageCache().get("taxFileId") != null);
        assertEquals(0, Store.count("hsas_salarytaxfilerel", null));
        assertEquals(0, Store.count("hsas_taxfiletmp", null));
    }

    @Test
    public void aTaxFileOpensInItsRegionsViewSchemeUnlessAbandoned() {
        // 701 is status C and 702 status E; each has one tax person whose name ends the caption.
        save(obj("itc_taxfile", 701L, "taxregion", 81L, "status", "C"));
        save(obj("itc_taxfile", 702L, "taxregion", 81L, "status", "E"));
        save(obj("itc_taxperson", 801L, "taxfile", 701L, "name", "张三"));
        save(obj("itc_taxperson", 802L, "taxfile", 702L, "name", "李四"));

        // Both are previewed, but only 701 opens; 702 raises the abandoned-file error.
        SalaryTaxFileRelHelper.doShowTaxFilePreview("701", view, false);
        SalaryTaxFileRelHelper.doShowTaxFilePreview("702", view, false);

        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("itc_taxfileview", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("个税业务档案 - 张三", shown.getCaption());
        // cfgid 92 is the scheme stored for region 81, and relateFileIds maps itc_taxperson to the
        // person id as a string.
        assertEquals(92L, shown.getCustomParams().get("cfgid"));
        assertEquals("801", ((Map<?, ?>) shown.getCustomParams().get("relateFileIds")).get("itc_taxperson"));
        assertEquals("C", shown.getCustomParams().get("status"));
        assertEquals(1, view.shownForms.size());
        assertEquals("error: 该档案已废弃，不能操作。", view.messages.get(0));
    }

    /**
     * Shows the tax form on the shared page and returns the child view found through the page id
     * cached under TAX_FILE_PAGE_ID.
     */
    private IFormView embed() {
        SalaryTaxFileRelHelper.showOrHideTaxFile(view);
        IFormView taxView = view.getView(view.getPageCache().get(SalaryTaxFileRelHelper.TAX_FILE_PAGE_ID));
        assertEquals(SalaryTaxFileRelHelper.HSAS_ADD_TAX_FILE_TMP, taxView.getFormShowParameter().getFormId());
        return taxView;
    }

    /**
     * Sets a valid field set on the tax view; bsled must stay null because only bsed is set.
     */
    private static void fill(IFormView taxView) {
        Object[] values = {"org", 2L, "taxregion", 81L, "depcytype", 85L, "adminorg", 11L, "attachadminorg", 12L,
            "empgroup", 86L, "taxunit", 83L, "admindivision", 87L, "starttaxdate", Date.valueOf("2024-01-01"),
            "bsed", Date.valueOf("2024-01-01")};
        // values alternate key and value, so pair i is (values[i], values[i + 1]); an odd length
        // would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < values.length; i += 2) {
            taxView.getModel().setValue((String) values[i], values[i + 1]);
        }
        assertNull(taxView.getModel().getValue("bsled"));
    }

    /**
     * New stored-entity object with its id set, then key/value pairs applied in the same two-step
     * way as fill.
     */
    private static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Returns the object it saved so setup can keep a reference, as with the app row used in
     * relation 91.
     */
    private static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }
}
