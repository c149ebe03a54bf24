package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.Node;

/**
 * Layout data of a node: type 0 is a real node, type 1 a dummy node of a long edge.
 */
public interface NodeData {
  byte getType();

  /** The original edge of a dummy node, null for real nodes. */
  Edge getAssociatedEdge();

  /** The swim lane of the node or null. */
  SwimLaneDescriptor getSwimLaneDescriptor();

  /** The group node that contains the node, null at top level. */
  Node getGroupNode();
}
