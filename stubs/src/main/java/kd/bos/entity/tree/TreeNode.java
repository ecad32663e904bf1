// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A node of a tree control: id, parent id, text and, unless it is a leaf, a list of children. */
public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    /** A node; withChildren gives it an empty children list. */
    public TreeNode(String parentid, String id, String text, boolean withChildren) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.children = withChildren ? new ArrayList<>() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Adds to the list, depth first from this node, the nodes whose text contains the given text,
     * going down at most maxLevel levels; the loader is given each node before its children are read.
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String text, Consumer<TreeNode> loader, int maxLevel) {
        if (this.text != null && this.text.contains(text)) {
            list.add(this);
        }
        if (maxLevel > 1) {
            loader.accept(this);
            if (children != null) {
                for (TreeNode child : children) {
                    child.getTreeNodeListByText(list, text, loader, maxLevel - 1);
                }
            }
        }
        return list;
    }

    /** This node or the descendant with the id, at most maxLevel levels down; else null. */
    public TreeNode getTreeNode(String id, int maxLevel) {
        if (id.equals(this.id)) {
            return this;
        }
        if (maxLevel > 1 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(id, maxLevel - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
