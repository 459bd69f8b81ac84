/*
 * Import row data that only forwards its JSON object and start and end indexes to ImportBillData.
 */
package kd.swc.hsas.business.cal.impt;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 核算结果引入的行数据
 */
public class HSASCalTableImportBillData extends ImportBillData {

    public HSASCalTableImportBillData(JSONObject data, int startIndex, int endIndex) {
        super(data, startIndex, endIndex);
    }
}
