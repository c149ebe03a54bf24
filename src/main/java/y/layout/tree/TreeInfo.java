package y.layout.tree;

import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.layout.LayoutGraph;

/**
 * Structure of a directed tree: its root, its number of levels and its leaves.
 */
class TreeInfo {
  private Node root;
  private int levels;

  TreeInfo(LayoutGraph graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok() && root == null; nc.next()) {
      if (nc.node().inDegree() == 0) {
        root = nc.node();
      }
    }
    NodeList level = root == null ? new NodeList() : new NodeList(root);
    while (!level.isEmpty()) {
      levels++;
      final NodeList next = new NodeList();
      for (NodeCursor nc = level.nodes(); nc.ok(); nc.next()) {
        for (NodeCursor sc = nc.node().successors(); sc.ok(); sc.next()) {
          next.add(sc.node());
        }
      }
      level = next;
    }
  }

  /** The root, the first node without in-edges, or null for an empty graph. */
  Node getRoot() {
    return root;
  }

  /** The number of levels, i.e. the depth of the deepest node plus one. */
  int getLevelCount() {
    return levels;
  }

  /** Whether the node is a leaf. */
  boolean isLeaf(Node node) {
    return node.outDegree() == 0;
  }
}
