package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.util.DataProviders;

public class GenericTreeLayouterTest {
  private static final double EPS = 1e-6;

  private static Node[] star(DefaultLayoutGraph g, int children) {
    final Node[] n = new Node[children + 1];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 40, 30);
      g.setLocation(n[i], 10 * i, 0);
      if (i > 0) {
        g.createEdge(n[0], n[i]);
      }
    }
    return n;
  }

  @Test
  public void assistantsBesideTheRootOthersBelow() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = star(g, 5);
    // n1 and n2 are assistants; n3 has a child of its own
    final Node grandChild = g.createNode();
    g.setSize(grandChild, 40, 30);
    g.createEdge(n[3], grandChild);
    final NodeMap assistant = g.createNodeMap();
    assistant.setBool(n[1], true);
    assistant.setBool(n[2], true);
    g.addDataProvider(AssistantPlacer.ASSISTANT_DPKEY, assistant);
    g.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY,
        DataProviders.createConstantDataProvider(new AssistantPlacer()));
    final int nodes = g.nodeCount();
    new GenericTreeLayouter().doLayout(g);

    assertEquals(nodes, g.nodeCount());
    assertEquals(5, n[0].outDegree());
    TreeLayouterTest.assertTreeLayout(g, 10);
    final double bus = g.getCenterX(n[0]);
    // one assistant on each side of the bus, both above the other children
    assertTrue(g.getX(n[1]) + 40 <= bus && g.getX(n[2]) >= bus);
    for (int i = 3; i <= 5; i++) {
      assertTrue(g.getY(n[i]) >= g.getY(n[1]) + 30 + 20 - EPS);
      assertTrue(g.getY(n[i]) >= g.getY(n[2]) + 30 + 20 - EPS);
      assertEquals(g.getY(n[3]), g.getY(n[i]), EPS);
    }
    // the other children hang from one bus below the assistants
    for (EdgeCursor ec = n[0].outEdges(); ec.ok(); ec.next()) {
      TreeLayouterTest.assertOrthogonal(g, ec.edge());
    }
    assertTrue(g.getCenterX(n[3]) < g.getCenterX(n[4]) && g.getCenterX(n[4]) < g.getCenterX(n[5]));
  }

  @Test
  public void busPlacerPutsChildrenOnBothSidesOfTheBus() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = star(g, 6);
    g.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY,
        DataProviders.createConstantDataProvider(new BusPlacer()));
    new GenericTreeLayouter().doLayout(g);

    final double rootBottom = g.getY(n[0]) + 30;
    final double rootX = g.getCenterX(n[0]);
    // first row: n1..n3 beside the root, bottoms level with the root's
    for (int i = 1; i <= 3; i++) {
      assertEquals(rootBottom, g.getY(n[i]) + 30, EPS);
      assertTrue(Math.abs(g.getCenterX(n[i]) - rootX) >= 40 + 20 - EPS);
    }
    // second row: n4..n6 below the bus, which runs 20 below the root
    for (int i = 4; i <= 6; i++) {
      assertEquals(rootBottom + 40, g.getY(n[i]), EPS);
    }
    int west = 0;
    int east = 0;
    for (int i = 1; i <= 6; i++) {
      if (g.getCenterX(n[i]) < rootX) {
        west++;
      } else {
        east++;
      }
      TreeLayouterTest.assertOrthogonal(g, n[i].firstInEdge());
      // every edge runs down to the bus from the root's centre
      assertEquals(rootBottom + 20, g.getLayout(n[i].firstInEdge()).getPoint(0).getY(), EPS);
    }
    assertTrue(west >= 2 && east >= 2);
  }
}
