/*
 * Checks how HSASPaydetailService and HSASPaydetailSetInfoService turn a calculation-table row
 * into a pay detail record, and what the service reports when a row cannot be paid. setUp saves a
 * four-decimal precision, two currencies, a rate table, a November payroll task, two salary items,
 * a pay subject and a calc rule marking one item as the payout item, then builds calItem carrying
 * that subject and rule. Each test saves pay settings and rates, constructs the service from the
 * task id, calItem and a page id, and calls loadPaySettingInfo for the file ids before it runs the
 * checks or the getPaysettingv lookups.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

public class HSASPaydetailServiceTest {
    /**
     * Used as every row's exratedate; it falls after the effectdate of the only rate saved,
     * 2026-01-01.
     */
    private static final Timestamp RATE_DATE = Timestamp.valueOf("2026-11-30 10:00:00");

    private long taskId;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject exrateTable;
    private DynamicObject payoutItem;
    private DynamicObject otherItem;
    /**
     * Passed to each service as its cal item; its own zero payout is never checked, only the pay
     * subject and calc rule set on it matter.
     */
    private DynamicObject calItem;

    @Before
    public void setUp() {
        // Runs before any record is saved, with the user id set right after, so each test starts
        // from the state Host.reset leaves.
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        // Scale 4 is the precision the exrate assertion later shows: 0.14 comes back as 0.1400.
        DynamicObject precision = obj("hsbs_dataprecision");
        precision.set("scale", 4);
        save(precision);
        cny = currency("人民币");
        usd = currency("美元");
        exrateTable = obj("bd_exratetable");
        exrateTable.set("number", "ERT-01");
        exrateTable.set("name", "基准汇率表");
        save(exrateTable);
        DynamicObject task = obj("hsas_calpayrolltask");
        task.set("periodcategory", "月度");
        task.set("payrolldate", Timestamp.valueOf("2026-11-30 00:00:00"));
        task.set("calcount", "1");
        task.set("startdate", Timestamp.valueOf("2026-11-01 00:00:00"));
        task.set("enddate", Timestamp.valueOf("2026-11-30 00:00:00"));
        taskId = save(task);
        payoutItem = obj("hsbs_salaryitem");
        payoutItem.set("name", "实发工资");
        save(payoutItem);
        otherItem = obj("hsbs_salaryitem");
        otherItem.set("name", "基本工资");
        save(otherItem);

        // Pay method, rate type "1", rate table and precision all reach the service through
        // calItem; rate() saves its rate with the same type "1" and this table.
        DynamicObject paysubject = obj("hsas_paysubjecthis");
        paysubject.set("paymethod", "1");
        paysubject.set("exratetype", "1");
        paysubject.set("exratetable", exrateTable);
        paysubject.set("dataprecision", precision);
        save(paysubject);
        // Only payoutItem is flagged as the payout item, so the payout checks and amounts look at
        // that entry and ignore the 9000 on otherItem.
        DynamicObject rule = obj("hsas_calrulehis");
        ruleItem(rule, otherItem, false);
        ruleItem(rule, payoutItem, true);
        save(rule);
        calItem = calTable(1001L, "SF001", BigDecimal.ZERO);
        calItem.set("paysubjectv", paysubject);
        calItem.set("calrulev", rule);
    }

    @Test
    public void fillsAPayDetailFromTheCalResultThePaySettingAndTheRate() {
        rate(new BigDecimal("0.14"));
        paySetting(1001L, new BigDecimal("60"));
        DynamicObject row = calTable(1001L, "SF001", new BigDecimal("10000"));
        HSASPaydetailService service = new HSASPaydetailService(taskId, calItem, "page-1");
        service.loadPaySettingInfo(Arrays.asList(1001L), Collections.emptyList());
        // Each check returns null when it has nothing to report; the second test shows the
        // non-null results.
        assertNull(service.checkPayOutItemValue(row));
        assertNull(service.checkAllPaySetting(row));
        assertNull(service.checkExrate(row));

        DynamicObject paySetting = service.getPaysettingv(1001L);
        DynamicObject ent = service.getPaysettingvEnt(1001L).get(0);
        DynamicObject detail = obj("hsas_paydetail");
        // The detail is filled from the row and the setting's payout entry, then from the file and
        // the setting, before calAmount adds the amounts.
        HSASPaydetailSetInfoService.setCalItemInfo(row, service, ent, detail);
        HSASPaydetailSetInfoService.setHisItemInfo(row.getDynamicObject("salaryfilev"), paySetting, detail);
        assertTrue(service.calAmount(row, ent, detail));

        // Worked through: payout 10000 at payrate 60 gives 6000 as calamount; 6000 × 0.14 = 840,
        // kept to two decimals like the amtprecision 2 set on each currency.
        assertEquals(0, new BigDecimal("6000").compareTo(detail.getBigDecimal("calamount")));
        assertEquals(new BigDecimal("0.1400"), detail.getBigDecimal("exrate"));
        assertEquals(new BigDecimal("840.00"), detail.getBigDecimal("payamount"));
        // The pay currency comes from the setting entry (USD), not from the row's calcurrency
        // (CNY).
        assertEquals(usd.getPkValue(), detail.getDynamicObject("paycurrency").getPkValue());
        // Built from the task's November 2026 payroll date and calcount "1".
        assertEquals("2026年11月第1次", detail.getString("calperiod"));
        assertEquals("1", detail.getString("paystate"));
        assertEquals("0", detail.getString("agencypaystate"));
        // Employee number, payroll relation 77 and bank account come from the person and the
        // setting entry's socialreltypeid and bankaccount.
        assertEquals("E001", detail.getString("number"));
        assertEquals(77L, detail.getLong("payrollacrel"));
        assertEquals("6222", detail.getString("bankaccount"));
        assertEquals(paySetting.getPkValue(), detail.get("paysettinghis"));
        assertEquals(taskId, detail.getLong("caltask"));
    }

    @Test
    public void reportsAFileWithoutPaySettingAMissingRateAndANonPositivePayout() {
        // Only file 1001 gets a setting and no rate is saved, so file 1002 and the CNY to USD
        // lookup both fail.
        paySetting(1001L, new BigDecimal("100"));
        DynamicObject noSetting = calTable(1002L, "SF002", new BigDecimal("500"));
        DynamicObject zero = calTable(1001L, "SF001", BigDecimal.ZERO);
        HSASPaydetailService service = new HSASPaydetailService(taskId, calItem, "page-2");
        service.loadPaySettingInfo(Arrays.asList(1001L, 1002L), Collections.emptyList());

        assertEquals("档案编号为SF002的档案在无可用发放设置，请前往个人发薪档案进行设置。", service.checkAllPaySetting(noSetting));
        assertEquals("档案编号为SF001的档案中实发项目（实发工资）的值为空或小于等于0，无法生成发放明细。",
            service.checkPayOutItemValue(zero));
        // The result maps the rate table's name to the missing "from->to" currency pairs, here
        // calcurrency CNY to the setting's USD.
        Map<String, List<String>> noRate = service.checkExrate(zero);
        assertEquals(Collections.singletonList("人民币->美元"), noRate.get("基准汇率表"));
        DynamicObject detail = obj("hsas_paydetail");
        // With a zero payout calAmount returns false and leaves payamount unset.
        assertFalse(service.calAmount(zero, service.getPaysettingvEnt(1001L).get(0), detail));
        assertNull(detail.get("payamount"));
    }

    @Test
    public void keepsTheLatestPaySettingInForceInTheTaskPeriod() {
        // Of the three settings, one ends mid-November and one starts in December; only the third
        // covers the task's November 16 to 30 span.
        paySetting(1001L, new BigDecimal("40"), "2026-01-01", "2026-11-15");
        paySetting(1001L, new BigDecimal("50"), "2026-12-01", "2999-12-31");
        DynamicObject current = paySetting(1001L, new BigDecimal("60"), "2026-11-16", "2026-11-30");
        HSASPaydetailService service = new HSASPaydetailService(taskId, calItem, "page-3");
        service.loadPaySettingInfo(Arrays.asList(1001L), Collections.emptyList());

        assertEquals(current.getPkValue(), service.getPaysettingv(1001L).getPkValue());
    }

    /**
     * Builds an unsaved calc row for a file: the file's own id is fileId + 1 while bo holds
     * fileId, the value pay settings store in salaryfile, and the row id fileId + 100 keeps it
     * apart from both.
     */
    private DynamicObject calTable(long fileId, String fileNumber, BigDecimal payout) {
        DynamicObject person = obj("hsas_personhis");
        person.set("empnumber", "E001");
        person.set("name", "张三");
        DynamicObject file = obj("hsas_salaryfilehis");
        file.set("id", fileId + 1);
        file.set("bo", fileId);
        file.set("number", fileNumber);
        DynamicObject row = obj("hsas_caltable");
        row.set("id", fileId + 100);
        row.set("salaryfilev", file);
        row.set("personv", person);
        row.set("calcurrency", cny);
        row.set("exratedate", RATE_DATE);
        // Adds one entry per item: otherItem always gets 9000 and payoutItem the given payout,
        // both in CNY with the original amount equal to the calculated one.
        for (DynamicObject item : new DynamicObject[] {otherItem, payoutItem}) {
            BigDecimal amount = item == payoutItem ? payout : new BigDecimal("9000");
            DynamicObject ent = row.getDynamicObjectCollection("hsas_caltableentry").addNew();
            ent.set("salaryitem", item);
            ent.set("calamountvalue", amount);
            ent.set("oricurrency", cny);
            ent.set("oriamountvalue", amount);
        }
        return row;
    }

    /**
     * Saves a setting for the file with one payout-item entry paid in USD at the given payrate;
     * bsed and bsled bound the dates in force, with midnight appended.
     */
    private DynamicObject paySetting(long fileId, BigDecimal payrate, String bsed, String bsled) {
        DynamicObject setting = obj("hsas_paysettinghis");
        setting.set("salaryfile", fileId);
        setting.set("datastatus", "1");
        setting.set("bsed", Timestamp.valueOf(bsed + " 00:00:00"));
        setting.set("bsled", Timestamp.valueOf(bsled + " 00:00:00"));
        DynamicObject ent = setting.getDynamicObjectCollection("entryentity").addNew();
        ent.set("salaryitem", payoutItem);
        ent.set("salaryitemmark", "1");
        ent.set("payrate", payrate);
        ent.set("paytype", "1");
        ent.set("currency", usd);
        ent.set("socialreltypeid", 77L);
        ent.set("receivername", "张三");
        ent.set("bankaccount", "6222");
        save(setting);
        return setting;
    }

    /**
     * The default span runs from 2026-01-01 to 2999-12-31, so it always covers the task period.
     */
    private DynamicObject paySetting(long fileId, BigDecimal payrate) {
        return paySetting(fileId, payrate, "2026-01-01", "2999-12-31");
    }

    /**
     * Saves a CNY to USD rate in exrateTable with type "1", matching the pay subject.
     */
    private void rate(BigDecimal value) {
        DynamicObject rate = obj("bd_exrate_tree");
        rate.set("exctable", exrateTable);
        rate.set("orgcur", cny);
        rate.set("cur", usd);
        rate.set("exratetype", "1");
        rate.set("excval", value);
        rate.set("effectdate", Timestamp.valueOf("2026-01-01 00:00:00"));
        save(rate);
    }

    private static void ruleItem(DynamicObject rule, DynamicObject item, boolean payout) {
        DynamicObject ent = rule.getDynamicObjectCollection("calruleitementry").addNew();
        ent.set("salaryitem", item);
        ent.set("ispayoutitem", payout);
    }

    private static DynamicObject currency(String name) {
        DynamicObject currency = obj("bd_currency");
        currency.set("name", name);
        currency.set("amtprecision", 2);
        save(currency);
        return currency;
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Returns the primary key as a long; the cast assumes save has already set a Long key on the
     * object.
     */
    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }
}
