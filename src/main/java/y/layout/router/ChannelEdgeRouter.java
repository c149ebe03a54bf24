package y.layout.router;

import java.util.Collection;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.PortCandidate;
import y.layout.PortConstraint;

/*
 * Plain stand-in for a full channel edge router: each affected edge keeps its end points and gets
 * an orthogonal route with at most one bend, leaving its source vertically if the first source
 * port candidate points north or south and horizontally otherwise.
 */
public class ChannelEdgeRouter implements Layouter {
  /** Key for an edge provider that marks the edges to route (getBool); all edges if absent. */
  public static final Object AFFECTED_EDGES = "y.layout.router.ChannelEdgeRouter.AFFECTED_EDGES";

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    DataProvider affected = graph.getDataProvider(AFFECTED_EDGES);
    DataProvider candidates = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (affected != null && !affected.getBool(e)) {
        continue;
      }
      Collection list = candidates != null ? (Collection) candidates.get(e) : null;
      int direction = list != null && !list.isEmpty() ? ((PortCandidate) list.iterator().next()).getDirection() : 0;
      boolean vertical = (direction & (PortConstraint.NORTH | PortConstraint.SOUTH)) != 0;
      YPoint s = graph.getSourcePointAbs(e);
      YPoint t = graph.getTargetPointAbs(e);
      EdgeLayout el = graph.getLayout(e);
      el.clearPoints();
      if (s.x != t.x && s.y != t.y) {
        el.addPoint(vertical ? s.x : t.x, vertical ? t.y : s.y);
      }
    }
  }
}
