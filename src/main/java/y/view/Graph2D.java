package y.view;

import java.awt.Insets;
import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelLayoutFactory;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;
import y.layout.PreferredPlacementDescriptor;
import y.util.GraphCopier;
import y.view.hierarchy.HierarchyManager;

public class Graph2D extends LayoutGraph {
    /**
     * Copies of this graph are made through the hierarchy-aware Graph2D copy factory.
     */
    protected GraphCopier.CopyFactory createGraphCopyFactory() {
        return new Graph2DCopyFactory.HierarchicGraph2DCopyFactory();
    }

    //flags to determine which elements of a Graph2D are affected by
    //reverseEdge operations
    public static final int REVERSE_NONE = 0;
    /**
     * Each flag is its own bit, so flags can be combined with bitwise OR.
     */
    public static final int REVERSE_PATH = 1 << 1;
    public static final int REVERSE_EDGE_LABELS = 1 << 2;
    public static final int REVERSE_NODE_PORTS = 1 << 4;
    public static final int REVERSE_ARROWS = 1 << 5;
    /**
     * -1 has every bit set, so it passes every flag test in reverseEdge.
     */
    public static final int REVERSE_ALL = -1;

    private NodeRealizer defaultNodeRealizer;
    private EdgeRealizer defaultEdgeRealizer;

    /**
     * The views of which this graph is the data model.
     */
    private YList views;
    private View currentView;
    private YList drawables;
    private URL url;

    private ArrayList graph2DSelectionListeners;
    private ArrayList graph2DListeners;

    private HierarchyManager hierarchyManager;

    private BackupRealizersHandler backupRealizersHandler;
    
    public Graph2D() {
        initRealizers(new ShapeNodeRealizer(), new PolyLineEdgeRealizer());
    }
    /**
     * Creates a new Graph2D as a shallow copy of another Graph2D.
     */
    public Graph2D(Graph2D g) {
        this(g, g.nodes());
    }

    /**
     * Creates a new Graph2D as a shallow copy for a part of the given Graph2D.
     * This constructor copies those nodes and edges of the given Graph2D that are provided by cursor.
     */
    public Graph2D(Graph2D g, YCursor cursor) {
        // The default realizers are copied, so changing the defaults of the new graph leaves the
        // source graph unchanged. Views, drawables and listeners start empty, and the hierarchy
        // manager, URL and backup handler are not carried over.
        super(g, cursor);
        initRealizers(g.defaultNodeRealizer.createCopy(), g.defaultEdgeRealizer.createCopy());
    }

    /**
     * Every constructor passes through here, so the lists for views, drawables and listeners are
     * never null.
     */
    private void initRealizers(NodeRealizer defaultNodeRealizer, EdgeRealizer defaultEdgeRealizer) {
        this.defaultNodeRealizer = defaultNodeRealizer;
        this.defaultEdgeRealizer = defaultEdgeRealizer;
        views = new YList();
        drawables = new YList();
        graph2DSelectionListeners = new ArrayList();
        graph2DListeners = new ArrayList();
    }

    /**
     * Returns a copy of this graph.
     * @return copy of this Graph2D object.
     */
    public Graph createCopy() {
        // Same copy rules as the copy constructor: the default realizers are copied, views and
        // listeners are not.
        return new Graph2D(this);
    }

    public Graph createGraph() {
        return new Graph2D();
    }

    /**
     * After the ends change, the realizer is marked dirty so cached geometry is recomputed. The
     * null check covers an edge whose realizer field is not set.
     */
    public void changeEdge(Edge e, Node s, Edge spred, int st, Node t, Edge tpred, int tt) {
        super.changeEdge(e, s, spred, st, t, tpred, tt);

        final EdgeRealizer er = getRealizer(e);
        if (er != null) {
            er.setDirty();
        }
    }

    /**
     * Same dirty marking as the longer overload above.
     */
    public void changeEdge(Edge e, Node s, Node t) {
        super.changeEdge(e, s, t);

        final EdgeRealizer er = getRealizer(e);
        if (er != null) {
            er.setDirty();
        }
    }

    /**
     * Switches source and target node of the specified edge
     * and reverses the order of the bend edges.
     * Edge labels and node ports will have their relative position on
     * the edge preserved for the new layout.  Edge arrow decorators will be
     * conserved.  The semantic of this method can be modified by passing different
     * values for the flags parameter shown below.
     * @param e the edge that has to be reversed.
     * @param flags modifies which elements of the graph will be affected by this
     * operation.  Feasible values are the constants <code>REVERSE_NONE, REVERSE_PATH,
     * REVERSE_EDGE_LABELS, REVERSE_NODE_PORTS, REVERSE_ARROWS, REVERSE_ALL</code>
     */
    public void reverseEdge(Edge e, int flags) {
        //whether or not to reverse the Bend path
        boolean path = (flags & REVERSE_PATH) == REVERSE_PATH;
        //whether or not to update source and target ports in a crossed way
        boolean ports = (flags & REVERSE_NODE_PORTS) == REVERSE_NODE_PORTS;
        //whether or not to switch source and target arrows
        boolean arrows = (flags & REVERSE_ARROWS) == REVERSE_ARROWS;
        //whether or not to update edge label model parameters
        boolean labels = (flags & REVERSE_EDGE_LABELS) == REVERSE_EDGE_LABELS;

        // Flag tests use bitwise AND, so REVERSE_ALL (-1, every bit set) turns on all four parts
        // and REVERSE_NONE (0) turns on none. Example: REVERSE_PATH | REVERSE_ARROWS is 2 | 32 =
        // 34, which reverses path and arrows but leaves labels alone and unbinds the ports.
        EdgeRealizer er = getRealizer(e);

        // Label boxes are read before the edge is reversed. After the swap they are used to pick
        // new model parameters, so each label keeps its place on screen even though "start" and
        // "end" of the edge have swapped.
        OrientedRectangle[] rect = null;
        if (labels) {
            rect = new OrientedRectangle[er.labelCount()];
            for (int i = 0; i < rect.length; i++) {
                rect[i] = er.getLabel(i).getOrientedBox();
            }
        }

        // Ports, end points, bends and arrows are all read before reverseEdge(e) below. Reading
        // them afterwards would return values that have already been swapped.
        NodePort sp = NodePort.getSourcePort(er);
        NodePort tp = NodePort.getTargetPort(er);
        YPoint s = er.getSourcePoint();
        YPoint t = er.getTargetPoint();

        //save old bend path if necessary
        Bend[] bends = null;
        if (path) {
            bends = new Bend[er.bendCount()];
            for (int i = 0; i < bends.length; i++) {
                bends[i] = er.getBend(i);
            }
        }

        //arrows
        Arrow arrowS = er.getSourceArrow();
        Arrow arrowT = er.getTargetArrow();

        //swap nodes
        reverseEdge(e);
        //swap arrows if necessary
        if (arrows) {
            er.setTargetArrow(arrowS);
            er.setSourceArrow(arrowT);
        }
        // Without REVERSE_PATH the bends and end points stay as they were, so the geometry keeps
        // pointing the old way while source and target are swapped.
        if (path) {
            //update bend path
            if (bends.length > 0) {
                // The bends are cleared and put back one by one. Each is placed relative to the
                // one inserted just before it, which gives the old sequence in reverse order along
                // the new direction.
                er.clearPoints();
                er.reInsertBend(bends[0], null, 1);
                for (int i = 1; i < bends.length; i++) {
                    er.reInsertBend(bends[i], bends[i - 1], 1);
                }
            }
            // The old source point becomes the target point and the other way round, so each end
            // stays at the same node.
            er.setTargetPoint(s);
            er.setSourcePoint(t);
        }
        if (ports) {
            //update source and/or target ports
            NodePort.bindTargetPort(sp, er);
            NodePort.bindSourcePort(tp, er);
        } else {
            NodePort.bindSourcePort(null, er);
            NodePort.bindTargetPort(null, er);
        }
        if (labels) {
            //update w.r.t. the reversed Bend path
            for (int i = 0; i < rect.length; i++) {
                final EdgeLabel label = er.getLabel(i);
                label.setModelParameter(label.getBestModelParameterForBounds(rect[i]));
            }
        }
    }


    /**
     * Sets the {@link y.view.hierarchy.HierarchyManager HierarchyManager}
     * that gives this graph a hierarchical structure.
     */
    public void setHierarchyManager(HierarchyManager manager) {
        this.hierarchyManager = manager;
    }

    /**
     * Returns the {@link y.view.hierarchy.HierarchyManager HierarchyManager}
     * that gives this graph a hierarchical structure.
     * Note that the result value may be <code>null</code>.
     */
    public HierarchyManager getHierarchyManager() {
        return hierarchyManager;
    }


    /**
     * Creates an edge in the graph with a copy of the
     * default edge realizer.
     *
     * @param sn the source node.
     * @param tn the target node.
     */
    public Edge createEdge(Node sn, Node tn) {
        return createEdge(sn, tn, defaultEdgeRealizer.createCopy());
    }

    /**
     * Creates an edge in the graph with a custom realizer.
     *
     * @param sn the source node for the edge
     * @param tn the target node for the edge
     * @param er a reference to the EdgeRealizer that will be added to the edge to be created
     * @return a reference to the created edge
     */
    public Edge createEdge(Node sn, Node tn, EdgeRealizer er) {
        return createEdge(sn, null, tn, null, 0, 0, er);
    }

    /**
     * Creates an edge in the graph with a copy of the
     * default edge realizer.
     *
     * @param sn the source node.
     * @param se the source edge.
     * @param tn the target node.
     * @param te the target edge.
     * @param st the source edge cutting.
     * @param tt the target edge cutting.
     */
    public Edge createEdge(Node sn, Edge se, Node tn, Edge te, int st, int tt) {
        return createEdge(sn, se, tn, te, st, tt, defaultEdgeRealizer.createCopy());
    }

    /**
     * Creates an edge in the graph with a custom realizer.
     * Note that a graph event will be fired iff
     * there are currently registered listeners for the graph.
     *
     * @param sn the source node for the edge
     * @param se the source edge at which this edge should start, or null
     * @param tn the target node for the edge
     * @param te the target edge at which this edge should end, or null
     * @param st the number from which the edge starts on the source edge. Matters only iff se != null
     * @param tt the number at which the edge ends on the target edge. Matters only iff te != null
     * @param er a reference to the EdgeRealizer that will be added to the edge to be created
     * @return a reference to the created edge
     */
    public Edge createEdge(Node sn, Edge se, Node tn, Edge te, int st, int tt, EdgeRealizer er) {
        // A graph event is fired only when listeners are registered, so creating an edge with no
        // listeners costs nothing extra.
        final GraphEdge res = new GraphEdge(this, sn, se, tn, te, st, tt, er);
        if (hasListeners()) {
            fireGraphEvent(new GraphEvent(this, (byte) 1, res));
        }
        return res;
    }

    /**
     * Creates a node in the graph with a copy of the default node realizer.
     */
    public Node createNode() {
        return createNode(defaultNodeRealizer.createCopy());
    }

    /**
     * Creates a node in the graph with a copy of the default node realizer.
     * @param x the x-coordinate for the node's center
     * @param y the y-coordinate for the node's center
     */
    public Node createNode(double x, double y) {
        NodeRealizer realizer = defaultNodeRealizer.createCopy();
        realizer.setCenter(x, y);
        return createNode(realizer);
    }

    /**
     * Creates a node in the graph with a copy of the default node realizer.
     * @param x the x-coordinate for the node's center
     * @param y the y-coordinate for the node's center
     * @param label the node label
     */
    public Node createNode(double x, double y, String label) {
        NodeRealizer realizer = defaultNodeRealizer.createCopy();
        realizer.setCenter(x, y);
        realizer.setLabelText(label);
        return createNode(realizer);
    }

    /**
     * Creates a node in the graph with a copy of the default node realizer with a given location.
     * @param x the x-coordinate for the node's center
     * @param y the y-coordinate for the node's center
     * @param w the width for the node's bounding box
     * @param h the height for the node's bounding box
     * @param label the node label
     */
    public Node createNode(double x, double y, double w, double h, String label) {
        // Size is set before the center, so the node ends up centered on (x, y) at its final size.
        NodeRealizer realizer = defaultNodeRealizer.createCopy();
        realizer.setSize(w, h);
        realizer.setCenter(x, y);
        realizer.setLabelText(label);
        return createNode(realizer);
    }

    /**
     * Creates a node in the graph with a custom realizer.
     * Note that a graph event will be fired iff
     * there are currently registered listeners for the graph.
     *
     * @param realizer a reference to the NodeRealizer that will be added to the node to be created
     * @return a reference to the created node
     */
    public Node createNode(NodeRealizer realizer) {
        // As with edges, the creation event is fired only when listeners exist.
        final GraphNode res = new GraphNode(this, realizer);
        if (hasListeners()) {
            fireGraphEvent(new GraphEvent(this, (byte) 0, res));
        }
        return res;
    }

    /**
     * Computes the area covered by this graph.
     * @return a rectangle representing the covered area.
     */
    public Rectangle getBoundingBox() {
        // A empty Rectangle (negative width, height) starting at the origin
        // If width and height are negative, calls to Rectangle.add will set the origin
        // to the top left corner of the added rectangle/corner.
        final Rectangle result = new Rectangle(0, 0, -1, -1);
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            final NodeRealizer nr = getRealizer(n);
            nr.calcUnionRect(result);
        }

        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final EdgeRealizer er = getRealizer(e);
            er.calcUnionRect(result);
        }

        return result;
    }

    /**
     * Computes the area covered by this graph.
     * @return a rectangle representing the covered area.
     */
    public Rectangle getBoundingBox(byte layer) {
        // A empty Rectangle (negative width, height) starting at the origin
        // If width and height are negative, calls to Rectangle.add will set the origin
        // to the top left corner of the added rectangle/corner.
        final Rectangle result = new Rectangle(0, 0, -1, -1);
        // Every node gets a chance to contribute with the layer passed through, but edges are
        // filtered here by their own layer.
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            final NodeRealizer nr = getRealizer(n);
            nr.calcUnionRect(result, layer);
        }

        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final EdgeRealizer er = getRealizer(e);
            if (er.getLayer() == layer) {
                er.calcUnionRect(result);
            }
        }

        return result;
    }

    /**
     * Moves all nodes and edges of this graph to the given layer.
     * @param layer the layer.
     */
    public void setLayerAll(byte layer) {
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            final NodeRealizer nr = getRealizer(n);
            nr.setLayer(layer);
        }

        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final EdgeRealizer er = getRealizer(e);
            er.setLayer(layer);
        }
    }

    /**
     * The graph is moved so that the top-left corner of its bounding box lands on (px, py).
     * Example: box at (10, 20) with px = 0, py = 0 gives dx = -10, dy = -20. The returned box is
     * the old box with its origin set to (int) px, (int) py, so fractions are truncated.
     */
    public Rectangle setLocation(double px, double py) {
        Rectangle box = this.getBoundingBox();
        double dx = px - box.getX();
        double dy = py - box.getY();
        moveNodes(this.nodes(), dx, dy);
        moveBends(this.bends(), dx, dy);
        box.setLocation((int) px, (int) py);
        return box;
    }

    public BendCursor bends() {
        return new GraphBendCursor(this);
    }

    /**
     * Sets the {@link NodeRealizer NodeRealizer} that should be used
     * by default when {@link y.view.Graph2D#createNode(double, double) Graph2D.createNode(double,double)}
     * is invoked.
     */
    public void setDefaultNodeRealizer(NodeRealizer realizer) {
        this.defaultNodeRealizer = realizer;
    }

    /**
     * Sets the {@link y.view.EdgeRealizer EdgeRealizer} that should be used
     * by default when {@link y.view.Graph2D#createEdge(y.base.Node,y.base.Node) Graph2D.createEdge(Node,Node)}
     * is invoked.
     */
    public void setDefaultEdgeRealizer(EdgeRealizer defaultEdgeRealizer) {
        this.defaultEdgeRealizer = defaultEdgeRealizer;
    }

    /**
     * Returns the currently used default node realizer.
     */
    public NodeRealizer getDefaultNodeRealizer() {
        return defaultNodeRealizer;
    }

    /**
     * Returns the currently used default edge realizer.
     */
    public EdgeRealizer getDefaultEdgeRealizer() {
        return defaultEdgeRealizer;
    }

    /**
     * Returns the node realizer for the given node.
     */
    public NodeRealizer getRealizer(Node v) {
        // Throws ClassCastException if the node was not created as a GraphNode by this class.
        return ((GraphNode)v).realizer;
    }

    /**
     * Returns the edge realizer for the given edge.
     */
    public EdgeRealizer getRealizer(Edge e) {
        // Throws ClassCastException for an edge that is not a GraphEdge.
        return ((GraphEdge)e).realizer;
    }

    /**
     * Sets a node realizer for a node.
     * The realizer is bound to the node by a call to
     * {@link y.view.NodeRealizer#bindNode(y.base.Node)} and a graph2D event
     * for the property "realizer" is fired.
     */
    public void setRealizer(Node v, NodeRealizer realizer) {
        // The old realizer is kept only for the event. The new realizer is bound to the node
        // before it is stored, and the event fires even when the new realizer is the same object
        // as the old one.
        final NodeRealizer old = ((GraphNode)v).realizer;
        realizer.bindNode(v);
        ((GraphNode)v).realizer = realizer;
        fireGraph2DEvent(v, "realizer", old, realizer);
    }

    /**
     * Sets an edge realizer for an edge.
     * The realizer is bound to the edge by a call to
     * {@link y.view.EdgeRealizer#bindEdge(y.base.Edge)} and a graph2D event
     * for the property "realizer" is fired.
     */
    public void setRealizer(Edge e, EdgeRealizer realizer) {
        // Same order as for nodes: read old, bind, store, then fire.
        final EdgeRealizer old = ((GraphEdge)e).realizer;
        realizer.bindEdge(e);
        ((GraphEdge)e).realizer = realizer;
        fireGraph2DEvent(e, "realizer", old, realizer);
    }

    /**
     * Returns the realizer associated with a node v as a NodeLayout object.
     */
    public NodeLayout getLayout(Node v) {
        return getRealizer(v);
    }

    /**
     * Returns the realizer associated with an edge e as an EdgeLayout object.
     */
    public EdgeLayout getLayout(Edge e) {
        return getRealizer(e);
    }

    /**
     * Returns the NodeLabel objects of the node v as NodeLabelLayout objects.
     */
    public NodeLabelLayout[] getLabelLayout(Node v) {
        // A new array is built on every call, filled with the realizer's labels in index order.
        final NodeRealizer realizer = getRealizer(v);
        final NodeLabelLayout[] labelLayout = new NodeLabelLayout[realizer.labelCount()];
        for (int i = 0; i < labelLayout.length; i++) {
            labelLayout[i] = realizer.getLabel(i);
        }
        return labelLayout;
    }

    /**
     * Returns the EdgeLabel objects of the edge e as EdgeLabelLayout objects.
     */
    public EdgeLabelLayout[] getLabelLayout(Edge e) {
        final EdgeRealizer realizer = getRealizer(e);
        final EdgeLabelLayout[] labelLayout = new EdgeLabelLayout[realizer.labelCount()];
        for (int i = 0; i < labelLayout.length; i++) {
            labelLayout[i] = realizer.getLabel(i);
        }
        return labelLayout;
    }

    /**
     * Returns the node that the label layout object belongs to.
     */
    public Node getFeature(NodeLabelLayout nl) {
        return ((NodeLabel)nl).getNode();
    }

    /**
     * Returns the edge that the label layout object belongs to.
     */
    public Edge getFeature(EdgeLabelLayout el) {
        return ((EdgeLabel)el).getEdge();
    }

    public boolean isSelectionEmpty() {
        // Returns false at the first selected node, node label, node port, edge, bend or edge
        // label it finds, so the worst case visits every element.
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            if (isSelected(n)) {
                return false;
            }
            NodeRealizer nr = getRealizer(n);
            int count = nr.labelCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    if (isSelected(nr.getLabel(i))) {
                        return false;
                    }
                }
            }
            count = nr.portCount();
            if (count > 0) {
                for (final Iterator it = nr.ports(); it.hasNext();) {
                    if (isSelected((NodePort)it.next())) {
                        return false;
                    }
                }
            }
        }

        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (isSelected(e)) {
                return false;
            }
            EdgeRealizer er = getRealizer(e);
            BendCursor bc;
            int count = er.bendCount();
            if (count > 0) {
                for (bc = er.bends(); bc.ok(); bc.next()) {
                    if (isSelected(bc.bend())) {
                        return false;
                    }
                }
            }
            count = er.labelCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    if (isSelected(er.getLabel(i))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean isSelectionSingleton() {
        // Only nodes and bends are counted here; selected edges, labels and ports are ignored.
        // Example: one selected node plus one selected edge still counts as a singleton.
        return selectedNodes().size() + selectedBends().size() == 1;
    }

    /**
     * The result is a snapshot list, so later selection changes do not alter the returned cursor.
     */
    public NodeCursor selectedNodes() {
        final NodeList result = new NodeList();
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            if (isSelected(n)) {
                result.addLast(n);
            }
        }
        return result.nodes();
    }

    public EdgeCursor selectedEdges() {
        final EdgeList result = new EdgeList();
        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (isSelected(e)) {
                result.addLast(e);
            }
        }
        return result.edges();
    }

    /**
     * Edge labels come before node labels in the result.
     */
    public YCursor selectedLabels() {
        final YList result = new YList();
        for (final EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            EdgeRealizer er = getRealizer(e);
            int count = er.labelCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    EdgeLabel label = er.getLabel(i);
                    if (isSelected(label)) {
                        result.add(label);
                    }
                }
            }
        }
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            NodeRealizer nr = getRealizer(n);
            int count = nr.labelCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    NodeLabel label = nr.getLabel(i);
                    if (isSelected(label)) {
                        result.add(label);
                    }
                }
            }
        }
        return result.cursor();
    }

    /**
     * Returns a BendCursor of all selected bends in this graph.
     */
    public BendCursor selectedBends() {
        // The result is a snapshot, like selectedNodes.
        final BendList result = new BendList();
        for (final BendCursor bc = this.bends(); bc.ok(); bc.next()) {
            final Bend b = bc.bend();
            if (isSelected(b)) {
                result.addLast(b);
            }
        }
        return result.bends();
    }

    public void unselectAll() {
        // All selection changes below are grouped between one pre event and one post event.
        firePreEvent();
        //nodes
        for (final NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            setSelected(n, false);
            NodeRealizer nr = getRealizer(n);
            int count = nr.labelCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    setSelected(nr.getLabel(i), false);
                }
            }
            count = nr.portCount();
            if (count > 0) {
                for (final Iterator it = nr.ports(); it.hasNext();) {
                    setSelected((NodePort)it.next(), false);
                }
            }
        }

        //edges
        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            setSelected(e, false);
            final EdgeRealizer er = getRealizer(e);
            int count = er.labelCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    setSelected(er.getLabel(i), false);
                }
            }
            // Unlike the label and port loops, the bend loop has no count check; an edge without
            // bends just gives an empty cursor.
            for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
                final Bend b = bc.bend();
                setSelected(b, false);
            }
        }
        firePostEvent();
    }

    /**
     * Changes the selected state of all nodes in this graph to unselected.
     */
    public void unselectNodes() {
        firePreEvent();
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            setSelected(nc.node(), false);
        }
        firePostEvent();
    }

    /**
     * Changes the selected state of all edges in this graph to unselected.
     */
    public void unselectEdges() {
        firePreEvent();
        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            setSelected(ec.edge(), false);
        }
        firePostEvent();
    }

    /**
     * Changes the selected state of all bends in this graph to unselected.
     */
    public void unselectBends() {
        firePreEvent();
        for (BendCursor bc = this.bends(); bc.ok(); bc.next()) {
            setSelected(bc.bend(), false);
        }
        firePostEvent();
    }

    /**
     * Changes the selected state of all node and edge labels to unselected.
     */
    public void unselectLabels() {
        firePreEvent();
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            NodeRealizer nr = getRealizer(n);
            int count = nr.labelCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    setSelected(nr.getLabel(i), false);
                }
            }
        }
        for (EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final EdgeRealizer er = getRealizer(e);
            int count = er.labelCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    setSelected(er.getLabel(i), false);
                }
            }
        }
        firePostEvent();
    }

    /**
     * Deselects all nodes ports.
     */
    public void unselectNodePorts() {
        firePreEvent();
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final NodeRealizer nr = getRealizer(nc.node());
            if (nr.portCount() > 0) {
                for (final Iterator it = nr.ports(); it.hasNext();) {
                    setSelected((NodePort)it.next(), false);
                }
            }
        }
        firePostEvent();
    }

    /**
     * Translates all nodes that belong to a NodeCursor by x units in the
     * x direction and by y units in the y direction.
     */
    public void moveNodes(NodeCursor nc, double x, double y) {
        // The cursor is reset first, so a cursor that was already used is still walked from its
        // start, and it ends up exhausted.
        nc.toFirst();
        while (nc.ok()) {
            final NodeRealizer nr = getRealizer(nc.node());
            nr.moveBy(x, y);
            nc.next();
        }
    }

    /**
     * Translates all bends that belong to a BendCursor by x units in the
     * x direction and by y units in the y direction.
     */
    public void moveBends(BendCursor bc, double x, double y) {
        // Same reset as moveNodes.
        bc.toFirst();
        while (bc.ok()) {
            bc.bend().moveBy(x, y);
            bc.next();
        }
    }

    /**
     * Removes all selected edges as well as all selected nodes in this graph.
     * Selected bends and labels of edges and selected ports and labels of
     * nodes are removed as well, even if the edge or node itself is not selected.
     */
    public void removeSelection() {
        // Pre and post events are fired only when listeners exist. The finally block makes sure a
        // post event always follows a pre event, even if a removal throws.
        boolean hasListeners = hasListeners();
        if (hasListeners) {
            firePreEvent();
        }
        try {
            //remove edges first
            for (EdgeCursor ec = this.edges(); ec.ok(); ) {
                final Edge e = ec.edge();
                final EdgeRealizer er = getRealizer(e);
                boolean partSel = false;
                boolean selBend = false;
                //test if a bend of this edge is selected
                for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
                    Bend b = bc.bend();
                    if (isSelected(b)) {
                        selBend = true;
                        break;
                    }
                }
                //test if a label of this edge is selected
                int count = er.labelCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        if (isSelected(er.getLabel(i))) {
                            partSel = true;
                            break;
                        }
                    }
                }

                if (selBend || partSel) {
                    // The backup is taken before any bend or label is removed, so the handler can
                    // record the edge's state from before this change.
                    backupRealizers(new EdgeList(e).edges());
                    //update bends
                    final EdgeRealizer er1 = getRealizer(e);
                    for (BendCursor bc = er1.bends(); bc.ok(); bc.next()) {
                        Bend b = bc.bend();
                        if (isSelected(b)) {
                            er1.removeBend(b);
                        }
                    }
                    //update labels
                    count = er1.labelCount();
                    // Labels are removed from the highest index down, so removing one never shifts
                    // the index of a label not yet visited. Example: with labels 0, 1 and 2,
                    // removing 2 and then 1 leaves label 0 at index 0.
                    while (count-- > 0) {
                        if (isSelected(er1.getLabel(count))) {
                            er1.removeLabel(count);
                        }
                    }
                }
		
		if (isSelected(e)) {
                  //remove edge from graph
                  removeEdge(e);
                }
                ec.next();
            }

            //remove nodes now
            for (NodeCursor nc = this.nodes(); nc.ok(); ) {
                final Node n = nc.node();
                final NodeRealizer nr = getRealizer(n);
                boolean partSel = false;
                boolean selLab = false;
                int count = nr.portCount();
                if (count > 0) {
                    for (final Iterator it = nr.ports(); it.hasNext();) {
                        final NodePort np = (NodePort)it.next();
                        if (isSelected(np)) {
                            partSel = true;
                            break;
                        }
                    }
                }
                count = nr.labelCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        if (isSelected(nr.getLabel(i))) {
                            selLab = true;
                            break;
                        }
                    }
                }

                if (partSel || selLab) {
                    // Same backup-then-reread pattern as for edges. Ports and then labels are
                    // removed from the highest index down so the remaining indices stay valid.
                    backupRealizers(new NodeList(n).nodes());
                    final NodeRealizer nr1 = getRealizer(n);
                    //update ports
                    count = nr1.portCount();
                    while (count-- > 0) {
                        if (isSelected(nr1.getPort(count))) {
                            nr1.removePort(count);
                        }
                    }
                    //update labels
                    count = nr1.labelCount();
                    while (count-- > 0) {
                        if (isSelected(nr1.getLabel(count))) {
                            nr1.removeLabel(count);
                        }
                    }
                }
                if (isSelected(n)) {
                    removeNode(n);
                }
                nc.next();
            }
        } finally {
            if (hasListeners) {
                firePostEvent();
            }
        }
    }

    /**
     * Selects all nodes and bends inside the given rectangle.
     */
    public void selectBoxContent(Rectangle r) {
        selectBoxContent(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Selects all nodes and bends inside the given box.
     */
    public void selectBoxContent(double x, double y, double width, double height) {
        // No pre/post events are fired here, unlike the unselect methods.
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            if (getRealizer(n).isInBox(x, y, width, height)) {
                Selections.selectNodeAndSelfLoopBends(this, n);
            }
        }

        for (BendCursor bc = this.bends(); bc.ok(); bc.next()) {
            final Bend b = bc.bend();
            if (b.isInBox(x, y, width, height)) {
                setSelected(b, true);
            }
        }
    }

    /**
     * Returns a HitInfo that provides typechecking for the data structures of a Graph2D.
     *
     * @param x the horizontal world coordinate of the mouse cursor.
     * @param y the vertical world coordinate of the mouse cursor.
     * @param onlySelectables if only selectable graph objects should be considered.
     */
    public HitInfo getHitInfo(double x, double y, boolean onlySelectables) {
        return new HitInfo(this, x, y, onlySelectables, HitInfo.BEND, HitInfo.EDGE_END, HitInfo.NODE_PORT,
            HitInfo.NODE_LABEL, HitInfo.EDGE_LABEL, HitInfo.NODE, HitInfo.EDGE);
    }

    /**
     * Returns a HitInfo that provides typechecking for the data structures of a Graph2D.
     *
     * @param x the horizontal world coordinate of the mouse cursor.
     * @param y the vertical world coordinate of the mouse cursor.
     */
    public HitInfo getHitInfo(double x, double y) {
        return getHitInfo(x, y, true);
    }

    public void setLabelText(Node node, String text) {
        getRealizer(node).setLabelText(text);
    }

    public String getLabelText(Node node) {
        return getRealizer(node).getLabelText();
    }

    public void setLabelText(Edge edge, String text) {
        getRealizer(edge).setLabelText(text);
    }

    public String getLabelText(Edge edge) {
        return getRealizer(edge).getLabelText();
    }

    /**
     * Changes the selected state of this edge to the given value.
     */
    public void setSelected(Edge e, boolean flag) {
        getRealizer(e).setSelected(flag);
    }

    /**
     * Changes the selected state of this label to the given value.
     */
    public void setSelected(YLabel l, boolean flag) {
        l.setSelected(flag);
    }

    /**
     * Changes the selected field of this Bend to the given value.
     */
    public void setSelected(Bend b, boolean flag) {
        b.setSelected(flag);
    }

    /**
     * Changes the selected field of this NodePort to the given value.
     */
    public void setSelected(NodePort np, boolean flag) {
        np.setSelected(flag);
    }

    /**
     * Changes the selected field of the Edge realizers corresponding to the edges in
     * this cursor to the given value.
     */
    public void setSelected(EdgeCursor ec, boolean flag) {
        // An empty cursor returns early, so no pre/post event pair is fired for a change that does
        // nothing. A non-empty cursor is left exhausted afterwards.
        if (!ec.ok()) {
            return;
        }
        firePreEvent();
        while (ec.ok()) {
            setSelected(ec.edge(), flag);
            ec.next();
        }
        firePostEvent();
    }

    /**
     * Changes the selected state of this node to the given value.
     */
    public void setSelected(Node n, boolean flag) {
        getRealizer(n).setSelected(flag);
    }

    /**
     * Changes the selected field of the node realizers corresponding to the nodes in
     * this cursor to the given value.
     */
    public void setSelected(NodeCursor nc, boolean flag) {
        if (!nc.ok()) {
            return;
        }
        firePreEvent();
        while (nc.ok()) {
            setSelected(nc.node(), flag);
            nc.next();
        }
        firePostEvent();
    }

    /**
     * Changes the selected field of the bends in
     * this cursor to the given value.
     */
    public void setBendsSelected(BendCursor bc, boolean flag) {
        if (!bc.ok()) {
            return;
        }
        firePreEvent();
        while (bc.ok()) {
            setSelected(bc.bend(), flag);
            bc.next();
        }
        firePostEvent();
    }

    /**
     * Changes the selected field of the bends of this edge to the given value.
     */
    public void setBendsSelected(Edge e, boolean flag) {
        setBendsSelected(getRealizer(e).bends(), flag);
    }

    /**
     * Changes the selected field of the bends of the edges in this cursor to the given value.
     */
    public void setBendsSelected(EdgeCursor ec, boolean flag) {
        if (!ec.ok()) {
            return;
        }
        firePreEvent();
        while (ec.ok()) {
            setBendsSelected(ec.edge(), flag);
            ec.next();
        }
        firePostEvent();
    }

    public void selectAllNodesAndBends(boolean b) {
        // The outer pre/post pair wraps the pairs fired by the two calls below, so listeners see
        // the whole change as one batch.
        firePreEvent();
        setSelected(this.nodes(), b);
        setBendsSelected(this.edges(), b);
        firePostEvent();
    }

    /**
     * Returns the selected stated of this edge.
     */
    public boolean isSelected(Edge e) {
        return getRealizer(e).isSelected();
    }

    /**
     * Returns the selected stated of this label.
     */
    public boolean isSelected(YLabel l) {
        return l.isSelected();
    }

    /**
     * Returns the selected stated of this bend.
     */
    public boolean isSelected(Bend b) {
        return b.isSelected();
    }

    /**
     * Returns the selected stated of this node port.
     */
    public boolean isSelected(NodePort np) {
        return np.isSelected();
    }

    /**
     * Returns the selected stated of this node.
     */
    public boolean isSelected(Node n) {
        return getRealizer(n).isSelected();
    }

    public double getCenterX(Node v) {
        return getRealizer(v).getCenterX();
    }

    public double getCenterY(Node v) {
        return getRealizer(v).getCenterY();
    }

    public double getX(Node v) {
        return getRealizer(v).getX();
    }

    public double getY(Node v) {
        return getRealizer(v).getY();
    }

    public double getWidth(Node v) {
        return getRealizer(v).getWidth();
    }

    public double getHeight(Node v) {
        return getRealizer(v).getHeight();
    }

    public void setCenter(Node v, double x, double y) {
        getRealizer(v).setCenter(x, y);
    }

    public void setSize(Node v, double w, double h) {
        getRealizer(v).setSize(w, h);
    }

    public void setLocation(Node v, double x, double y) {
        getRealizer(v).setLocation(x, y);
    }

    /**
     * Sets the URL of this graph.
     * This method will {@link #fireGraph2DEvent(Object, String, Object, Object) fire a graph2D event} to all registered listeners.
     */
    public void setURL(URL url) {
        // The "URL" event fires on every call, even when the URL does not change.
        URL tmp = getURL();
        this.url = url;
        fireGraph2DEvent(this, "URL", tmp, url);
    }

    /**
     * Returns the URL of this graph.
     * @see #setURL(java.net.URL)
     */
    public URL getURL() {
        return url;
    }

    /**
     * Adds a dynamic Drawable object to the canvas.
     */
    public void addDrawable(Drawable drawable) {
        drawables.addLast(drawable);
    }

    /**
     * Retrieves the local dynamic drawables.
     */
    public YCursor drawables() {
        return drawables.cursor();
    }

    /**
     * Removes a dynamic Drawable object from the canvas.
     */
    public void removeDrawable(Drawable drawable) {
        drawables.remove(drawable);
    }

    /**
     * Returns a YCursor over all views of this graph.
     * @see #getCurrentView()
     * @see #registerView(y.view.View)
     */
    public YCursor getViews() {
        return views.cursor();
    }

    /**
     * Returns the current view of this graph.
     * This is the view explicitly set with {@link #setCurrentView(y.view.View) setCurrentView(View)},
     * or else the first registered view, or <code>null</code> if there is none.
     * @see #getViews()
     * @see #registerView(y.view.View)
     */
    public View getCurrentView() {
        // An explicit current view wins; otherwise the first registered view is used. The result
        // is null only when neither exists.
        if (currentView != null) {
            return currentView;
        }
        if (views.size() > 0) {
            return (View)views.first();
        }
        return null;
    }

    /**
     * Sets the current view of this graph.
     * @see #registerView(y.view.View)
     */
    public void setCurrentView(View view) {
        currentView = view;
    }

    /**
     * Registers a view for this graph.
     * Registered views are updated by {@link #updateViews() updateViews()} and
     * {@link #updateViews(double, double, double, double) updateViews(double, double, double, double)}.
     */
    public void registerView(View view) {
        views.addLast(view);
    }

    /**
     * De-registers a view that belongs to this graph.
     */
    public void removeView(View view) {
        // If the view is the explicit current view, the current view is cleared, and
        // getCurrentView falls back to the first view still registered.
        if (getCurrentView() == view) {
            setCurrentView(null);
        }
        views.remove(view);
    }

    /**
     * Invokes {@link y.view.View#updateView() updateView()} on each view of this graph.
     */
    public void updateViews() {
        for (YCursor vCur = views.cursor(); vCur.ok(); vCur.next()) {
            View view = (View)vCur.current();
            view.updateView();
        }
    }


    /**
     * Invokes {@link y.view.View#updateView(double, double, double, double) updateView(double, double, double, double)} on each view of this graph.
     */
    public void updateViews(double x, double y, double w, double h) {
        for (YCursor vCur = views.cursor(); vCur.ok(); vCur.next()) {
            View view = (View)vCur.current();
            view.updateView(x, y, w, h);
        }
    }

    /**
     * Fits the content of the {@link #getCurrentView() current} {@link y.view.Graph2DView Graph2DView}.
     * If there is no current Graph2DView for this graph this method has no effect.
     */
    public void fitGraph2DView() {
        // instanceof is false for null, so having no views at all also returns here.
        if (!(getCurrentView() instanceof Graph2DView)) {
            return;
        }
        ((Graph2DView)getCurrentView()).fitContent();
    }

    /**
     * Sets a handler that handles backing up of Realizers.
     */
    public void setBackupRealizersHandler(BackupRealizersHandler handler) {
        this.backupRealizersHandler = handler;
    }

    /**
     * Returns the handler that handles backing up of Realizers.
     * @see #setBackupRealizersHandler(y.view.Graph2D.BackupRealizersHandler)
     */
    public BackupRealizersHandler getBackupRealizersHandler() {
        return backupRealizersHandler;
    }

    /**
     * Backups realizers of all nodes and edges.
     */
    public void backupRealizers() {
        // The pre/post pair groups the node and edge backups into one batch.
        firePreEvent();
        backupRealizers(this.nodes());
        backupRealizers(this.edges());
        firePostEvent();
    }

    /**
     * Backups the EdgeRealizers this edge cursor refers to.
     */
    public void backupRealizers(EdgeCursor ec) {
        // Without a handler, backing up does nothing.
        if (backupRealizersHandler != null) {
            backupRealizersHandler.backupRealizers(this, ec);
        }
    }

    /**
     * Backups the NodeRealizers this node cursor refers to.
     */
    public void backupRealizers(NodeCursor nc) {
        if (backupRealizersHandler != null) {
            backupRealizersHandler.backupRealizers(this, nc);
        }
    }

    public void addGraph2DSelectionListener(Graph2DSelectionListener l) {
        graph2DSelectionListeners.add(l);
    }

    public void removeGraph2DSelectionListener(Graph2DSelectionListener l) {
        graph2DSelectionListeners.remove(l);
    }

    public Iterator getGraph2DSelectionListeners() {
        return graph2DSelectionListeners.iterator();
    }

    /**
     * Fires a Graph2DSelectionEvent for this graph
     * and the given data object with all registered listeners.
     */
    public void fireGraph2DSelectionEvent(Object data) {
        if (!graph2DSelectionListeners.isEmpty()) {
            final Graph2DSelectionEvent evt = new Graph2DSelectionEvent(this, data);
            // Listeners are copied to an array before dispatch, so a listener may add or remove
            // listeners during the callback without disturbing this loop.
            final Graph2DSelectionListener[] listeners = new Graph2DSelectionListener[graph2DSelectionListeners.size()];
            graph2DSelectionListeners.toArray(listeners);
            for (int i = 0; i < listeners.length; i++) {
                listeners[i].onGraph2DSelectionEvent(evt);
            }
        }
    }

    public void addGraph2DListener(Graph2DListener l) {
        graph2DListeners.add(l);
    }

    public void removeGraph2DListener(Graph2DListener l) {
        graph2DListeners.remove(l);
    }

    public Iterator getGraph2DListeners() {
        return graph2DListeners.iterator();
    }

    /**
     * Fires a Graph2DEvent with the given parameters to all registered listeners.
     */
    public void fireGraph2DEvent(Object source, String propertyName, Object oldValue, Object newValue) {
        if (!graph2DListeners.isEmpty()) {
            Graph2DEvent evt = new Graph2DEvent(this, source, propertyName, oldValue, newValue);
            // Same snapshot as for selection events. An event is built only when at least one
            // listener is registered.
            Graph2DListener[] listeners = new Graph2DListener[graph2DListeners.size()];
            graph2DListeners.toArray(listeners);
            for (int i = 0; i < listeners.length; i++) {
                listeners[i].onGraph2DEvent(evt);
            }
        }
    }

    /**
     * Handler interface that handles backing up of Realizers.
     * Its intention is to decouple backing up of Realizers from
     * concrete undo/redo mechanisms.
     */
    public interface BackupRealizersHandler {
        /**
         * Backups the NodeRealizers the specified node cursor refers to within a specified graph.
         */
        public void backupRealizers(Graph2D graph, NodeCursor nc);

        /**
         * Backups the EdgeRealizers the specified edge cursor refers to within a specified graph.
         */
        public void backupRealizers(Graph2D graph, EdgeCursor ec);
    }

    protected LabelLayoutFactory createLabelFactory() {
        // Labels created through the layout API become y.view label objects bound to this graph's
        // realizers.
        return new LabelFactory();
    }

    private class LabelFactory implements LabelLayoutFactory {
        public LayoutGraph getGraph() {
            return Graph2D.this;
        }

        public void addLabelLayout(Node node, NodeLabelLayout ll) {
            // Only NodeLabel instances are accepted. The duplicate check looks at the realizer the
            // label already belongs to, and rejects a label that is already among that realizer's
            // labels.
            if (!(ll instanceof NodeLabel)) {
                throw new IllegalArgumentException(ll+" is not instance of y.view.NodeLabel");
            }
            NodeLabel newLabel = (NodeLabel) ll;
            NodeRealizer nodeRealizer = newLabel.getRealizer();
            if (nodeRealizer != null) {
                for (int i = 0, labelCount = nodeRealizer.labelCount(); i < labelCount; i++) {
                    if (nodeRealizer.getLabel(i) == newLabel) {
                        throw new IllegalArgumentException("NodeLabelLayout already added!");
                    }
                }
            }
            nodeRealizer = ((Graph2D)getGraph()).getRealizer(node);
            nodeRealizer.addLabel(newLabel);
        }

        public void removeLabelLayout(Node node, NodeLabelLayout ll) {
            if (!(ll instanceof NodeLabel)) {
                throw new IllegalArgumentException(ll+" is not instance of y.view.NodeLabel");
            }
            ((Graph2D)getGraph()).getRealizer(node).removeLabel((NodeLabel) ll);
        }

        public NodeLabelLayout createNodeLabelLayout(Node node, OrientedRectangle box) {
            // A free node label model is used when none is given.
            return createNodeLabelLayout(node, box, new FreeNodeLabelModel());
        }

        public NodeLabelLayout createNodeLabelLayout(Node node,OrientedRectangle box,NodeLabelModel model) {
            Graph2D g = (Graph2D)getGraph();
            NodeRealizer nr = g.getRealizer(node);

            NodeLabel label = nr.createNodeLabel();
            label.setAutoSizePolicy((byte) 4);
            // Insets are set to zero and the content size to the box size, so the label takes the
            // size of the given box.
            label.setInsets(new Insets(0, 0, 0, 0));
            label.setContentSize(box.getWidth(), box.getHeight());

            // The model parameter is derived from the box and the current layout of the node, so
            // the label starts where the box says.
            label.setLabelModel(model,model.createModelParameter(box,g.getNodeLayout(node)));
            return label;
        }

        public void addLabelLayout(Edge edge, EdgeLabelLayout ll) {
            // Same type and duplicate checks as for node labels.
            if (!(ll instanceof EdgeLabel)) {
                throw new IllegalArgumentException(ll+" is not instance of y.view.EdgeLabel");
            }
            EdgeLabel newLabel = (EdgeLabel) ll;
            EdgeRealizer edgeRealizer = newLabel.getRealizer();
            if (edgeRealizer != null) {
                for (int i = 0, labelCount = edgeRealizer.labelCount(); i < labelCount; i++) {
                    if (edgeRealizer.getLabel(i) == newLabel) {
                        throw new IllegalArgumentException("EdgeLabelLayout already added!");
                    }
                }
            }
            edgeRealizer = ((Graph2D)getGraph()).getRealizer(edge);
            edgeRealizer.addLabel((EdgeLabel) ll);
        }

        public void removeLabelLayout(Edge edge, EdgeLabelLayout ll) {
            if (!(ll instanceof EdgeLabel)) {
                throw new IllegalArgumentException(ll+" is not instance of y.view.EdgeLabel");
            }
            ((Graph2D)getGraph()).getRealizer(edge).removeLabel((EdgeLabel) ll);
        }

        public EdgeLabelLayout createEdgeLabelLayout(Edge edge, OrientedRectangle box) {
            // A free model with no placement descriptor is used.
            return createEdgeLabelLayout(edge,box,new FreeEdgeLabelModel(),null);
        }

        public EdgeLabelLayout createEdgeLabelLayout(Edge edge,OrientedRectangle box,EdgeLabelModel model,PreferredPlacementDescriptor ppd) {
            Graph2D g = (Graph2D)getGraph();
            EdgeRealizer er = g.getRealizer(edge);

            EdgeLabel label = er.createEdgeLabel();
            label.setAutoSizePolicy((byte) 4);
            label.setInsets(new Insets(0, 0, 0, 0));
            label.setContentSize(box.getWidth(), box.getHeight());

            label.setLabelModel(model,model.createModelParameter(box,g.getLayout(edge),g.getLayout(edge.source()),g.getLayout(edge.target())));
            // A null descriptor leaves the label's preferred placement as createEdgeLabel set it.
            if(ppd != null) {
                label.setPreferredPlacementDescriptor(ppd);
            }
            return label;
        }

    }
}
