/*
 * Checks the trees FormulaItemOrFuncTreeHelper builds from the fixture's data map, one tree per
 * item kind and one for functions, both unfiltered and with a name filter. Each helper call
 * returns a list of TreeNode objects. The text method flattens that list into one string, so a
 * whole tree is compared in a single assertEquals.
 */
package kd.swc.hsas.business.formula.helper;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.swc.hsas.business.formula.FormulaFixture;

public class FormulaItemOrFuncTreeHelperTest {
    /**
     * Lookup data the fixture builds for one formula. The tests read function ids from its
     * "funcKey" section because those ids are generated when the fixture runs, not written into
     * the fixture.
     */
    private Map<String, Map<String, Map<String, Object>>> dataMap;

    @Before
    public void setUp() {
        FormulaFixture fixture = new FormulaFixture();
        dataMap = fixture.dataMap(fixture.formula("结果 = 1", fixture.grossPay));
    }

    @Test
    public void treesHoldEveryItemAndFunctionUnderItsType() {
        assertEquals("SL 薪酬项目(01_@_SL 固定薪资(SL001 基本工资, SL003 应发合计, SL004 岗位名称), "
            + "02_@_SL 浮动薪资(SL002 绩效工资))", text(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, true, dataMap)));
        assertEquals("_@_BC 薪酬基础数据(G01_@_BC 社保组(BC01_@_BC 社保(BC001 社保基数)))",
            text(FormulaItemOrFuncTreeHelper.loadBCTreeNode("", true, dataMap)));
        assertEquals("_@_BS 业务项目(C01_@_BS 考勤类(BS001 出勤天数))",
            text(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, true, dataMap)));
        assertEquals("_@_SD 薪酬标准项目(SD001 岗位标准)",
            text(FormulaItemOrFuncTreeHelper.loadSDTreeNodeList(null, true, dataMap)));
        // Function node ids come from the data map, so the expected text is assembled at run time.
        // Each function is listed under its type, and the types are in code order, 01 before 02.
        String ids = dataMap.get("funcKey").get("取整").get("id") + " 取整), 02 文本函数("
            + dataMap.get("funcKey").get("截取").get("id") + " 截取)";
        assertEquals("01 数学函数(" + ids, text(FormulaItemOrFuncTreeHelper.queryFuncDefineList(null, true, dataMap)));
    }

    @Test
    public void aNameFilterKeepsTheMatchingBranches() {
        assertEquals("SL 薪酬项目(02_@_SL 浮动薪资(SL002 绩效工资))",
            text(FormulaItemOrFuncTreeHelper.loadSLItemChildNode("绩效", true, dataMap)));
        // An empty string means the helper returned no nodes. No base-data or standard item name
        // contains the filter text, so no type or group branch is kept either.
        assertEquals("", text(FormulaItemOrFuncTreeHelper.loadBCTreeNode("工资", true, dataMap)));
        assertEquals("", text(FormulaItemOrFuncTreeHelper.loadSDTreeNodeList("工资", true, dataMap)));
        assertEquals("02 文本函数(" + dataMap.get("funcKey").get("截取").get("id") + " 截取)",
            text(FormulaItemOrFuncTreeHelper.queryFuncDefineList("截", true, dataMap)));
    }

    /**
     * Renders nodes depth-first as "id text", with siblings joined by ", " and children wrapped in
     * parentheses. A node with null children gets no parentheses, but an empty child list renders
     * as "()", so the two cases stay distinguishable.
     */
    private static String text(List<TreeNode> nodes) {
        StringBuilder sb = new StringBuilder();
        for (TreeNode node : nodes) {
            sb.append(sb.length() > 0 ? ", " : "").append(node.getId()).append(' ').append(node.getText());
            if (node.getChildren() != null) {
                sb.append('(').append(text(node.getChildren())).append(')');
            }
        }
        return sb.toString();
    }
}
