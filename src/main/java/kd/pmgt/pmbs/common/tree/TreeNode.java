package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 树节点: a node of a Tree, made from a flat row that names its own id and its parent's id (the
 * text is not kept).
 */
public class TreeNode {

    final String id;
    final String pid;
    private final DynamicObject data;
    final List<TreeNode> children = new ArrayList<>();
    int level = 1;

    public TreeNode(String id, String pid, String text, DynamicObject data) {
        this.id = id;
        this.pid = pid;
        this.data = data;
    }

    /**
     * The depth of the node in its tree: 1 for a root, 2 for its children, and so on.
     */
    public int getLevel() {
        return level;
    }

    /**
     * The row the node was made from.
     */
    public DynamicObject getData() {
        return data;
    }
}
