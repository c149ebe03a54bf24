/*
 * Runs RadialLayouter on small trees and DAGs and checks the results it writes into per-node
 * NodeInfo objects. infos registers a fresh NodeInfo for every node under NODE_INFO_DPKEY before
 * the layout. radius measures a node centre's distance from the origin. assertRings compares every
 * NodeInfo with BFS layers from the expected centre nodes. The tests cover centre node policies,
 * layering and edge routing strategies, sector nesting along edges, and bend placement. The
 * overlap check is delegated to the helper in IncrementalHierarchicLayouterTest.
 */
package y.layout.radial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.algo.Bfs;
import y.geom.YPoint;
import y.layout.DefaultLayoutGraph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.util.DataProviderAdapter;
import y.util.Maps;

import org.junit.Test;

public class RadialLayouterTest {
  /** A broom: path p0-p1-p2-p3 and five leaves at p3; root p0, centre p2, centroid p3. */
  private static Node[] broom(LayoutGraph g) {
    // Nodes 0..3 form a directed path and nodes 4..8 hang off node 3, giving 9 nodes and 8 edges.
    // Every edge runs from the lower index to the higher.
    final Node[] n = new Node[9];
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 20);
    }
    for (int i = 0; i < 3; i++) {
      g.createEdge(n[i], n[i + 1]);
    }
    for (int i = 4; i < n.length; i++) {
      g.createEdge(n[3], n[i]);
    }
    return n;
  }

  private static NodeMap infos(LayoutGraph g) {
    // The layouter fills these objects, and the tests read the circle index, radius, centre offset
    // and sectors back from the same map.
    final NodeMap infos = Maps.createHashedNodeMap();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      infos.set(nc.node(), new RadialLayouter.NodeInfo());
    }
    g.addDataProvider(RadialLayouter.NODE_INFO_DPKEY, infos);
    return infos;
  }

  private static double radius(LayoutGraph g, Node n) {
    // Distance is taken from (0, 0), so the tests expect the circles to be centred at the origin.
    return Math.sqrt(g.getCenterX(n) * g.getCenterX(n) + g.getCenterY(n) * g.getCenterY(n));
  }

  /** Every node lies on the circle its node info names, with the ring of its BFS distance. */
  private static void assertRings(LayoutGraph g, NodeMap infos, NodeList centers, int ringOffset) {
    final NodeMap bfs = Maps.createHashedNodeMap();
    // getLayers stores each node's BFS distance from the given centre nodes, with the centres at
    // layer 0.
    Bfs.getLayers(g, centers, bfs);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      final RadialLayouter.NodeInfo info = (RadialLayouter.NodeInfo) infos.get(nc.node());
      assertEquals(info.getRadius(), radius(g, nc.node()), 1e-6);
      // ringOffset covers layouts whose innermost circle holds no centre node.
      assertEquals(bfs.getInt(nc.node()) + ringOffset, info.getCircleIndex());
      assertEquals(info.getRadius(), Math.sqrt(info.getCenterOffset().x * info.getCenterOffset().x
          + info.getCenterOffset().y * info.getCenterOffset().y), 1e-6);
    }
  }

  private static void assertNoOverlaps(LayoutGraph g) {
    y.layout.hierarchic.IncrementalHierarchicLayouterTest.assertNoOverlaps(g);
  }

  @Test
  public void centerNodesPolicies() {
    // Policies and expected centre nodes pair by index: directed with n0, the only node without
    // incoming edges; centrality with n2; weighted centrality with n3.
    final byte[] policies = {RadialLayouter.CENTER_NODES_POLICY_DIRECTED, RadialLayouter.CENTER_NODES_POLICY_CENTRALITY,
        RadialLayouter.CENTER_NODES_POLICY_WEIGHTED_CENTRALITY};
    final int[] centers = {0, 2, 3};
    for (int i = 0; i < policies.length; i++) {
      final DefaultLayoutGraph g = new DefaultLayoutGraph();
      final Node[] n = broom(g);
      final NodeMap infos = infos(g);
      final RadialLayouter layouter = new RadialLayouter();
      layouter.setCenterNodesPolicy(policies[i]);
      layouter.doLayout(g);
      // The chosen centre node must sit exactly at the origin.
      assertEquals(0, radius(g, n[centers[i]]), 1e-6);
      assertRings(g, infos, new NodeList(n[centers[i]]), 0);
      assertNoOverlaps(g);
    }
    // two selected centres, joined by an edge, share ring 1 around an empty centre
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = broom(g);
    final NodeMap infos = infos(g);
    // Selecting n1 and n2 makes both the centre. With offset 1, BFS layer 0 lands on ring 1, n0
    // and n3 on ring 2, and the leaves on ring 3.
    g.addDataProvider(Layouter.SELECTED_NODES, new DataProviderAdapter() {
      public boolean getBool(Object node) {
        return node == n[1] || node == n[2];
      }
    });
    final RadialLayouter layouter = new RadialLayouter();
    layouter.setCenterNodesPolicy(RadialLayouter.CENTER_NODES_POLICY_SELECTED_NODES);
    layouter.doLayout(g);
    final NodeList selected = new NodeList(n[1]);
    selected.add(n[2]);
    assertRings(g, infos, selected, 1);
    assertNoOverlaps(g);
  }

  @Test
  public void layeringStrategiesAndRouting() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = new Node[6];
    final NodeMap ids = Maps.createHashedNodeMap();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
      ids.set(n[i], "n" + i);
    }
    g.addDataProvider(Layouter.NODE_ID_DPKEY, ids);
    // A path n0 to n3 with the shortcut n1 to n3, plus n0 to n4 and n5 joined to each other, mixes
    // long edges and same-ring edges.
    for (int i = 0; i < 3; i++) {
      g.createEdge(n[i], n[i + 1]);
    }
    final Edge shortcut = g.createEdge(n[1], n[3]);
    g.createEdge(n[0], n[4]);
    g.createEdge(n[0], n[5]);
    final Edge sameRing = g.createEdge(n[4], n[5]);
    final NodeMap infos = infos(g);
    final RadialLayouter layouter = new RadialLayouter();
    layouter.setCenterNodesPolicy(RadialLayouter.CENTER_NODES_POLICY_DIRECTED);
    // BFS: n3 is a neighbour of n1; the arc route of the ring-1 edge n4-n5 bends outwards
    layouter.doLayout(g);
    // BFS from n0 puts n1, n4 and n5 at distance 1 and reaches n3 through the shortcut at distance
    // 2.
    assertEquals(2, ((RadialLayouter.NodeInfo) infos.get(n[3])).getCircleIndex());
    final double ring1 = ((RadialLayouter.NodeInfo) infos.get(n[4])).getRadius();
    // The arc route of n4-n5 needs more than two points, and each point must lie outside ring 1.
    assertTrue(g.getLayout(sameRing).pointCount() > 2);
    for (int i = 0; i < g.getLayout(sameRing).pointCount(); i++) {
      final YPoint p = g.getLayout(sameRing).getPoint(i);
      assertTrue(Math.sqrt(p.x * p.x + p.y * p.y) > ring1);
    }
    assertNoOverlaps(g);
    // hierarchical: n3 goes below n2, the polyline shortcut bends on ring 2
    layouter.setLayeringStrategy(RadialLayouter.LAYERING_STRATEGY_HIERARCHICAL);
    layouter.setEdgeRoutingStrategy(RadialLayouter.EDGE_ROUTING_STRATEGY_POLYLINE);
    layouter.doLayout(g);
    for (int i = 0; i < 4; i++) {
      // Hierarchical layering places n0..n3 on circles 0..3 along the path.
      assertEquals(i, ((RadialLayouter.NodeInfo) infos.get(n[i])).getCircleIndex());
    }
    // The shortcut spans circles 1 to 3, so its single bend must lie at the radius of circle 2,
    // which is n2's radius.
    assertEquals(1, g.getLayout(shortcut).pointCount());
    final YPoint p = g.getLayout(shortcut).getPoint(0);
    assertEquals(((RadialLayouter.NodeInfo) infos.get(n[2])).getRadius(), Math.sqrt(p.x * p.x + p.y * p.y), 1e-6);
    assertNoOverlaps(g);
  }

  @Test
  public void nodeInfoSectorsNestWithinTheParent() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = broom(g);
    // Six 40 x 40 nodes attach alternately to n4 and n5 through 4 + i % 2.
    final Node[] more = new Node[6];
    for (int i = 0; i < more.length; i++) {
      more[i] = g.createNode();
      g.setSize(more[i], 40, 40);
      g.createEdge(n[4 + i % 2], more[i]);
    }
    final NodeMap infos = infos(g);
    new RadialLayouter().doLayout(g);
    assertNoOverlaps(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      final RadialLayouter.NodeInfo parent = (RadialLayouter.NodeInfo) infos.get(ec.edge().source());
      final RadialLayouter.NodeInfo child = (RadialLayouter.NodeInfo) infos.get(ec.edge().target());
      // inner is the endpoint with the smaller circle index, and the two circles must be adjacent.
      final RadialLayouter.NodeInfo inner = parent.getCircleIndex() < child.getCircleIndex() ? parent : child;
      final RadialLayouter.NodeInfo outer = inner == parent ? child : parent;
      assertEquals(inner.getCircleIndex() + 1, outer.getCircleIndex());
      assertTrue(outer.getSectorSize() > 0 && outer.getSectorSize() <= inner.getSectorSize() + 1e-6);
      // the child's sector lies within the parent's, measured from the parent's start
      final double start = ((outer.getSectorStart() - inner.getSectorStart()) % 360 + 360) % 360;
      // The child's sector must end inside the parent's unless the parent spans the full 360
      // degrees.
      assertTrue(start + outer.getSectorSize() <= inner.getSectorSize() + 1e-6 || inner.getSectorSize() >= 360 - 1e-6);
    }
  }

  @Test
  public void bendsOfLongEdgesStayBetweenTheirRingNeighbours() {
    final DefaultLayoutGraph g = new DefaultLayoutGraph();
    final Node[] n = new Node[8];
    final NodeMap ids = Maps.createHashedNodeMap();
    for (int i = 0; i < n.length; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 30);
      ids.set(n[i], new Integer(i));
    }
    g.addDataProvider(Layouter.NODE_ID_DPKEY, ids);
    // Beyond the tree edges from n0, the edges {1, 5} and {2, 6} give n5 and n6 a second
    // predecessor.
    final int[][] edges = {{0, 1}, {1, 2}, {1, 3}, {1, 4}, {3, 5}, {3, 6}, {2, 7}, {1, 5}, {2, 6}};
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(n[edges[i][0]], n[edges[i][1]]);
    }
    final RadialLayouter layouter = new RadialLayouter();
    layouter.setCenterNodesPolicy(RadialLayouter.CENTER_NODES_POLICY_DIRECTED);
    layouter.setLayeringStrategy(RadialLayouter.LAYERING_STRATEGY_HIERARCHICAL);
    layouter.setEdgeRoutingStrategy(RadialLayouter.EDGE_ROUTING_STRATEGY_POLYLINE);
    layouter.doLayout(g);
    int bends = 0;
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      // bends counts every bend checked. It must end above zero, or the node containment check
      // would have tested nothing.
      for (int i = 0; i < g.getLayout(ec.edge()).pointCount(); i++, bends++) {
        for (int k = 0; k < n.length; k++) {
          assertTrue(!g.getRectangle(n[k]).contains(g.getLayout(ec.edge()).getPoint(i)));
        }
      }
    }
    assertTrue(bends > 0);
  }
}
