/*
 * Exercises Graph2D end to end: nodes, edges, bends and labels built through their realizers,
 * painting into an image, selection with its listener events, box selection, per-layer bounding
 * boxes, moving, reversing and re-attaching edges, hit-testing order, copying with and without a
 * hierarchy, and reading a tree layout back from the realizers. Each test builds its own graph, so
 * no state is shared between them. Label positions are compared through the center helper, which
 * turns a label's oriented box into a Point2D.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.layout.tree.TreeLayouter;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

public class Graph2DTest {
  /**
   * Tolerance for the double comparisons; the Point2D.equals checks elsewhere are exact.
   */
  private static final double EPS = 1e-6;

  /**
   * Turns the center of a label's oriented box into a Point2D, so it can be compared with
   * Point2D.Double values or read through getX and getY.
   */
  private static Point2D center(OrientedRectangle r) {
    YPoint c = r.getCenter();
    return new Point2D.Double(c.x, c.y);
  }

  @Test
  public void buildsLabelledNodesAndEdgesWithBendsThatPaintThemselves() {
    Graph2D g = new Graph2D();
    // Default-size node: the 30x30 box centred on the origin spans -15..15 on both axes, which the
    // source-intersection check below relies on.
    Node a = g.createNode(0, 0);
    // Centre (200,0) with width 60 and height 20, so the left side is at 200 - 60/2 = 170.
    Node b = g.createNode(200, 0, 60, 20, "B");
    Edge e = g.createEdge(a, b);
    g.getRealizer(e).addPoint(100, 100);
    g.setLabelText(e, "e");

    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    assertEquals(170, g.getX(b), EPS);
    assertEquals(60, g.getWidth(b), EPS);
    assertEquals("B", g.getLabelText(b));
    assertEquals("e", g.getLabelText(e));
    // the node label is centred on its node
    assertEquals(200, center(g.getRealizer(b).getLabel(0).getOrientedBox()).getX(), EPS);
    assertEquals(0, center(g.getRealizer(b).getLabel(0).getOrientedBox()).getY(), EPS);
    // the path leaves the 30x30 source box where the line to the bend crosses its border
    assertEquals(new Point2D.Double(15, 15), g.getRealizer(e).getSourceIntersection());
    // the edge label sits on the middle of the first clipped segment
    assertEquals(57.5, center(g.getRealizer(e).getLabel(0).getOrientedBox()).getX(), EPS);
    // layouters see the realizers and their labels
    assertSame(g.getRealizer(a), g.getNodeLayout(a));
    // getFeature maps a label layout back to the node or edge it belongs to.
    assertSame(b, g.getFeature(g.getLabelLayout(b)[0]));
    assertSame(e, g.getFeature(g.getLabelLayout(e)[0]));

    // Fresh TYPE_INT_RGB pixels read as opaque black 0xff000000; translating by 50 puts world
    // (0,0) at pixel (50,50), so a's negative coordinates stay inside the image.
    BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D gfx = img.createGraphics();
    gfx.translate(50, 50);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      g.getRealizer(nc.node()).paint(gfx);
    }
    g.getRealizer(e).paint(gfx);
    // Pixel (60,60) is world (10,10), inside a's box and before the clipped path starts at
    // (15,15).
    assertEquals(ShapeNodeRealizer.FILL.getRGB(), img.getRGB(50 + 10, 50 + 10));
    // Pixel (100,100) is world (50,50), on the segment from (15,15) to the bend; pixel (50,150) is
    // world (0,100), away from both nodes and the path.
    assertEquals(0xff000000, img.getRGB(50 + 50, 50 + 50));
    assertEquals(0xff000000, img.getRGB(50, 50 + 100));
  }

  @Test
  public void selectsQueriesAndRemovesTheSelection() {
    Graph2D g = new Graph2D();
    // Collects each event's subject in firing order.
    final ArrayList events = new ArrayList();
    g.addGraph2DSelectionListener(new Graph2DSelectionListener() {
      public void onGraph2DSelectionEvent(Graph2DSelectionEvent ev) {
        events.add(ev.getSubject());
      }
    });
    Node a = g.createNode(0, 0, "a");
    Node b = g.createNode(100, 0);
    Node c = g.createNode(200, 0);
    Edge ab = g.createEdge(a, b);
    EdgeRealizer abr = g.getRealizer(ab);
    abr.addPoint(50, 50);
    abr.addPoint(60, 50);
    Edge bc = g.createEdge(b, c);
    g.createEdge(a, c);
    assertTrue(g.isSelectionEmpty());

    // Four setSelected calls, but the repeat on c changes nothing and is expected to fire no
    // event, hence three events with c first.
    g.setSelected(c, true);
    // Selecting a bend or a label does not select its edge or node, as the counts below check.
    g.setSelected(abr.getBend(0), true);
    g.setSelected(g.getRealizer(a).getLabel(0), true);
    g.setSelected(c, true);
    assertEquals(3, events.size());
    assertSame(c, events.get(0));
    assertFalse(g.isSelectionEmpty());
    assertFalse(g.isSelectionSingleton());
    assertEquals(1, g.selectedNodes().size());
    assertEquals(1, g.selectedBends().size());
    assertEquals(1, g.selectedLabels().size());
    assertEquals(0, g.selectedEdges().size());

    // removeSelection deletes c with both its edges (bc is selected, ac hangs on c), the bend at
    // (50,50) and a's label; ab survives with the bend at (60,50), leaving 2 nodes and 1 edge.
    g.setSelected(bc, true);
    g.removeSelection();
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    // A removed node is detached, so its graph is null.
    assertNull(c.getGraph());
    assertEquals(1, abr.bendCount());
    assertEquals(60, abr.getBend(0).getX(), EPS);
    assertEquals(0, g.getRealizer(a).labelCount());
    assertTrue(g.isSelectionEmpty());

    // The remaining a, b and the one bend of ab give 3 selected items.
    g.selectAllNodesAndBends(true);
    assertEquals(3, g.selectedNodes().size() + g.selectedBends().size());
    g.unselectAll();
    assertTrue(g.isSelectionEmpty());
  }

  @Test
  public void boxSelectionTakesWholeNodesBendsAndSelfLoopBends() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(0, 0);
    Node b = g.createNode(100, 0);
    // Centre (40,0) gives the box 25..55 in x, which sticks out past the selection box's right
    // side at 40, so it is not taken.
    Node half = g.createNode(40, 0);
    Edge ab = g.createEdge(a, b);
    g.getRealizer(ab).addPoint(10, 30);
    g.getRealizer(ab).addPoint(90, 30);
    Edge loop = g.createEdge(a, a);
    g.getRealizer(loop).addPoint(50, -40);

    // The box spans -20..40 on both axes: a's box -15..15 and the bend (10,30) lie inside, while b
    // and the bend (90,30) lie outside.
    g.selectBoxContent(new Rectangle(-20, -20, 60, 60));
    assertTrue(g.isSelected(a));
    assertFalse(g.isSelected(b));
    assertFalse(g.isSelected(half));
    assertTrue(g.isSelected(g.getRealizer(ab).getBend(0)));
    assertFalse(g.isSelected(g.getRealizer(ab).getBend(1)));
    // The loop's bend at (50,-40) lies outside the box yet is expected selected, as it belongs to
    // a self-loop on the enclosed node a.
    assertTrue(g.isSelected(g.getRealizer(loop).getBend(0)));
    assertFalse(g.isSelectionSingleton());
  }

  @Test
  public void boundingBoxesOfGraphAndLayers() {
    Graph2D g = new Graph2D();
    // Centre (115,115) with the default 30x30 size gives the box (100,100,30,30).
    Node a = g.createNode(115, 115);
    // the empty start rectangle (0,0,-1,-1) must not pull the box to the origin
    assertEquals(new Rectangle(100, 100, 30, 30), g.getBoundingBox());

    Node b = g.createNode(315, 315);
    g.getRealizer(b).setLayer((byte) 1);
    Edge e = g.createEdge(a, b);
    // Overall x runs 100..400 (from a to the bend) and y runs 100..330 (from a to b's bottom),
    // giving width 300 and height 230.
    g.getRealizer(e).addPoint(400, 100);
    assertEquals(new Rectangle(100, 100, 300, 230), g.getBoundingBox());
    assertEquals(new Rectangle(300, 300, 30, 30), g.getBoundingBox((byte) 1));
    // Layer 0 holds a and the edge, whose path enters b at its top border y=300, so the height is
    // 200 rather than 230.
    assertEquals(new Rectangle(100, 100, 300, 200), g.getBoundingBox((byte) 0));

    // Moving every element to layer 2 makes that layer's box the whole graph's box and leaves
    // layer 0 empty.
    g.setLayerAll((byte) 2);
    assertEquals(g.getBoundingBox(), g.getBoundingBox((byte) 2));
    assertTrue(g.getBoundingBox((byte) 0).isEmpty());
  }

  @Test
  public void movesNodesBendsAndTheWholeGraph() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(0, 0);
    Node b = g.createNode(100, 0);
    Edge e = g.createEdge(a, b);
    EdgeRealizer er = g.getRealizer(e);
    er.addPoint(50, 50);
    // Source port offset (5,0) from a's centre; it moves with a, as getSourcePointAbs shows.
    er.setSourcePoint(new YPoint(5, 0));
    g.setSelected(a, true);
    g.setSelected(er.getBend(0), true);

    NodeCursor sel = g.selectedNodes();
    // The same cursor is passed twice and both moves apply, so a's centre goes from (0,0) to
    // (20,10); the bend then moves from x=50 to 0, and the absolute source point is centre plus
    // offset, (25,10).
    g.moveNodes(sel, 10, 5);
    g.moveNodes(sel, 10, 5);
    g.moveBends(g.selectedBends(), -50, 0);
    assertEquals(20, g.getCenterX(a), EPS);
    assertEquals(10, g.getCenterY(a), EPS);
    assertEquals(100, g.getCenterX(b), EPS);
    assertEquals(0, er.getBend(0).getX(), EPS);
    assertEquals(new YPoint(25, 10), g.getSourcePointAbs(e));

    // setLocation shifts the whole graph so its bounding box starts at (0,0); the leftmost element
    // is already the bend at x=0, so x is unchanged and a keeps x = 20 - 15 = 5, while in y b's
    // top at -15 is shifted by +15.
    Rectangle r = g.setLocation(0, 0);
    assertEquals(0, r.x);
    assertEquals(new Rectangle(0, 0, r.width, r.height), g.getBoundingBox());
    assertEquals(5, g.getX(a), EPS);
  }

  @Test
  public void reversesAndChangesEdgesWithTheirBends() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(0, 0);
    Node b = g.createNode(200, 0);
    Node c = g.createNode(100, 200);
    Edge e = g.createEdge(a, b);
    EdgeRealizer er = g.getRealizer(e);
    er.addPoint(50, 50);
    er.addPoint(150, 50);
    Bend first = er.getBend(0);
    // Source port offset, expected to become the target port after a full reverse.
    er.setSourcePoint(new YPoint(0, 5));
    er.setTargetArrow(Arrow.STANDARD);
    er.setLabelText("label");
    er.getLabel(0).setModelParameter(new SmartEdgeLabelModel.ModelParameter(1, 0.25, 5, false, (byte) 1, 0));
    Point2D labelCenter = center(er.getLabel(0).getOrientedBox());
    // a label off the segment ends (before the start of the path) keeps its place too
    EdgeLabel off = er.createEdgeLabel();
    er.addLabel(off);
    off.setModelParameter(new SmartEdgeLabelModel.ModelParameter(0, -0.5, 20, true, (byte) 2, 0));
    Point2D offCenter = center(off.getOrientedBox());

    // REVERSE_ALL swaps the end nodes and also reverses the bend order, swaps the port offsets and
    // the arrows, while both labels keep their absolute place.
    g.reverseEdge(e, Graph2D.REVERSE_ALL);
    assertSame(b, e.source());
    assertSame(a, e.target());
    assertSame(first, er.getBend(1));
    assertEquals(150, er.getBend(0).getX(), EPS);
    assertEquals(new YPoint(0, 5), er.getTargetPoint());
    assertSame(Arrow.STANDARD, er.getSourceArrow());
    assertSame(Arrow.NONE, er.getTargetArrow());
    Point2D after = center(er.getLabel(0).getOrientedBox());
    assertEquals(labelCenter.getX(), after.getX(), EPS);
    assertEquals(labelCenter.getY(), after.getY(), EPS);
    assertEquals(offCenter.getX(), center(off.getOrientedBox()).getX(), EPS);
    assertEquals(offCenter.getY(), center(off.getOrientedBox()).getY(), EPS);
    // The off-segment label is dropped so later label checks see only the first label.
    er.removeLabel(off);

    // REVERSE_NONE swaps only the end nodes; bends and arrows stay as they are.
    g.reverseEdge(e, Graph2D.REVERSE_NONE);
    assertSame(a, e.source());
    assertEquals(150, er.getBend(0).getX(), EPS);
    assertSame(Arrow.STANDARD, er.getSourceArrow());

    // Resetting to the model's default parameter ties the label to the path again, so its position
    // can be checked against the new path below.
    er.getLabel(0).setModelParameter(er.getLabel(0).getLabelModel().getDefaultParameter());
    // changeEdge re-attaches the edge from c to b and keeps its bends.
    g.changeEdge(e, c, b);
    assertSame(c, e.source());
    assertEquals(1, c.outDegree());
    // the label follows the new path: the middle of the first segment, (105,185) to the bend (150,50)
    assertEquals(new Point2D.Double(127.5, 117.5), center(er.getLabel(0).getOrientedBox()));
  }

  @Test
  public void labelFollowsTheEdgeReversedWithoutItsPath() {
    Graph2D g = new Graph2D();
    Edge e = g.createEdge(g.createNode(0, 0), g.createNode(200, 0));
    g.getRealizer(e).addPoint(100, 100);
    g.setLabelText(e, "e");
    // (15 + 100) / 2 = 57.5, the midpoint of the segment from a's border to the bend.
    assertEquals(57.5, center(g.getRealizer(e).getLabel(0).getOrientedBox()).getX(), EPS);
    // Only the ends swap; with the bend unchanged, the midpoint of (185,15) and (100,100) is
    // (142.5,57.5).
    g.reverseEdge(e, Graph2D.REVERSE_NONE);
    // the first segment now runs from the old target (185,15) to the bend
    assertEquals(new Point2D.Double(142.5, 57.5), center(g.getRealizer(e).getLabel(0).getOrientedBox()));
  }

  @Test
  public void hitTestsNodesEdgesAndLabels() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(0, 0);
    Node b = g.createNode(200, 0);
    // c sits on the straight path of e (y=0), with the box 135..165 by -15..15.
    Node c = g.createNode(150, 0, "c");
    Edge e = g.createEdge(a, b);
    g.setLabelText(e, "edge");
    Edge f = g.createEdge(a, b);
    g.getRealizer(f).addPoint(100, 100);

    assertSame(a, g.getHitInfo(0, 0).getHitNode());
    // (40,1) is one unit off e's straight path and outside every node.
    assertSame(e, g.getHitInfo(40, 1).getHitEdge());
    assertFalse(g.getHitInfo(40, 1).hasHitNodes());
    // e's path runs from (15,0) to (185,0), so its label is centred at (100,0); a hit on the label
    // is reported instead of the edge.
    assertSame(g.getRealizer(e).getLabel(0), g.getHitInfo(100, 0).getHitEdgeLabel());
    assertNull(g.getHitInfo(100, 0).getHitEdge());
    // (50,51) is one unit off f's first segment from (15,15) to the bend.
    assertSame(f, g.getHitInfo(50, 51).getHitEdge());
    // nodes are tested before the edge below them, labels before their node
    assertSame(c, g.getHitInfo(140, 12).getHitNode());
    assertSame(g.getRealizer(c).getLabel(0), g.getHitInfo(150, 0).getHitNodeLabel());
    HitInfo none = g.getHitInfo(500, 500);
    assertFalse(none.hasHitNodes() || none.hasHitEdges());
    assertNull(none.getHitNodeLabel());
    // a group node made after its child is painted beneath it and hit after it
    Node group = new HierarchyManager(g).createGroupNode(g);
    // 100x100 centred on the origin covers -50..50, so it contains a, while (-40,-40) hits only
    // the group.
    g.getRealizer(group).setSize(100, 100);
    g.getRealizer(group).setCenter(0, 0);
    assertSame(a, g.getHitInfo(0, 0).getHitNode());
    assertSame(group, g.getHitInfo(-40, -40).getHitNode());
  }

  @Test
  public void copiesGraphsSubgraphsAndHierarchy() {
    Graph2D g = new Graph2D();
    Node a = g.createNode(0, 0, "a");
    Node b = g.createNode(100, 0);
    Node c = g.createNode(200, 0);
    g.getRealizer(g.createEdge(a, b)).addPoint(50, 50);
    g.createEdge(b, c);
    g.createEdge(c, a);

    // createCopy yields new realizers, so moving a copied node leaves the original where it was.
    Graph2D copy = (Graph2D) g.createCopy();
    assertEquals(3, copy.nodeCount());
    assertEquals(3, copy.edgeCount());
    // The copy keeps node order, so its first node is the copy of a.
    Node ca = copy.firstNode();
    assertNotSame(g.getRealizer(a), copy.getRealizer(ca));
    assertEquals("a", copy.getLabelText(ca));
    assertEquals(1, copy.getRealizer(ca.firstOutEdge()).bendCount());
    copy.setCenter(ca, 500, 500);
    assertEquals(0, g.getCenterX(a), EPS);
    assertNotSame(g.getDefaultNodeRealizer(), copy.getDefaultNodeRealizer());

    NodeList part = new NodeList();
    part.add(b);
    part.add(c);
    // Only edges with both ends among the given nodes come along: b->c, not a->b or c->a.
    Graph2D sub = new Graph2D(g, part.nodes());
    assertEquals(2, sub.nodeCount());
    assertEquals(1, sub.edgeCount());
    assertEquals(100, sub.getCenterX(sub.firstEdge().source()), EPS);

    HierarchyManager hm = new HierarchyManager(g);
    assertSame(hm, HierarchyManager.getInstance(g));
    // Group and folder are created after a, b and c, so they are the fourth and fifth nodes in the
    // copy order used below.
    Node group = hm.createGroupNode(g);
    Node folder = hm.createFolderNode(g);
    hm.setParentNode(a, group);
    Graph2D target = new Graph2D();
    // Copying through g's own copy factory also rebuilds the hierarchy in the target.
    NodeList copies = new GraphCopier(g.getGraphCopyFactory()).copy(g, target);
    HierarchyManager thm = target.getHierarchyManager();
    assertNotNull(thm);
    Node[] n = copies.toNodeArray();
    assertTrue(thm.isGroupNode(n[3]));
    assertTrue(thm.isFolderNode(n[4]));
    assertNotNull(thm.getInnerGraph(n[4]));
    assertSame(n[3], thm.getParentNode(n[0]));
    assertNull(thm.getParentNode(n[1]));
    assertEquals(1, thm.getChildren(n[3]).size());
    // The top level holds the copies of b, c, the group and the folder; a sits inside the group.
    assertEquals(4, thm.getChildren(null).size());
    assertTrue(hm.isFolderNode(folder));
  }

  @Test
  public void layouterResultIsReadFromTheRealizers() {
    Graph2D g = new Graph2D();
    // All three start on the origin, so the asserts hold only once the layouter has moved them.
    Node root = g.createNode(0, 0);
    Node a = g.createNode(0, 0);
    Node b = g.createNode(0, 0);
    g.createEdge(root, a);
    g.createEdge(root, b);
    // The layouter writes into the realizers, which are the node layouts, so the results are read
    // straight from them below.
    new TreeLayouter().doLayout(g);

    NodeRealizer r = g.getRealizer(root), ra = g.getRealizer(a), rb = g.getRealizer(b);
    assertTrue(ra.getY() > r.getY() + r.getHeight());
    assertEquals(ra.getCenterY(), rb.getCenterY(), EPS);
    assertTrue(Math.abs(ra.getCenterX() - rb.getCenterX()) > ra.getWidth());
    assertEquals((ra.getCenterX() + rb.getCenterX()) / 2, r.getCenterX(), EPS);
  }
}
