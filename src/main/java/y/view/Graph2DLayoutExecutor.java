package y.view;

import java.awt.geom.Point2D;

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
        Point2D s = er.getSourceIntersection(), t = er.getTargetIntersection();
        er.setSourcePoint(new YPoint(s.getX() - sr.getCenterX(), s.getY() - sr.getCenterY()));
        er.setTargetPoint(new YPoint(t.getX() - tr.getCenterX(), t.getY() - tr.getCenterY()));
      }
    }
    graph.updateViews();
  }
}
