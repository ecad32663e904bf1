// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** A tree control: it keeps the nodes expanded, shown, clicked and updated, and the focused node. */
public class TreeView extends Control {

    private TreeNode focusNode;
    private final List<String> expandedNodeIds = new ArrayList<>();
    private final List<String> shownNodeIds = new ArrayList<>();
    private final List<String> clickedNodeIds = new ArrayList<>();
    private final List<TreeNode> updatedNodes = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    public void showNode(String nodeId) {
        shownNodeIds.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        clickedNodeIds.add(nodeId);
    }

    public void updateNode(TreeNode node) {
        updatedNodes.add(node);
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public List<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }

    public List<String> getShownNodeIds() {
        return shownNodeIds;
    }

    public List<String> getClickedNodeIds() {
        return clickedNodeIds;
    }

    public List<TreeNode> getUpdatedNodes() {
        return updatedNodes;
    }
}
