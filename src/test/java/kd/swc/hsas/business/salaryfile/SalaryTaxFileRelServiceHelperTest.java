/*
 * Tests the service helper that pushes queued temp tax-file rows to the tax app, turns successful
 * pushes into salary-file relations and manages those relations directly. setUp links app "itc" to
 * countries 81 and 84 but gives a view scheme only to 81, and stores salary files 5 (person 1) and
 * 6 (person 3). pushTaxFilesByApp marks each temp row with its outcome, and dealSuccessRecords
 * must then run to write the relations and delete the successful temps. ServiceCalls records each
 * saveTaxFile payload so the tests can check what was sent. Relation results come back as maps
 * with success, status, message and data keys.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryTaxFileRelServiceHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        DynamicObject app = save(obj("bos_devp_bizapplist", 90L, "number", "itc"));
        save(obj("sitbs_appcountryrel", 91L, "country", 81L, "app", app, "status", "C", "enable", "1"));
        // Only country 81 gets a scheme, so 84 has an app but no view scheme; validateTaxCfg is
        // tested on exactly that split.
        save(obj("sitbs_combinepagecfg", 92L, "country", 81L, "status", "C", "enable", "1"));
        save(obj("sitbs_appcountryrel", 93L, "country", 84L, "app", app, "status", "C", "enable", "1"));
        // Salary files 5 and 6 belong to persons 1 and 3; a relation takes its person from the
        // salary file.
        save(obj("hsas_salaryfile", 5L, "person", 1L, "bsed", Date.valueOf("2023-01-01")));
        save(obj("hsas_salaryfile", 6L, "person", 3L, "bsed", Date.valueOf("2023-01-01")));
    }

    @Test
    public void pushedTaxFilesAreRelatedToTheirSalaryFilesAndFailuresKeptForAnotherPush() {
        // Tax file 700 matches temp row 502 (person 3, org 2, region 81, unit 83), so that row is
        // refused while 501 for person 1 goes through.
        save(obj("itc_taxfile", 700L, "person", 3L, "org", 2L, "taxregion", 81L, "taxunit", 83L, "status", "C"));
        DynamicObject ok = save(tmp(501L, 5L, 1L, 0, 0));
        DynamicObject taken = save(tmp(502L, 6L, 3L, 0, 0));

        // Both rows go to app "itc" in one call; a single refusal makes the batch result
        // unsuccessful while the success and fail lists are split per row.
        BatchResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.pushTaxFilesByApp("itc", 3,
            Arrays.asList(ok, taken));

        assertFalse(result.isSuccess());
        // args[0] of the first saveTaxFile call is a map whose "data" list has one map per row;
        // each carries salaryfileid and tmpid so replies can be matched back to temp rows.
        Map<?, ?> pushed = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ServiceCalls.calls("saveTaxFile").get(0).args[0])
            .get("data")).get(0);
        assertEquals(5L, pushed.get("salaryfileid"));
        assertEquals(501L, pushed.get("tmpid"));
        assertEquals(Arrays.asList(ok), result.getSuccessResult());
        // The push writes the new tax file id into the success row's taxfile field; the stored tax
        // file has person 1.
        long taxFileId = ok.getLong("taxfile");
        assertEquals(1L, Store.find("itc_taxfile", taxFileId).getLong("person"));
        assertEquals(Arrays.asList(taken), result.getFailResult());
        // The refused row is updated in place: push count goes from 0 to 1, failreason becomes 400
        // and the app's message is kept, so the row stays for a later push.
        assertEquals(1, taken.getInt("pushcount"));
        assertEquals(400, taken.getInt("failreason"));
        assertEquals("已存在相同个税业务档案", taken.getString("failmsg"));

        // Relations are written only at this step; the relation gets status C and person 1, temp
        // row 501 is deleted and refused row 502 is kept.
        SalaryTaxFileRelServiceHelper.dealSuccessRecords(new SWCDataServiceHelper("hsas_taxfiletmp"),
            result.getSuccessResult());

        DynamicObject rel = Store.load("hsas_salarytaxfilerel", null, null, null, 0).get(0);
        assertEquals(5L, rel.getLong("salaryfile.id"));
        assertEquals(taxFileId, rel.getLong("taxfile.id"));
        assertEquals(1L, rel.getLong("person.id"));
        assertEquals("C", rel.getString("status"));
        assertNull(Store.find("hsas_taxfiletmp", 501L));
        assertNotNull(Store.find("hsas_taxfiletmp", 502L));
    }

    @Test
    public void pendingTempRowsArePushedAgainInTheBackground() throws InterruptedException {
        // Row 501 is pending (count 1, reason 0); 502 has failreason 400 and 503 push count 5, and
        // neither is pushed, since their counts stay the same and only one saveTaxFile call is
        // recorded.
        save(tmp(501L, 5L, 1L, 1, 0));
        save(tmp(502L, 6L, 3L, 1, 400));
        save(tmp(503L, 6L, 3L, 5, 0));

        // Runs in the background and returns at once; the loop polls up to 100 times every 50 ms,
        // about 5 seconds, until row 501 is gone.
        SalaryTaxFileRelServiceHelper.pushTaxFileFormTemp();

        for (int i = 0; i < 100 && Store.find("hsas_taxfiletmp", 501L) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(Store.find("hsas_taxfiletmp", 501L));
        assertEquals(1, Store.count("hsas_salarytaxfilerel", new QFilter[] {new QFilter("salaryfile", "=", 5L)}));
        assertEquals(1, ServiceCalls.calls("saveTaxFile").size());
        assertEquals(1, Store.find("hsas_taxfiletmp", 502L).getInt("pushcount"));
        assertEquals(5, Store.find("hsas_taxfiletmp", 503L).getInt("pushcount"));
    }

    @Test
    public void aRelationReplacesTheOldOneAndRefusesAnOverlappingTaxFile() {
        // 701 and 702 start 2024-01-01 with no end; 703 runs from 2020-01-01 to 2023-01-01, and
        // relation 601 links salary file 5 to 701.
        save(obj("itc_taxfile", 701L, "bsed", Date.valueOf("2024-01-01"), "status", "C"));
        save(obj("itc_taxfile", 702L, "bsed", Date.valueOf("2024-01-01"), "status", "C"));
        save(obj("itc_taxfile", 703L, "bsed", Date.valueOf("2020-01-01"), "bsled", Date.valueOf("2023-01-01")));
        DynamicObject old = save(obj("hsas_salarytaxfilerel", 601L, "salaryfile", Store.find("hsas_salaryfile", 5L),
            "taxfile", Store.find("itc_taxfile", 701L), "status", "C"));

        // A null taxFile fails with status 500 and the incomplete-parameters message before any
        // lookup.
        Map<String, Object> missing = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond(5L, null, null));
        assertEquals(Boolean.FALSE, missing.get("success"));
        assertEquals(500, missing.get("status"));
        assertEquals("参数不完整。", missing.get("message"));

        // oldRelId 601 makes this a replacement: a new relation to 702 is stored with person 1 and
        // status C, and relation 601 is set to status E instead of being deleted.
        Map<String, Object> saved = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond(5L, 702L, 601L));
        assertEquals(Boolean.TRUE, saved.get("success"));
        DynamicObject rel = Store.find("hsas_salarytaxfilerel", saved.get("data"));
        assertEquals(702L, rel.getLong("taxfile.id"));
        assertEquals(1L, rel.getLong("person.id"));
        assertEquals("C", rel.getString("status"));
        assertEquals("E", Store.find("hsas_salarytaxfilerel", old.getPkValue()).getString("status"));

        // Three refusals follow: the same pair again, 701 overlapping the active 702 relation, and
        // 703 whose period has no valid salary file; the count of 2 shows that none of them added
        // a row.
        Map<String, Object> same = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond(5L, 702L, null));
        assertEquals("已存在相同的关联关系，请重新选择。", same.get("message"));
        Map<String, Object> overlap = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond(5L, 701L, null));
        assertEquals(Boolean.FALSE, overlap.get("success"));
        assertEquals("在同一时间段内已经存在关联的个税档案，请重新选择。", overlap.get("message"));
        Map<String, Object> expired = SalaryTaxFileRelServiceHelper.saveOrUpdateSalaryTaxFileRel(cond(5L, 703L, null));
        assertEquals("当前个税业务档案生效时间段内，没有有效的个人发薪档案。", expired.get("message"));
        assertEquals(2, Store.count("hsas_salarytaxfilerel", null));

        // Deleting also only sets the status to E; the row stays in the store.
        assertTrue(SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRel(Arrays.asList((Long) rel.getPkValue()))
            .isSuccess());
        assertEquals("E", Store.find("hsas_salarytaxfilerel", rel.getPkValue()).getString("status"));
    }

    @Test
    public void theTaxRegionMustHaveAnAppAndAViewScheme() {
        // On success validateTaxCfg writes the app number "itc" into the passed row's
        // taxappnumber; region 82 has no app at all.
        DynamicObject taxFile = obj("hsas_taxfiletmp", 1L, "taxregion", 81L);
        assertTrue(SalaryTaxFileRelServiceHelper.validateTaxCfg(taxFile).isSuccess());
        assertEquals("itc", taxFile.getString("taxappnumber"));

        BaseResult<DynamicObject> noApp = SalaryTaxFileRelServiceHelper.validateTaxCfg(
            obj("hsas_taxfiletmp", 2L, "taxregion", 82L));
        assertEquals("所选个税管理属地没有关联的国家地区应用，请重新选择。", noApp.getMessage());
        BaseResult<DynamicObject> noScheme = SalaryTaxFileRelServiceHelper.validateTaxCfg(
            obj("hsas_taxfiletmp", 3L, "taxregion", 84L));
        assertFalse(noScheme.isSuccess());
        assertEquals("所选个税管理属地没有可用的视图方案，请重新选择。", noScheme.getMessage());
    }

    /**
     * Null arguments are kept as null values under their keys, which is how the missing-parameter
     * case is built.
     */
    private static Map<String, Object> cond(Long salaryFile, Long taxFile, Long oldRelId) {
        Map<String, Object> cond = new HashMap<>();
        cond.put("salaryFile", salaryFile);
        cond.put("taxFile", taxFile);
        cond.put("oldRelId", oldRelId);
        return cond;
    }

    /**
     * Temp row for org 2, region 81, unit 83 and start 2024-01-01 with app "itc"; pushCount and
     * failReason decide whether the background push takes it up.
     */
    private static DynamicObject tmp(long id, long salaryFileId, long personId, int pushCount, int failReason) {
        return obj("hsas_taxfiletmp", id, "salaryfile", salaryFileId, "person", personId, "org", 2L, "taxregion", 81L,
            "taxunit", 83L, "bsed", Date.valueOf("2024-01-01"), "taxappnumber", "itc", "pushcount", pushCount,
            "failreason", failReason, "creator", "1");
    }

    /**
     * New object with its id set, then key/value pairs applied two at a time.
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
     * Returns the object it saved so a test can pass it to the push and read its updated fields.
     */
    private static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }
}
