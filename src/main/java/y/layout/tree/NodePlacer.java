package y.layout.tree;

import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Places the subtree of a node: its children's subtrees, their connectors and the edges to them.
 * {@link GenericTreeLayouter} calls it bottom-up, once per node.
 */
public interface NodePlacer {
  /**
   * Returns a processor that prepares the graph before and restores it after the layout, or null.
   */
  Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node root);

  /**
   * Stores for each child of the parent the side (0 north, 1 east, 2 south, 3 west) at which the
   * child's subtree is connected to the parent, as an int.
   */
  void determineChildConnectors(Node parent, DataMap connectorMap);

  /**
   * Places the subtree of root, whose children's subtrees are already placed, and returns its shape.
   */
  GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapes, DataProvider subtreeShapes,
      LayoutGraph graph, Node root, byte parentConnectorDirection);

  /**
   * Returns the comparator for the out-edges of the nodes placed by this placer, or null to keep
   * their order.
   */
  Comparator createComparator();
}
