/*
 * Lays out a single-edge part as a vertical gap as long as the largest of the minimum node
 * distance and the edge's three minimum lengths. An unlabelled edge gives a bare edge state with
 * open ends at the gap's top and bottom. A labelled edge's holder node is centred in the gap
 * between two equal stubs. At the root, the graph's terminals are then placed around the part.
 */
package y.layout.seriesparallel;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Lays out a single edge: a vertical gap of the edge's minimum length. A labelled edge is held by
 * a holder node of its labels' size, which sits in the middle of the gap.
 */
class LeafComponent implements DecompositionNode {
  public NodeState layout(Node arcNode, LayoutContext context) {
    LayoutGraph graph = context.getLayoutGraph();
    DecompositionInfo info = context.getInfo(arcNode);
    Node source = info.getGraph();
    Node target = info.getEdgeIndex();
    Edge edge = source.getEdgeTo(target);
    EdgeLayoutDescriptor d = context.getEdgeLayoutDescriptor(edge);
    // With node distance 30 and the default descriptor (20, 10, 10), the gap is 30 long.
    double length = Math.max(context.getMinimumNodeDistance(), d.getMinimumLength());
    length = Math.max(length, Math.max(d.getMinimumFirstSegmentLength(), d.getMinimumLastSegmentLength()));

    NodeState state = new NodeState(context);
    Node holder = context.getHolder(edge);
    if (holder == null) {
      state.setEdgeOnly(true);
      state.include(0, 0, 0, length);
      state.getTargetHolders().add(new NodeState.EdgeHolder(edge, new YPoint(0, 0)));
      state.getSourceHolders().add(new NodeState.EdgeHolder(edge, new YPoint(0, length)));
    } else {
      double w = graph.getWidth(holder);
      double h = graph.getHeight(holder);
      // Length 30 and holder height 20 give stubs of 5, raised to the node-to-edge distance if
      // that is larger.
      double stub = Math.max(context.getLayouter().getMinimumNodeToEdgeDistance(), (length - h) * 0.5);
      graph.setCenter(holder, 0, stub + h * 0.5);
      Edge up = holder.firstInEdge();
      Edge down = holder.firstOutEdge();
      graph.setTargetPointRel(up, new YPoint(0, -h * 0.5));
      graph.setSourcePointRel(down, new YPoint(0, h * 0.5));
      state.include(-w * 0.5, 0, w, h + 2 * stub);
      state.getTargetHolders().add(new NodeState.EdgeHolder(up, new YPoint(0, stub)));
      state.getSourceHolders().add(new NodeState.EdgeHolder(down, new YPoint(0, stub + h)));
      state.addChildNode(holder);
      state.setHeld(edge, holder);
    }
    // The final phase starts only after the terminals are placed, so their translations do not yet
    // commit routes.
    if (context.isRoot(arcNode)) {
      NodePlacer.placeTerminals(state, source, target, context);
      context.startFinalPhase();
    }
    return state;
  }
}
