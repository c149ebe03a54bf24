package y.layout.tree;

import y.base.DataMap;

/**
 * Changes the graph before the tree layout and restores it afterwards. The maps hold the node
 * placer, port assignment and child comparator of each node and accept new nodes.
 */
public interface Processor {
  void preProcess(DataMap placerMap, DataMap portAssignmentMap, DataMap comparatorMap);

  void postProcess();
}
