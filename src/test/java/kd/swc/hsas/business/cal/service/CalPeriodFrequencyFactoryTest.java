/*
 * Tests CalPeriodFrequencyFactory's choice of period service for each frequency type and how each
 * service fills "entryentity" rows of a period-generation form with start and end dates and
 * derived dates. A FormView with four day-field controls and an empty AbstractFormPlugin bound to
 * it form the host the services write to. setUp is also called inside tests to start again from an
 * empty entry list. Rows are read back as "start~end" strings.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.swc.hsas.business.cal.vo.BatchGenerateReturnInfo;

public class CalPeriodFrequencyFactoryTest {
    private FormView view;
    private AbstractFormPlugin plugin;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        view = new FormView("hsas_calperiodgenerate");
        // These controls must exist for setVisible and the must-input flags to act on them.
        for (String key : new String[] {"monthday", "weekday", "halfmonthfirstday", "halfmonthsecday"}) {
            view.addControl(new FieldEdit(key));
        }
        plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
    }

    @Test
    public void monthPeriodsStartOnTheChosenDayAndDay31IsTheLastDay() throws ParseException {
        // With month day 31, each period starts on the 31st, or on the last day of a shorter month
        // (28 February). Each period ends the day before the next start.
        BatchGenerateReturnInfo info = info("MONTH", "2021-01-31", 3);
        info.setMonthDay(31);
        // The rate date is the end date plus 5 days, so 27 February becomes 4 March. The pay date
        // is the start date minus 1, giving 30 January. The period year and period date take the
        // end date.
        info.setRateDateUseField("enddate");
        info.setRateDateRule("add");
        info.setRateDateDay(5);
        info.setPayDateUseField("startdate");
        info.setPayDateRule("sub");
        info.setPayDateDay(1);
        info.setPeriodDateUseField("enddate");
        CalPeriodFrequencyService service = service("MONTH");
        assertTrue(service instanceof CalPeriodMonthFrequencyImpl);
        // The returned array holds the indexes of the created rows.
        assertArrayEquals(new int[] {0, 1, 2}, service.batchGenerateCalPeriod(info));
        assertEquals(Arrays.asList("2021-01-31~2021-02-27", "2021-02-28~2021-03-30", "2021-03-31~2021-04-29"),
            periods());
        DynamicObject first = view.getModel().getEntryEntity("entryentity").get(0);
        // Every row gets the frequency pk set on the info (7).
        assertEquals(7L, first.getLong("periodcalfrequency"));
        assertEquals("2021-03-04", day(first.getDate("ratedate")));
        assertEquals("2021-01-30", day(first.getDate("paydate")));
        assertEquals("2021-02-27", day(first.getDate("periodyear")));
        assertEquals("2021-02-27", day(first.getDate("perioddate")));
        // 30日：2月之后仍从30日开始
        setUp();
        // The start falls back to 28 February for February only, then returns to the 30th in
        // March.
        info = info("MONTH", "2021-01-30", 3);
        info.setMonthDay(30);
        service("MONTH").batchGenerateCalPeriod(info);
        assertEquals(Arrays.asList("2021-01-30~2021-02-27", "2021-02-28~2021-03-29", "2021-03-30~2021-04-29"),
            periods());
    }

    @Test
    public void weekPeriodsLastSevenDaysAndBiweeklyFourteen() throws ParseException {
        // WEEK periods last 7 days and BIWEEKLY periods last 14, and both use the week
        // implementation.
        service("WEEK").batchGenerateCalPeriod(info("WEEK", "2021-03-01", 2));
        assertEquals(Arrays.asList("2021-03-01~2021-03-07", "2021-03-08~2021-03-14"), periods());
        setUp();
        CalPeriodFrequencyService biweekly = service("BIWEEKLY");
        assertTrue(biweekly instanceof CalPeriodWeekFrequencyImpl);
        biweekly.batchGenerateCalPeriod(info("BIWEEKLY", "2021-03-01", 2));
        assertEquals(Arrays.asList("2021-03-01~2021-03-14", "2021-03-15~2021-03-28"), periods());
    }

    @Test
    public void halfMonthPeriodsAlternateTheTwoDays() throws ParseException {
        assertEquals(Arrays.asList("2021-01-01~2021-01-15", "2021-01-16~2021-01-31", "2021-02-01~2021-02-15"),
            halfMonthPeriods("2021-01-01", 3, 1, 16));
        // A second day of 31 becomes 28 in February, so the period starting 15 February ends on
        // the 27th. With 15 and 30, January's second half starts on the 30th.
        assertEquals(Arrays.asList("2021-01-15~2021-01-30", "2021-01-31~2021-02-14", "2021-02-15~2021-02-27",
            "2021-02-28~2021-03-14"), halfMonthPeriods("2021-01-15", 4, 15, 31));
        assertEquals(Arrays.asList("2021-01-15~2021-01-29", "2021-01-30~2021-02-14", "2021-02-15~2021-02-27",
            "2021-02-28~2021-03-14", "2021-03-15~2021-03-29"), halfMonthPeriods("2021-01-15", 5, 15, 30));
    }

    @Test
    public void dayPeriodsAreSingleDays() throws ParseException {
        CalPeriodFrequencyService service = service("DAY");
        assertTrue(service instanceof CalPeriodDayFrequencyImpl);
        // Each period is one day and runs across the end of February.
        service.batchGenerateCalPeriod(info("DAY", "2021-02-27", 3));
        assertEquals(Arrays.asList("2021-02-27~2021-02-27", "2021-02-28~2021-02-28", "2021-03-01~2021-03-01"),
            periods());
    }

    @Test
    public void otherFrequenciesGetRowsWithOnlyTheFrequency() throws ParseException {
        // An empty type and YEAR both give the default service. Its rows carry only the frequency,
        // with no dates, it needs no parameters and it keeps the button disabled.
        assertTrue(service("") instanceof DefaultFrequencyImpl);
        CalPeriodFrequencyService service = service("YEAR");
        assertTrue(service instanceof DefaultFrequencyImpl);
        assertArrayEquals(new int[] {0, 1}, service.batchGenerateCalPeriod(info("YEAR", "2021-01-01", 2)));
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(1);
        assertEquals(7L, row.getLong("periodcalfrequency"));
        assertNull(row.get("startdate"));
        DynamicObject frequency = BusinessDataServiceHelper.newDynamicObject("hsbs_calfrequency");
        frequency.set("type", "YEAR");
        SaveServiceHelper.save(new DynamicObject[] {frequency});
        view.getModel().setValue("calfrequency", frequency);
        assertFalse(service.parametersMandatory());
        assertFalse(service.checkButtonEnable(null, new HashMap<>()));
    }

    @Test
    public void setVisibleShowsTheFrequencyRuleAndClearsTheOtherDays() {
        // For MONTH, monthday is shown and required, the half-month day and other rules are
        // hidden, and the weekday value is cleared to null.
        view.getModel().setValue("weekday", 3);
        service("MONTH").setVisible(view.getModel());
        assertTrue(view.<FieldEdit>getControl("monthday").isMustInput());
        assertFalse(view.<FieldEdit>getControl("weekday").isMustInput());
        assertEquals(Boolean.TRUE, view.visible.get("monthday"));
        assertEquals(Boolean.FALSE, view.visible.get("halfmonthsecday"));
        assertEquals(Boolean.TRUE, view.visible.get("monthfrequencyrule"));
        assertEquals(Boolean.FALSE, view.visible.get("weekfrequencyrule"));
        assertEquals(Boolean.FALSE, view.visible.get("salfmonthfrequencyrule"));
        assertNull(view.getModel().getValue("weekday"));
    }

    @Test
    public void aMissingDayIsMandatoryAndKeepsTheButtonDisabled() {
        Map<String, Object> params = new HashMap<>();
        CalPeriodFrequencyService month = service("MONTH");
        // While monthday is empty the parameters are mandatory and params stays empty. Once 15 is
        // set, the button is enabled and params carries the day.
        assertTrue(month.parametersMandatory());
        assertFalse(month.checkButtonEnable(null, params));
        assertTrue(params.isEmpty());
        view.getModel().setValue("monthday", 15);
        assertFalse(month.parametersMandatory());
        assertTrue(month.checkButtonEnable(null, params));
        assertEquals(15, params.get("monthday"));
        assertTrue(service("WEEK").parametersMandatory());
    }

    @Test
    public void halfMonthDaysMustBeThirteenToSixteenDaysApart() {
        CalPeriodFrequencyService service = service("HALF_MONTH");
        // Days 1 and 10 are 9 apart, so the check cancels and sets code -2. Days 1 and 16 are 15
        // apart and pass. A second day of 0 with operation "generate" also passes.
        view.getModel().setValue("halfmonthfirstday", 1);
        view.getModel().setValue("halfmonthsecday", 10);
        Map<String, Object> params = new HashMap<>();
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate());
        assertFalse(service.checkButtonEnable(args, params));
        assertTrue(args.isCancel());
        assertEquals(-2, params.get("code"));
        view.getModel().setValue("halfmonthsecday", 16);
        args = new BeforeDoOperationEventArgs(new FormOperate());
        assertTrue(service.checkButtonEnable(args, params));
        assertFalse(args.isCancel());
        view.getModel().setValue("halfmonthsecday", 0);
        FormOperate operate = new FormOperate();
        operate.getOption().setVariableValue("operation", "generate");
        assertTrue(service.checkButtonEnable(new BeforeDoOperationEventArgs(operate), params));
    }

    private CalPeriodFrequencyService service(String frequency) {
        IDataModel model = view.getModel();
        return CalPeriodFrequencyFactory.getCalPeriodFrequencyService(frequency, plugin, model);
    }

    /**
     * Each info uses frequency pk 7 and parses the start as yyyy-MM-dd.
     */
    private static BatchGenerateReturnInfo info(String frequency, String start, int rows) throws ParseException {
        BatchGenerateReturnInfo info = new BatchGenerateReturnInfo();
        info.setCalFrequencyType(frequency);
        info.setCalFrequencyPkValue(7L);
        info.setStartDate(new SimpleDateFormat("yyyy-MM-dd").parse(start));
        info.setCreateRowCount(rows);
        return info;
    }

    private List<String> halfMonthPeriods(String start, int rows, int firstDay, int secDay) throws ParseException {
        // Resets the view so that each call returns only its own rows.
        setUp();
        BatchGenerateReturnInfo info = info("HALF_MONTH", start, rows);
        info.setHalfMonthFirstDay(firstDay);
        info.setHalfMonthSecDay(secDay);
        service("HALF_MONTH").batchGenerateCalPeriod(info);
        return periods();
    }

    private List<String> periods() {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            list.add(day(row.getDate("startdate")) + "~" + day(row.getDate("enddate")));
        }
        return list;
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
