package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;
import y.view.hierarchy.HierarchyManager;

/**
 * Each creator builds its view graph from focus elements of a model graph; the view graph is shown
 * in a Graph2DView in a window, which the creator fits after each rebuild.
 */
public class LocalViewCreatorTest {
  JFrame frame;
  Graph2DView view;

  @After
  public void tearDown() throws Exception {
    if (frame != null) {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          frame.dispose();
        }
      });
    }
  }

  void show(final Graph2D viewGraph) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame = new JFrame();
        view = new Graph2DView(viewGraph);
        view.getCanvasComponent().setPreferredSize(new Dimension(300, 200));
        frame.getContentPane().add(view);
        frame.pack();
        frame.setVisible(true);
      }
    });
  }

  static void update(final LocalViewCreator c) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        c.updateViewGraph();
      }
    });
  }

  /** The model elements the view graph shows, checked to map back and forth. */
  static Set modelNodes(LocalViewCreator c) {
    Set s = new HashSet();
    for (NodeCursor nc = c.getViewGraph().nodes(); nc.ok(); nc.next()) {
      Node m = c.getModelNode(nc.node());
      assertSame(nc.node(), c.getViewNode(m));
      s.add(m);
    }
    return s;
  }

  static Set modelEdges(LocalViewCreator c) {
    Set s = new HashSet();
    for (EdgeCursor ec = c.getViewGraph().edges(); ec.ok(); ec.next()) {
      Edge m = c.getModelEdge(ec.edge());
      assertSame(ec.edge(), c.getViewEdge(m));
      assertSame(c.getModelNode(ec.edge().source()), m.source());
      s.add(m);
    }
    return s;
  }

  static Set set(Object[] a) {
    Set s = new HashSet();
    for (int i = 0; i < a.length; i++) {
      s.add(a[i]);
    }
    return s;
  }

  static void assertNoOverlaps(Graph2D g) {
    Node[] n = g.getNodeArray();
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        NodeRealizer a = g.getRealizer(n[i]), b = g.getRealizer(n[j]);
        assertFalse(a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
            && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight());
      }
    }
  }

  void assertFitted() {
    Rectangle r = view.getGraph2D().getBoundingBox();
    Dimension d = view.getCanvasComponent().getSize();
    assertTrue(view.toViewCoordX(r.x) >= 0 && view.toViewCoordX(r.getMaxX()) <= d.width);
    assertTrue(view.toViewCoordY(r.y) >= 0 && view.toViewCoordY(r.getMaxY()) <= d.height);
  }

  @Test
  public void neighborhoodOfFocusNodeIsMappedAndLaidOutHierarchically() throws Exception {
    Graph2D model = new Graph2D();
    Node a = model.createNode(), b = model.createNode(), c = model.createNode(), d = model.createNode();
    Node e = model.createNode();
    model.createNode();
    Edge ab = model.createEdge(a, b), bc = model.createEdge(b, c), eb = model.createEdge(e, b);
    model.createEdge(c, d);
    Edge ac = model.createEdge(a, c);
    LocalViewCreator.Neighborhood n = new LocalViewCreator.Neighborhood(model);
    show(n.getViewGraph());
    n.addFocusNode(b);
    update(n);
    assertEquals(set(new Object[] {a, b, c, e}), modelNodes(n));
    // shortest paths: only edges between consecutive layers, so not a->c
    assertEquals(set(new Object[] {ab, bc, eb}), modelEdges(n));
    assertNull(n.getViewNode(d));
    assertNoOverlaps(n.getViewGraph());
    Graph2D vg = n.getViewGraph();
    assertTrue(vg.getCenterY(n.getViewNode(a)) < vg.getCenterY(n.getViewNode(b)));
    assertTrue(vg.getCenterY(n.getViewNode(b)) < vg.getCenterY(n.getViewNode(c)));
    assertFitted();

    n.setEdgePolicy(LocalViewCreator.Neighborhood.EDGE_POLICY_INDUCED_SUBGRAPH);
    n.setNeighborhoodType(LocalViewCreator.Neighborhood.NEIGHBORHOOD_TYPE_SUCCESSORS);
    n.setMaximumGraphDistance(2);
    update(n);
    assertEquals(set(new Object[] {b, c, d}), modelNodes(n));
    assertEquals(2, vg.edgeCount());
    n.setNeighborhoodType(LocalViewCreator.Neighborhood.NEIGHBORHOOD_TYPE_PREDECESSORS);
    n.setMaximumGraphDistance(1);
    update(n);
    assertEquals(set(new Object[] {a, b, e}), modelNodes(n));
    assertTrue(modelEdges(n).contains(ab) && !modelEdges(n).contains(ac));
  }

  @Test
  public void sourceAndTargetAndEdgeGroupBuildFromFocusEdges() throws Exception {
    Graph2D model = new Graph2D();
    Node s = model.createNode(), t1 = model.createNode(), t2 = model.createNode(), u = model.createNode();
    Edge st1 = model.createEdge(s, t1), st2 = model.createEdge(s, t2), ut1 = model.createEdge(u, t1);
    Edge st1b = model.createEdge(s, t1);
    LocalViewCreator.SourceAndTarget st = new LocalViewCreator.SourceAndTarget(model);
    show(st.getViewGraph());
    st.addFocusEdge(st2);
    update(st);
    assertEquals(set(new Object[] {s, t2}), modelNodes(st));
    assertEquals(set(new Object[] {st2}), modelEdges(st));
    assertNoOverlaps(st.getViewGraph());
    assertFitted();

    LocalViewCreator.EdgeGroup g = new LocalViewCreator.EdgeGroup(model);
    g.addFocusEdge(st1);
    g.setGroupByPolicy(LocalViewCreator.EdgeGroup.GROUP_BY_SOURCE);
    update(g);
    assertEquals(set(new Object[] {st1, st2, st1b}), modelEdges(g));
    g.setGroupByPolicy(LocalViewCreator.EdgeGroup.GROUP_BY_SOURCE_OR_TARGET);
    update(g);
    assertEquals(set(new Object[] {s, t1, t2, u}), modelNodes(g));
    assertEquals(4, g.getViewGraph().edgeCount());
    g.setGroupByPolicy(LocalViewCreator.EdgeGroup.GROUP_BY_SOURCE_AND_TARGET);
    update(g);
    assertEquals(set(new Object[] {st1, st1b}), modelEdges(g));
    assertNoOverlaps(g.getViewGraph());

    // grouping by the source group ids of the model
    model.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, new DataProviderAdapter() {
      public Object get(Object o) {
        return o == ut1 || o == st2 ? "x" : null;
      }
    });
    g.setGroupByIdEnabled(true);
    g.setGroupByPolicy(LocalViewCreator.EdgeGroup.GROUP_BY_SOURCE);
    g.clearFocusEdges();
    g.addFocusEdge(ut1);
    update(g);
    assertEquals(set(new Object[] {ut1, st2}), modelEdges(g));
  }

  @Test
  public void folderContentsCopiesInnerGraphsAsComponentsOptionallyInGroupNodes() throws Exception {
    Graph2D model = new Graph2D();
    HierarchyManager hm = new HierarchyManager(model);
    Node f1 = hm.createFolderNode(model), f2 = hm.createFolderNode(model);
    model.setLabelText(f1, "F");
    Graph2D inner = hm.getInnerGraph(f1);
    Node x = inner.createNode(0, 0), y = inner.createNode(100, 0), z = inner.createNode(0, 80);
    Edge xy = inner.createEdge(x, y);
    Node w = hm.getInnerGraph(f2).createNode(20, 20);
    LocalViewCreator.FolderContents f = new LocalViewCreator.FolderContents(model);
    show(f.getViewGraph());
    f.addFocusNode(f1);
    update(f);
    assertEquals(set(new Object[] {x, y, z}), modelNodes(f));
    assertEquals(set(new Object[] {xy}), modelEdges(f));
    Graph2D vg = f.getViewGraph();
    // a component keeps its inner arrangement
    assertEquals(100, vg.getCenterX(f.getViewNode(y)) - vg.getCenterX(f.getViewNode(x)), 1e-9);
    assertEquals(80, vg.getCenterY(f.getViewNode(z)) - vg.getCenterY(f.getViewNode(x)), 1e-9);
    assertFitted();

    f.addFocusNode(f2);
    f.setFolderPolicy(LocalViewCreator.FolderContents.FOLDER_POLICY_NEVER);
    update(f);
    assertEquals(set(new Object[] {x, y, z, w}), modelNodes(f));
    assertNoOverlaps(vg);
    NodeRealizer wr = vg.getRealizer(f.getViewNode(w));
    Rectangle2D first = new Rectangle2D.Double(0, 0, -1, -1);
    for (NodeCursor nc = vg.nodes(); nc.ok(); nc.next()) {
      if (nc.node() != f.getViewNode(w)) {
        vg.getRealizer(nc.node()).calcUnionRect(first);
      }
    }
    assertFalse(first.intersects(wr.getX(), wr.getY(), wr.getWidth(), wr.getHeight()));

    f.setFolderPolicy(LocalViewCreator.FolderContents.FOLDER_POLICY_ALWAYS);
    update(f);
    HierarchyManager vhm = vg.getHierarchyManager();
    Node group = f.getViewNode(f1);
    assertSame(f1, f.getModelNode(group));
    assertTrue(vhm.isGroupNode(group));
    assertEquals("F", vg.getLabelText(group));
    assertSame(group, vhm.getParentNode(f.getViewNode(z)));
    assertSame(f.getViewNode(f2), vhm.getParentNode(f.getViewNode(w)));
    assertEquals(6, vg.nodeCount());
  }

  @Test
  public void groupCreatorsFollowTheModelHierarchy() throws Exception {
    Graph2D model = new Graph2D();
    HierarchyManager hm = new HierarchyManager(model);
    Node g1 = hm.createGroupNode(model), g2 = hm.createGroupNode(model);
    Node n = model.createNode(10, 10), m = model.createNode(60, 10), k = model.createNode(110, 10);
    Node o = model.createNode(200, 10);
    hm.setParentNode(g2, g1);
    hm.setParentNode(n, g2);
    hm.setParentNode(m, g2);
    hm.setParentNode(k, g1);
    Edge nm = model.createEdge(n, m), mk = model.createEdge(m, k);
    model.createEdge(k, o);

    LocalViewCreator.AncestorGroups ag = new LocalViewCreator.AncestorGroups(model);
    show(ag.getViewGraph());
    ag.addFocusNode(n);
    update(ag);
    assertEquals(set(new Object[] {n, g2, g1}), modelNodes(ag));
    HierarchyManager vhm = ag.getViewGraph().getHierarchyManager();
    assertSame(ag.getViewNode(g2), vhm.getParentNode(ag.getViewNode(n)));
    assertSame(ag.getViewNode(g1), vhm.getParentNode(ag.getViewNode(g2)));
    ag.setIncludeFocusNodes(false);
    update(ag);
    assertEquals(set(new Object[] {g2, g1}), modelNodes(ag));

    // siblings keep their model positions: this creator has no layouter
    LocalViewCreator.CommonParentGroup cp = new LocalViewCreator.CommonParentGroup(model);
    cp.addFocusNode(n);
    update(cp);
    assertEquals(set(new Object[] {n, m}), modelNodes(cp));
    assertEquals(set(new Object[] {nm}), modelEdges(cp));
    assertEquals(60, cp.getViewGraph().getCenterX(cp.getViewNode(m)), 0);
    cp.setIncludeDescendants(true);
    cp.clearFocusNodes();
    cp.addFocusNode(g2);
    update(cp);
    assertEquals(set(new Object[] {g2, k, n, m}), modelNodes(cp));
    assertEquals(set(new Object[] {nm, mk}), modelEdges(cp));

    // hierarchy aware neighbourhood: the neighbours come with their ancestors, nested as in the model
    LocalViewCreator.Neighborhood nb = new LocalViewCreator.Neighborhood(model);
    nb.setHierarchyAware(true);
    nb.addFocusNode(m);
    nb.setNeighborhoodType(LocalViewCreator.Neighborhood.NEIGHBORHOOD_TYPE_SUCCESSORS);
    update(nb);
    assertEquals(set(new Object[] {m, k, g2, g1}), modelNodes(nb));
    vhm = nb.getViewGraph().getHierarchyManager();
    assertSame(nb.getViewNode(g2), vhm.getParentNode(nb.getViewNode(m)));
    assertSame(nb.getViewNode(g1), vhm.getParentNode(nb.getViewNode(k)));
  }

  static void waitFor(LocalViewCreator c, Object modelNode) throws Exception {
    for (int i = 0; i < 100 && c.getViewNode((Node) modelNode) == null; i++) {
      Thread.sleep(20);
    }
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
  }

  @Test
  public void selectionTriggerRebuildsFromTheModelSelection() throws Exception {
    final Graph2D model = new Graph2D();
    final Node a = model.createNode(), b = model.createNode(), c = model.createNode();
    final Edge ab = model.createEdge(a, b);
    model.createEdge(b, c);
    LocalViewCreator.Neighborhood n = new LocalViewCreator.Neighborhood(model);
    n.setTriggerDelay(10);
    n.setMaximumGraphDistance(0);
    show(n.getViewGraph());
    n.addSelectionTrigger();
    model.setSelected(a, true);
    waitFor(n, a);
    assertEquals(set(new Object[] {a}), modelNodes(n));
    model.setSelected(c, true);
    waitFor(n, c);
    assertEquals(set(new Object[] {a, c}), modelNodes(n));
    n.removeSelectionTrigger();
    model.setSelected(b, true);
    Thread.sleep(100);
    waitFor(n, a);
    assertNull(n.getViewNode(b));

    LocalViewCreator.SourceAndTarget st = new LocalViewCreator.SourceAndTarget(model);
    st.setTriggerDelay(10);
    st.setSingleFocus(true);
    st.addSelectionTrigger();
    model.unselectAll();
    model.setSelected(ab, true);
    waitFor(st, b);
    assertEquals(set(new Object[] {ab}), modelEdges(st));
    assertTrue(st.isFocusEdge(ab));
  }
}
