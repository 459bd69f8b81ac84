/*
 * Builds the TreeNode hierarchies for picking salary items, basic data items, business items,
 * standard items and functions. The input is a nested map of item records keyed by category
 * ("salaryitemkey", "bcitemkey", "bsitemkey", "sditemkey", "funcKey"). Each loader takes either
 * every record in its category or, when a name is given, the records
 * FormulaDataServiceHelper.findItemByName returns for it. It then groups them by a type or group
 * number, keeping group nodes in a LinkedHashMap so groups appear in the order their first record
 * was seen. Node ids are built as number + "_@_" + category suffix, so each child's parent id
 * equals its group node's id. The isExpend flag sets both expanded and opened state on the nodes
 * it is applied to.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class FormulaItemOrFuncTreeHelper {

    /**
     * Returns a list holding at most one root node, id "SL", whose children are one node per
     * salary item type, each holding that type's items; the list is empty when no record is found.
     */
    public static List<TreeNode> loadSLItemChildNode(String name, boolean isExpend,
                                                     Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> childNodes = new ArrayList<>(10);
        List<Map<String, Object>> salaryItemList = null;
        // A null or empty name loads every salary item; any other name narrows the records through
        // the name lookup.
        if(SWCStringUtils.isEmpty(name)) {
        	salaryItemList = FormulaDataServiceHelper.mapToList(dataMap.get("salaryitemkey"));
        }else {
        	salaryItemList = FormulaDataServiceHelper.findItemByName(name, "salaryitemkey",dataMap);
        }
        if(salaryItemList == null ||salaryItemList.size() == 0) {
        	return childNodes;
        }
        // Type nodes keyed by type number in first-seen order, while salaryItemNodeMap collects
        // each type's leaves; e.g. items of types A, B, A yield type nodes A then B, with A
        // holding two leaves.
        Map<String, TreeNode> itemTypeNodeMap = new LinkedHashMap<>(salaryItemList.size());
        Map<String, List<TreeNode>> salaryItemNodeMap = new HashMap<>(16);
        List<TreeNode> treeNodeList = null;
        String itemTypeNum = null;
        for (Map<String, Object> map : salaryItemList) {
            itemTypeNum = (String) map.get("salaryitemtype_number");
            String itemTypeName = (String) map.get("salaryitemtype_name");
            treeNodeList = salaryItemNodeMap.get(itemTypeNum);
            if (treeNodeList == null) {
                treeNodeList = new ArrayList<>(10);
                salaryItemNodeMap.put(itemTypeNum, treeNodeList);
            }
            // The leaf's parent id, typeNumber + "_@_SL", equals the id given to its type node
            // below; the leaf id is uniquecode turned to text with String.valueOf, so a null code
            // becomes "null".
            treeNodeList.add(new TreeNode(itemTypeNum + "_@_" + "SL", String.valueOf(map.get("uniquecode")),
                    (String) map.get("name")));
            if (!itemTypeNodeMap.containsKey(itemTypeNum)) {
                // Created only for the first item of each type; its parent id "SL" is the root's
                // id, and leaves are attached only after the loop.
                TreeNode itemTreeNode = new TreeNode("SL", itemTypeNum + "_@_" + "SL", itemTypeName);
                itemTreeNode.setExpend(isExpend);
                itemTreeNode.setIsOpened(isExpend);
                itemTypeNodeMap.put(itemTypeNum, itemTreeNode);
            }
        }
        // Every type node gets its children from salaryItemNodeMap, which holds a non-empty list
        // for every key in itemTypeNodeMap, because both maps are filled in the same pass.
        treeNodeList = new ArrayList<>(itemTypeNodeMap.size());
        TreeNode typeNode = null;
        for (Map.Entry<String, TreeNode> entry : itemTypeNodeMap.entrySet()) {
            typeNode = entry.getValue();
            typeNode.setChildren(salaryItemNodeMap.get(entry.getKey()));
            treeNodeList.add(typeNode);
        }
        // Non-empty whenever at least one record was read, so the root is added in every case that
        // passed the early return.
        if (!ObjectUtils.isEmpty(treeNodeList)) {
            // The root has an empty parent id and a label loaded from the resource key, so it
            // shows in the current language.
            TreeNode itemRoot = new TreeNode("", "SL", ResManager.loadKDString("薪酬项目", "FormulaItemOrFuncTreeHelper_1",
                    "swc-hsas-business", new Object[0]));
            itemRoot.setChildren(treeNodeList);
            itemRoot.setExpend(isExpend);
            itemRoot.setIsOpened(isExpend);
            childNodes.add(itemRoot);
        }
        return childNodes;
    }


    /**
     * Builds a three-level tree under root "_@_BC": group nodes, item nodes per group, and one
     * alias leaf per record.
     */
    public static List<TreeNode> loadBCTreeNode(String name, boolean isExpend,
                                                Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> bcItemList = null;
        // An empty or null name loads every record; otherwise the records come from the name
        // lookup.
        if(SWCStringUtils.isEmpty(name)) {
        	bcItemList = FormulaDataServiceHelper.mapToList(dataMap.get("bcitemkey"));
        }else {
        	bcItemList = FormulaDataServiceHelper.findItemByName(name, "bcitemkey",dataMap);
        }
        // groupTreeMap holds one node per group number, itemTreeMap holds each group's item nodes
        // in first-seen order, and aliasTreeMap holds alias leaves keyed by item number alone. An
        // item number found under two groups therefore gives both item nodes the same combined
        // alias list.
        Map<String, TreeNode> groupTreeMap = new HashMap<>(16);
        Map<String, Map<String, TreeNode>> itemTreeMap = new LinkedHashMap<>(16);
        Map<String, List<TreeNode>> aliasTreeMap = new HashMap<>(16);
        Map<String, TreeNode> tempItemMap = null;
        List<TreeNode> tempAliasList = null;
        for(Map<String,Object> itemMap : bcItemList){
            String groupNumber = (String)itemMap.get("groupNumber");
            String groupName = (String)itemMap.get("groupName");
            String itemNumber = (String)itemMap.get("number");
            String itemName = (String)itemMap.get("name");
            String uniqueCode = (String)itemMap.get("uniquecode");
            String alias = (String)itemMap.get("fieldalias");
            if(!groupTreeMap.containsKey(groupNumber)){
                // The group node's parent id "_@_BC" equals the root id set below.
                TreeNode groupTreeNode = new TreeNode("_@_BC",  groupNumber+"_@_"+"BC",groupName);
                groupTreeNode.setExpend(isExpend);
                groupTreeNode.setIsOpened(isExpend);
                groupTreeMap.put(groupNumber, groupTreeNode);
            }
            tempItemMap = itemTreeMap.get(groupNumber);
            if(null == tempItemMap){
                tempItemMap = new LinkedHashMap<>(16);
                itemTreeMap.put(groupNumber, tempItemMap);
            }
            if(!tempItemMap.containsKey(itemNumber)){
                // The item node's id, itemNumber + "_@_BC", is the parent id of its alias leaves.
                TreeNode itemTreeNode = new TreeNode(groupNumber+"_@_"+"BC", itemNumber+"_@_"+"BC", itemName);
                itemTreeNode.setExpend(isExpend);
                itemTreeNode.setIsOpened(isExpend);
                tempItemMap.put(itemNumber, itemTreeNode);
            }
            tempAliasList = aliasTreeMap.get(itemNumber);
            if(null == tempAliasList){
                tempAliasList = new ArrayList<>(10);
                aliasTreeMap.put(itemNumber, tempAliasList);
            }
            // One leaf per record, with uniquecode as id and the field alias as label; records
            // sharing an item number become siblings.
            TreeNode aliasNode = new TreeNode(itemNumber+"_@_"+"BC", uniqueCode, alias);
            aliasNode.setExpend(isExpend);
            aliasNode.setIsOpened(isExpend);
            tempAliasList.add(aliasNode);
        }
        List<TreeNode> bcTreeNodeList = new ArrayList<>(10);
        TreeNode firstNode;
        List<TreeNode> itemNodeList = null;
        // Walking itemTreeMap, a LinkedHashMap, keeps groups in the order their first record
        // appeared.
        for(Map.Entry<String, Map<String, TreeNode>> entry : itemTreeMap.entrySet()){
            firstNode = groupTreeMap.get(entry.getKey());
            if(null == firstNode){
                continue;
            }
            itemNodeList  = new ArrayList<>(10);
            for(Map.Entry<String, TreeNode> itemEntry: entry.getValue().entrySet()){
                // Every item number put in tempItemMap also got an alias list in the same pass, so
                // this check holds for each item.
                if(null != aliasTreeMap.get(itemEntry.getKey())){
                    itemEntry.getValue().setChildren(aliasTreeMap.get(itemEntry.getKey()));
                    itemNodeList.add(itemEntry.getValue());
                }
            }
            firstNode.setChildren(itemNodeList);
            bcTreeNodeList.add(firstNode);
        }
        List<TreeNode> treeNodeList = new ArrayList<>(10);
        // The root is created only when at least one group was built.
        if (bcTreeNodeList.size() > 0) {
            TreeNode node = new TreeNode("", "_@_BC", ResManager.loadKDString("薪酬基础数据", "FormulaItemOrFuncTreeHelper_2",
                    "swc-hsas-business", new Object[0]));
            node.setChildren(bcTreeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            treeNodeList.add(node);
        }
        return treeNodeList;
    }

    /**
     * Builds a two-level tree under root "_@_BS" with one node per business type, each holding
     * that type's items.
     */
    public static List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend,
                                                    Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        // Only a null name loads every record; an empty string still goes through the name lookup,
        // unlike the salary and basic data loaders.
        if(name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("bsitemkey"));
        }else {
            result = FormulaDataServiceHelper.findItemByName(name, "bsitemkey",dataMap);
        }
        if( result == null || result.size() == 0) {
        	return new ArrayList<>(10);
        }
        Map<String, List<TreeNode>> bsNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> bsTypeNodeMap = new LinkedHashMap<>(result.size());
        List<TreeNode> bsNodeList = null;
        String funcTypNumber = null;
        for (Map<String, Object> bsItem : result) {
            funcTypNumber = (String) bsItem.get("bizTypeNumber");
            bsNodeList = bsNodeMap.get(funcTypNumber);
            if (bsNodeList == null) {
                bsNodeList = new ArrayList<>(10);
            }
            bsNodeList.add(new TreeNode(funcTypNumber + "_@_" + "BS", String.valueOf(bsItem.get("uniquecode")),
                    (String) bsItem.get("name")));
            // Re-putting the same list on every record is harmless, since the map key and list
            // object do not change.
            bsNodeMap.put(funcTypNumber, bsNodeList);
            if (!bsTypeNodeMap.containsKey(funcTypNumber)) {
                // The type node takes its label from the first record of that type; later records
                // of the same type do not change it.
                bsTypeNodeMap.put(funcTypNumber, new TreeNode("_@_BS", funcTypNumber + "_@_" + "BS",
                        (String) bsItem.get("bizTypeName")));
            }
        }
        TreeNode bsTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(bsTypeNodeMap.size());
        for (Map.Entry<String, TreeNode> entry : bsTypeNodeMap.entrySet()) {
            bsTypeNode = entry.getValue();
            bsNodeList = bsNodeMap.get(entry.getKey());
            bsTypeNode.setChildren(bsNodeList);
            // The expand state is set on type nodes and the root only; the leaves keep TreeNode's
            // default.
            bsTypeNode.setExpend(isExpend);
            bsTypeNode.setIsOpened(isExpend);
            treeNodeList.add(bsTypeNode);
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        if (treeNodeList.size() > 0) {
            TreeNode node = new TreeNode("", "_@_BS", ResManager.loadKDString("业务项目", "FormulaItemOrFuncTreeHelper_3",
                    "swc-hsas-business", new Object[0]));
            node.setChildren(treeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }


    /**
     * Builds a flat list of standard items under one root, "_@_SD", with no grouping level.
     */
    public static List<TreeNode> loadSDTreeNodeList(String name, boolean isExpend,
                                                    Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        // Only a null name loads every record; an empty string is passed to the name lookup.
        if(name == null) {
        	result = FormulaDataServiceHelper.mapToList(dataMap.get("sditemkey"));
        }else {
        	result = FormulaDataServiceHelper.findItemByName(name, "sditemkey",dataMap);
        }
        if( result == null || result.size() == 0) {
        	return new ArrayList<>(10);
        }
        List<TreeNode> treeNodeList = new ArrayList<>(result.size());
        for (Map<String, Object> sdItem : result) {
            treeNodeList.add(
                    new TreeNode("_@_SD", String.valueOf(sdItem.get("uniquecode")), (String) sdItem.get("name")));
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        if (treeNodeList.size() > 0) {
            TreeNode node = new TreeNode("", "_@_SD", ResManager.loadKDString("薪酬标准项目", "FormulaItemOrFuncTreeHelper_4",
                    "swc-hsas-business", new Object[0]));
            node.setChildren(treeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }
    

    

    /**
     * Groups functions by function type and returns the type nodes themselves, with no common
     * root.
     */
    public static List<TreeNode> queryFuncDefineList(String name, boolean isExpend,
                                                     Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        if(name == null) {
        	result = FormulaDataServiceHelper.mapToList(dataMap.get("funcKey"));
        }else {
        	result = FormulaDataServiceHelper.findItemByName(name, "funcKey",dataMap);
        }
        if( result == null || result.size() == 0) {
        	return new ArrayList<>(10);
        }
        Map<String, List<TreeNode>> funcNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> funcTypeNodeMap = new LinkedHashMap<>(result.size());

        List<TreeNode> funcList = null;
        String funcTypeNumber = null;
        for (Map<String, Object> funcData : result) {
            funcTypeNumber = (String) funcData.get("functypeNumber");
            funcList = funcNodeMap.get(funcTypeNumber);
            if (funcList == null) {
                funcList = new ArrayList<>(10);
                funcNodeMap.put(funcTypeNumber, funcList);
            }

            // Unlike the other loaders, the parent id is the raw type number with no suffix, and
            // the leaf id is the record's "id" rather than its uniquecode.
            funcList.add(
                    new TreeNode(funcTypeNumber, String.valueOf(funcData.get("id")), (String) funcData.get("name")));
            if (!funcTypeNodeMap.containsKey(funcTypeNumber)) {
                // A type node's parent id is "", so each type shows as a top-level node.
                funcTypeNodeMap.put(funcTypeNumber,
                        new TreeNode("", funcTypeNumber, (String) funcData.get("functypeName")));
            }

        }
        TreeNode funcTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(funcTypeNodeMap.size());
        for (Map.Entry<String, TreeNode> entry : funcTypeNodeMap.entrySet()) {
            funcTypeNode = entry.getValue();
            funcList = funcNodeMap.get(entry.getKey());
            funcTypeNode.setChildren(funcList);
            funcTypeNode.setExpend(isExpend);
            funcTypeNode.setIsOpened(isExpend);
            treeNodeList.add(funcTypeNode);
        }

        // An empty input yields an empty list from the early return above; otherwise there is one
        // node per distinct function type.
        return treeNodeList;

    }

}
