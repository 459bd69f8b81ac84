/*
 * Covers PaySalarySettingHelper in five areas: picking a person's bank card for a pay row, finding
 * the pay account rule that applies to a person, handing each rule of a config to a child page and
 * writing the pages back, removing child pages, and replaying a validation error as a
 * confirmation. Child pages share data with the main view through SWCPageCache under the keys
 * "formData" + num, "formNum" and "pageIds". openChild mirrors how a child view loads its DTO from
 * that cache. The private builders save records through SaveServiceHelper and return either the
 * object or its pk.
 */
package kd.swc.hsas.business.paysalarysetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class PaySalarySettingHelperTest {
    /**
     * A one-row filter, nationality name equal to 中国, used as a rule's person range; person()
     * gives every person that nationality.
     */
    private static final String CHINESE = "{\"filterRow\":[{\"fieldName\":\"personalinfo.nationality.name\","
        + "\"compareType\":\"=\",\"value\":[{\"value\":\"中国\"}]}]}";

    /**
     * Saved in setUp and placed by rule() on every pay subentry, as the salary item and the pay
     * currency.
     */
    private DynamicObject usd;
    private DynamicObject salaryItem;

    @Before
    public void setUp() {
        // Each test starts by resetting Host, acting as user "1" and saving the two named records
        // that the rules refer to.
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        usd = named("bd_currency", "美元");
        salaryItem = named("hsbs_salaryitem", "实发工资");
    }

    @Test
    public void choosesThePersonsBankCardForAPayRow() {
        DynamicObject cny = named("bd_currency", "人民币");
        // Person 501 gets three cards: USD status A not main, CNY status A main, and USD status C
        // main; the query returns two, the two status A cards that the assertions below pick from.
        long usdCard = card(501L, usd, "A", false);
        long mainCard = card(501L, cny, "A", true);
        card(501L, usd, "C", true);
        DynamicObject[] cards = PaySalarySettingHelper.queryBankCardAllInfoById("501");
        assertEquals(2, cards.length);
        // With acccurrency "1" and USD, only the USD card matches; the "0" row with no currency
        // below matches both cards.
        DynamicObject payRow = cfgRow("1", usd);
        List<DynamicObject> matched = PaySalarySettingHelper.getMatchBankCardInfo(cards, payRow);
        assertEquals(1, matched.size());
        assertEquals(usdCard, matched.get(0).getPkValue());
        assertEquals(2, PaySalarySettingHelper.getMatchBankCardInfo(cards, cfgRow("0", null)).size());
        assertEquals(mainCard, PaySalarySettingHelper.getMainCardInfo(cards).getPkValue());

        FormView view = new FormView("hsas_paysetting");
        IDataModel model = view.getModel();
        // Row 0 has datasource "0" and row 1 has datasource "1".
        for (String datasource : new String[] {"0", "1"}) {
            model.setValue("datasource", datasource, model.createNewEntryRow("entryentity"));
        }
        // Row 0 gets the link text and a single client action colouring its cell; row 1 gets no
        // text and its bankaccount cell disabled, while row 0's bankaccount enabled state is never
        // set.
        PaySalarySettingHelper.rebuildData(view);
        assertEquals("选择银行卡", model.getValue("operation", 0));
        assertNull(model.getValue("operation", 1));
        assertEquals(Boolean.FALSE, view.enabled.get("bankaccount#1"));
        assertFalse(view.enabled.containsKey("bankaccount#0"));
        List<Object[]> sent = view.getService(IClientViewProxy.class).getActions();
        assertEquals(1, sent.size());
        // The cell settings sit in the first sent action's third argument, as the first item of
        // its first list.
        Map<?, ?> cell = (Map<?, ?>) ((List<?>) ((Object[]) sent.get(0)[2])[0]).get(0);
        assertEquals(0, cell.get("row"));
        assertEquals("#16B8B1", cell.get("fc"));
    }

    @Test
    public void findsThePayAccountRuleThatAppliesToAPerson() {
        // An audited (status "C") and enabled config for use org 9, so getAuditAndEnableData(9)
        // finds it.
        long useOrg = 9L;
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hsas_payaccountcfg");
        cfg.set("status", "C");
        cfg.set("enable", "1");
        cfg.set("useorg", useOrg);
        // Rule 1 needs employee number E001 and payroll group 月薪组 with paytype "1"; rule 2 needs
        // nationality 美国 with paytype "2".
        rule(cfg, "{\"filterRow\":[{\"fieldName\":\"empnumber\",\"compareType\":\"=\",\"value\":[{\"value\":\"E001\"}]},"
            + "{\"fieldName\":\"payrollgroup.name\",\"compareType\":\"=\",\"value\":[{\"value\":\"月薪组\"}]}]}", "1");
        rule(cfg, "{\"filterRow\":[{\"fieldName\":\"personalinfo.nationality.name\",\"compareType\":\"=\","
            + "\"value\":[{\"value\":\"美国\"}]}]}", "2");
        save(cfg);
        DynamicObjectCollection rules = PaySalarySettingHelper.getAuditAndEnableData(useOrg)
            .getDynamicObjectCollection("entryentity");

        // E001, of nationality 中国 and in 月薪组, meets rule 1 only; E002 meets neither rule, and the
        // result is then null rather than an empty collection.
        DynamicObjectCollection matched = PaySalarySettingHelper.getPersonRuleInfo(rules,
            PaySalarySettingHelper.getPersonFileInfo(person("E001"), file("月薪组")));
        assertEquals("1", matched.get(0).getString("paytype"));
        assertNull(PaySalarySettingHelper.getPersonRuleInfo(rules,
            PaySalarySettingHelper.getPersonFileInfo(person("E002"), file("月薪组"))));
    }

    @Test
    public void theConfigEditorHandsEachRuleToAChildPageAndWritesTheChildPagesBack() throws Exception {
        FormView main = new FormView("hsas_payaccountcfg");
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hsas_payaccountcfg");
        rule(cfg, null, "1");
        rule(cfg, CHINESE, "2");
        ((AbstractFormDataModel) main.getModel()).setDataEntity(cfg);
        FormView[] children = new FormView[2];
        // For each entry row, the row's data is staged for a child page, the page is shown, and
        // openChild builds that child from the shown parameter.
        for (int row = 0; row < 2; row++) {
            PaySalarySettingHelper.showPageConfigRuleForm(main, PaySalarySettingHelper.setFormDataToChildPage(row,
                main.getModel()));
            children[row] = openChild(main, main.shownForms.get(row));
        }
        assertEquals(3, main.getModel().getValue("integerfield"));
        assertEquals("实发工资", children[0].getModel().getValue("salaryitem", 0));
        assertEquals("1", children[0].getModel().getValue("radiogroupfield"));
        assertEquals("2", children[1].getModel().getValue("radiogroupfield"));

        // Only child 0's payscale changes; the DTOs gathered from the children are written into
        // the main entry rows and then mapped back to base data.
        children[0].getModel().setValue("payscale", new BigDecimal("80"), 0);
        Map<Integer, PaySalAccountConfigDTO> pages = PaySalarySettingHelper.getChildFormView(main);
        PaySalarySettingHelper.editRuleDataRow(main.getModel(), main, pages);
        PaySalarySettingHelper.setRuleDataToBaseData(main.getModel(), pages);

        DynamicObjectCollection rows = main.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        DynamicObject first = rows.get(0).getDynamicObjectCollection("subentryentity").get(0);
        // compareTo is used because BigDecimal.equals also compares scale, and 80 and 80.00 would
        // differ.
        assertEquals(0, new BigDecimal("80").compareTo(first.getBigDecimal("payscale")));
        assertEquals("1", first.getString("salaryitem"));
        // After write-back, salaryitemdata and paycurrencydata hold the pks rather than the
        // objects that rule() set.
        assertEquals(salaryItem.getPkValue(), first.get("salaryitemdata"));
        assertEquals(usd.getPkValue(), first.get("paycurrencydata"));
        DynamicObject second = rows.get(1).getDynamicObjectCollection("personentryentity").get(0);
        assertFalse(second.getBoolean("isall"));
        assertTrue(second.getString("rulecontent").contains("\"value\":\"中国\""));
        // The "0" that rule() gave bankpurpose comes back as an empty string.
        assertEquals("", rows.get(1).getDynamicObjectCollection("subentryentity").get(0).getString("bankpurpose"));
    }

    @Test
    public void removingAChildPageShiftsTheLaterPagesUpAndKeepsOne() throws Exception {
        FormView main = new FormView("hsas_payaccountcfg");
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hsas_payaccountcfg");
        // Two "all persons" rules with paytype "1", then the 中国-filtered rule with paytype "2".
        rule(cfg, null, "1");
        rule(cfg, null, "1");
        rule(cfg, CHINESE, "2");
        ((AbstractFormDataModel) main.getModel()).setDataEntity(cfg);
        FormView[] children = new FormView[3];
        for (int row = 0; row < 3; row++) {
            PaySalarySettingHelper.showPageConfigRuleForm(main, PaySalarySettingHelper.setFormDataToChildPage(row,
                main.getModel()));
            children[row] = openChild(main, main.shownForms.get(row));
        }
        // Removing child 1 moves the later page up: child 1 now shows rule 3 (paytype "2", one
        // filter row), and child 2 is closed.
        main.returnDataToParent(children[1].getPageId());
        PaySalarySettingHelper.updateFormData(main);
        assertEquals("2", children[1].getModel().getValue("radiogroupfield"));
        assertEquals("2", children[1].getModel().getValue("paytype", 0));
        assertEquals(1, ((FilterGrid) children[1].getControl("filtergridap")).getFilterGridState()
            .getFilterCondition().getFilterRow().size());
        assertTrue(children[2].operations.contains("close"));
        SWCPageCache cache = new SWCPageCache(main);
        // formNum stays at 3 after the removal, while pageIds shrinks to 2.
        assertEquals(Integer.valueOf(3), cache.get("formNum", Integer.class));
        assertEquals(2, cache.get("pageIds", Map.class).size());

        // Removing twice more: the first removal leaves one page, and the second is refused with
        // an error, so pageIds stays at 1.
        main.returnDataToParent(children[0].getPageId());
        PaySalarySettingHelper.updateFormData(main);
        main.returnDataToParent(children[0].getPageId());
        PaySalarySettingHelper.updateFormData(main);
        assertEquals("error: 请至少保留一个规则设置。", main.messages.get(main.messages.size() - 1));
        assertEquals(1, cache.get("pageIds", Map.class).size());
    }

    @Test
    public void aSingleValidationErrorIsAskedAgainAsAConfirm() {
        FormView main = new FormView("hsas_payaccountcfg");
        OperationResult result = new OperationResult();
        ValidateResult validate = new ValidateResult();
        // One error whose message has a "CFG-01:" prefix before the question.
        OperateErrorInfo error = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, 0);
        error.setMessage("CFG-01:存在未设置银行卡用途的规则，是否继续？");
        validate.getAllErrorInfo().add(error);
        result.getValidateResult().getValidateErrors().add(validate);
        // The question is shown as a confirmation without the prefix, with callback id "continue_"
        // + "audit", and the result's own message display is turned off.
        PaySalarySettingHelper.replayOperation(result, "audit", main, null);
        assertEquals("confirm: 存在未设置银行卡用途的规则，是否继续？", main.messages.get(0));
        assertEquals("continue_audit", main.confirmListeners.get(0).getCallBackId());
        assertFalse(result.isShowMessage());
    }

    /**
     * Builds a hsas_payaccountusecfg view as a child of main with a filtergridap control, then
     * fills its model from the DTO that main cached under "formData" plus the page's num.
     */
    private static FormView openChild(FormView main, FormShowParameter parameter) {
        FormView child = new FormView("hsas_payaccountusecfg", parameter);
        child.setParentView(main);
        child.addControl(new FilterGrid("filtergridap"));
        int num = (Integer) parameter.getCustomParam("num");
        PaySalAccountConfigDTO dto = new SWCPageCache(main).get("formData" + num, PaySalAccountConfigDTO.class);
        PaySalarySettingHelper.setDataFromObject((AbstractFormDataModel) child.getModel(), dto, child);
        return child;
    }

    /**
     * Adds one entry row with one pay subentry (salary item, the given paytype, scale 100, USD)
     * and one person range; isall is true exactly when ruleContent is null.
     */
    private void rule(DynamicObject cfg, String ruleContent, String payType) {
        DynamicObject row = cfg.getDynamicObjectCollection("entryentity").addNew();
        DynamicObject pay = row.getDynamicObjectCollection("subentryentity").addNew();
        pay.set("salaryitem", "1");
        pay.set("salaryitemdata", salaryItem);
        pay.set("paytype", payType);
        pay.set("payscale", new BigDecimal("100"));
        pay.set("paycurrency", "1");
        pay.set("paycurrencydata", usd);
        pay.set("bankpurpose", "0");
        pay.set("payrollacrelation", "0");
        pay.set("acccurrency", "0");
        DynamicObject range = row.getDynamicObjectCollection("personentryentity").addNew();
        range.set("isall", ruleContent == null);
        range.set("rulecontent", ruleContent);
    }

    /**
     * The person carries the personal info object, so the rule lookup can reach
     * personalinfo.nationality.name; the pk is returned as a string.
     */
    private static String person(String empNumber) {
        DynamicObject personalInfo = BusinessDataServiceHelper.newDynamicObject("hsas_personalinfo");
        personalInfo.set("nationality", named("bd_country", "中国"));
        personalInfo.set("gender", "1");
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject("hsas_person");
        person.set("empnumber", empNumber);
        person.set("personalinfo", personalInfo);
        return String.valueOf(save(person));
    }

    private static String file(String payrollGroup) {
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("hsas_salaryfile");
        file.set("payrollgroup", named("hsas_payrollgrp", payrollGroup));
        return String.valueOf(save(file));
    }

    /**
     * Takes the first subentry row of an unsaved config, with only the account currency fields
     * varied by caller.
     */
    private static DynamicObject cfgRow(String accCurrency, DynamicObject accCurrencyData) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hsas_payaccountcfg")
            .getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("subentryentity").addNew();
        row.set("acccurrency", accCurrency);
        row.set("acccurrencydata", accCurrencyData);
        row.set("payrollacrelation", "0");
        row.set("bankpurpose", "0");
        return row;
    }

    private static long card(long personId, DynamicObject currency, String status, boolean main) {
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("hsas_perbankcard");
        card.set("person", personId);
        card.set("status", status);
        card.set("currency", currency);
        card.set("mainaccount", main);
        return save(card);
    }

    private static DynamicObject named(String entity, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("name", name);
        save(obj);
        return obj;
    }

    /**
     * The cast and unboxing assume that save has filled in a Long pk; a null pk would throw here.
     */
    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }
}
