package y.layout.seriesparallel;

import y.base.Node;

/**
 * Lays out one node of the decomposition tree once the states of its children exist.
 */
interface DecompositionNode {
  /**
   * Composes the states of the children of the given decomposition node and returns the state of
   * the whole part.
   */
  NodeState layout(Node arcNode, LayoutContext context);
}
