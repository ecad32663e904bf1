/*
 * Builds and searches a tree of project-kind data objects linked through their parent field.
 * getChildMap groups records by parent key, and getTreeNodes, constructTreeNode and
 * findChildTreeNode walk that index downward, while findParentNode follows parent links upward
 * instead. searchTreeNode keeps the match list, cursor and last search text in the page cache, so
 * repeated calls with the same text step through the matches one at a time. For each match it
 * expands the ancestors in the tree control and focuses the node.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TreeNodeSearchHelper {
	
	private static final Log logger = LogFactory.getLog(TreeNodeSearchHelper.class);
	
	private static final String FIELD_PARENT = "parent";

	
	/**
	 * 获取节点的子节点
	 * @param allNodes 所有节点
	 * @return 以父节点ID为键、子节点集合为值的字典
	 */
	public static Map<Long,DynamicObjectCollection> getChildMap(DynamicObject[] allNodes){
		Map<Long,DynamicObjectCollection> childMap = new HashMap<>();
		for(DynamicObject treeData : allNodes){
			//取出父节点为当前节点的数据，并以字典形式添加到childMap的key中，父节点对应当前节点的value值集合中
			if(null != treeData.get(FIELD_PARENT)){
				DynamicObject parent = (DynamicObject) treeData.get(FIELD_PARENT);
				// Primary keys must be Long here; the cast throws for any other key type.
				Long parentId = (Long)parent.getPkValue();
				DynamicObjectCollection col;
				if(null != childMap.get(parentId)){
					col = childMap.get(parentId);
				}else {
					col = new DynamicObjectCollection();
				}
				col.add(treeData);
				// Children are appended in the order they appear in allNodes, and that order
				// becomes the sibling order in the built tree.
				childMap.put((Long)parent.getPkValue(), col);
			}
		}
		return childMap;
	}
	
	/**
	 * 将DynamicObject转变为树节点
	 * */
	public static List<TreeNode> getTreeNodes(DynamicObject[] dynamicObjects){
		 Map<Long,DynamicObjectCollection> childMap = getChildMap(dynamicObjects);
		 List<TreeNode> treeNodeList = new ArrayList<>(10);

		 for(DynamicObject treeData : dynamicObjects) {
			boolean hasParent = treeData.get(FIELD_PARENT) != null;
			// A node whose parent is missing from the array also counts as a root, so a partial
			// set of records still yields a forest. Keys are compared as strings, and the whole
			// array is scanned once for each node.
			hasParent = hasParent && Arrays.stream(dynamicObjects).anyMatch(entry -> StringUtils.equals(((DynamicObject) treeData.get(FIELD_PARENT)).getPkValue().toString(), entry.getPkValue().toString()));

			if(!hasParent){
				TreeNode treeNode = constructTreeNode(treeData,childMap,null);
				treeNodeList.add(treeNode);
			}
		 }

		 return treeNodeList;
	}
	
	/**
	 * 构建当前树节点
	 * */
	 public static TreeNode constructTreeNode(DynamicObject treeData, Map<Long,DynamicObjectCollection> childMap, String parentId) {
		MainEntityType refMainType = EntityMetadataCache.getDataEntityType("bd_projectkind");
		// The display text comes from the name property declared on the bd_projectkind metadata,
		// falling back to "name" when that is blank.
		String nameProperty = ((BasedataEntityType)refMainType).getNameProperty();
		nameProperty = StringUtils.isBlank(nameProperty) ? "name" : nameProperty;

		 String treeNodeName =  treeData.get(nameProperty).toString();
		 // parentId is null for roots built by getTreeNodes; each child receives its parent's id
		 // string.
		 TreeNode treeNode = new TreeNode(parentId,treeData.getPkValue().toString(),treeNodeName,true);
		 //当前节点如果没有子类，则是叶子节点
		 Long dataId = (Long)treeData.getPkValue();
		 // A node with no entry in childMap has no children and becomes a leaf.
		 if(null == childMap.get(dataId)) {
			 treeNode.setChildren(null);
			 return treeNode;
		 }
		 //该节点下的所有子类
		 DynamicObjectCollection childDataCol = childMap.get(dataId);
		 for(DynamicObject childData : childDataCol) {
			 TreeNode childNode = constructTreeNode(childData,childMap,treeNode.getId());
			 treeNode.addChild(childNode);
		 }
		 return treeNode;
	 }

	/**
	 * 寻找当前树中所有的子节点
	 * */
	public static List<DynamicObject> findChildTreeNode(DynamicObject[] allNodes, DynamicObject currentNode) {
		List<DynamicObject> childTreeNodes = new ArrayList<>(10);

		Map<Long, DynamicObjectCollection> childMap = getChildMap(allNodes);

		DynamicObjectCollection childNodes = childMap.get(currentNode.getPkValue());
		if (childNodes == null) {
			return childTreeNodes;
		}

		// The walk is preorder: each child is listed before its own descendants. For example, A
		// with children B (which has child D) and C yields [B, D, C].
		for (DynamicObject childNode : childNodes) {
			childTreeNodes.add(childNode);
			addChildNodes(childMap, childNode, childTreeNodes);
		}

		return childTreeNodes;
	}

	/**
	 * 递归获取子节点
	 *
	 * @param childMap       子节点集
	 * @param node           当前节点
	 */
	private static void addChildNodes(Map<Long,DynamicObjectCollection> childMap,  DynamicObject node, List<DynamicObject> childTreeNodes) {

		DynamicObjectCollection childNodes = childMap.get(node.getPkValue());
		if (childNodes == null) {
			return;
		}

		for (DynamicObject childNode : childNodes) {
			childTreeNodes.add(childNode);

			// addChildNodes also returns on a missing entry, so this check only saves a call.
			if (childMap.containsKey(childNode.getPkValue())) {
				addChildNodes(childMap, childNode, childTreeNodes);
			}
		}

	}

		/**
		 * 寻找当前树中所有的父节点
		 * */
	public static List<DynamicObject> findParentNode(DynamicObject[] allNodes, DynamicObject currentNode) {
		List<DynamicObject> parentNodes = new ArrayList<>(10);

		for (DynamicObject node : allNodes) {
			// The parent is read from currentNode on every pass; a node without a parent returns
			// an empty list on the first pass, as does an empty allNodes.
			DynamicObject parent = currentNode.getDynamicObject(FIELD_PARENT);
			if (parent == null) {
				return parentNodes;
			}
			if (parent.getPkValue().equals(node.getPkValue())) {
				parentNodes.add(node);

				// Ancestors are listed nearest first: for D→B→A, findParentNode(D) returns [B, A].
				addParentNode(allNodes, node, parentNodes);
			}
		}

		return parentNodes;
	}

	/**
	 * 递归获取父节点
	 *
	 * @param allNodes       所有节点
	 * @param currentNode    当前节点
	 * @param parentNodes    父节点集
	 */
	private static void addParentNode( DynamicObject[] allNodes, DynamicObject currentNode, List<DynamicObject> parentNodes) {
		DynamicObject parent = currentNode.getDynamicObject(FIELD_PARENT);
		if (parent == null) {
			return;
		}
		for (DynamicObject node : allNodes) {

			if (parent.getPkValue().equals(node.getPkValue())) {
				parentNodes.add(node);
				// Every record whose key matches is added and climbed, so a key that appears twice
				// in allNodes adds that ancestor twice.
				addParentNode(allNodes, node, parentNodes);
			}
		}
	}


	/**
	* 移动焦点节点为目标树节点
	* @param view 树的视图模型
	* @param treeView 项目树组件模型
	* @param rootNode 项目树的根节点
	* @param searchText 要搜索的项目名称
	* @return 聚焦的目标节点，未找到匹配项时为null
	* */
	public static TreeNode searchTreeNode(IFormView view, TreeView treeView, TreeNode rootNode, String searchText){
		IPageCache pageCache = view.getService(IPageCache.class);

		// All four keys carry the page id, so each form page keeps its own search state.
		String searchNodesCacheKey = view.getPageId() + "_searchNodes";
		String matchNodesCacheKey = view.getPageId() + "_matchNodes";
		String oldSearchTextCacheKey = view.getPageId() + "_oldSearchText";
		String searchIndexCacheKey = view.getPageId() + "_searchIndex";

		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		// The new text is stored before the comparison, so the next call compares against this
		// one.
		pageCache.put(oldSearchTextCacheKey, searchText);

		List<TreeNode> treeNodes;
		// 搜索文本发生变化时，重新加载匹配列表
		String matchNodesCache = pageCache.get(matchNodesCacheKey);
		// The match list is rebuilt when the text changed or when no list is cached yet, as on the
		// first search; the cursor then restarts at 0.
		if ( ( oldSearchText != null && !oldSearchText.equals(searchText) ) || StringUtils.isBlank(matchNodesCache) ){
			// 搜索匹配节点列表，保存到缓存
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, TreeNodeSearchHelper::loadChildNodes, 16);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));
		} else {
			// 搜索获取本次查询的匹配记录，若匹配列表为空，则重新加载。
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			if(StringUtils.isBlank(searchNodesCache)){
				// The list saved after the last focus is preferred, with the original match list
				// as a fallback.
				treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
			} else {
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
		}

		TreeNode targetTreeNode = null;
		// When nothing matches, the search runs again and the caches are reset, the user is
		// notified, and null is returned.
		if(treeNodes.isEmpty()){
			// 匹配节点集合为空，重新加载匹配节点集合
			treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, TreeNodeSearchHelper::loadChildNodes, 16);
			pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(searchIndexCacheKey, String.valueOf(0));

			view.showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。", "TreeNodeSearchHelper_0", "pmgt-pmbs-business", new Object[0]));
		} else {
			// 匹配节点集合不为空，获取下一个匹配节点，聚焦到该节点
			int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));

			if(StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))){
				// The cache holds the next position to show, wrapping at the list size. With 3
				// matches the stored values run 0→1, 1→2, 2→3, then 3 resets to 0 and shows the
				// first match again.
				if (indexCache == treeNodes.size()) {
					indexCache = 0;
				}
				// 聚焦节点
				focusNode(treeView, rootNode, treeNodes.get(indexCache));
				indexCache ++;
				pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
			}else{
				focusNode(treeView, rootNode, treeNodes.get(0));
				pageCache.put(searchIndexCacheKey, String.valueOf(0));
			}
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));

			// 记录焦点节点，以便根据节点属性信息处理部分业务
			targetTreeNode = treeNodes.get(indexCache - 1);
			treeView.focusNode(targetTreeNode);
		}

		return targetTreeNode;
	}


	/**
	* 懒加载，目前所有节点已经在查询时全部加载出来，这里传入空对象即可
	* */
	private static void loadChildNodes(TreeNode treeNode){
	}

	/**
	* 聚焦树节点
	* @param treeView 树控件对象
	* @param rootNode 树根节点
	* @param treeNode 要聚焦的节点
	* */
	private static void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode){
		// Ancestors are expanded first so the node is visible before it is shown and focused.
		expandParents(treeView, rootNode, treeNode);

		treeView.showNode(treeNode.getParentid());
		treeView.focusNode(treeNode);
		// Fires the tree's click handling for the node with its parent id, so the form reacts as
		// if the user clicked it.
		treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
	}

	/**
	* 展开父节点
	* @param treeView 树控件对象
	* @param rootNode 树根节点
	* @param node 要聚焦的树节点
	* */
	private static void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
		String parentId = node.getParentid();
		// The recursion stops at a node with no parent id, or one whose parent cannot be found
		// under rootNode; in both cases that node is refreshed.
		if (StringUtils.isNotBlank(parentId)) {
			TreeNode parentNode = rootNode.getTreeNode(parentId, 20);
			if (parentNode != null) {
				// The recursion runs before the expand, so the outermost ancestor opens first. For
				// root→A→B→node, the order is root, A, B.
				expandParents(treeView, rootNode, parentNode);
				treeView.expand(parentId);

				// The identity check refreshes the node itself when its direct parent is the root
				// object.
				if (parentNode == rootNode) {
					treeView.updateNode(node);
				}
			}else{
				treeView.updateNode(node);
			}
		}else {
			treeView.updateNode(node);
		}
	}

	/**
	* 创建项目树根节点
	* @param rootName 根节点名称
	* @return 项目树根节点
	* */
	public static TreeNode rebuildProjectKindTreeRoot(String rootName){
		TreeNode root = new TreeNode();
		// A constant id, so every rebuilt root carries the same id.
		root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
		root.setText(rootName);
		return root;
	}

}
