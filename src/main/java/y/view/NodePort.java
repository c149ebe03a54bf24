package y.view;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.io.graphml.Port;

/**
 * Attachment points for the edges of a graph.
 * <p>
 * Ports need to be explicitly bound to an edge using the
 * {@link #bindSourcePort(Edge)} or
 * {@link #bindTargetPort(Edge)} methods:
 * </p>
 * <pre>
 *     port.bindSourcePort(edge) // binds the port to the edge's source point.
 *     port.bindTargetPort(edge) // binds the port to the edge's target point.
 * </pre>
 * <p>
 * To unbind an edge from its source port, pass <code>null</code>
 * as the port reference.
 * </p>
 * <p>
 * Instances of NodePort provide fine-grained control about many aspects of the
 * visual representation of the port.
 * You can supply callback methods for functions like painting, hit testing,
 * bounds calculation and user data handling.
 * To do so, let the {@link #getFactory() factory of this class} create a new
 * port configuration.
 * </p>
 * <p>
 * This example shows how to register a red port configuration.
 * </p>
 * <pre>
 * Map configurationMap =  NodePort.getFactory().createDefaultConfigurationMap();
 * NodePort.Painter painter = new NodePort.Painter() {
 *   public void paint(NodePort port, Graphics2D gfx){
 *     gfx.setColor(Color.red);
 *     YRectangle r = port.getBounds();
 *     gfx.fill(new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
 *   }
 * };
 * configurationMap.put(NodePort.Painter.class, painter);
 *
 * NodePort.BoundsProvider provider = new NodePort.BoundsProvider(){
 *   public YRectangle getBounds(NodePort port)
 *   {
 *     YPoint center = port.getLocation();
 *     return new YRectangle(center.x-10, center.y-10, 20, 20);
 *   }
 * };
 * configurationMap.put(NodePort.BoundsProvider.class, provider);
 *
 * // Callback registration is completed, create and register the
 * // "red" port configuration.
 * NodePort.getFactory().addConfiguration("redPort", configurationMap);
 *
 * NodePort port =  new NodePort();
 * port.setConfiguration("redPort");
 * </pre>
 */
@SuppressWarnings("rawtypes")
public class NodePort implements Port {

  /**
   * A paint callback for instances of {@link NodePort}.
   */
  public static interface Painter {
    void paint(NodePort port, Graphics2D gfx);
  }

  /**
   * A hit test callback for instances of {@link NodePort}.
   *
   */
  public static interface ContainsTest {
    boolean contains(NodePort port, double x, double y);
  }

  /**
   * A edge/port intersection test callback for instances of
   * {@link NodePort}.
   *
   */
  public static interface IntersectionTest {
    boolean findIntersection(NodePort port, double sourceX, double sourceY,
      double targetX, double targetY,
      Point2D intersection);
  }

  /**
   * A callback to provide the axis-aligned bounding box for instances of
   * {@link NodePort}.
   *
   */
  public static interface BoundsProvider {
    YRectangle getBounds(NodePort port);
  }

  /**
   * A callback to notify a handler when the selection state of a NodePort
   * changed.
   *
   */
  public static interface SelectionChangeHandler {
    void selectionChanged(NodePort port);
  }

  /**
   * A callback to handle user data when copying a port.
   *
   */
  public static interface UserDataHandler {
    Object copyUserData(NodePort originalPort, Object originalData, NodePort copiedPort);
  }

  /**
   * A custom union rect calculator callback for instances of {@link NodePort}.
   */
  public static interface UnionRectCalculator {
    void calcUnionRect(NodePort port, Rectangle2D unionRect);
  }

  /**
   * Manages the named callback configurations for {@link NodePort} instances.
   * @see #getFactory()
   */
  public static final class Factory {

    final Map configurations;
    final Set availableConfigurations;
    final PortConfiguration defaultConfiguration;

    private Factory() {
      configurations = new HashMap();
      // This is a live, unmodifiable view of the key set. It reflects later additions and
      // removals, and callers cannot change it through the returned set.
      availableConfigurations = Collections.unmodifiableSet(configurations.keySet());
      // The default configuration is kept outside the map. removeConfiguration cannot drop it, and
      // configure finds a "DEFAULT" entry only if one was added explicitly. It sets no callbacks,
      // so ports using it take the shape-based defaults.
      defaultConfiguration = new PortConfiguration("DEFAULT");
    }


    /**
     * Creates a map that is suitable for use with
     * {@link #addConfiguration(String, Map)}.
     * @see #addConfiguration(String, Map)
     */
    public Map createDefaultConfigurationMap() {
      return new HashMap();
    }


    /**
     * Creates a named configuration for NodePort instances.
     * <p>
     * The provided configuration map may contain entries with one of the
     * following interfaces as its key:
     * {@link Painter}, {@link ContainsTest},
     * {@link IntersectionTest}, {@link BoundsProvider},
     * {@link SelectionChangeHandler}, {@link UserDataHandler}, or
     * {@link UnionRectCalculator}.
     * The value objects of such entries determine the behavior of the {@link NodePort} objects
     * configured with the given name.
     * If a key type is not specified in the configuration map the default implementation
     * is taken.
     * </p>
     * <p>This method copies the configuration values, so you can change the map
     * without affecting the configurations created with it.
     * </p>
     */
    public void addConfiguration(final String name, final Map configuration)
    {
      final PortConfiguration ret = new PortConfiguration(name);
      // Each callback is looked up by its interface's Class object. A key missing from the map
      // gives null, so ports with this configuration use the shape-based default for that callback.
      // The values are copied into a new PortConfiguration, so later edits to the map do not reach
      // it.
      ret.painter = (Painter) configuration.get(Painter.class);
      ret.containsTest = (ContainsTest) configuration.get(ContainsTest.class);
      ret.intersectionTest = (IntersectionTest) configuration.get(IntersectionTest.class);
      ret.boundsProvider = (BoundsProvider) configuration.get(BoundsProvider.class);
      ret.selectionChangeHandler = (SelectionChangeHandler) configuration.get(SelectionChangeHandler.class);
      ret.userDataHandler = (UserDataHandler) configuration.get(UserDataHandler.class);
      ret.unionRectCalculator = (UnionRectCalculator) configuration.get(UnionRectCalculator.class);
      // Adding under an existing name replaces the map entry. Ports configured earlier keep a
      // reference to the old PortConfiguration object, not to the name, so they keep the old
      // callbacks.
      configurations.put(name, ret);
    }

    /**
     * Removes a previously registered configuration.
     * @see #addConfiguration(String, Map)
     */
    public void removeConfiguration(final String name) {
      // Ports that already use this configuration keep their callbacks. Only later lookups by this
      // name fail.
      configurations.remove(name);
    }

    /**
     * Auxiliary method, returns a set of all configuration names as
     * registered with {@link #addConfiguration(String, Map)}.
     * @see #addConfiguration(String, Map)
     */
    public Set getAvailableConfigurations() {
      return availableConfigurations;
    }

    /**
     * Assigns a registered configuration to a NodePort.
     * @see NodePort#getConfiguration()
     */
    public void configure(NodePort port, String configurationName) {
      // An unknown name makes configure throw and leaves the port unchanged.
      final PortConfiguration ret = (PortConfiguration) configurations.get(configurationName);
      if (ret == null) {
        throw new IllegalArgumentException("NodePort configuration does not exist: \"" + configurationName + "\"");
      }
      if (port.configuration != ret) {
        port.configuration = ret;
      }
    }

    /**
      * Returns the value for a certain callback for a given configuration.
      * Returns <code>null</code> if the desired implementation is not available in the
      * configuration.
      */
    public Object getImplementation(String configurationName, Class callback) {
      final PortConfiguration ret = (PortConfiguration) configurations.get(configurationName);
      if (ret != null) {
        // Classes are compared by identity. An unknown configuration name, a Class other than the
        // seven callback interfaces, or a callback left unset all give null.
        if (callback == Painter.class) {
          return ret.painter;
        }
        if (callback == ContainsTest.class) {
          return ret.containsTest;
        }
        if (callback == IntersectionTest.class) {
          return ret.intersectionTest;
        }
        if (callback == BoundsProvider.class) {
          return ret.boundsProvider;
        }
        if (callback == SelectionChangeHandler.class) {
          return ret.selectionChangeHandler;
        }
        if (callback == UserDataHandler.class) {
          return ret.userDataHandler;
        }
        if (callback == UnionRectCalculator.class) {
          return ret.unionRectCalculator;
        }
      }
      return null;
    }


    PortConfiguration getDefaultConfiguration() {
      return defaultConfiguration;
    }

  }

  /**
   * A named set of NodePort callbacks. Callbacks that are not set
   * fall back to the shape based default implementation.
   */
  private static final class PortConfiguration {
     Painter painter;
     ContainsTest containsTest;
     IntersectionTest intersectionTest;
     BoundsProvider boundsProvider;
     SelectionChangeHandler selectionChangeHandler;
     UserDataHandler userDataHandler;
     UnionRectCalculator unionRectCalculator;
     final String configName;

     PortConfiguration(final String name) {
       configName = name;
     }

  }

  private static final Factory factory = new Factory();

  private static final ShapePortConfiguration shapeConfiguration
      = new ShapePortConfiguration();

  /**
   * Default constructor. The member variables are
   * initialized as follows:
   * <pre>
   * <code>getModelParameter() == {@link NodeScaledPortLocationModel#NODE_CENTER_ANCHORED}</code>
   * isSelected() == false
   * </pre>
   */
  public NodePort() {
    modelParameter = NodeScaledPortLocationModel.NODE_CENTER_ANCHORED;
    // All ports created this way share one default configuration object.
    configuration = getFactory().getDefaultConfiguration();
    selected = false;
    userData = null;
  }


  /**
   * Copy constructor.
   * The new member variables have the following values:
   * <pre>
   * <code>getModelParameter() == that.getModelParameter()</code>
   * isSelected() == that.isSelected()
   * </pre>
   * The user data is copied by the configuration's {@link UserDataHandler}
   * if there is one, otherwise the reference is shared.
   */
  public NodePort(NodePort that) {
    modelParameter = that.modelParameter;
    configuration = that.configuration;
    selected = that.selected;
    // The handler receives the new port before its constructor has finished. Its model parameter,
    // configuration and selection are already set, but its realizer is still null and its user
    // data is not yet assigned.
    userData = configuration.userDataHandler == null ? that.userData : configuration.userDataHandler.copyUserData(that,that.userData,this);
  }

  /**
   * Creates a copy of this object.
   *
   * @return a copy
   * @see #NodePort(NodePort)
   */
  public NodePort createCopy() {
    // This delegates to createCopy(NodePort), so a subclass that overrides that method also gets
    // its own type from this no-argument version.
    return createCopy(this);
  }

  /**
   * Creates a new copy instance of the given port.
   * This method makes it possible to extend NodePort.
   * In this case the derived class should override
   * this method to return instances of the derived class.
   *
   * @return a new NodePort instance that is a copy of the given port.
   * @see #NodePort(NodePort)
   */
  public NodePort createCopy(NodePort port) {
    return new NodePort(port);
  }

  /**
   * Binds this port to the given realizer.
   */
  protected void bindRealizer(NodeRealizer r) {
    realizer = r;
  }

  /**
   *Returns a node realizer associated with this NodePort.
   */
  public NodeRealizer getRealizer() {
    return realizer;
  }

  /**
   * Assigns <code>this</code> port as the source port to a given edge.
   */
  public void bindSourcePort(Edge e) {
    bindSourcePort(getEdgeRealizer(e));
  }

  /**
   * Assigns <code>this</code> port as the source port to a given edge.
   */
  public void bindSourcePort(final EdgeRealizer r) {
    bindSourcePort(this, r);
  }

  /**
   * Assigns a given port as the source port to a given edge.
   */
  public static void bindSourcePort(NodePort port, Edge e) {
    bindSourcePort(port, getEdgeRealizer(e));
  }

  /**
   * Assigns a given port as the source port to a given edge.
   */
  public static void bindSourcePort(NodePort port, EdgeRealizer r) {
    // A null port only clears the source key; the edge's source point stays where it is. A
    // non-null port must be registered with a realizer, otherwise the IllegalArgumentException is
    // thrown before the edge is changed. The source point is stored relative to the node center.
    // For example, a port at (110, 50) on a node centered at (100, 40) gives (10, 10).
    boolean doNothing = false;
    if (port == null) {
      r.sourcePortKey = null;
      doNothing = true;
    }
    if(!doNothing) {
      final Object key = getPortKey(port);
      if (key != null) {
        r.sourcePortKey = key;
        r.setSourcePoint(getRelativeLocation(port));
      } else {
        throw new IllegalArgumentException("NodePort not in NodeRealizer.");
      }
    }
  }

  /**
   * Returns the source port for a given edge.
   */
  public static NodePort getSourcePort(Edge e) {
    return getSourcePort(getEdgeRealizer(e));
  }

  /**
   * Returns the source port for a given edge.
   */
  public static NodePort getSourcePort(EdgeRealizer r) {
    return getPortFromRealizer(r, true);
  }

  /**
   * Assigns <code>this</code> port as the target port to a given edge.
   */
  public void bindTargetPort(Edge e) {
    bindTargetPort(getEdgeRealizer(e));
  }

  /**
   * Assigns <code>this</code> port as the target port to a given edge.
   */
  public void bindTargetPort(final EdgeRealizer r) {
    bindTargetPort(this, r);
  }

  /**
   * Assigns a given port as the target port to a given edge.
   */
  public static void bindTargetPort(NodePort port, Edge e) {
    bindTargetPort(port, getEdgeRealizer(e));
  }

  /**
   * Assigns a given port as the target port to a given edge.
   */
  public static void bindTargetPort(NodePort port, EdgeRealizer r) {
    // Same rules as bindSourcePort, applied to the target key and target point.
    boolean doNothing = false;
    if (port == null) {
      r.targetPortKey = null;
      doNothing = true;
    }
    if(!doNothing) {
      final Object key = getPortKey(port);
      if (key != null) {
        r.targetPortKey = key;
        r.setTargetPoint(getRelativeLocation(port));
      } else {
        throw new IllegalArgumentException("NodePort not in NodeRealizer.");
      }
    }
  }

  /**
   * Returns the target port for a given edge.
   */
  public static NodePort getTargetPort(Edge e) {
    return getTargetPort(getEdgeRealizer(e));
  }

  /**
   * Returns the target port for a given edge.
   */
  public static NodePort getTargetPort(EdgeRealizer r) {
    return getPortFromRealizer(r, false);
  }

  private static NodePort getPortFromRealizer(EdgeRealizer r, boolean sourcePort) {
    NodePort result = null;
    final Object key = sourcePort ? r.sourcePortKey : r.targetPortKey;
    // An edge without an owner has no end realizers to resolve the key against, so null is
    // returned.
    if (key != null && r.getOwner() != null) {
      final NodeRealizer nr = sourcePort ? r.getSourceRealizer() : r.getTargetRealizer();
      result = nr.portForKey(key);
    }
    return result;
  }

  /**
   * Cursor over all edges that are connected to <code>this</code>
   * This may be an expensive invocation.
   */
  public EdgeCursor edges() {
    return collectEdges(true, true).edges();
  }

  /**
   * Cursor over all edges that are connected to the targetpoint of this port.
   * This may be an expensive invocation.
   */
  public EdgeCursor inEdges() {
    return collectEdges(true, false).edges();
  }

  /**
   * Cursor over all edges that are connected to the sourcepoint of this port.
   * This may be an expensive invocation.
   */
  public EdgeCursor outEdges() {
    return collectEdges(false, true).edges();
  }

  /**
   * 'in' collects edges whose target key is this port's key, and 'out' collects edges whose source
   * key is this port's key. Keys are compared by reference, so only the identical key object
   * matches. A self-loop bound to this port at both ends shows up in both loops. processedEdges
   * makes sure it is listed once when both directions are requested.
   */
  private EdgeList collectEdges(boolean in, boolean out) {
    final EdgeList result = new EdgeList();
    final NodeRealizer nr = getRealizer();
    if (nr != null) {
      final Object key = getPortKey(this);
      final Node n = nr.getNode();
      // The degree check skips the graph lookups for nodes without edges. The node must belong to
      // a graph.
      if (n != null && n.degree() > 0 && n.getGraph() != null) {
        final Graph2D g = nr.getGraph2D();
        final HashSet processedEdges = new HashSet();
        if (in) {
          for (final EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
            if (key == g.getRealizer(ec.edge()).targetPortKey) {
              if (processedEdges.add(ec.edge())) {
                result.add(ec.edge());
              }
            }
          }
        }
        if (out) {
          for (final EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
            if (key == g.getRealizer(ec.edge()).sourcePortKey) {
              if (processedEdges.add(ec.edge())) {
                result.add(ec.edge());
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Removes a given NodePort, its labels and its associated edges from a graph.
   */
  public static void remove(NodePort port) {
    final NodeRealizer nr = port.getRealizer();
    // A port that is not bound to a realizer is left untouched: no edges, labels or removal.
    if(nr == null) {
      return;
    }
    final Graph2D g = nr.getGraph2D();
    final Node n = nr.getNode();
    if(g != null && n.degree() > 0) {
      // The cursor runs over a separate EdgeList built by collectEdges, so removing edges from the
      // graph does not disturb the iteration.
      for(EdgeCursor ec = port.edges(); ec.ok(); ec.next()) {
        g.removeEdge(ec.edge());
      }
    }

    // Edges and labels are removed before the port itself is removed from the realizer.
    for (final Iterator it = PortLabelModel.findLabels(port).iterator(); it.hasNext();) {
      nr.removeLabel((NodeLabel) it.next());
    }

    nr.removePort(port);
  }

  /**
   * Checks if this port is selected.
   */
  public boolean isSelected() {
    return selected;
  }

  /**
   * Changes the selection state of this port.
   * If the state changes, a selection event for this port is fired to the
   * graph of the associated realizer, if there is one, and the configured
   * {@link SelectionChangeHandler} is notified.
   *
   * @see #isSelected()
   */
  public void setSelected(final boolean selected) {
    // Only a real change notifies anyone. The graph's selection event is fired before the
    // configured handler is called.
    if (this.selected != selected) {
      this.selected = selected;
      final NodeRealizer nr = getRealizer();
      if (nr != null) {
        final Graph2D g = nr.getGraph2D();
        if (g != null) {
          g.fireGraph2DSelectionEvent(this);
        }
      }
      if (configuration.selectionChangeHandler != null) {
        configuration.selectionChangeHandler.selectionChanged(this);
      }
    }
  }

  /**
   * Returns the location model parameter of this port.
   */
  public PortLocationModelParameter getModelParameter() {
    return modelParameter;
  }

  /**
   * Changes the location model parameter of this port
   * and updates the port's labels and connected edges.
   * @see NodePort#getModelParameter()
   */
  public void setModelParameter(PortLocationModelParameter parameter) {
    modelParameter = parameter;
    // The edges and labels are updated only while the port is registered with a realizer.
    // Otherwise only the parameter is stored.
    refresh();
  }

  /**
   * Returns the actual current location of this port
   * in absolute coordinates.
   * @return The port location in the coordinate system of the graph.
   */
  public YPoint getLocation() {
    final PortLocationModelParameter parameter = getModelParameter();
    return parameter.getModel().getLocation(this, parameter);
  }


  /**
   * Updates the labels and the end points of connected edges
   * if this port belongs to a realizer.
   */
  void refresh() {
    // getPortKey is null when the port has no realizer or the realizer does not know it. Such a
    // port has no labels or edges to update.
    if (getPortKey(this) != null) {
      markLabelsDirty();
      updateEdgePoints();
    }
  }

  private void markLabelsDirty() {
    for (final Iterator it = PortLabelModel.findLabels(this).iterator(); it.hasNext();) {
      final NodeLabel nl = (NodeLabel) it.next();
      nl.setOffsetDirty();
    }
  }

  private void updateEdgePoints() {
    final Graph2D g = getRealizer().getGraph2D();
    if (g != null) {
      // The relative location is computed once and written to every connected edge end, because
      // edge end points are stored relative to the node center.
      final YPoint portPoint = getRelativeLocation(this);
      for (EdgeCursor ec = outEdges(); ec.ok(); ec.next()) {
        EdgeRealizer er = g.getRealizer(ec.edge());
        er.setSourcePoint(portPoint);
      }
      for (EdgeCursor ec = inEdges(); ec.ok(); ec.next()) {
        EdgeRealizer er = g.getRealizer(ec.edge());
        er.setTargetPoint(portPoint);
      }
    }
  }

  /**
   * Retrieves a user-defined object previously
   * set with {@link #setUserData(Object)}.
   *
   * @return The user-defined object.
   */
  public Object getUserData() {
    return userData;
  }

  /**
   * Sets a user-defined object for a given port.
   * @param userData A user-defined object for a given port.
   */
  public void setUserData(final Object userData) {
    this.userData = userData;
  }

  /**
   * Returns the name of the configuration this NodePort was configured with.
   */
  public String getConfiguration() {
    return configuration.configName;
  }

  /**
   * Assigns a configuration which was previously created
   * with {@link Factory#addConfiguration(String, java.util.Map)} to this NodePort object.
   */
  public void setConfiguration(String name) {
    getFactory().configure(this, name);
  }

  /**
   * Returns the factory instance that handles all the various configurations
   * of a NodePort object.
   */
  public static Factory getFactory() {
    return factory;
  }

  static NodePort findEdgePort(Graph2D g, Edge edge, boolean sourcePort) {
    return getPortFromRealizer(g.getRealizer(edge), sourcePort);
  }

  /**
   * This converts the absolute location to an offset from the node center. For example, (110, 50)
   * with center (100, 40) gives (10, 10). The port must have a realizer.
   */
  static YPoint getRelativeLocation(NodePort port) {
    final YPoint absLoc = port.getLocation();
    final NodeRealizer nr = port.getRealizer();
    return new YPoint(absLoc.getX() - nr.getCenterX(), absLoc.getY() - nr.getCenterY());
  }

  static void setRelativeLocation(NodePort port, YPoint relPos) {
    setRelativeLocation(port, relPos.getX(), relPos.getY());
  }

  /**
   * This is the inverse of getRelativeLocation. Offset (10, 10) with center (100, 40) gives the
   * absolute point (110, 50).
   */
  static void setRelativeLocation(NodePort port, double relX, double relY) {
    final NodeRealizer nr = port.getRealizer();
    setAbsoluteLocation(port, nr.getCenterX() + relX, nr.getCenterY() + relY);
  }

  static void setAbsoluteLocation(NodePort port, double pX, double pY) {
    // The port keeps its location model. A new parameter is created from that same model for the
    // absolute point, and setModelParameter then refreshes labels and edges.
    port.setModelParameter(
      port.getModelParameter().getModel().createParameter(
      port.getRealizer(),
      new YPoint(pX, pY)
      )
    );
  }

  /**
   * Returns the bounds of the given port as a rectangle.
   */
  static Rectangle2D getBoundsRect(NodePort port) {
    final YRectangle rect = port.getBounds();
    return new Rectangle2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
  }

  static Object getPortKey(NodePort port) {
    final NodeRealizer r = port.getRealizer();
    return r == null ? null : r.keyOf(port);
  }

  static int getPortIndex(NodePort port) {
    final NodeRealizer nr = port.getRealizer();
    if (nr != null) {
      int idx = 0;
      // The index follows the realizer's port iteration order and is matched by identity. It is -1
      // if the port has no realizer or is not found.
      for (final Iterator it = nr.ports(); it.hasNext(); idx++) {
        if (it.next() == port) return idx;
      }
    }
    return -1;
  }

  /**
   * The loop runs from the last index down to the first. Because the comparison is strict, on
   * equal distances the port with the highest index is kept. Returns null when the realizer has no
   * ports.
   */
  static NodePort findClosestPort(NodeRealizer realizer, double x, double y) {
    NodePort closestPort = null;
    final int cnt = realizer.portCount();
    if (cnt > 0) {
      double minDistance = Double.POSITIVE_INFINITY;
      for (int i = cnt; i-- > 0;) {
        final NodePort p = realizer.getPort(i);
        final YPoint loc = p.getLocation();
        final double distance = squaredDistance(loc.getX(), loc.getY(), x, y);
        if (minDistance > distance) {
          minDistance = distance;
          closestPort = p;
        }
      }
    }
    return closestPort;
  }

  /**
   * Squared distance keeps the same ordering as the true distance without a square root. For
   * example, (3, 4) against (0, 0) gives 25.
   */
  static double squaredDistance(double x0, double y0, double x1, double y1) {
    x0 -= x1;
    y0 -= y1;
    return x0 * x0 + y0 * y0;
  }

  static boolean isOwnedBy(NodePort port, NodeRealizer realizer) {
    return isSameRealizer(port.getRealizer(), realizer);
  }

  /**
   * Only r1 is unwrapped. A port whose realizer is the delegate of a ProxyShapeNodeRealizer counts
   * as owned by that proxy, but not the other way round.
   */
  static boolean isSameRealizer(NodeRealizer r0, NodeRealizer r1) {
    return r0 == r1 || (r1 instanceof ProxyShapeNodeRealizer
            && r0 == ((ProxyShapeNodeRealizer)r1).getRealizerDelegate());
  }

  static EdgeRealizer getEdgeRealizer(Edge e) {
    // The edge's graph must be a Graph2D, otherwise the cast throws ClassCastException.
    final Graph2D g = (Graph2D) e.getGraph();
    return g.getRealizer(e);
  }


  /**
   * Determines whether the point defined by the given
   * x and y coordinates is contained in this port's
   * shape.
   * <p>
   * The point coordinates are specified in the
   * coordinate system of the graph.
   * </p>
   */
  public boolean contains(double x, double y) {
    // Every callback follows this rule: if the configuration sets none, the shared shape-based
    // implementation is used.
    if (configuration.containsTest == null) {
      return shapeConfiguration.contains(this,x,y);
    }
    return configuration.containsTest.contains(this,x,y);
  }

  public boolean findIntersection(double sourceX, double sourceY, double targetX, double targetY, Point2D intersection) {
    if (configuration.intersectionTest == null) {
      return shapeConfiguration.findIntersection(this, sourceX, sourceY, targetX, targetY, intersection);
    }
    return configuration.intersectionTest.findIntersection(this, sourceX, sourceY, targetX, targetY, intersection);
  }

  /**
   * Paints this port using the given Graphics2D object.
   * @param gfx the Graphics2D object to paint with
   */
  public void paint(Graphics2D gfx) {
    if (configuration.painter == null) {
      shapeConfiguration.paint(this,gfx);
    } else {
      configuration.painter.paint(this,gfx);
    }
  }

  /**
   * Return an axis-aligned bounding box of this port.
   *
   * @return constraining box
   */
  public YRectangle getBounds() {
    if (configuration.boundsProvider == null) {
      return shapeConfiguration.getBounds(this);
    }
    return configuration.boundsProvider.getBounds(this);
  }
  /**
   * Calculates the union of the current bounds of this
   * port and a given rectangle.
   * The result is stored in the geometric object passed as
   * a parameter.
   * @param r The rectangle that is enlarged to also contain the port's bounds.
   */
  public void calcUnionRect(Rectangle2D r) {
    if (configuration.unionRectCalculator == null) {
      shapeConfiguration.calcUnionRect(this, r);
      // Returning here keeps the custom calculator from also being called.
      return;
    }
    configuration.unionRectCalculator.calcUnionRect(this, r);
  }

  static boolean isSelectionPaintable(NodePort port,  Graphics2D gfx) {
    return port.isSelected() && YRenderingHints.isSelectionPaintingEnabled(gfx);
  }


  /**
   * This stays null until bindRealizer is called. Until then, location-relative helpers and edge
   * binding cannot be used.
   */
  NodeRealizer realizer = null;
  PortLocationModelParameter modelParameter;
  PortConfiguration configuration;
  boolean selected;
  Object userData;

}
