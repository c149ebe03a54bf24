package y.layout.hierarchic.incremental;

import y.base.Node;

/**
 * Gives the layout data of the nodes of a hierarchic layout, dummy nodes included.
 */
public interface LayoutDataProvider {
  NodeData getNodeData(Node node);
}
