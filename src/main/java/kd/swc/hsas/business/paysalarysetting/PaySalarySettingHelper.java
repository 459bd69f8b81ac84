/*
 * Supports a pay-account configuration form. It loads a person's active bank cards and filters
 * them against a configuration's currency, account-relation and purpose settings, and it picks a
 * rule set by matching person-range filters. It also moves rule data between the parent form's
 * entry rows and child forms opened in numbered panels. The parent page cache keeps "pageIds", an
 * insertion-ordered map from child page id to ordinal, and "formNum", the next ordinal;
 * showPageConfigRuleForm fills both, and the child-page helpers read them. Data goes from child to
 * parent through getChildFormView, then editRuleDataRow to size rows, then setRuleDataToBaseData;
 * it goes from parent to child through setFormDataToChildPage and then setDataFromObject.
 */
package kd.swc.hsas.business.paysalarysetting;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsas.common.dto.PayRuleDetailDTO;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PaySalarySettingHelper {
	private static Log log = LogFactory.getLog(PaySalarySettingHelper.class);

	/**
	 * ALL and OTHER are the setting codes that getSalaryItem maps to localized labels; "0" also
	 * means "no restriction" in the bank-card filters.
	 */
	private static final String UNLIMITED = "0";
	private static final String IS_MAIN_ACCOUNT = "1";
	private static final String ALL = "0";
	private static final String OTHER = "2";
	private static final String BASE_DATA = "data";
	/**
	 * Used both as the pay-type code that keeps the bank fields and as the mark written when a
	 * base-data reference is present.
	 */
	private static final String PAY_BY_BANK = "1";
    /**
     * Cache key for the LinkedHashMap from child page id to its 1-based ordinal; insertion order
     * follows the order the children were opened.
     */
    private static final String PAGE_IDS = "pageIds";
	/**
	 * Cache key for the ordinal the next child form will get, which is always one more than the
	 * number of open children.
	 */
	private static final String FORM_NUM = "formNum";
	private static final int INT_TEN = 10;
	private static final String KEY_SALARYITEM = "entryentity.salaryitem";
	private static final String KEY_SALARYITEMMark = "entryentity.salaryitemmark";
	private static final String CHECK_CURRENCY = "0";
	private static final String OPERATION = "operation";

	/**
	 * Returns only cards whose status is "A" for the given person, with the columns that
	 * getMatchBankCardInfo and getMainCardInfo read.
	 */
	public static DynamicObject[] queryBankCardAllInfoById(String personId) {
		final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_perbankcard");
		QFilter qFilter = new QFilter("person", "=", personId);
		qFilter.and(new QFilter("status", "=", "A"));
		DynamicObject[] dynamicObject = serviceHelper.query(
				"id,bankdeposit,username,bankcardnum,cardpurpose,enddate,currency,accountrelation,mainaccount",
				new QFilter[] { qFilter });
		return dynamicObject;
	}

	/**
	 * Keeps the cards that satisfy every restricted criterion of the config, where "0" leaves a
	 * criterion open. For example, with currency restricted to id 5 and the other two open, only
	 * cards whose currency.id is "5" are kept. When all three criteria are open, the input array
	 * is returned as a fixed-size list view, and adding to it would throw.
	 */
	public static List<DynamicObject> getMatchBankCardInfo(DynamicObject[] bankCardInfoArray,
			DynamicObject config) {
		List<DynamicObject> list = new ArrayList<>(bankCardInfoArray.length);
		// The currency switch is compared with CHECK_CURRENCY, which holds the same "0" as ALL, so
		// all three criteria use the same open-value convention.
		String accCurrency = CHECK_CURRENCY.equals(config.getString("acccurrency")) ? ALL
				: config.getString("acccurrencydata.id");
		String payrollacrelation = ALL.equals(config.getString("payrollacrelation")) ? ALL
				: config.getString("payrollacrelationdata.id");
		String bankPurpose = ALL.equals(config.getString("bankpurpose")) ? ALL
				: config.getString("bankpurposedata.id");

		if (ALL.equals(accCurrency) && ALL.equals(payrollacrelation) && ALL.equals(bankPurpose)) {
			list = Arrays.asList(bankCardInfoArray);
			return list;
		}

		for (DynamicObject bankCardInfo : bankCardInfoArray) {
			String currency = bankCardInfo.getString("currency.id");
			String accountRelation = bankCardInfo.getString("accountrelation.id");
			String cardPurpose = bankCardInfo.getString("cardpurpose.id");
			if ((ALL.equals(accCurrency) || accCurrency.equals(currency))
					&& (ALL.equals(payrollacrelation) || payrollacrelation.equals(accountRelation))
					&& (ALL.equals(bankPurpose) || bankPurpose.equals(cardPurpose))) {
				list.add(bankCardInfo);
			}
		}
		return list;
	}

	/**
	 * Rows whose datasource is "0" get a highlighted datasource cell and the localized "choose
	 * bank card" text in the operation column. Every other row has its payout fields disabled so
	 * they cannot be edited.
	 */
	public static void rebuildData(IFormView view) {
		IClientViewProxy clientService = (IClientViewProxy) view.getService(IClientViewProxy.class);
		DynamicObjectCollection entryentities = view.getModel().getEntryEntity("entryentity");
		for (int index = 0; index < entryentities.size(); index++) {
			if (ALL.equals(((DynamicObject) entryentities.get(index)).getString("datasource"))) {
				SWCGridUtils.setGridStyle(clientService, "entryentity", index, "datasource", "#16B8B1");
				view.getModel().setValue(OPERATION,
						ResManager.loadKDString("选择银行卡", "SalaryPaySettingEdit_10",
								"swc-hsas-formplugin"),
						index);
			} else {
				view.setEnable(Boolean.FALSE, index, new String[] { "salaryitemshow", "paytype", "payrate", "currency",
						"socialreltypeid", "receivername", "bankaccount", "bebank" });
			}
		}
	}

	/**
	 * Returns the first card flagged as main account. Returns null when none is flagged or the
	 * array is empty.
	 */
	public static DynamicObject getMainCardInfo(DynamicObject[] bankCardInfoArray) {
		for (DynamicObject bankCardInfo : bankCardInfoArray) {
			boolean mainAccount = bankCardInfo.getBoolean("mainaccount");
			if (mainAccount) {
				return bankCardInfo;
			}
		}
		return null;
	}

	/**
	 * Looks up the salary file and the person separately and returns null unless both are found.
	 * Only the listed columns are loaded, and setPersonRangeInfo reads only those columns.
	 */
	public static PersonRangeDTO getPersonFileInfo(String personId, String salaryFileId) {
		final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
		QFilter filter = new QFilter("id", "=", salaryFileId);
		DynamicObject dynamicObject = helper.queryOne("depcytype,payrollgroup,empgroup,payrollregion",
				new QFilter[] { filter });
		final SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_person");
		filter = new QFilter("id", "=", personId);
		DynamicObject personObject = personHelper.queryOne("empnumber,personalinfo,empposinfo,empposinfoent",
				new QFilter[] { filter });
		if (dynamicObject != null && personObject != null) {
			return setPersonRangeInfo(dynamicObject, personObject);
		}
		return null;
	}

	/**
	 * Each reference field is checked for null before its name is read, so a missing nationality,
	 * company, job and similar reference yields a null name instead of a failed lookup. The
	 * salary-file names are read directly.
	 */
	public static PersonRangeDTO setPersonRangeInfo(DynamicObject dynamicObject, DynamicObject personObject) {
		String empNumber = personObject.getString("empnumber");
		String nationalityName = (personObject.getDynamicObject("personalinfo.nationality") == null ? null
				: personObject.getString("personalinfo.nationality.name"));
		String gender = personObject.getString("personalinfo.gender");
		String marriageStatusName = (personObject.getDynamicObject("personalinfo.marriagestatus") == null ? null
				: personObject.getString("personalinfo.marriagestatus.name"));
		String companyName = (personObject.getDynamicObject("empposinfo.company") == null ? null
				: personObject.getString("empposinfo.company.name"));
		String adminorgName = (personObject.getDynamicObject("empposinfo.adminorg") == null ? null
				: personObject.getString("empposinfo.adminorg.name"));
		Date joinCompanyDate = personObject.getDate("personalinfo.joincompanydate");
		Date entryDate = personObject.getDate("empposinfo.entrydate");
		String enterpriseName = (personObject.getDynamicObject("empposinfo.enterprise") == null ? null
				: personObject.getString("empposinfo.enterprise.name"));
		Boolean isPrimary = personObject.getBoolean("empposinfo.isprimary");
		String laborrelTypeName = (personObject.getDynamicObject("empposinfo.laborreltype") == null ? null
				: personObject.getString("empposinfo.laborreltype.name"));
		String laborrelStatusName = (personObject.getDynamicObject("empposinfoent.laborrelstatus") == null ? null
				: personObject.getString("empposinfoent.laborrelstatus.name"));
		String jobName = (personObject.getDynamicObject("empposinfoent.job") == null ? null
				: personObject.getString("empposinfoent.job.name"));
		String jobLevelName = (personObject.getDynamicObject("empposinfoent.joblevel") == null ? null
				: personObject.getString("empposinfoent.joblevel.name"));
		String jobGradeName = (personObject.getDynamicObject("empposinfoent.jobgrade") == null ? null
				: personObject.getString("empposinfoent.jobgrade.name"));
		String payrollregioName = dynamicObject.getString("payrollregion.name");
		String depcyTypeName = dynamicObject.getString("depcytype.name");
		String payrollgroupName = dynamicObject.getString("payrollgroup.name");
		String empgroupName = dynamicObject.getString("empgroup.name");

		PersonRangeDTO personRangeDTO = new PersonRangeDTO.Builder().setEmpNumber(empNumber)
				.setNationalityName(nationalityName).setGender(gender).setMarriageStatusName(marriageStatusName)
				.setCompanyName(companyName).setAdminorgName(adminorgName).setJoinCompanyDate(joinCompanyDate)
				.setEntryDate(entryDate).setEnterpriseName(enterpriseName).setPrimary(isPrimary)
				.setLaborrelTypeName(laborrelTypeName).setLaborrelStatusName(laborrelStatusName).setJobName(jobName)
				.setJobLevelName(jobLevelName).setJobLevelName(jobLevelName).setJobGradeName(jobGradeName)
				.setPayrollgroupName(payrollgroupName).setPayrollgroupName(payrollgroupName)
				.setDepcyTypeName(depcyTypeName).setEmpgroupName(empgroupName).setPayrollregioName(payrollregioName)
				.build();
		return personRangeDTO;
	}

	/**
	 * Walks the settings in order. The first setting whose person range is "all" returns its
	 * subentry rows at once. Otherwise the subentry rows of the single setting whose filter
	 * matches the person are returned, null if two or more match, and null if none match. For
	 * example, if settings A and B both match, the second match finds ruleNum already 1 and the
	 * method returns null.
	 */
	public static DynamicObjectCollection getPersonRuleInfo(DynamicObjectCollection settingCollection,
			PersonRangeDTO personFileInfo) {
		int ruleNum = 0;
		DynamicObjectCollection ruleData = null;
		Boolean isAll = Boolean.TRUE;
		String filterString = null;
		for (DynamicObject setting : settingCollection) {
			DynamicObjectCollection personCollection = setting.getDynamicObjectCollection("personentryentity");
			// A setting with no person row keeps the isAll and filterString values from the
			// previous setting; the first such setting counts as "all" because isAll starts as
			// TRUE.
			if (personCollection != null && personCollection.size() > 0) {
				DynamicObject personRange = personCollection.get(0);
				isAll = personRange.getBoolean("isall");
				filterString = personRange.getString("rulecontent");
			}
			if (isAll) {
				ruleData = setting.getDynamicObjectCollection("subentryentity");
				return ruleData;
			}
			if (personFileInfo.isMatch(filterString)) {
				if (ruleNum >= 1) {
					return null;
				}
				ruleData = setting.getDynamicObjectCollection("subentryentity");
				ruleNum++;
			}
		}
		return ruleData;
	}

	/**
	 * Maps "0" and "2" to their localized labels and returns any other value unchanged, null
	 * included.
	 */
	public static String getSalaryItem(String salaryItemMark) {
		if (ALL.equals(salaryItemMark)) {
			salaryItemMark = ResManager.loadKDString("全部", "PaySalarySettingHelper_5", "swc-hsas-business");
		} else if (OTHER.equals(salaryItemMark)) {
			salaryItemMark = ResManager.loadKDString("其余", "PaySalarySettingHelper_6", "swc-hsas-business");
		}
		return salaryItemMark;
	}

	/**
	 * Copies one parent entry row into a DTO for a child page. Each subentry row becomes a
	 * PaySalaryDTO holding both the raw mark value and, when the base-data reference has a
	 * non-zero id, its id and name. Only the first person row becomes the rule detail; with no
	 * person rows the rule detail stays unset, and setPersonData then treats the child as "all".
	 */
	public static PaySalAccountConfigDTO setFormDataToChildPage(int row, IDataModel model) {
		List<PaySalaryDTO> list = new ArrayList<>(10);
		DynamicObjectCollection collection = model.getEntryEntity("entryentity");
		DynamicObjectCollection subCollection = collection.get(row).getDynamicObjectCollection("subentryentity");
		PaySalAccountConfigDTO configDto = new PaySalAccountConfigDTO();
		for (DynamicObject subData : subCollection) {
			String salaryItem = subData.getString("salaryitem");
			Long salaryItemId = getBaseDataId(subData, "salaryitemdata");
			String salaryName = null;
			if (salaryItemId != null && salaryItemId != 0) {
				salaryName = subData.getString("salaryitemdata.name");
			}
			String payType = subData.getString("paytype");
			BigDecimal payScale = subData.getBigDecimal("payscale");
			String payCurrency = subData.getString("paycurrency");
			Long payCurrencyId = getBaseDataId(subData, "paycurrencydata");
			String payCurrencyName = null;
			if (payCurrencyId != null && payCurrencyId != 0) {
				payCurrencyName = subData.getString("paycurrencydata.name");
			}
			String bankPurpose = subData.getString("bankpurpose");
			Long bankPurposeId = getBaseDataId(subData, "bankpurposedata");
			String bankPurposeName = null;
			if (bankPurposeId != null && bankPurposeId != 0) {
				bankPurposeName = subData.getString("bankpurposedata.name");
			}
			String payrollacRelation = subData.getString("payrollacrelation");
			Long payrollacRelationId = getBaseDataId(subData, "payrollacrelationdata");
			String payrollacRelationName = null;
			if (payrollacRelationId != null && payrollacRelationId != 0) {
				payrollacRelationName = subData.getString("payrollacrelationdata.name");
			}
			String accCurrency = subData.getString("acccurrency");
			Long accCurrencyId = getBaseDataId(subData, "acccurrencydata");
			String accCurrencyName = null;
			if (accCurrencyId != null && accCurrencyId != 0) {
				accCurrencyName = subData.getString("acccurrencydata.name");
			}
			PaySalaryDTO paySalary = new PaySalaryDTO(salaryItem, salaryItemId, salaryName, payType, payScale,
					payCurrency, payCurrencyId, payCurrencyName, bankPurpose, bankPurposeId, bankPurposeName,
					payrollacRelation, payrollacRelationId, payrollacRelationName, accCurrency, accCurrencyId,
					accCurrencyName);
			list.add(paySalary);
		}
		configDto.setPaySalaryDTOArrayList(list);
		DynamicObjectCollection personCollection = collection.get(row).getDynamicObjectCollection("personentryentity");
		if (!personCollection.isEmpty()) {
			DynamicObject personRange = personCollection.get(0);
			Boolean isAll = personRange.getBoolean("isall");
			String ruleContent = personRange.getString("rulecontent");
			PayRuleDetailDTO ruleDetailDTO = new PayRuleDetailDTO(isAll, ruleContent);
			configDto.setPayRuleDetailDTO(ruleDetailDTO);
		}
		return configDto;
	}

	/**
	 * Finds one audited (status "C") and enabled configuration visible to the given organization,
	 * using the platform's base-data sharing filter for that organization.
	 */
	public static DynamicObject getAuditAndEnableData(Long useOrgID) {
		final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsas_payaccountcfg", useOrgID);
		return serviceHelper.queryOne("id,name,useorg,salaryitem,salaryitemdata,paytype,"
				+ "payscale,paycurrency,paycurrencydata,bankpurpose,bankpurposedata,"
				+ "payrollacrelation,payrollacrelationdata,acccurrency,acccurrencydata,isall,rulecontent",
				new QFilter[] { statusFilter, enableFilter, orgFilter });
	}

    /**
     * 获取工资项目名称
     *
     */
	public static String getSalaryItemName(DynamicObject row) {
		// The name of the referenced salary item wins; without a reference the mark is turned into
		// a label by getSalaryItem.
		DynamicObject obj = row.getDynamicObject(KEY_SALARYITEM);
		String salaryItemMark = row.getString(KEY_SALARYITEMMark);
		String salaryItemShow = row.getDynamicObject(KEY_SALARYITEM) == null ? getSalaryItem(salaryItemMark)
				: row.getDynamicObject(KEY_SALARYITEM).getString("name");
		return salaryItemShow;
	}

	/**
	 * Loads only the id and name of the organization, or null when it is not found.
	 */
	public static DynamicObject getUseOrgInfo(String useOrgID) {
		final SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("bos_org");
		QFilter filterOrg = new QFilter("id", "=", useOrgID);
		DynamicObject orgData = serviceHelper.queryOne("id,name", new QFilter[] { filterOrg });
		return orgData;
	}

	/**
	 * Resizes the parent's entry rows to exactly dataMap.size(), removing surplus rows from the
	 * start of the grid. Then, for each key n, it makes row n-1 current and resizes its subentry
	 * rows to the child's row count. It also makes sure that row has exactly one person row. Keys
	 * must therefore be 1..dataMap.size(). The returned map gives the subentry row count per key,
	 * and it must run before setRuleDataToBaseData, which writes by index into these rows.
	 */
	public static Map<Integer, Integer> editRuleDataRow(IDataModel model, IFormView view,
			Map<Integer, PaySalAccountConfigDTO> dataMap) {
		Map<Integer, Integer> map = new HashMap<>(16);
		int rowCount = model.getEntryRowCount("entryentity");
		if (rowCount < dataMap.size()) {
			model.batchCreateNewEntryRow("entryentity", dataMap.size() - rowCount);
		} else if (rowCount > dataMap.size()) {
			// For example, with 5 rows and 3 configs, indexes {0,1} are deleted, and the remaining
			// rows are overwritten afterwards.
			model.deleteEntryRows("entryentity", getDeleteRowIndexes(rowCount - dataMap.size()));
		}
		dataMap.forEach((num, subDataMap) -> {
			IEntryOperate entryOperate = model;
			entryOperate.setEntryCurrentRowIndex("entryentity", num - 1);
			int subRowCount = entryOperate.getEntryRowCount("subentryentity");
			DynamicObjectCollection collection = subDataMap.getPaySalaryCollection();
			if (subRowCount < collection.size()) {
				entryOperate.batchCreateNewEntryRow("subentryentity", collection.size() - subRowCount);
			} else if (subRowCount > collection.size()) {
				entryOperate.deleteEntryRows("subentryentity", getDeleteRowIndexes(subRowCount - collection.size()));
			}
			map.put(num, collection.size());

			int personRowCount = entryOperate.getEntryRowCount("personentryentity");
			if (personRowCount == 0) {
				entryOperate.batchCreateNewEntryRow("personentryentity", 1);
			} else if (personRowCount > 1) {
				entryOperate.deleteEntryRows("personentryentity", getDeleteRowIndexes(personRowCount - 1));
			}
		});
		// All three grids are refreshed because rows were created or deleted in each of them.
		view.updateView("entryentity");
		view.updateView("subentryentity");
		view.updateView("personentryentity");
		return map;
	}

	/**
	 * Writes each child's rows into the subentry rows of parent row n-1, which editRuleDataRow
	 * must already have sized. A mark field gets "1" when its base-data reference is set and the
	 * raw mark otherwise. Bank purpose, account relation and account currency are copied only for
	 * pay type "1" and are cleared for other pay types. The rule detail must be non-null;
	 * getChildFormView always sets one.
	 */
	public static void setRuleDataToBaseData(IDataModel model, Map<Integer, PaySalAccountConfigDTO> dataMap) {
		TableValueSetter setter = new TableValueSetter();
		dataMap.forEach((num, subDataMap) -> {
			int subNum = 0;
			model.setEntryCurrentRowIndex("entryentity", num - 1);
			for (DynamicObject paySalary : subDataMap.getPaySalaryCollection()) {
				String salaryItem = paySalary.get("salaryitemdata") != null ? PAY_BY_BANK
						: paySalary.get("salaryitem").toString();
				model.setValue("salaryitem", salaryItem, subNum);
				model.setValue("salaryitemdata", getBaseDataId(paySalary, "salaryitemdata"), subNum);

				String payType = paySalary.get("paytype").toString();
				model.setValue("paytype", payType, subNum);
				model.setValue("payscale", paySalary.get("payscale"), subNum);

				String payCurrency = paySalary.get("paycurrencydata") != null ? PAY_BY_BANK
						: paySalary.get("paycurrency").toString();
				model.setValue("paycurrency", payCurrency, subNum);
				model.setValue("paycurrencydata", getBaseDataId(paySalary, "paycurrencydata"), subNum);
				if (PAY_BY_BANK.equals(payType)) {
					String bankPurpose = paySalary.get("bankpurposedata") != null ? PAY_BY_BANK
							: paySalary.get("bankpurpose").toString();
					model.setValue("bankpurpose", bankPurpose, subNum);
					model.setValue("bankpurposedata", getBaseDataId(paySalary, "bankpurposedata"), subNum);

					String payRollacRelation = paySalary.get("payrollacrelationdata") != null ? PAY_BY_BANK
							: paySalary.get("payrollacrelation").toString();
					model.setValue("payrollacrelation", payRollacRelation, subNum);
					model.setValue("payrollacrelationdata", getBaseDataId(paySalary, "payrollacrelationdata"), subNum);

					String accCurrency = paySalary.get("acccurrencydata") != null ? PAY_BY_BANK
							: paySalary.get("acccurrency").toString();
					model.setValue("acccurrency", accCurrency, subNum);
					model.setValue("acccurrencydata", getBaseDataId(paySalary, "acccurrencydata"), subNum);
				} else {
					model.setValue("bankpurpose", "", subNum);
					model.setValue("payrollacrelation", "", subNum);
					model.setValue("payrollacrelationdata", "", subNum);
					model.setValue("acccurrency", "", subNum);
				}
				subNum++;
			}

			PayRuleDetailDTO ruleDetailDTO = subDataMap.getPayRuleDetailDTO();
			Boolean isAll = ruleDetailDTO.getAll();
			String ruleContent = ruleDetailDTO.getRuleContent();
			// The person range always lives in person row 0, matching the single row
			// editRuleDataRow keeps.
			model.setValue("isall", isAll, 0);
			model.setValue("rulecontent", ruleContent, 0);
		});
	}

	/**
	 * Builds one DTO per open child page, keyed by its ordinal, and skips page ids whose view no
	 * longer exists. The radio value "1" stores "1" as the rule content; any other value stores
	 * the filter grid's JSON. The cache must already contain pageIds, so showPageConfigRuleForm
	 * has to run first.
	 */
	public static Map<Integer, PaySalAccountConfigDTO> getChildFormView(IFormView view) {
		SWCPageCache pageCache = new SWCPageCache(view);
		LinkedHashMap<String, Integer> pageIdMap = pageCache.get(PAGE_IDS, LinkedHashMap.class);
		Map<Integer, PaySalAccountConfigDTO> childViewMap = new HashMap<Integer, PaySalAccountConfigDTO>(
				pageIdMap.size());
		for (Map.Entry<String, Integer> entry : pageIdMap.entrySet()) {
			IFormView baseView = view.getView(entry.getKey());
			if (baseView == null) {
				continue;
			}
			PaySalAccountConfigDTO configDto = new PaySalAccountConfigDTO();
			// Takes the child's live entry collection, so later changes to the child model are
			// seen through this DTO.
			DynamicObjectCollection collection = (DynamicObjectCollection) baseView.getModel().getDataEntity(true)
					.get("entryentity");
			configDto.setPaySalaryCollection(collection);
			Boolean isAll = "1".equals(baseView.getModel().getValue("radiogroupfield"));
			String detailData = isAll ? "1" : getFilterGridap(baseView);
			PayRuleDetailDTO ruleDetailDTO = new PayRuleDetailDTO(isAll, detailData);
			configDto.setPayRuleDetailDTO(ruleDetailDTO);
			childViewMap.put(entry.getValue(), configDto);
		}
		return childViewMap;
	}

	/**
	 * Serializes the whole filter condition to JSON only when it has at least one row; an empty
	 * grid yields "".
	 */
	public static String getFilterGridap(IFormView view) {
		final FilterGrid filterGrid = (FilterGrid) view.getControl("filtergridap");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition condition = filterGridState.getFilterCondition();
		List<SimpleFilterRow> relFilters = condition.getFilterRow();
		String data = "";
		if (relFilters != null && relFilters.size() > 0) {
			data = SerializationUtils.toJsonString(condition);
		}
		return data;
	}

	/**
	 * Fills a child form from a DTO. Each grid cell shows the base-data name when an id exists and
	 * the raw mark otherwise, with columns in the exact order declared by createTableSetter. The
	 * rows are created in one batch between beginInit and endInit, so the model stays in
	 * initialization mode while they are added.
	 */
	public static void setDataFromObject(AbstractFormDataModel model, PaySalAccountConfigDTO dto, IFormView view) {
		TableValueSetter setter = new TableValueSetter();
		setter = createTableSetter(setter);
		model.beginInit();
		for (PaySalaryDTO paySalary : dto.getPaySalaryDTOArrayList()) {
			Long salaryItemId = paySalary.getSalaryItemId();
			String salaryItem = salaryItemId != null ? paySalary.getSalaryName() : paySalary.getSalaryItem();
			String payType = paySalary.getPayType();
			BigDecimal payScale = paySalary.getPayScale();
			Long payCurrencyId = paySalary.getPayCurrencyId();
			String payCurrency = payCurrencyId != null ? paySalary.getPayCurrencyName() : paySalary.getPayCurrency();
			Long bankPurposeId = paySalary.getBankPurposeId();
			String bankPurpose = bankPurposeId != null ? paySalary.getBankPurposeName() : paySalary.getBankPurpose();
			Long payrollacRelationId = paySalary.getPayrollacRelationId();
			String payrollacRelation = payrollacRelationId != null ? paySalary.getPayrollacRelationName()
					: paySalary.getPayrollacRelation();
			Long accCurrencyId = paySalary.getAccCurrencyId();
			String accCurrency = accCurrencyId != null ? paySalary.getAccCurrencyName() : paySalary.getAccCurrency();
			setter.addRow(new Object[] { salaryItem, salaryItemId, payType, payScale, payCurrency, payCurrencyId,
					bankPurpose, bankPurposeId, payrollacRelation, payrollacRelationId, accCurrency, accCurrencyId });
		}
		PayRuleDetailDTO ruleDetailDTO = dto.getPayRuleDetailDTO();
		// The person-range controls are set before the batch row creation, while the model is
		// still initializing.
		setPersonData(view, model, ruleDetailDTO);
		model.batchCreateNewEntryRow("entryentity", setter);
		model.endInit();
	}

	/**
	 * A null DTO counts as "all". In that case the filter grid and its button are hidden, radio
	 * value "1" is set and any filter rows left in the grid state are cleared. When not "all", the
	 * grid is shown and loaded with radio value "2" only if the rule content is non-empty; empty
	 * content leaves the controls as they were.
	 */
	public static void setPersonData(IFormView view, IDataModel model, PayRuleDetailDTO ruleDetailDTO) {
		Boolean isAll = ruleDetailDTO == null ? Boolean.TRUE : ruleDetailDTO.getAll();
		final FilterGrid filterGrid = (FilterGrid) view.getControl("filtergridap");
		if (!isAll) {
			String ruleContent = ruleDetailDTO.getRuleContent();
			if (StringUtils.isNotEmpty(ruleContent)) {
				FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleContent, FilterCondition.class);
				view.setVisible(Boolean.TRUE, "filtergridap", "buttonap");
				model.setValue("radiogroupfield", OTHER);
				filterGrid.SetValue(filterCondition);
			}
		} else {
			view.setVisible(Boolean.FALSE, "filtergridap", "buttonap");
			model.setValue("radiogroupfield", "1");
			final FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
			FilterCondition fc = filterGridState.getFilterCondition();
			fc.getFilterRow().clear();
		}
	}

	/**
	 * Declares the twelve columns in the same order as the row arrays built in setDataFromObject;
	 * changing one order without the other shifts values into the wrong fields.
	 */
	public static TableValueSetter createTableSetter(TableValueSetter setter) {
		setter.addField("salaryitem", new Object[0]);
		setter.addField("salaryitemdata", new Object[0]);
		setter.addField("paytype", new Object[0]);
		setter.addField("payscale", new Object[0]);
		setter.addField("paycurrency", new Object[0]);
		setter.addField("paycurrencydata", new Object[0]);
		setter.addField("bankpurpose", new Object[0]);
		setter.addField("bankpurposedata", new Object[0]);
		setter.addField("payrollacrelation", new Object[0]);
		setter.addField("payrollacrelationdata", new Object[0]);
		setter.addField("acccurrency", new Object[0]);
		setter.addField("acccurrencydata", new Object[0]);
		return setter;
	}

	/**
	 * Returns the first deleteNum indexes, so rows are removed from the top. For example, 3 gives
	 * {0,1,2} and 0 gives an empty array; a negative count makes the array creation throw.
	 */
	public static int[] getDeleteRowIndexes(int deleteNum) {
		int[] deleteIndexes = new int[deleteNum];
		for (int i = 0; i < deleteNum; i++) {
			deleteIndexes[i] = i;
		}
		return deleteIndexes;
	}

	/**
	 * Returns null when the reference is unset, so callers can tell "no base data" apart from an
	 * id.
	 */
	public static Long getBaseDataId(DynamicObject paySalary, String key) {
		Long baseDataId = null;
		if (paySalary.get(key) != null) {
			baseDataId = paySalary.getLong(key + ".id");
		}
		return baseDataId;
	}

	/**
	 * Same null rule as getBaseDataId, but reads the referenced name.
	 */
	public static String getBaseDataName(DynamicObject paySalary, String key) {
		String baseDataName = null;
		if (paySalary.get(key) != null) {
			baseDataName = paySalary.getString(key + ".name");
		}
		return baseDataName;
	}

	/**
	 * Acts only when the operation produced exactly one validation result with exactly one
	 * error-level message. It then suppresses the standard message and shows that text as an
	 * OK/Cancel confirmation. The callback id is "continue_save" for the save operation and
	 * "continue_audit" for any other key.
	 */
	public static void replayOperation(OperationResult operationResult, String operationKey, IFormView view,
			IFormPlugin formPlugin) {
		ValidateResultCollection collection = operationResult.getValidateResult();
		List<ValidateResult> validateResults = collection.getValidateErrors();
		if (validateResults.size() == 1) {
			List<OperateErrorInfo> operateErrorInfos = validateResults.get(0).getAllErrorInfo();
			if (operateErrorInfos.size() == 1
					&& ErrorLevel.Error.compareTo(operateErrorInfos.get(0).getLevel()) == 0) {
				operationResult.setShowMessage(false);
				String msg = operateErrorInfos.get(0).getMessage();
				// Drops everything up to and including the first colon; for "Row 1: limit
				// exceeded" the text becomes " limit exceeded". Without a colon, indexOf gives -1
				// and the whole message is kept.
				msg = msg.substring(msg.indexOf(':') + 1);
				ConfirmCallBackListener listener;
				if ("save".equals(operationKey)) {
					listener = new ConfirmCallBackListener("continue_save", formPlugin);
				}
				else {
					listener = new ConfirmCallBackListener("continue_audit", formPlugin);
				}
				view.showConfirm(msg, MessageBoxOptions.OKCancel, listener);
			}
		}
	}

	/**
	 * Re-runs the operation with the variable ignoreValidate set to "1" in the operate options.
	 */
	public static void replayOperation(String operationKey, IFormView view) {
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ignoreValidate", "1");
		view.invokeOperation(operationKey, operateOption);
	}

	/**
	 * Removes the child page whose id is the view's return data by shifting data down instead of
	 * closing that page. Each later child takes the data of the one after it, then the last child
	 * is closed and dropped from the cache. For example, with children 1, 2 and 3, removing 2
	 * copies child 3's data into page 2, closes page 3, and formNum goes from 4 to 3.
	 */
	public static void updateFormData(IFormView formView) {
		final String pageId = formView.getReturnData().toString();
		SWCPageCache cache = new SWCPageCache(formView);
		// The snapshot is taken before any page is rewritten, so each shift reads the original
		// data of the next page.
		Map<Integer, PaySalAccountConfigDTO> map = getChildFormView(formView);
		final LinkedHashMap<String, Integer> pageIdMap = cache.get(PAGE_IDS,
				LinkedHashMap.class);
		Integer num = cache.get(FORM_NUM, Integer.class);
		// formNum holds the next ordinal, so 2 or less means at most one child is open, and the
		// last rule set must stay.
		if (num <= 2) {
			final String msg = ResManager.loadKDString("请至少保留一个规则设置。", "PaySalarySettingHelper_0",
					"swc-hsas-business");
			formView.showErrorNotification(msg);
			return;
		}
		Integer pageNum = pageIdMap.get(pageId);
		final Iterator<Map.Entry<String, Integer>> iterator = pageIdMap.entrySet().iterator();
		Map.Entry<String, Integer> entry = null;
		while (iterator.hasNext()) {
			entry = iterator.next();
			// The last entry is skipped here because it has no successor to copy from; after the
			// loop, entry still refers to it.
			if (entry.getValue() >= pageNum && iterator.hasNext()) {
				IFormView baseView = formView.getView(entry.getKey());
				if (baseView == null) {
					continue;
				}
				setPaySalaryAccountData(map.get(entry.getValue() + 1), baseView);
				baseView.updateView("radiogroupfield");
				baseView.updateView("entryentity");
				// Pushes the child's pending client actions through the parent view so the
				// refreshed fields are shown.
				formView.sendFormAction(baseView);
			}
		}
		if (entry != null) {
			IFormView baseView = formView.getView(entry.getKey());
			baseView.invokeOperation("close");
			formView.sendFormAction(baseView);
			cache.put(FORM_NUM, num -= 1);
			String lastPageId = entry.getKey();
			pageIdMap.remove(lastPageId);
			cache.put(PAGE_IDS, pageIdMap);
		}
	}

	/**
	 * Sizes the child grid to the DTO's row count, deleting surplus rows from the end. For
	 * example, 5 rows and 3 data rows delete indexes {3,4}. It then copies the raw marks and
	 * base-data objects field by field and applies the person range.
	 */
	public static void setPaySalaryAccountData(PaySalAccountConfigDTO pageMap, IFormView baseView) {
		int rowCount = baseView.getModel().getEntryRowCount("entryentity");
		int mapSize = pageMap.getPaySalaryCollection().size();
		if (rowCount < mapSize) {
			baseView.getModel().batchCreateNewEntryRow("entryentity", mapSize - rowCount);
		} else if (rowCount > mapSize) {
			int[] rowIndex = new int[rowCount - mapSize];
			for (int i = 0; i < rowCount - mapSize; i++) {
				rowIndex[i] = mapSize + i;
			}
			baseView.getModel().deleteEntryRows("entryentity", rowIndex);
		}
		int subNum = 0;
		for (DynamicObject paySalary : pageMap.getPaySalaryCollection()) {
			String salaryItem = paySalary.getString("salaryitem");
			baseView.getModel().setValue("salaryitem", salaryItem, subNum);
			baseView.getModel().setValue("salaryitemdata", paySalary.get("salaryitemdata"), subNum);

			baseView.getModel().setValue("paytype", paySalary.get("paytype"), subNum);
			baseView.getModel().setValue("payscale", paySalary.get("payscale"), subNum);

			String payCurrency = paySalary.getString("paycurrency");
			baseView.getModel().setValue("paycurrency", payCurrency, subNum);
			baseView.getModel().setValue("paycurrencydata", paySalary.get("paycurrencydata"), subNum);

			String bankPurpose = paySalary.getString("bankpurpose");
			baseView.getModel().setValue("bankpurpose", bankPurpose, subNum);
			baseView.getModel().setValue("bankpurposedata", paySalary.get("bankpurposedata"), subNum);

			String payRollacRelation = paySalary.getString("payrollacrelation");
			baseView.getModel().setValue("payrollacrelation", payRollacRelation, subNum);
			baseView.getModel().setValue("payrollacrelationdata", paySalary.get("payrollacrelationdata"), subNum);

			String accCurrency = paySalary.getString("acccurrency");
			baseView.getModel().setValue("acccurrency", accCurrency, subNum);
			baseView.getModel().setValue("acccurrencydata", paySalary.get("acccurrencydata"), subNum);
			subNum++;
		}
		PayRuleDetailDTO ruleDetailDTO = pageMap.getPayRuleDetailDTO();
		setPersonData(baseView, baseView.getModel(), ruleDetailDTO);
	}

	/**
	 * Shows the unsaved-changes confirmation with relabelled buttons ("return to edit" on Cancel,
	 * "exit directly" on Yes). The answer comes back through the "continue_close" callback.
	 */
	public static void showChangeForm(IFormView view, IFormPlugin plugin, String desc) {
		ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", plugin);
		Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("返回编辑", "PaySalarySettingHelper_1", "swc-hsas-business"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("直接退出", "PaySalarySettingHelper_2", "swc-hsas-business"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "PaySalarySettingHelper_3",
				"swc-hsas-business");
		// Turns literal backslash-r backslash-n sequences in the resource text into real line
		// breaks, in case the text stores them escaped.
		msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
		view.showConfirm(msg, desc, options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
	}

	/**
	 * Appends one line per open child whose model is changed and has a non-empty change
	 * description. Each line is the localized label plus the child's ordinal and the description
	 * in brackets. Any "..." is removed from the accumulated text each time a line is added. The
	 * result map carries "desc" and an "isChange" flag.
	 */
	public static Map<String, Object> getChildFormChangeDesc(String desc, IFormView view) {
		SWCPageCache cache = new SWCPageCache(view);
		Map<String, Object> map = new HashMap<String, Object>(2);
		boolean isChange = false;
		final LinkedHashMap<String, Integer> pageIdMap = cache.get(PAGE_IDS,
				LinkedHashMap.class);
		Iterator<Map.Entry<String, Integer>> iterator = pageIdMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> entry = iterator.next();
			IFormView baseView = view.getView(entry.getKey());
			if (baseView != null && baseView.getModel().getDataChanged()
					&& !SWCStringUtils.isEmpty(baseView.getModel().getChangeDesc())) {
				isChange = true;
				desc += ResManager.loadKDString("账户使用配置", "PaySalarySettingHelper_4", "swc-hsas-business")
						+ entry.getValue();
				desc = desc.replace("...", "");
				desc = desc + "[" + baseView.getModel().getChangeDesc() + "]";
				desc = desc + "\r\n";
			}
		}

		map.put("desc", desc);
		map.put("isChange", Boolean.valueOf(isChange));
		return map;
	}

	/**
	 * Runs the lock or unlock operation on every child page still open and forwards each child's
	 * actions to the client through the parent.
	 */
	public static void sendLockInfoToChildPage(Boolean isLock, IFormView view) {
		final SWCPageCache pageCache = new SWCPageCache(view);
		final LinkedHashMap<String, Integer> pageIdMap = pageCache.get(PAGE_IDS, LinkedHashMap.class);
		for (Map.Entry<String, Integer> entry : pageIdMap.entrySet()) {
			IFormView baseView = view.getView(entry.getKey());
			if (baseView == null) {
				continue;
			}
			if (isLock) {
				baseView.invokeOperation("donothing_lock");
			} else {
				baseView.invokeOperation("donothing_unlock");
			}
			view.sendFormAction(baseView);
		}
	}

	/**
	 * Opens a new child form in the panel for the next ordinal and records it in the cache. On the
	 * first call the ordinal starts at 1 with an empty page map. When formNum is above 10, a tip
	 * with the limit is shown and null is returned, so at most ten children exist; after the
	 * tenth, formNum is 11. On success the DTO is cached under "formData" plus the ordinal,
	 * formNum is incremented and mirrored into integerfield, and the new page id is returned.
	 */
	public static String showPageConfigRuleForm(IFormView formView, PaySalAccountConfigDTO dto) throws IOException {
		SWCPageCache cache = new SWCPageCache(formView);
		Integer num = (Integer) cache.get(FORM_NUM, Integer.class);
		LinkedHashMap<String, Integer> pageIds;
		if (num == null) {
			num = 1;
			pageIds = new LinkedHashMap<String, Integer>(16);
		} else if (num > 10) {
			String msg = ResManager.loadKDString("当前规则设置个数已达上限(%d)，无法继续增加。", "PaySalaryAccountConfigPlugin_0",
					"swc-hsas-formplugin");
			msg = String.format(msg, 10);
			formView.showTipNotification(msg);
			Integer integer = num;
			num = num - 1;
			return null;
		} else {
			num = (Integer) cache.get(FORM_NUM, Integer.class);
			pageIds = (LinkedHashMap) cache.get(PAGE_IDS, LinkedHashMap.class);
		}
		// The target panel must be visible before the form is shown inside it.
		formView.setVisible(Boolean.TRUE, new String[] { "flexpanelap" + num.intValue() });
		FormShowParameter showParameter = new FormShowParameter();
		createFormParameter(formView.getPageId(), showParameter, num.intValue());
		formView.showForm(showParameter);
		// The page id is read after showForm, once the form has been opened with this parameter.
		pageIds.put(showParameter.getPageId(), num);
		cache.put(PAGE_IDS, pageIds);
		cache.put("formData" + num, dto);
		Integer integer = num;
		num = num + 1;
		cache.put(FORM_NUM, num);
		formView.getModel().setValue("integerfield", num);
		return showParameter.getPageId();
	}

	/**
	 * Configures the child to open inside panel "flexpanelap" plus num as the
	 * hsas_payaccountusecfg form under the given parent page. It passes num as a custom parameter
	 * so the child knows its ordinal.
	 */
	public static void createFormParameter(String pageId, FormShowParameter showParameter, int num) throws IOException {
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("flexpanelap" + num);
		showParameter.setFormId("hsas_payaccountusecfg");
		showParameter.setParentPageId(pageId);
		showParameter.setCustomParam("num", Integer.valueOf(num));
		showParameter.setSendToClient(true);
		log.info("打开动态页面" + num);
	}
}
