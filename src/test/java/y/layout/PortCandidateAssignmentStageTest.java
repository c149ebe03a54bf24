package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.grouping.GroupingKeys;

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
}
