/*
 * Tests AddPersonByRuleHelper.getHisIdMap, which returns the version ids found for a payroll group
 * and a period under the keys "file", "emp" and "empent". Each test writes history rows straight
 * into the swc tables through insert. It then calls the helper with an optional rule serialized to
 * JSON and compares the id lists it gets back. setUp runs before each test, making user 1 the
 * current user and saving that user with issuperuser set.
 */
package kd.swc.hsas.business.addpersonbyrule;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

public class AddPersonByRuleHelperTest {

    @Before
    public void setUp() {
        // Each test starts from a reset Host, then saves user 1 as the current user.
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 1L);
        user.set("issuperuser", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
    }

    @Test
    public void previewGivesTheVersionIdsOfTheLatestFileVersions() {
        // The query period is November. File 1001's version 2001 ends on 1 October, while version
        // 2002 runs from 1 October to 2999, so only 2002 covers November.
        Timestamp jan = Timestamp.valueOf("2026-01-01 00:00:00");
        Timestamp oct = Timestamp.valueOf("2026-10-01 00:00:00");
        Timestamp end = Timestamp.valueOf("2999-12-31 00:00:00");
        // 档案 1001 有两个版本，10 月起的新版本应被选中；档案 1002 属于其他核算组
        insert("T_HSAS_SALARYFILEHIS (FID, FVID, FNUMBER, FPAYROLLGROUPID, FADMINORGID, FBRED, FBRLED)",
            1001L, 2001L, "SF001", 10L, 2L, jan, oct);
        insert("T_HSAS_SALARYFILEHIS (FID, FVID, FNUMBER, FPAYROLLGROUPID, FADMINORGID, FBRED, FBRLED)",
            1001L, 2002L, "SF001", 10L, 2L, oct, end);
        insert("T_HSAS_SALARYFILEHIS (FID, FVID, FNUMBER, FPAYROLLGROUPID, FADMINORGID, FBRED, FBRLED)",
            1002L, 2003L, "SF002", 11L, 2L, jan, end);
        // For each file, the position row has FID file+10, FVID file+20 and points at the file,
        // and the entry row has FVID file+30. For file 1001 this gives emp 1021 and empent 1031.
        for (long file : new long[] {1001L, 1002L}) {
            insert("T_HSAS_EMPPOSORGRELHIS (FID, FVID, FSALARYFILEID, FPOSSTARTDATE, FISPRIMARY, FBRED, FBRLED)",
                file + 10, file + 20, file, jan, "1", jan, end);
            insert("T_HSAS_EMPPOSORGENTRYHIS (FID, FVID, FBRED, FBRLED)", file + 10, file + 30, jan, end);
        }

        // A null rule applies no filter, so payroll group 10 and the period alone decide the
        // result. File 1002 is left out because it is in group 11.
        Map<String, List<Long>> ids = AddPersonByRuleHelper.getHisIdMap(null, 10L,
            Timestamp.valueOf("2026-11-01 00:00:00"), Timestamp.valueOf("2026-11-30 00:00:00"));

        assertEquals(Arrays.asList(2002L), ids.get("file"));
        assertEquals(Arrays.asList(1021L), ids.get("emp"));
        assertEquals(Arrays.asList(1031L), ids.get("empent"));
    }

    @Test
    public void aLikeRuleTakesTheFilesThatMatch() {
        Timestamp jan = Timestamp.valueOf("2026-01-01 00:00:00");
        Timestamp end = Timestamp.valueOf("2999-12-31 00:00:00");
        // Both files are in group 10 and get versions file+1000 (2001 and 2002). Their admin orgs
        // are file-999, so file 1001 points at org 2 and file 1002 at org 3.
        for (long file : new long[] {1001L, 1002L}) {
            insert("T_HSAS_SALARYFILEHIS (FID, FVID, FNUMBER, FPAYROLLGROUPID, FADMINORGID, FBRED, FBRLED)",
                file, file + 1000, "SF" + file, 10L, file - 999, jan, end);
            insert("T_HSAS_EMPPOSORGRELHIS (FID, FVID, FSALARYFILEID, FPOSSTARTDATE, FISPRIMARY, FBRED, FBRLED)",
                file + 10, file + 20, file, jan, "1", jan, end);
            insert("T_HSAS_EMPPOSORGENTRYHIS (FID, FVID, FBRED, FBRLED)", file + 10, file + 30, jan, end);
        }
        // Only org 2 is saved, named 总部. The like rule on adminorg.name can therefore match file
        // 1001's version 2001 and nothing else.
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("haos_adminorghr");
        head.set("id", 2L);
        head.set("name", "总部");
        SaveServiceHelper.save(new DynamicObject[] {head});
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("adminorg.name");
        row.setCompareType("like");
        row.getValue().add(new FilterValue("总部"));
        FilterCondition rule = new FilterCondition();
        rule.getFilterRow().add(row);

        Map<String, List<Long>> ids = AddPersonByRuleHelper.getHisIdMap(SerializationUtils.toJsonString(rule), 10L,
            Timestamp.valueOf("2026-11-01 00:00:00"), Timestamp.valueOf("2026-11-30 00:00:00"));

        assertEquals(Arrays.asList(2001L), ids.get("file"));
        // Once the value becomes 分部, no org matches. The "file" entry must then be an empty list,
        // not a missing key, or size() would fail.
        row.getValue().set(0, new FilterValue("分部"));
        assertEquals(0, AddPersonByRuleHelper.getHisIdMap(SerializationUtils.toJsonString(rule), 10L,
            Timestamp.valueOf("2026-11-01 00:00:00"), Timestamp.valueOf("2026-11-30 00:00:00")).get("file").size());
    }

    /**
     * Builds one placeholder per value, such as "?, ?, ?" for three values. The table string
     * carries its own column list, so values must be passed in column order.
     */
    private static void insert(String table, Object... values) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        DB.execute(DBRoute.of("swc"), "INSERT INTO " + table + " VALUES (" + marks + ")", values);
    }
}
