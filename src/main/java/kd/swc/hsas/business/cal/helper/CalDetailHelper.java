/*
 * Counts the failed calculation details of one calculation record, grouped by failure type, using
 * a parameterised SQL query.
 */
package kd.swc.hsas.business.cal.helper;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.ResultSetHandler;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;

/**
 * 薪资明细帮助类
 */
public class CalDetailHelper {

    /**
     * 统计明细异常数量
     */
    public Map<String, Integer> queryCalDetail(Long calRecordId) {
        // Selects detail rows with FCALSTATUS '2' for the record id bound to the single parameter,
        // and counts them per FFAILTYPE.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FFAILTYPE failtype, COUNT(FFAILTYPE) count ");
        sql.append("FROM T_HSAS_CALDETAIL ");
        sql.append("WHERE FCALSTATUS = '2'");
        sql.append("AND FRECORDID = ?");
        sql.append("GROUP BY FFAILTYPE ");
        return SWCDbUtil.query(SWCConstants.SWC_ROUETE, sql.toString(), new Object[]{calRecordId}, new ResultSetHandler<Map<String, Integer>>() {
            @Override
            public Map<String, Integer> handle(ResultSet rs) throws Exception {
                // Each failure type maps to its row count; a record with no matching rows gives an
                // empty map.
                Map<String, Integer> result = new HashMap<String, Integer>(16);
                while (rs.next()) {
                    result.put(rs.getString("failtype"), rs.getInt("count"));
                }
                return result;
            }
        });
    }
}
