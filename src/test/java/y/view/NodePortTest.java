/*
 * Exercises NodePort inside a Graph2D: binding edge ends to ports, port selection, moving ports
 * through their location model, removing ports and configuring them through the factory. Every
 * test first calls build() for a fresh graph, then creates edges and binds them to the east or
 * west port of node a. The assertions check that edge end points, port labels, graph copies and
 * the node's union box all follow the ports.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;

public class NodePortTest {
  /**
   * Tolerance for double comparisons of label centres, port locations and bounds.
   */
  private static final double EPS = 1e-6;

  private Graph2D g;
  private Node a, b;
  private NodePort east, west;

  /**
   * Node a (centre 0,0, 30x30) with ports at its east and west side, node b at (200,0).
   */
  private void build() {
    g = new Graph2D();
    a = g.createNode(0, 0);
    b = g.createNode(200, 0);
    NodeRealizer r = g.getRealizer(a);
    east = new NodePort();
    west = new NodePort();
    r.addPort(east);
    r.addPort(west);
    // The locations are absolute; with a centred at (0,0) and 30 wide, x 15 and -15 are the
    // centres of its right and left sides.
    NodePort.setAbsoluteLocation(east, 15, 0);
    NodePort.setAbsoluteLocation(west, -15, 0);
  }

  @Test
  public void bindsEdgeEndsToPortsAndQueriesTheirEdges() {
    build();
    Edge out1 = g.createEdge(a, b);
    Edge out2 = g.createEdge(a, b);
    Edge in = g.createEdge(b, a);
    Edge loose = g.createEdge(a, b);
    east.bindSourcePort(out1);
    // The static overload binds through the edge realizer, so east ends up with two outgoing
    // edges.
    NodePort.bindSourcePort(east, g.getRealizer(out2));
    west.bindTargetPort(in);

    assertSame(east, NodePort.getSourcePort(out1));
    assertSame(west, NodePort.getTargetPort(in));
    assertNull(NodePort.getSourcePort(loose));
    // An edge's source point is the port's offset from the node centre, which here is also its
    // absolute location (15,0).
    assertEquals(new YPoint(15, 0), g.getRealizer(out1).getSourcePoint());
    assertEquals(new YPoint(-15, 0), g.getRealizer(in).getTargetPoint());
    // Only out1 and out2 are bound as sources at east, and loose stays unbound, so east has no
    // incoming edges.
    assertEquals(2, east.outEdges().size());
    assertEquals(0, east.inEdges().size());
    assertEquals(1, west.edges().size());
    assertSame(in, west.inEdges().edge());
    // the path ends at the border of the port's square, not at the node centre
    assertEquals(new Point2D.Double(18, 0), g.getRealizer(out1).getSourceIntersection());

    // copies keep the bindings through the copied ports
    Graph2D copy = new Graph2D(g);
    // The node copied from a; its first outgoing edge should be bound to the copy of east, the
    // copy's first port.
    Edge c1 = copy.firstNode().firstOutEdge();
    assertSame(copy.getRealizer(copy.firstNode()).getPort(0), NodePort.getSourcePort(c1));

    // reversing moves the bindings crosswise, or drops them without REVERSE_NODE_PORTS
    g.reverseEdge(out1, Graph2D.REVERSE_ALL);
    assertSame(east, NodePort.getTargetPort(out1));
    assertNull(NodePort.getSourcePort(out1));
    // REVERSE_PATH drops out2's binding, so east keeps only out1.
    g.reverseEdge(out2, Graph2D.REVERSE_PATH);
    assertNull(NodePort.getTargetPort(out2));
    assertEquals(1, east.edges().size());

    try {
      // A port never added to a realizer cannot take edges.
      new NodePort().bindSourcePort(loose);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void selectsPortsAndRemovesSelectedOnes() {
    build();
    final ArrayList events = new ArrayList();
    g.addGraph2DSelectionListener(new Graph2DSelectionListener() {
      public void onGraph2DSelectionEvent(Graph2DSelectionEvent ev) {
        events.add(ev.getSubject());
      }
    });
    Edge e = g.createEdge(a, b);
    east.bindSourcePort(e);
    g.setSelected(west, true);
    // Selecting an already selected port fires no second event, so only one event is recorded.
    g.setSelected(west, true);
    assertEquals(1, events.size());
    assertSame(west, events.get(0));
    assertFalse(g.isSelectionEmpty());

    // Deletes only the selected west port; east and its binding to e stay.
    g.removeSelection();
    assertEquals(1, g.getRealizer(a).portCount());
    assertSame(east, g.getRealizer(a).getPort(0));
    assertSame(east, NodePort.getSourcePort(e));
    g.setSelected(east, true);
    g.unselectNodePorts();
    assertTrue(g.isSelectionEmpty());
  }

  @Test
  public void movesThroughTheLocationModelAndKeepsEdgesAndLabels() {
    build();
    Edge e = g.createEdge(a, b);
    east.bindSourcePort(e);
    NodeLabel label = g.getRealizer(a).createNodeLabel();
    label.setText("p");
    // The label is tied to east, so its centre x is the port's x, 15.
    label.setLabelModel(new PortLabelModel(), PortLabelModel.createParameter(east));
    g.getRealizer(a).addLabel(label);
    assertEquals(15, label.getOrientedBox().getCenter().x, EPS);

    // Moving the port to the bottom-side centre drags the edge source point and the label with it.
    NodePort.setAbsoluteLocation(east, 0, 15);
    assertEquals(new YPoint(0, 15), east.getLocation());
    assertEquals(new YPoint(0, 15), g.getRealizer(e).getSourcePoint());
    assertEquals(15, label.getOrientedBox().getCenter().y, EPS);

    // the node-scaled model keeps the port on the border when the node grows
    g.setSize(a, 60, 60);
    // The node keeps its top-left corner (-15,-15) and spans to (45,45); the bottom-centre port
    // lands at (15,45), and the edge's source point is its offset from the new centre (15,15),
    // that is (0,30).
    assertEquals(new YPoint(15, 45), east.getLocation());
    assertEquals(new YPoint(0, 30), g.getRealizer(e).getSourcePoint());
    assertEquals(45, label.getOrientedBox().getCenter().y, EPS);
    // moving the node carries the port along
    g.moveNodes(g.nodes(), 100, 0);
    assertEquals(115, east.getLocation().x, EPS);
    // The query point (125,40) lies nearest the moved port at (115,45).
    assertSame(east, NodePort.findClosestPort(g.getRealizer(a), 125, 40));
    // The default port square is 6 wide, so its left edge is 115 - 3 = 112.
    assertEquals(112, east.getBounds().getX(), EPS);
  }

  @Test
  public void removesAPortWithItsEdgesAndLabels() {
    build();
    Edge e1 = g.createEdge(a, b);
    Edge e2 = g.createEdge(b, a);
    Edge other = g.createEdge(a, b);
    east.bindSourcePort(e1);
    east.bindTargetPort(e2);
    NodeRealizer r = g.getRealizer(a);
    r.setLabelText("node");
    NodeLabel pl = r.createNodeLabel();
    pl.setLabelModel(new PortLabelModel(), PortLabelModel.createParameter(east));
    r.addLabel(pl);
    assertEquals(1, PortLabelModel.findLabels(east).size());

    // Deletes both edges bound to east and its port label, but keeps the unrelated edge, the node
    // label and west.
    NodePort.remove(east);
    assertNull(e1.getGraph());
    assertNull(e2.getGraph());
    assertSame(g, other.getGraph());
    assertEquals(1, r.labelCount());
    assertEquals("node", r.getLabelText());
    assertEquals(1, r.portCount());
    assertNull(east.getRealizer());
    assertEquals(0, east.edges().size());
    // Removing an already detached port again must not throw.
    NodePort.remove(east);
  }

  @Test
  public void configuresPortsThroughTheFactory() {
    build();
    NodePort.Factory f = NodePort.getFactory();
    Map map = f.createDefaultConfigurationMap();
    NodePort.BoundsProvider big = new NodePort.BoundsProvider() {
      public YRectangle getBounds(NodePort port) {
        YPoint c = port.getLocation();
        return new YRectangle(c.x - 10, c.y - 10, 20, 20);
      }
    };
    NodePort.ContainsTest never = new NodePort.ContainsTest() {
      public boolean contains(NodePort port, double x, double y) {
        return false;
      }
    };
    final ArrayList changed = new ArrayList();
    map.put(NodePort.BoundsProvider.class, big);
    map.put(NodePort.ContainsTest.class, never);
    map.put(NodePort.SelectionChangeHandler.class, new NodePort.SelectionChangeHandler() {
      public void selectionChanged(NodePort port) {
        changed.add(port);
      }
    });
    map.put(NodePort.UserDataHandler.class, new NodePort.UserDataHandler() {
      public Object copyUserData(NodePort original, Object data, NodePort copy) {
        return data + "'";
      }
    });
    f.addConfiguration("big", map);
    // Clearing the map after registration leaves the stored "big" configuration intact, as the
    // assertions below show.
    map.clear();
    assertTrue(f.getAvailableConfigurations().contains("big"));
    assertSame(big, f.getImplementation("big", NodePort.BoundsProvider.class));
    // No Painter was put in the map, so this lookup yields null.
    assertNull(f.getImplementation("big", NodePort.Painter.class));

    // x 16 lies inside the default 6-wide square (12 to 18); the "big" ContainsTest rejects every
    // point.
    assertTrue(east.contains(16, 0));
    east.setConfiguration("big");
    assertEquals("big", east.getConfiguration());
    assertEquals(20, east.getBounds().getWidth(), EPS);
    assertFalse(east.contains(16, 0));
    east.setSelected(true);
    assertEquals(1, changed.size());
    east.setUserData("d");
    // The copy runs the UserDataHandler ("d" becomes "d'") and keeps the configuration and
    // selected state.
    NodePort copy = east.createCopy();
    assertEquals("d'", copy.getUserData());
    assertEquals("big", copy.getConfiguration());
    assertTrue(copy.isSelected());

    // the node's box grows by the port bounds: 6x6 for west (default), 20x20 for east
    Rectangle2D bb = new Rectangle2D.Double(0, 0, -1, -1);
    // Node box x -15..15 grows to -18 by west's 6x6 square and to 25 by east's 20x20 square: width
    // 43; east spans y -10..10, so the height stays 30.
    g.getRealizer(a).calcUnionRect(bb);
    assertEquals(new Rectangle2D.Double(-18, -15, 43, 30), bb);
    f.removeConfiguration("big");
    // Removing a configuration leaves ports already using it unchanged, but a later
    // setConfiguration with that name throws and leaves west at DEFAULT.
    assertEquals("big", east.getConfiguration());
    try {
      west.setConfiguration("big");
      fail();
    } catch (IllegalArgumentException expected) {
    }
    assertEquals("DEFAULT", west.getConfiguration());
  }
}
