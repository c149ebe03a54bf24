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
 * an orthogonal route. If its first source port candidate names one side, the route leaves the
 * source by a short stub in that direction and then turns; otherwise it runs horizontally first.
 */
public class ChannelEdgeRouter implements Layouter {
  /** Key for an edge provider that marks the edges to route (getBool); all edges if absent. */
  public static final Object AFFECTED_EDGES = "y.layout.router.ChannelEdgeRouter.AFFECTED_EDGES";
  private static final double STUB = 10.0;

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
      YPoint p = graph.getSourcePointAbs(e);
      YPoint t = graph.getTargetPointAbs(e);
      EdgeLayout el = graph.getLayout(e);
      el.clearPoints();
      boolean vertical = false;
      if (direction == PortConstraint.NORTH || direction == PortConstraint.SOUTH
          || direction == PortConstraint.EAST || direction == PortConstraint.WEST) {
        vertical = direction == PortConstraint.NORTH || direction == PortConstraint.SOUTH;
        p = new YPoint(p.x + (direction == PortConstraint.EAST ? STUB : direction == PortConstraint.WEST ? -STUB : 0),
            p.y + (direction == PortConstraint.SOUTH ? STUB : direction == PortConstraint.NORTH ? -STUB : 0));
        el.addPoint(p.x, p.y);
      }
      if (p.x != t.x && p.y != t.y) {
        el.addPoint(vertical ? t.x : p.x, vertical ? p.y : t.y);
      }
    }
  }
}
