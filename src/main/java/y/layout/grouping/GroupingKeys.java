package y.layout.grouping;

/**
 * Keys of the data providers that describe a grouped graph.
 */
public interface GroupingKeys {
  /** Node provider: true for group nodes (getBool). */
  public static final Object GROUP_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_DPKEY";
  /** Node provider: the id of each node. */
  public static final Object NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";
  /** Node provider: the id of the node's parent group, null for top level nodes. */
  public static final Object PARENT_NODE_ID_DPKEY = "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";
  /** Node provider: the insets of a group node. */
  public static final Object GROUP_NODE_INSETS_DPKEY = "y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY";
  /** Node provider: the minimum size (YDimension) of a group node. */
  public static final Object MINIMUM_NODE_SIZE_DPKEY = "y.layout.grouping.GroupingKeys.MINIMUM_NODE_SIZE_DPKEY";
}
