/*
 * Checks two routing steps on small two-node graphs, using the node, assertOrthogonal and crosses
 * helpers of EdgeRouterTest. One test gives each edge end a single port candidate through edge
 * maps registered as candidate-list data providers, then runs PortCandidateAssignmentStage with
 * path correction. The other marks one of two parallel edges as affected and runs
 * ChannelEdgeRouter. Each test builds its own DefaultLayoutGraph, so nothing is shared between
 * them.
 */
package y.layout.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static y.layout.router.polyline.EdgeRouterTest.assertOrthogonal;
import static y.layout.router.polyline.EdgeRouterTest.crosses;
import static y.layout.router.polyline.EdgeRouterTest.node;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortCandidateAssignmentStage;
import y.layout.PortConstraint;
import y.util.Maps;

public class ChannelEdgeRouterTest {
  /**
   * The candidate-list providers hold a list for each edge, so a single candidate is wrapped in a
   * one-element raw List.
   */
  private static List list(PortCandidate pc) {
    List list = new ArrayList();
    list.add(pc);
    return list;
  }

  @Test
  public void pathCorrectionReroutesEdgeEndsToTheirCandidates() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 40, 40);
    Node b = node(g, 200, 0, 40, 40);
    Edge e = g.createEdge(a, b);
    EdgeMap sourceLists = Maps.createHashedEdgeMap();
    EdgeMap targetLists = Maps.createHashedEdgeMap();
    // Offsets are taken from the node centre. a spans 0 to 40 with centre (20, 20), so (0, -20) is
    // the top middle (20, 0). For b, with centre (220, 20), (0, 20) gives (220, 40); these are the
    // end points asserted below.
    sourceLists.set(e, list(PortCandidate.createCandidate(0, -20, PortConstraint.NORTH)));
    targetLists.set(e, list(PortCandidate.createCandidate(0, 20, PortConstraint.SOUTH)));
    g.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, sourceLists);
    g.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, targetLists);
    PortCandidateAssignmentStage stage = new PortCandidateAssignmentStage();
    stage.setPathCorrectionEnabled(true);
    stage.doLayout(g);

    YPoint[] p = g.getPath(e).toArray();
    assertOrthogonal(p);
    assertEquals(new YPoint(20, 0), p[0]);
    assertEquals(new YPoint(220, 40), p[p.length - 1]);
    // leaves upward from the top and enters the bottom from below, crossing neither node
    assertEquals(20, p[1].getX(), 1e-6);
    assertTrue(p[1].getY() < 0);
    assertEquals(220, p[p.length - 2].getX(), 1e-6);
    assertTrue(p[p.length - 2].getY() > 40);
    assertFalse(crosses(g, p, a));
    assertFalse(crosses(g, p, b));
    // helper nodes and edges are gone
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
  }

  @Test
  public void routesOnlyAffectedEdgesAroundObstacles() {
    LayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0, 40, 40);
    Node b = node(g, 200, 200, 40, 40);
    Node obstacle = node(g, 190, 0, 60, 60);
    Edge e = g.createEdge(a, b);
    Edge other = g.createEdge(a, b);
    // Relative to a's centre (20, 20), the source point (20, 0) lies at (40, 20) on the east side.
    // Relative to b's centre (220, 220), the target (0, -20) lies at (220, 200) on the top side.
    g.setSourcePointRel(e, new YPoint(20, 0));
    g.setTargetPointRel(e, new YPoint(0, -20));
    EdgeMap affected = Maps.createHashedEdgeMap();
    affected.setBool(e, true);
    g.addDataProvider(ChannelEdgeRouter.AFFECTED_EDGES, affected);
    new ChannelEdgeRouter().doLayout(g);

    YPoint[] p = g.getPath(e).toArray();
    assertOrthogonal(p);
    assertEquals(new YPoint(40, 20), p[0]);
    assertEquals(new YPoint(220, 200), p[p.length - 1]);
    // east port leaves to the right, north port is entered from above, the obstacle is passed by
    assertTrue(p[1].getX() > 40 && Math.abs(p[1].getY() - 20) < 1e-6);
    assertTrue(p[p.length - 2].getY() < 200 && Math.abs(p[p.length - 2].getX() - 220) < 1e-6);
    assertFalse(crosses(g, p, obstacle));
    // other is absent from the affected map, so its path keeps just its two end points.
    assertEquals(2, g.getPath(other).toArray().length);
  }
}
