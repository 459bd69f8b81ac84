/*
 * Builds one linked set of salary records for the on-hold tests through the standard save helpers,
 * and exposes the records tests read or change as public fields. The constructor calls Host.reset
 * first, and each test class creates a new fixture in its setUp. It then saves records in
 * dependency order: user, person, payroll group, position, salary file, precision, item, currency,
 * rule, task, cal row, and the two details. task and calTable can be called again to add tasks and
 * rows for the same person. loadEditor then fills the page cache the way the editor does.
 */
package kd.swc.hsas.business.onhold;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * The records the on-hold tests share: user 1 (super user), person 张三 with salary file SF001 (from 2024-01-01),
 * task T001 for March 2024 whose rule pays net item "net", and the person's unpaid calc row of that task (net pay
 * 1000.5 CNY) with its pay detail and allotment detail.
 */
public class OnHoldFixture {
    public final DynamicObject person;
    public final DynamicObject file;
    public final DynamicObject netItem;
    public final DynamicObject currency;
    public final DynamicObject rule;
    public final DynamicObject task;
    public final DynamicObject calTable;
    public final DynamicObject payDetail;
    public final DynamicObject allotDetail;

    public OnHoldFixture() {
        Host.reset();
        // The current user is 1, which matches the super-user record saved next. Tests that need
        // another user switch it through RequestContext after saving that user.
        RequestContext.getOrCreate().setUserId("1");
        DynamicObject user = obj("bos_user");
        user.set("id", 1L);
        user.set("issuperuser", true);
        save(user);
        person = obj("hsas_person");
        person.set("name", "张三");
        person.set("empnumber", "E001");
        person.set("enable", "1");
        person.set("status", "C");
        save(person);
        DynamicObject group = obj("hsas_payrollgrp");
        // The editor cache reports this vid (77) as the file's payroll group, not the group's
        // primary key.
        group.set("vid", 77L);
        save(group);
        DynamicObject position = obj("hsas_empposorgrel");
        // Company 31 shows up as the file row's "company" in the editor cache.
        position.set("company", 31L);
        position.set("position", 32L);
        position.set("adminorg", 33L);
        save(position);
        file = obj("hsas_salaryfile");
        file.set("person", person);
        file.set("number", "SF001");
        file.set("enable", "1");
        file.set("status", "C");
        // Org 21 and employee group 23 are what the restricted-user test grants. Its extra file
        // uses org 99 and is expected to be filtered out.
        file.set("org", 21L);
        file.set("adminorg", 22L);
        file.set("empgroup", 23L);
        file.set("bsed", day("2024-01-01"));
        file.set("bsled", day("2999-12-31"));
        file.set("payrollgroup", group);
        file.set("empposinfo", position);
        save(file);
        DynamicObject precision = obj("hsbs_dataprecision");
        // Scale 2 is the precision amounts are rounded to in the detail-helper test, where
        // 1000.555 shows as 1000.56.
        precision.set("scale", 2);
        save(precision);
        netItem = obj("hsbs_salaryitem");
        netItem.set("dataprecision", precision);
        save(netItem);
        currency = obj("bd_currency");
        currency.set("sign", "¥");
        save(currency);
        rule = obj("hsas_calrulehis");
        rule.set("netsalary", netItem);
        save(rule);
        // The rule must be saved before this call, because task() links it through calrulev.
        task = task("T001", "2024-03-01", "2024-03-31");
        // The main row gets pay state "1". OnHoldBillHelperTest adds a row with state "3", which
        // the editor cache is expected to leave out.
        calTable = calTable(task, "1");
        payDetail = detail("hsas_paydetail", calTable);
        allotDetail = detail("hsas_allotdetail", calTable);
    }

    /**
     * Saves a payroll task with run count 1 that points at the shared rule. The start and end
     * strings go through day(), so they must be plain dates.
     */
    public DynamicObject task(String number, String start, String end) {
        DynamicObject t = obj("hsas_calpayrolltask");
        t.set("number", number);
        t.set("startdate", day(start));
        t.set("enddate", day(end));
        t.set("calcount", 1);
        t.set("calrulev", rule);
        save(t);
        return t;
    }

    /** The person's main calc row of a task, net pay 1000.5 CNY. */
    public DynamicObject calTable(DynamicObject calTask, String payState) {
        DynamicObject c = obj("hsas_caltable");
        c.set("person", person);
        c.set("salaryfile", file);
        c.set("caltask", calTask);
        c.set("org", 21L);
        c.set("adminorg", 22L);
        c.set("payrollgroupv", 41L);
        c.set("company", 31L);
        c.set("department", 33L);
        c.set("position", 32L);
        c.set("calcurrency", currency);
        c.set("paystate", payState);
        c.set("calmainid", 0L);
        // The on-hold status starts empty. The service tests expect "2" after a submit and "1"
        // after a release. A save with the row unticked leaves it empty.
        c.set("onholdstatus", "");
        // One entry row for the net item. It carries the calculated amount and the original amount
        // in the same currency, both 1000.5.
        DynamicObject row = c.getDynamicObjectCollection("hsas_caltableentry").addNew();
        row.set("salaryitem", netItem);
        row.set("calamountvalue", new BigDecimal("1000.5"));
        row.set("oriamountvalue", new BigDecimal("1000.5"));
        row.set("oricurrency", currency);
        save(c);
        return c;
    }

    /**
     * Saves a pay or allotment detail linked to the cal row by its primary key value, not by
     * object reference. Its on-hold status starts empty.
     */
    private static DynamicObject detail(String entity, DynamicObject calTable) {
        DynamicObject d = obj(entity);
        d.set("caltableid", calTable.getPkValue());
        d.set("onholdstatus", "");
        save(d);
        return d;
    }

    /** What the batch editor plugin does when it opens a person: load him into the page cache, read back. */
    public static JSONObject loadEditor(String pageId, Object personId) {
        // Person ids become the top-level keys of the cache, so tests read a person's entry with
        // id(person). The cache is stored under pageId and read back, so callers get the same
        // content a later lookup by that page id returns.
        Map<String, DynamicObject> persons = OnHoldBillHelper.queryPersonListByIds(new Object[] {personId});
        Map<String, List<DynamicObject>> files =
            OnHoldBillHelper.queryPersonRefSalaryListAssembleData(persons.keySet());
        JSONObject cache = new JSONObject();
        OnHoldBillHelper.saveSalaryCache(persons.keySet().toArray(), cache, files);
        OnHoldBillHelper.saveCaltableCache(new Object[] {personId}, cache);
        SWCAppCache.get("personinfo_appcache").put(pageId, cache);
        return SWCAppCache.get("personinfo_appcache").get(pageId, JSONObject.class);
    }

    public static Date day(String text) {
        // Timestamp.valueOf needs a full date-time, so text must be a date alone. The result is
        // local midnight of that day.
        return new Date(Timestamp.valueOf(text + " 00:00:00").getTime());
    }

    public static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Returns the primary key cast to Long. A key of any other type would throw ClassCastException
     * here.
     */
    public static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    /**
     * String form of the primary key. The editor cache keys persons this way, and the bill helpers
     * take bill ids this way.
     */
    public static String id(DynamicObject obj) {
        return String.valueOf(obj.getPkValue());
    }
}
