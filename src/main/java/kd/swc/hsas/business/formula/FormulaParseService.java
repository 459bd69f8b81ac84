/*
 * Turns a formula data object into a parsed FormulaInfo in three ordered steps. setFormulaInfo
 * copies in the original expression, the formulabase id, the item and function lookup maps from
 * dataMap, and the salary item with its proration flag. FormulaParseHelper then parses the result,
 * and FormulaReplaceHelper rewrites it to unique keys. Setup must come first, since parsing needs
 * those values. A KDBizException stops the work when the formula's salary item is missing from the
 * salary item map, unless it is one of the two proration items.
 */
package kd.swc.hsas.business.formula;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsas.business.formula.helper.FormulaParseHelper;
import kd.swc.hsas.business.formula.helper.FormulaReplaceHelper;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;
import kd.swc.hsbp.business.formula.entity.SalaryItem;
import kd.swc.hsbp.business.formula.utils.FormulaUtils;
import kd.swc.hsbp.common.constants.ProrationConstants;

/**
 * @Description:薪酬项目计算口径解析
 */
public class FormulaParseService {

	/**
	 * 解析薪酬项目计算口径
	 * @param formula
	 * @return FormulaInfo
	 */
	public FormulaInfo parseFormula(DynamicObject formula, Map<String, Map<String, Map<String, Object>>> dataMap)
			throws Exception {
		FormulaInfo formulaInfo = new FormulaInfo();
		// 由于解析计算口径需要信息，需要把解析计算口径前置条件条件值赋给FormulaInfo
		setFormulaInfo(formula, formulaInfo, dataMap);
		// 解析计算口径
		FormulaParseHelper parseHelper = new FormulaParseHelper();
		parseHelper.parse(formulaInfo);
		// 替换唯一标识
		FormulaReplaceHelper replaceHelper = new FormulaReplaceHelper();
		replaceHelper.replaceToUniqueKey(formulaInfo);
		return formulaInfo;
	}

	/**
	 * 设置基础值
	 *
	 * @param formula
	 * @param formulaInfo
	 * @throws KDBizException
	 */
	private void setFormulaInfo(DynamicObject formula, FormulaInfo formulaInfo,
			Map<String, Map<String, Map<String, Object>>> dataMap) throws KDBizException {

		formulaInfo.setOriginalCode(formula.getString("originalexp"));
		DynamicObject formulaBase = formula.getDynamicObject("formulabase");
		// The id comes from the linked formulabase object, not from the formula row itself.
		formulaInfo.setId(String.valueOf(formulaBase.getLong("id")));
		formulaInfo.setProrateItemFormula(false);

		// Each dataMap category key supplies one inner map, and a missing category leaves that map
		// null. The "salaryitemkey" map must be present, since it is read without a null check
		// below.
		formulaInfo.setBcItemMap(dataMap.get("bcitemkey"));
		formulaInfo.setBsItemMap(dataMap.get("bsitemkey"));
		formulaInfo.setSlItemMap(dataMap.get("salaryitemkey"));
		formulaInfo.setSdItemMap(dataMap.get("sditemkey"));
		formulaInfo.setFcMap(dataMap.get("funcKey"));

		// The proration flag is true only when the item id equals the numerator or denominator
		// salary item id in ProrationConstants; it replaces the false default set above.
		long itemId = formula.getLong("salaryitem.id");
		if (ProrationConstants.DENOMINATOR_SALARYITEM_ID.equals(itemId)
				|| ProrationConstants.NUMERATOR_SALARYITEM_ID.equals(itemId)) {
			formulaInfo.setProrateItemFormula(true);
		} else {
			formulaInfo.setProrateItemFormula(false);
		}

		// 设置let变量名称【薪酬项目】
		DynamicObject salaryItemObj = formula.getDynamicObject("salaryitem");
		String salaryItemName = salaryItemObj.getString("name");
		SalaryItem item = new SalaryItem();
		item.setName(salaryItemName);
		item.setUniquecode(salaryItemObj.getString("uniquecode"));
		// The item's display type is derived from its datatype id through
		// FormulaUtils.getShowTypeById.
		item.setType(FormulaUtils.getShowTypeById(salaryItemObj.getLong("datatype.id")));
		formulaInfo.setSalaryItem(item);
		// 校验下薪酬项目是否有效，分子分母不用此校验
		Map<String, Map<String, Object>> slItemMap = formulaInfo.getSlItemMap();
		// The lookup is by item name, so the salary item map is keyed by name. A null entry throws
		// for ordinary items, while the numerator and denominator items pass without an entry.
		Map<String, Object> itemMap = slItemMap.get(salaryItemName);
		if (null == itemMap && !formulaInfo.isProrateItemFormula()) {
			String msg = ResManager.loadKDString("薪酬项目[%s]不可用，请检查审核状态或是否删除", "FormulaParseService_0",
					"swc-hsas-business");
			throw new KDBizException(String.format(msg, salaryItemName));
		}
	}

}
