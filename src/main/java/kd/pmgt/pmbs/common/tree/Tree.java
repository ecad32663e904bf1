package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 树: nodes linked by their parent ids.
 */
public class Tree {

    private final List<TreeNode> roots = new ArrayList<>();

    private Tree() {
    }

    /**
     * Links the nodes by their pid: a node whose pid is the id of another node in the list becomes
     * that node's child, any other node (pid empty, "0" or unknown) a root. Roots and the children
     * of a node keep the order of the list.
     */
    public static Tree buildTreeByPid(List<TreeNode> nodes) {
        Map<String, TreeNode> nodeMap = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            nodeMap.put(node.id, node);
        }
        Tree tree = new Tree();
        for (TreeNode node : nodes) {
            TreeNode parent = node.pid == null ? null : nodeMap.get(node.pid);
            if (parent != null && parent != node) {
                parent.children.add(node);
            } else {
                tree.roots.add(node);
            }
        }
        for (TreeNode root : tree.roots) {
            setLevel(root, 1);
        }
        return tree;
    }

    // 从根节点往下逐级设置层级
    private static void setLevel(TreeNode node, int level) {
        node.level = level;
        for (TreeNode child : node.children) {
            setLevel(child, level + 1);
        }
    }

    /**
     * All nodes of the tree, each parent before its subtree (depth first, in the order of the
     * list the tree was built from).
     */
    public List<TreeNode> getList() {
        List<TreeNode> list = new ArrayList<>();
        for (TreeNode root : roots) {
            addNode(root, list);
        }
        return list;
    }

    private static void addNode(TreeNode node, List<TreeNode> list) {
        list.add(node);
        for (TreeNode child : node.children) {
            addNode(child, list);
        }
    }
}
