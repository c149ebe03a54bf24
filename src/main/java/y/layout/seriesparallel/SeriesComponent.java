/*
 * Joins the two child parts of a series decomposition node and their shared middle node into one
 * NodeState. The upper part, the middle node and the lower part are stacked top to bottom, each
 * centred on the ports it shares with its neighbour.
 */
package y.layout.seriesparallel;

import y.base.Node;

/**
 * Lays out a series part: the part above the middle node, the middle node and the part below it,
 * stacked and aligned on their ports.
 */
class SeriesComponent implements DecompositionNode {
  public NodeState layout(Node arcNode, LayoutContext context) {
    DecompositionInfo info = context.getInfo(arcNode);
    Node upperArc = arcNode.firstOutEdge().target();
    Node lowerArc = arcNode.lastOutEdge().target();
    // The child whose info holds this node's graph is taken as the upper part, whatever its
    // out-edge order.
    if (context.getInfo(upperArc).getGraph() != info.getGraph()) {
      Node swap = upperArc;
      upperArc = lowerArc;
      lowerArc = swap;
    }
    NodeState upper = context.findNodeState(upperArc);
    NodeState lower = context.findNodeState(lowerArc);
    Node middle = context.getInfo(upperArc).getEdgeIndex();

    NodeState m = context.getNodeState(middle);
    m.initialize(middle, context.getLayoutGraph());
    NodePlacer.placeNode(middle, upper, lower, context);
    // First the middle node's in-port span is centred under the upper part's out-port span, then
    // its top is set one gap below the upper part.
    m.translate(upper.spanCenter(upper.getSourceHolders()) - m.spanCenter(m.getTargetHolders()), 0);
    m.translate(0, upper.getExtentRight() + NodePlacer.gap(upper, m, context) - m.getExtentLeft());
    lower.translate(m.spanCenter(m.getSourceHolders()) - lower.spanCenter(lower.getTargetHolders()), 0);
    lower.translate(0, m.getExtentRight() + NodePlacer.gap(m, lower, context) - lower.getExtentLeft());

    NodeState state = new NodeState(context);
    state.include(upper);
    state.include(m);
    state.include(lower);
    state.getTargetHolders().addAll(upper.getTargetHolders());
    state.getSourceHolders().addAll(lower.getSourceHolders());
    state.addChildNode(middle);
    NodePlacer.placeChildren(upper, m, state, context);
    NodePlacer.placeChildren(m, lower, state, context);
    if (context.isRoot(arcNode)) {
      NodePlacer.placeTerminals(state, info.getGraph(), info.getEdgeIndex(), context);
      context.startFinalPhase();
    }
    return state;
  }
}
