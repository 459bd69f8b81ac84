/*
 * Builds show parameters for three payroll calculation-period forms: a modal result dialog after
 * batch generation, a modal batch-generation dialog seeded from a caller's map, and an edit page
 * in a new main tab for one period-type record. Each static method creates a fresh parameter
 * object, sets the form id and open style, copies its inputs into custom params and returns it for
 * the caller to show, so no state is shared between calls.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 *
 * 显示表单
 */
public class CalShowFormServiceHelper {

	/**
	 * Only static factory methods are offered, so no instance is ever needed.
	 */
	private CalShowFormServiceHelper() {
	}

	/**
	 * 获取批量生成结果表单
	 */
	public static FormShowParameter getBatchGenerateResultForm(CloseCallBack closeCallback, String title, int rowCount,
			Date startDate, boolean operationResult, List<String> message) {
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("hsas_generateresult");
		parameters.setShowTitle(false);
		parameters.setCloseCallBack(closeCallback);
		parameters.setCustomParam("title", title);
		parameters.setCustomParam("rowcount", rowCount);
		parameters.setCustomParam("startDate", startDate);
		parameters.setCustomParam("operationResult", operationResult);
		StringBuilder buf = new StringBuilder();
		int len = message.size();
		// Each message is wrapped in its own padded div, so the result form receives an HTML
		// fragment. An empty list gives an empty "msg" param, and message must not be null because
		// size() is called on it.
		for (int i = 0; i < len; i++) {
			buf.append("<div style='padding:11px;'>").append(message.get(i)).append("</div>");
		}
		parameters.setCustomParam("msg", buf.toString().trim());
		return parameters;
	}

	/**
	 * 获取批量生成表单
	 */
	public static FormShowParameter getBatchGenerateForm(Map<String, Object> map, CloseCallBack closeCallBack) {
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("hsas_calperiodgenerate");
		parameters.setShowTitle(true);
		// Each key is read from map by its exact name, and a key the caller left out becomes a
		// null custom param.
		parameters.setCustomParam("calfrequency", map.get("calfrequency"));
		parameters.setCustomParam("calfrequency.type", map.get("calfrequency.type"));
		parameters.setCustomParam("weekday", map.get("weekday"));
		parameters.setCustomParam("halfmonthfirstday", map.get("halfmonthfirstday"));
		parameters.setCustomParam("halfmonthsecday", map.get("halfmonthsecday"));
		parameters.setCustomParam("monthday", map.get("monthday"));
		parameters.setCustomParam("calPeriod", map.get("calPeriod"));
		parameters.setCloseCallBack(closeCallBack);
		return parameters;
	}
	
	/**
	 * Opens the hsas_calperiodtype record pkId in edit status in a new main tab, under the pageId
	 * the caller supplies.
	 */
	public static BaseShowParameter getCalPeriodForm(Object pkId, String pageId) {
		BaseShowParameter form = new BaseShowParameter();
		form.setPkId(pkId);
		form.setFormId("hsas_calperiodtype");
		form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		form.setStatus(OperationStatus.EDIT);
		form.setPageId(pageId);
		return form;
	}

}
