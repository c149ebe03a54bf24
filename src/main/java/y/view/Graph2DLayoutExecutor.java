package y.view;

import y.base.EdgeCursor;
import y.geom.YPoint;
import y.layout.Layouter;

/**
 * Runs a layouter on a Graph2D (whose realizers are the layout) and updates its views. With the
 * port intersection calculator on, edge ends are moved afterwards onto the node borders where the
 * paths meet them.
 */
public class Graph2DLayoutExecutor {
  boolean portIntersection;

  public Graph2DLayoutExecutor() {
  }

  public void setPortIntersectionCalculatorEnabled(boolean enabled) {
    portIntersection = enabled;
  }

  public void doLayout(Graph2D graph, Layouter layouter) {
    layouter.doLayout(graph);
    if (portIntersection) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        EdgeRealizer er = graph.getRealizer(ec.edge());
        NodeRealizer sr = er.getSourceRealizer(), tr = er.getTargetRealizer();
        YPoint[] p = er.calcPoints();
        er.setSourcePoint(new YPoint(p[0].x - sr.getCenterX(), p[0].y - sr.getCenterY()));
        er.setTargetPoint(new YPoint(p[p.length - 1].x - tr.getCenterX(), p[p.length - 1].y - tr.getCenterY()));
      }
    }
    graph.updateViews();
  }
}
