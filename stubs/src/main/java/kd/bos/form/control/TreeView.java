// Stand-in for the platform's tree control (kd.bos.form.control): holds its nodes and the client's tree state (checked
// and focused nodes), and records the nodes shown, clicked and updated.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Map<String, TreeNode> checked = new LinkedHashMap<>();
    public TreeNode focusedNode;
    public final List<String> shownNodeIds = new ArrayList<>();
    /** Clicks sent, each as "parentId/nodeId". */
    public final List<String> clicks = new ArrayList<>();
    public final List<TreeNode> updatedNodes = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNodes(List<TreeNode> treeNodes) {
        nodes.addAll(treeNodes);
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
        focusedNode = null;
    }

    public void showNode(String nodeId) {
        shownNodeIds.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        focusedNode = node;
    }

    public void checkNode(TreeNode node) {
        checked.put(node.getId(), node);
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            checked.remove(id);
        }
    }

    public void treeNodeClick(String parentId, String nodeId) {
        clicks.add(parentId + "/" + nodeId);
    }

    public void updateNode(TreeNode node) {
        updatedNodes.add(node);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The client's state of the tree as sent with a request: a copy, not changed by later calls. */
    public class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>(checked.keySet());
        private final List<Map<String, Object>> selectedNodes = new ArrayList<>();

        TreeState() {
            for (TreeNode node : checked.values()) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", node.getId());
                map.put("parentid", node.getParentid());
                map.put("text", node.getText());
                selectedNodes.add(map);
            }
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        /** The checked nodes, each as a map of id, parentid and text. */
        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }
    }
}
