package y.view;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.Layouter;
import y.layout.grouping.Grouping;
import y.layout.grouping.GroupingKeys;
import y.util.DataProviderAdapter;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.HierarchyManager;

/**
 * Runs a layouter on a Graph2D (whose realizers are the layout) and updates its views. With a
 * HierarchyManager, the layouter sees the groups through the GroupingKeys providers, and group
 * nodes with auto bounds are first fitted around their children (so layouters that move groups
 * as plain nodes keep them around their content). With the port intersection calculator on, edge
 * ends are moved afterwards onto the node borders where the paths meet them.
 */
public class Graph2DLayoutExecutor {
  static final double GROUP_INSET = 10;

  boolean portIntersection;

  public void setPortIntersectionCalculatorEnabled(boolean enabled) {
    portIntersection = enabled;
  }

  public void doLayout(final Graph2D graph, Layouter layouter) {
    final HierarchyManager hm = graph.getHierarchyManager();
    boolean grouped = hm != null && !Grouping.isGrouped(graph);
    if (grouped) {
      fitGroups(graph, hm);
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, new DataProviderAdapter() {
        public boolean getBool(Object n) {
          return hm.isGroupNode((Node) n);
        }
      });
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, new DataProviderAdapter() {
        public Object get(Object n) {
          return n;
        }
      });
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, new DataProviderAdapter() {
        public Object get(Object n) {
          Node p = hm.getParentNode((Node) n);
          return p != null && p.getGraph() == graph ? p : null;
        }
      });
    }
    try {
      layouter.doLayout(graph);
    } finally {
      if (grouped) {
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
        graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      }
    }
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

  /**
   * Fits each group node with auto bounds around its children in the graph, inner groups first.
   */
  private static void fitGroups(Graph2D graph, HierarchyManager hm) {
    for (boolean changed = true; changed;) {
      changed = false;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        AutoBoundsFeature f = graph.getRealizer(nc.node()).getAutoBoundsFeature();
        if (!hm.isGroupNode(nc.node()) || f == null || !f.isAutoBoundsEnabled()) {
          continue;
        }
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (NodeCursor cc = hm.getChildren(nc.node()); cc.ok(); cc.next()) {
          NodeRealizer r = graph.getRealizer(cc.node());
          x0 = Math.min(x0, r.getX() - GROUP_INSET);
          y0 = Math.min(y0, r.getY() - GROUP_INSET);
          x1 = Math.max(x1, r.getX() + r.getWidth() + GROUP_INSET);
          y1 = Math.max(y1, r.getY() + r.getHeight() + GROUP_INSET);
        }
        NodeRealizer gr = graph.getRealizer(nc.node());
        if (x0 < x1 && (gr.getX() != x0 || gr.getY() != y0 || gr.getWidth() != x1 - x0 || gr.getHeight() != y1 - y0)) {
          gr.setSize(x1 - x0, y1 - y0);
          gr.setLocation(x0, y0);
          changed = true;
        }
      }
    }
  }
}
