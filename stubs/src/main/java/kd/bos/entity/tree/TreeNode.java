// Stand-in for the platform's tree node (kd.bos.entity.tree): id, parent id, text, colour and child nodes.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private String color;
    private List<TreeNode> children;
    private boolean expend;
    private boolean isOpened;
    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** A node without children. */
    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    /**
     * Adds to the list this node and its descendants, depth first, whose text matches: with flag bit 0x0010 a text
     * that contains the search text, else an equal text.
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String text, int flag) {
        if (this.text != null && text != null
            && ((flag & 0x0010) != 0 ? this.text.contains(text) : this.text.equals(text))) {
            list.add(this);
        }
        if (children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(list, text, flag);
            }
        }
        return list;
    }
}
