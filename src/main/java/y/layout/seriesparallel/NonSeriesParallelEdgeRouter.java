package y.layout.seriesparallel;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;

/**
 * Plain stand-in for a full edge router: routes each edge marked under the router stage's key
 * orthogonally around the right side of the drawing, each on its own vertical lane. It leaves the
 * right side of the source at its center and enters the right side of the target at its center;
 * it does not avoid nodes that stand right of an end at the same height.
 */
class NonSeriesParallelEdgeRouter implements Layouter {
  private static final double LANE_DISTANCE = 10;

  private final NonSeriesParallelRouter stage;

  NonSeriesParallelEdgeRouter(NonSeriesParallelRouter stage) {
    this.stage = stage;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    DataProvider marks = graph.getDataProvider(stage.getEdgesDpKey());
    if (marks == null) {
      return;
    }
    double maxX = -Double.MAX_VALUE;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      maxX = Math.max(maxX, graph.getX(nc.node()) + graph.getWidth(nc.node()));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLayout el = graph.getEdgeLayout(ec.edge());
      for (int i = 0; !marks.getBool(ec.edge()) && i < el.pointCount(); i++) {
        maxX = Math.max(maxX, el.getPoint(i).getX());
      }
    }
    double lane = maxX;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!marks.getBool(e)) {
        continue;
      }
      lane += LANE_DISTANCE;
      Node s = e.source();
      Node t = e.target();
      EdgeLayout el = graph.getEdgeLayout(e);
      el.clearPoints();
      graph.setSourcePointRel(e, new YPoint(graph.getWidth(s) * 0.5, 0));
      graph.setTargetPointRel(e, new YPoint(graph.getWidth(t) * 0.5, 0));
      el.addPoint(lane, graph.getCenterY(s));
      el.addPoint(lane, graph.getCenterY(t));
    }
  }
}
