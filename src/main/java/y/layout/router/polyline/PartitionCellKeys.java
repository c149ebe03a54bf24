package y.layout.router.polyline;

/**
 * Keys of the data that partition cells carry.
 */
public interface PartitionCellKeys {
  /** A List of the nodes whose bounds cover the cell. */
  Object NODES_KEY = "y.layout.router.polyline.PartitionCellKeys.NODES_KEY";

  /** A List of the nodes whose bounds, enlarged by the node to edge distance, cover the cell. */
  Object NODES_IN_NODE_TO_EDGE_DISTANCE_KEY = "y.layout.router.polyline.PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY";
}
