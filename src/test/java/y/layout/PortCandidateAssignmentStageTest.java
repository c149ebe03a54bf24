package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static y.layout.router.polyline.EdgeRouterTest.assertOrthogonal;
import static y.layout.router.polyline.EdgeRouterTest.crosses;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.grouping.GroupingKeys;
import y.layout.router.polyline.EdgeRouterTest;

public class PortCandidateAssignmentStageTest {

  private static Node node(LayoutGraph g, double x, double y) {
    Node v = g.createNode();
    g.setSize(v, 40, 20);
    g.setCenter(v, x, y);
    return v;
  }

  @Test
  public void assignsCandidatesFromSetsAndListsUnderConstraints() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0);
    Edge ab = g.createEdge(a, node(g, -100, 100));
    Edge ac = g.createEdge(a, node(g, 0, 100));
    Edge ad = g.createEdge(a, node(g, 100, 100));
    Node e = node(g, 300, 0);
    Node f = node(g, 300, 100);
    Edge ef = g.createEdge(e, f);
    Edge eg = g.createEdge(e, node(g, 400, 100));

    // node a: one edge may use the north port, up to five the south port
    PortCandidateSet set = new PortCandidateSet();
    set.add(PortCandidate.createCandidate(0, -10, PortConstraint.NORTH), 1);
    set.add(PortCandidate.createCandidate(0, 10, PortConstraint.SOUTH), 5);
    NodeMap sets = g.createNodeMap();
    sets.set(a, set);
    g.addDataProvider(PortCandidateSet.NODE_DP_KEY, sets);
    // edges at e: a west and an east candidate each; ef must leave at the east side
    EdgeMap lists = g.createEdgeMap();
    lists.set(ef, Arrays.asList(new PortCandidate[]{
        PortCandidate.createCandidate(-20, 0, PortConstraint.WEST), PortCandidate.createCandidate(20, 0, PortConstraint.EAST)}));
    lists.set(eg, lists.get(ef));
    g.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, lists);
    EdgeMap spc = g.createEdgeMap();
    spc.set(ef, PortConstraint.create(PortConstraint.EAST, false));
    g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, spc);
    // a weak target constraint alone moves the end onto that side
    EdgeMap tpc = g.createEdgeMap();
    tpc.set(ef, PortConstraint.create(PortConstraint.WEST, false));
    g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, tpc);

    new PortCandidateAssignmentStage().doLayout(g);

    // edges at a are handed out clockwise from the bottom right: ad takes the only north use
    assertEquals(new YPoint(0, -10), g.getSourcePointRel(ad));
    assertEquals(new YPoint(0, 10), g.getSourcePointRel(ac));
    assertEquals(new YPoint(0, 10), g.getSourcePointRel(ab));
    assertEquals(new YPoint(0, 0), g.getTargetPointRel(ab));
    assertEquals(new YPoint(20, 0), g.getSourcePointRel(ef));
    assertEquals(new YPoint(-20, 0), g.getSourcePointRel(eg));
    assertEquals(new YPoint(-20, 0), g.getTargetPointRel(ef));
    // the stage puts back the providers it replaced while working
    assertSame(lists, g.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY));
    assertNull(g.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY));
    assertNull(g.getDataProvider(GroupingKeys.GROUP_DPKEY));
  }

  @Test
  public void assignsCandidatesWhenAnEdgeNeverLeavesItsNode() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = EdgeRouterTest.node(g, -50, -50, 100, 100);
    // b lies inside a, so the path of ab never crosses a's border
    Edge ab = g.createEdge(a, node(g, 20, 20));
    Edge ac = g.createEdge(a, node(g, 0, 200));
    PortCandidateSet set = new PortCandidateSet();
    set.add(PortCandidate.createCandidate(0, 50, PortConstraint.SOUTH), 2);
    NodeMap sets = g.createNodeMap();
    sets.set(a, set);
    g.addDataProvider(PortCandidateSet.NODE_DP_KEY, sets);

    new PortCandidateAssignmentStage().doLayout(g);

    assertEquals(new YPoint(0, 50), g.getSourcePointRel(ab));
    assertEquals(new YPoint(0, 50), g.getSourcePointRel(ac));
  }

  @Test
  public void prefersTheCheaperCandidateOnASide() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node a = node(g, 0, 0);
    Edge e = g.createEdge(a, node(g, 0, -100));
    PortCandidateSet set = new PortCandidateSet();
    set.add(PortCandidate.createCandidate(-10, -10, PortConstraint.NORTH, 2), 1);
    set.add(PortCandidate.createCandidate(PortConstraint.create(PortConstraint.NORTH, false), 1), 1);
    NodeMap sets = g.createNodeMap();
    sets.set(a, set);
    g.addDataProvider(PortCandidateSet.NODE_DP_KEY, sets);

    new PortCandidateAssignmentStage().doLayout(g);

    // the free north candidate costs less than the fixed one listed first
    assertEquals(new YPoint(0, -10), g.getSourcePointRel(e));
  }

  @Test
  public void pathCorrectionRoutesSelfLoopsAndPathsInsideGroups() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node group = EdgeRouterTest.node(g, -50, -50, 400, 300);
    Node r = node(g, 20, 20);
    Node x = node(g, 220, 120);
    NodeMap parents = g.createNodeMap();
    parents.set(r, group);
    parents.set(x, group);
    NodeMap groups = g.createNodeMap();
    groups.setBool(group, true);
    g.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parents);
    g.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
    Edge loop = g.createEdge(r, r);
    g.setTargetPointRel(loop, new YPoint(20, -10));
    Edge rx = g.createEdge(r, x);
    EdgeMap sources = g.createEdgeMap();
    sources.set(loop, Arrays.asList(new PortCandidate[]{PortCandidate.createCandidate(-20, 0, PortConstraint.WEST)}));
    sources.set(rx, Arrays.asList(new PortCandidate[]{PortCandidate.createCandidate(0, -10, PortConstraint.NORTH)}));
    EdgeMap targets = g.createEdgeMap();
    targets.set(loop, Arrays.asList(new PortCandidate[]{PortCandidate.createCandidate(20, 0, PortConstraint.EAST)}));
    g.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, sources);
    g.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, targets);
    PortCandidateAssignmentStage stage = new PortCandidateAssignmentStage();
    stage.setPathCorrectionEnabled(true);
    stage.doLayout(g);

    // the self-loop runs from its west candidate around r to its east candidate
    YPoint[] p = g.getPath(loop).toArray();
    assertEquals(new YPoint(0, 20), p[0]);
    assertEquals(new YPoint(40, 20), p[p.length - 1]);
    assertOrthogonal(p);
    assertFalse(crosses(g, p, r));
    // the group around r and x is no obstacle, so r->x leaves north without running back through r
    p = g.getPath(rx).toArray();
    assertEquals(new YPoint(20, 10), p[0]);
    assertFalse(crosses(g, p, r));
  }
}
