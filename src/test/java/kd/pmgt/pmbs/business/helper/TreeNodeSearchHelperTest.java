/*
 * Checks that TreeNodeSearchHelper turns flat project-kind records into tree nodes, lists the
 * descendants and ancestors of a record, and searches node text; the records are built in memory
 * and never saved. The search tests hang the built nodes under a root from
 * rebuildProjectKindTreeRoot. They call searchTreeNode repeatedly with the same form view and tree
 * view, then check which node gets focus, which nodes get expanded and what tip the view shows.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.Seed.make;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;

class TreeNodeSearchHelperTest {

    // 1 建筑工程 > 2 土建 > 3 土建工程; 1 > 5 装饰工程; 4 安装 under a parent (99) that is not among them
    private final DynamicObject a = make("bd_projectkind", "id", 1L, "name", "建筑工程");
    private final DynamicObject b = make("bd_projectkind", "id", 2L, "name", "土建", "parent", a);
    private final DynamicObject c = make("bd_projectkind", "id", 3L, "name", "土建工程", "parent", b);
    private final DynamicObject d = make("bd_projectkind", "id", 4L, "name", "安装", "parent", make("bd_projectkind", "id", 99L));
    private final DynamicObject e = make("bd_projectkind", "id", 5L, "name", "装饰工程", "parent", a);
    private final DynamicObject[] all = {a, b, c, d, e};

    @Test
    void flatRecordsBecomeTreeNodesWithOrphansAsRootsAndLeavesWithoutChildren() {
        List<TreeNode> roots = TreeNodeSearchHelper.getTreeNodes(all);

        // Kind 4's parent is not in the array, so it becomes a root beside 1, and the roots keep
        // the input order.
        assertEquals(List.of("1", "4"), ids(roots));
        TreeNode top = roots.get(0);
        assertEquals(List.of("2", "5"), ids(top.getChildren()));
        TreeNode child = top.getChildren().get(0);
        assertEquals("1", child.getParentid());
        assertEquals("土建工程", child.getChildren().get(0).getText());
        // A leaf has null children, not an empty list.
        assertNull(child.getChildren().get(0).getChildren());
        assertNull(roots.get(1).getChildren());
    }

    @Test
    void descendantsComeDepthFirstAndAncestorsNearestFirst() {
        // The order is depth-first: 3 follows its parent 2 before the sibling 5 is listed.
        assertEquals(List.of(b, c, e), TreeNodeSearchHelper.findChildTreeNode(all, a));
        // Ancestors run nearest first, and a root gives an empty list, not null.
        assertEquals(List.of(b, a), TreeNodeSearchHelper.findParentNode(all, c));
        assertEquals(List.of(), TreeNodeSearchHelper.findParentNode(all, a));
    }

    @Test
    void eachSearchFocusesTheNextMatchAndWrapsRound() {
        TreeNode root = TreeNodeSearchHelper.rebuildProjectKindTreeRoot("全部");
        root.setChildren(TreeNodeSearchHelper.getTreeNodes(all));
        FormView view = new FormView(new FormShowParameter(), null);
        TreeView treeView = new TreeView("treeviewap");

        List<String> found = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // The term occurs only in the names of kinds 1, 3 and 5, so four calls visit them in
            // tree order and the fourth wraps back to 1.
            found.add(TreeNodeSearchHelper.searchTreeNode(view, treeView, root, "工程").getId());
        }

        assertEquals(List.of("1", "3", "5", "1"), found);
        assertEquals("1", treeView.getFocusNode().getId());
        // Expanded ids are recorded across searches and keep repeats, so node 1 appears twice.
        assertEquals(List.of("1", "2", "1"), treeView.getExpandedNodeIds());
        // When matches are found, no tip is shown.
        assertEquals(List.of(), view.getTipNotifications());
    }

    @Test
    void aSearchWithoutMatchShowsTheTipAndReturnsNull() {
        TreeNode root = TreeNodeSearchHelper.rebuildProjectKindTreeRoot("全部");
        root.setChildren(TreeNodeSearchHelper.getTreeNodes(all));
        FormView view = new FormView(new FormShowParameter(), null);
        TreeView treeView = new TreeView("treeviewap");

        assertNull(TreeNodeSearchHelper.searchTreeNode(view, treeView, root, "市政"));

        // With no match, the view gets exactly one tip and the tree view's focus stays unset.
        assertEquals(List.of("搜索已完成，未找到匹配项。"), view.getTipNotifications());
        assertNull(treeView.getFocusNode());
    }

    /**
     * Maps nodes to their string ids, so their order can be compared as a list.
     */
    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).toList();
    }
}
