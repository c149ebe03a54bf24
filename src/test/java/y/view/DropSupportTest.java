/*
 * Drives an editable graph view in a real window with a java.awt.Robot, checking painting, edge
 * creation and node moves through the edit mode, and drops of node and edge realizers through
 * DropSupport. show builds the window on the event thread, with a label beside the view as drag
 * source whose gesture listener drags whatever the dragged field holds; drop sets that field
 * before pressing on the label. Assertions read node geometry, pixel colours and the edit mode's
 * current child after each mouse step has waited for the event queue.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * A Graph2DView with an EditMode and a DropSupport in a window; a Robot drags with the real mouse,
 * realizers are dragged from a label next to the view (real drag and drop).
 */
public class DropSupportTest {
  /**
   * The colour the pixel checks expect inside painted nodes.
   */
  static final Color FILL = new Color(255, 204, 0);

  Graph2D graph;
  Graph2DView view;
  EditMode editMode;
  DropSupport support;
  JFrame frame;
  JLabel source;
  /**
   * The realizer the next drag from the label carries; it must be a NodeRealizer or an
   * EdgeRealizer, since the gesture listener casts anything else to EdgeRealizer.
   */
  Object dragged;
  Robot robot;

  @Before
  public void setUp() throws Exception {
    graph = new Graph2D();
    robot = new Robot();
    robot.setAutoDelay(15);
  }

  @After
  public void tearDown() throws Exception {
    // frame is only set by show, so every test calls show before it ends.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame.dispose();
      }
    });
  }

  void show() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame = new JFrame();
        view = new Graph2DView(graph);
        editMode = new EditMode();
        view.addViewMode(editMode);
        support = new DropSupport(view);
        source = new JLabel("drag");
        source.setPreferredSize(new Dimension(80, 80));
        frame.getContentPane().add(source, BorderLayout.WEST);
        frame.getContentPane().add(view, BorderLayout.CENTER);
        frame.pack();
        frame.setLocation(0, 0);
        frame.setVisible(true);
        // The recogniser fires on a press and drag over the label; the listener reads dragged at
        // that moment, so the field must be set before the press.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(source,
            DnDConstants.ACTION_COPY, new DragGestureListener() {
          public void dragGestureRecognized(DragGestureEvent dge) {
            if (dragged instanceof NodeRealizer) {
              support.startDrag(dge.getDragSource(), (NodeRealizer) dragged, dge, DragSource.DefaultCopyDrop);
            } else {
              support.startDrag(dge.getDragSource(), (EdgeRealizer) dragged, dge, DragSource.DefaultCopyDrop);
            }
          }
        });
      }
    });
    // Blocks until the window is shown and its events are handled, so screen positions and pixels
    // are valid for the test.
    robot.waitForIdle();
  }

  Point screen(double x, double y) {
    // World point to screen: the canvas's screen origin plus the view coordinates, which include
    // zoom and scroll.
    Point p = view.getCanvasComponent().getLocationOnScreen();
    return new Point(p.x + view.toViewCoordX(x), p.y + view.toViewCoordY(y));
  }

  /** Presses at from and moves in steps to the world point, button held. */
  void pressAndMove(Point from, double x, double y) {
    Point to = screen(x, y);
    robot.mouseMove(from.x, from.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // Twenty steps, each a twentieth of the way in integer arithmetic, so the drag is seen as a
    // series of moves; the last step lands exactly on the target.
    for (int i = 1; i <= 20; i++) {
      robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
    }
    robot.delay(200);
    robot.waitForIdle();
  }

  void release() {
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    // Waits so the drop or mode change triggered by the release is handled before the caller
    // asserts.
    robot.delay(300);
    robot.waitForIdle();
  }

  /** Drags the realizer from the label and drops it at the world point. */
  void drop(Object realizer, double x, double y) {
    dragged = realizer;
    Point s = source.getLocationOnScreen();
    // Presses at the centre of the 80 by 80 label, where the drag gesture starts.
    pressAndMove(new Point(s.x + 40, s.y + 40), x, y);
    release();
  }

  void click(double x, double y) {
    Point p = screen(x, y);
    robot.mouseMove(p.x, p.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    release();
  }

  Color pixel(double x, double y) {
    Point p = screen(x, y);
    return robot.getPixelColor(p.x, p.y);
  }

  static ShapeNodeRealizer box(double w, double h) {
    ShapeNodeRealizer r = new ShapeNodeRealizer();
    r.setSize(w, h);
    return r;
  }

  Node lastNode() {
    return graph.lastNode();
  }

  @Test
  public void viewPaintsFitsAndRepaintsItsGraphAndEditModeDragsEdgeFromNodeToNode() throws Exception {
    Node a = graph.createNode(100, 100, 40, 30, "a");
    Node b = graph.createNode(300, 160, 40, 30, "b");
    show();
    // Nodes are placed by centre: a spans x 80 to 120 and y 85 to 115, so (85, 90) lies inside it.
    assertEquals(FILL, pixel(85, 90));
    assertEquals(Color.white, pixel(200, 250));
    // updateViews repaints the registered view
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        graph.createNode(200, 250, 40, 30, "c");
        graph.updateViews();
      }
    });
    robot.waitForIdle();
    assertEquals(FILL, pixel(185, 240));

    // From inside a to inside b, which spans x 280 to 320 and y 145 to 175; the edit mode turns
    // this drag from an unselected node into a new edge.
    pressAndMove(screen(110, 95), 310, 165);
    release();
    assertEquals(1, graph.edgeCount());
    Edge e = graph.firstEdge();
    assertSame(a, e.source());
    assertSame(b, e.target());
    assertNull(editMode.getChild());

    // fitContent zooms and scrolls the whole graph into the canvas
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        graph.createNode(1500, 1200, 200, 150, "far");
        view.fitContent();
      }
    });
    robot.waitForIdle();
    Rectangle box = graph.getBoundingBox();
    Dimension size = view.getCanvasComponent().getSize();
    assertTrue(view.getZoom() < 1);
    assertTrue(view.toViewCoordX(box.x) >= 0 && view.toViewCoordX(box.getMaxX()) <= size.width);
    assertTrue(view.toViewCoordY(box.y) >= 0 && view.toViewCoordY(box.getMaxY()) <= size.height);
    // A round trip through view coordinates is accurate to one view pixel, which is 1 / zoom in
    // world units.
    assertEquals(1500, view.toWorldCoordX(view.toViewCoordX(1500)), 1 / view.getZoom());
    // (1450, 1150) lies inside the far node, which spans x 1400 to 1600 and y 1125 to 1275.
    assertEquals(FILL, pixel(1450, 1150));
  }

  @Test
  public void createEdgeModeKeepsCreatingAfterReleaseOnSourceAndCancelsOnEmptyClick() throws Exception {
    graph.createNode(100, 100, 40, 30, "a");
    Node b = graph.createNode(300, 100, 40, 30, "b");
    show();
    pressAndMove(screen(110, 95), 400, 300);
    // Releasing back on a, the source, leaves edge creation running instead of finishing or
    // cancelling it.
    pressAndMoveBack(110, 95);
    assertSame(editMode.createEdgeMode, editMode.getChild());
    click(250, 300);
    assertNull(editMode.getChild());
    assertEquals(0, graph.edgeCount());
    // a selected node is moved by a drag instead
    graph.setSelected(b, true);
    pressAndMove(screen(300, 100), 300, 200);
    release();
    assertEquals(0, graph.edgeCount());
    assertEquals(200, graph.getCenterY(b), 1);
  }

  void pressAndMoveBack(double x, double y) {
    Point p = screen(x, y);
    robot.mouseMove(p.x, p.y);
    release();
  }

  @Test
  public void nodeDropWithPreviewAndSnappingLandsOnSnappedPoint() throws Exception {
    graph.createNode(120, 115, 40, 30, "a");
    show();
    support.setSnappingEnabled(true);
    assertTrue(support.isPreviewEnabled());
    dragged = box(40, 40);
    Point s = source.getLocationOnScreen();
    // The button is still held, so the preview can be checked before the drop.
    pressAndMove(new Point(s.x + 40, s.y + 40), 126, 300);
    // the preview of the dragged node follows the mouse, the snap line runs from node a to it
    assertEquals(FILL, pixel(110, 285));
    // Snapping moves the preview's centre from x 126 to a's centre line at x 120, and the red snap
    // line between a's bottom at 115 and the preview's top at 280 passes (120, 200).
    assertEquals(Color.red, pixel(120, 200));
    release();
    assertEquals(2, graph.nodeCount());
    // snapped onto the centre line of node a
    assertEquals(120, graph.getCenterX(lastNode()), 1e-9);
    assertEquals(300, graph.getCenterY(lastNode()), 1e-9);
    assertEquals(40, graph.getWidth(lastNode()), 1e-9);
    assertTrue(view.drawables.isEmpty());
    assertFalse(dragged == graph.getRealizer(lastNode()));
  }

  @Test
  public void nodeDropOntoEdgeSplitsTheEdgeThroughTheNewNode() throws Exception {
    Node a = graph.createNode(100, 100, 40, 30, "a");
    Node b = graph.createNode(340, 100, 40, 30, "b");
    Edge e = graph.createEdge(a, b);
    graph.getRealizer(e).setTargetArrow(Arrow.STANDARD);
    show();
    support.setEdgeSplittingEnabled(true);
    // The drop point is 1 below the edge's line at y 100, near enough to count as on the edge.
    drop(box(20, 20), 220, 101);
    assertEquals(3, graph.nodeCount());
    Node n = lastNode();
    assertEquals(220, graph.getCenterX(n), 1e-9);
    assertFalse(graph.contains(e));
    assertEquals(2, graph.edgeCount());
    assertSame(a, n.firstInEdge().source());
    assertSame(b, n.firstOutEdge().target());
    // The edge into b keeps the target arrow of the split edge.
    assertSame(Arrow.STANDARD, graph.getRealizer(n.firstOutEdge()).getTargetArrow());
    // a drop away from any edge splits nothing
    drop(box(20, 20), 220, 250);
    assertEquals(2, graph.edgeCount());
  }

  @Test
  public void nodeDropIntoGroupBecomesChildOnGridAndClosedGroupRealizerMakesFolder() throws Exception {
    HierarchyManager hm = new HierarchyManager(graph);
    Node group = hm.createGroupNode(graph);
    graph.getRealizer(group).setSize(200, 150);
    // setLocation places the upper left corner, so the group spans x 200 to 400 and y 150 to 300.
    graph.getRealizer(group).setLocation(200, 150);
    Node a = graph.createNode(100, 100, 40, 30, "a");
    show();
    view.setGridMode(true);
    view.setGridResolution(25);
    // With a 25 grid, 262 snaps to 250 and 239 to 250, the nearest multiples of 25, and that point
    // lies inside the group.
    drop(box(20, 20), 262, 239);
    Node n = lastNode();
    assertSame(group, hm.getParentNode(n));
    assertEquals(250, graph.getCenterX(n), 1e-9);
    assertEquals(250, graph.getCenterY(n), 1e-9);
    // onto a plain top level node: the new node takes that node's parent (none)
    drop(box(20, 20), 105, 105);
    assertNull(hm.getParentNode(lastNode()));
    assertTrue(lastNode() != a);

    GenericGroupNodeRealizer closed = new GenericGroupNodeRealizer();
    closed.setGroupClosed(true);
    closed.setLabelText("folder");
    // 450 and 350 are multiples of 25, so the grid leaves the centre where it was dropped.
    drop(closed, 450, 350);
    assertTrue(hm.isFolderNode(lastNode()));
    assertEquals("folder", graph.getLabelText(lastNode()));
    assertEquals(450, graph.getCenterX(lastNode()), 1e-9);
    assertNotNull(hm.getInnerGraph(lastNode()));
  }

  @Test
  public void edgeDropOnNodeStartsEdgeCreationThatAClickOnAnotherNodeFinishes() throws Exception {
    Node a = graph.createNode(100, 100, 40, 30, "a");
    Node b = graph.createNode(300, 200, 40, 30, "b");
    EdgeRealizer defaults = graph.getDefaultEdgeRealizer();
    show();
    PolyLineEdgeRealizer er = new PolyLineEdgeRealizer();
    er.setTargetArrow(Arrow.STANDARD);
    drop(er, 100, 100);
    // creation runs from a, no self-loop was made
    assertEquals(0, graph.edgeCount());
    assertSame(editMode.createEdgeMode, editMode.getChild());
    assertSame(a, editMode.createEdgeMode.source);
    // The dropped realizer is not installed as the graph's default, yet the finished edge below
    // carries its arrow.
    assertSame(defaults, graph.getDefaultEdgeRealizer());
    click(300, 200);
    assertEquals(1, graph.edgeCount());
    Edge e = graph.firstEdge();
    assertSame(a, e.source());
    assertSame(b, e.target());
    assertSame(Arrow.STANDARD, graph.getRealizer(e).getTargetArrow());
    assertNull(editMode.getChild());

    // onto empty space, or without edge creation, the drop is refused
    assertFalse(support.dropEdgeRealizer(view, er, 200, 300));
    editMode.allowEdgeCreation(false);
    assertFalse(support.dropEdgeRealizer(view, er, 100, 100));
    assertNull(editMode.getChild());
    assertSame(defaults, graph.getDefaultEdgeRealizer());
  }
}
