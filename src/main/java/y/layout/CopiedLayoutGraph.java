package y.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.GraphInterface;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.util.DataProviderAdapter;
import y.util.GraphCopier;
import y.util.Maps;

/**
 * <p>
 * Implementation of a <code>LayoutGraph</code> which is a structural copy of an
 * existing graph together with a copy of its layout. Layout algorithms may
 * operate on the copy; the resulting layout can be written back to the
 * original graph with {@link #commitLayoutToOriginalGraph()}.
 * </p>
 * <p>
 * Data providers registered on the original graph are made available on the
 * copy; requests for copied elements are forwarded to the corresponding
 * original elements.
 * </p>
 */
public class CopiedLayoutGraph extends LayoutGraph {

    /**
     * Maps the copied nodes to their corresponding node layouts.
     */
    private NodeMap nodeLayouts;
    /**
     * Maps the copied edges to their corresponding edge layouts.
     */
    private EdgeMap edgeLayouts;
    /**
     * Maps the copied nodes to their corresponding node label layouts.
     */
    private NodeMap nodeLabelLayouts;
    /**
     * Maps the copied edges to their corresponding edge label layouts.
     */
    private EdgeMap edgeLabelLayouts;
    /**
     * Maps the copied node label layouts to their corresponding nodes.
     */
    private Map labelToNode = new HashMap();
    /**
     * Maps the copied edge label layouts to their corresponding edges.
     */
    private Map labelToEdge = new HashMap();
    // Helper
    /**
     * Maps the copied node to the original graph's nodes.
     */
    private NodeMap originalNodes;
    /**
     * Maps the copied node label layouts to the original graph's node labels.
     */
    private Map originalNodeLabels;
    /**
     * Maps the copied edge to the original graph's edges.
     */
    private EdgeMap originalEdges;
    /**
     * Maps the copied edge label layouts to the original graph's edge labels.
     */
    private Map originalEdgeLabels;
    /**
     * Maps the original graph's nodes and edges to the copied nodes and edges.
     */
    private Map copiedElements;
    private GraphInterface originalGraph;
    private GraphLayout originalLayout;
    /**
     * This is the runtime class of the maps a plain Graph hands out. copyDataProviders compares
     * against it with ==, so only exactly this class gets the node-only wrapper. Subclasses and
     * other map implementations fall through to the generic wrappers.
     */
    private static final Object nodeMapClass;
    private static final Object edgeMapClass;
    static {
        // determine the runtime classes of the default node and edge maps
        Graph temp = new Graph();
        // The throwaway graph only serves to learn the map classes. Both maps are disposed of
        // immediately.
        NodeMap tmpMap = temp.createNodeMap();
        nodeMapClass = tmpMap.getClass();
        temp.disposeNodeMap(tmpMap);
        EdgeMap tmpEdgeMap = temp.createEdgeMap();
        edgeMapClass = tmpEdgeMap.getClass();
        temp.disposeEdgeMap(tmpEdgeMap);
    }

    /**
     * Constructs a LayoutGraph that is an exact copy of an existing layout
     * graph.
     * @param original the original layout graph which is copied.
     */
    public CopiedLayoutGraph(final LayoutGraph original) {
        this(original, original);
    }

    /*
     * Creates a layout graph that is a copy of the given graph and its layout.
     */
    public CopiedLayoutGraph(final GraphInterface graph, final GraphLayout layout) {
        // originalLayout supplies the initial geometry of every copy and receives the results in
        // commitLayoutToOriginalGraph.
        this.originalGraph = graph;
        this.originalLayout = layout;
        //create data structures
        nodeLayouts = createNodeMap();
        nodeLabelLayouts = createNodeMap();
        edgeLayouts = createEdgeMap();
        edgeLabelLayouts = createEdgeMap();
        originalNodes = createNodeMap();
        originalEdges = createEdgeMap();
        originalEdgeLabels = new HashMap();
        originalNodeLabels = new HashMap();
        copiedElements = new HashMap();
        //fill the layout graph
        copyNodes(graph);
        copyEdges(graph);
        //transfer the data provider
        copyDataProviders(graph);
        final DataProvider origNodeProvider = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
        // This is registered after copyDataProviders, so it is the last provider added for the
        // key. A node's ID is the original's ID when the original graph supplies an ID provider,
        // otherwise the original node object itself. Nodes without an original and non-node
        // handles get null.
        addDataProvider(Layouter.NODE_ID_DPKEY, new DataProviderAdapter() {
            /**
             * Overwritten to properly handle node requests.
             * @param dataHandle the node
             * @return the data
             */
            public Object get(final Object dataHandle) {
                if (dataHandle instanceof Node) {
                    final Object result = originalNodes.get(dataHandle);
                    if (result != null) {
                        if (origNodeProvider != null) {
                            return origNodeProvider.get(result);
                        } else {
                            return result;
                        }
                    }
                }
                return null;
            }
        });
        final DataProvider origEdgeProvider = graph.getDataProvider(Layouter.EDGE_ID_DPKEY);
        // This follows the same rule as node IDs, applied to edges.
        addDataProvider(Layouter.EDGE_ID_DPKEY, new DataProviderAdapter() {
            /**
             * Overwritten to properly handle edge requests.
             * @param dataHandle the edge
             * @return the requested data if any
             */
            public Object get(final Object dataHandle) {
                if (dataHandle instanceof Edge) {
                    final Object result = originalEdges.get(dataHandle);
                    if (result != null) {
                        if (origEdgeProvider != null) {
                            return origEdgeProvider.get(result);
                        } else {
                            return result;
                        }
                    }
                }
                return null;
            }
        });
    }

    /*
     * Copies data supplied by the original graph to this graph.
     * This method is used internally.
     * @param gi the original graph
     */
    private void copyDataProviders(final GraphInterface gi) {
        final Object[] dataProviderKeys = gi.getDataProviderKeys();
        for (int i = 0; i < dataProviderKeys.length; i++) {
            final DataProvider dataProvider = gi.getDataProvider(dataProviderKeys[i]);
            // The exact class match is checked before the DataAcceptor test. A default NodeMap is
            // writable, but its wrapper maps only Node handles, so label or other handles read as
            // defaults and writes to them are dropped.
            if (dataProvider.getClass() == nodeMapClass) {
                addDataProvider(dataProviderKeys[i], new OriginalNodeProvider((NodeMap) dataProvider));
            } else if (dataProvider.getClass() == edgeMapClass) {
                addDataProvider(dataProviderKeys[i], new OriginalEdgeProvider((EdgeMap) dataProvider));
            } else if (dataProvider instanceof DataAcceptor) {
                addDataProvider(dataProviderKeys[i], new CopiedDataAcceptor(dataProvider));
            } else {
                addDataProvider(dataProviderKeys[i], new CopiedDataProvider(dataProvider));
            }
        }
    }

    /*
     * Copies all edges from the original graph
     * @param gi the original graph
     */
    private void copyEdges(final GraphInterface gi) {
        final Iterator eoe = gi.edgeObjects();
        while (eoe.hasNext()) {
            createEdge(eoe.next());
        }
    }

    /**
     * Creates a new edge between the copies of the end nodes of the given
     * original edge.
     * @param originalEdge the original edge
     * @return the new derived edge
     */
    public Edge createEdge(final Object originalEdge) {
        // Precondition: both end nodes of the original edge already have copies in this graph, and
        // the new edge joins those copies. copiedElements is keyed by the original object for
        // nodes and edges alike.
        final Edge derivedEdge = createEdge(
                (Node) copiedElements.get(originalGraph.getSource(originalEdge)),
                (Node) copiedElements.get(originalGraph.getTarget(originalEdge)));
        originalEdges.set(derivedEdge, originalEdge);
        copiedElements.put(originalEdge, derivedEdge);
        // The copy gets a newly built DefaultEdgeLayout, so a layouter changes only the copy until
        // commitLayoutToOriginalGraph writes it back.
        edgeLayouts.set(derivedEdge,
                new DefaultEdgeLayout(originalLayout.getEdgeLayout(originalEdge)));

        // clone edge label layouts
        final EdgeLabelLayout[] iels = originalLayout.getEdgeLabelLayout(originalEdge);
        final EdgeLabelLayout[] els = new EdgeLabelLayout[iels.length];
        for (int i = 0; i < els.length; i++) {
            EdgeLabelLayoutImpl ll = new EdgeLabelLayoutImpl();
            // Each label gets a new OrientedRectangle, so changing a copied label box leaves the
            // original's box object untouched. Commit transfers the geometry with adoptValues.
            ll.setOrientedBox(new OrientedRectangle(iels[i].getOrientedBox()));
            ll.setModelParameter(iels[i].getModelParameter());
            ll.setEdgeLabelModel(iels[i].getLabelModel());
            ll.setPreferredPlacementDescriptor(iels[i].getPreferredPlacementDescriptor());
            
            els[i] = ll;
            // Both maps are keyed by the new label object. labelToEdge answers getFeature, and
            // originalEdgeLabels lets commit and the label factory find the original label.
            labelToEdge.put(els[i], derivedEdge);
            originalEdgeLabels.put(els[i], iels[i]);
        }
        // The copies are stored in the original's label order. addLabelLayout relies on that order
        // when it inserts a label that has an original.
        edgeLabelLayouts.set(derivedEdge, els);
        return derivedEdge;
    }

    /*
     * Factory used by the <code>createCopy()</code> methods.
     */
    protected GraphCopier.CopyFactory createGraphCopyFactory() {
        return new GraphCopier.CopyFactory() {

              /**
              * Creates a copy of the given node in this graph.
              * @param oldGraph the graph to copy
              * @param oldNode the node to copy
              * @return the new node
              */
              public Node copyNode(final Graph oldGraph, final Node oldNode) {
                  return createNode(oldNode);
              }

              /**
              * Creates a copy of the given edge in this graph.
              * @param oldGraph the graph to copy the edge from
              * @param oldEdgeSource the new source node
              * @param oldEdgeTarget the new target node
              * @param oldEdge the edge to copy
              * @return a copy of oldEdge
              */
              public Edge copyEdge(final Graph oldGraph, final Node oldEdgeSource, final Node oldEdgeTarget,
                      final Edge oldEdge) {
                  return createEdge(oldEdge);
              }

              /**
              * Creates a new <code>CopiedLayoutGraph</code> of a new, empty
              * <code>DefaultLayoutGraph</code>.
              * @return the new graph
              */
              public Graph createGraph() {
                  return new CopiedLayoutGraph(new DefaultLayoutGraph());
              }

              /**
              * Does nothing.
              * @param oldGraph the original graph
              * @param newGraph the new copy
              */
              public void preCopyGraphData(final Graph oldGraph, final Graph newGraph) {
              }

              /**
              * Does nothing.
              * @param oldGraph the original graph
              * @param newGraph the copy of oldGraph
              * @param nodeMap the node mapping
              * @param edgeMap the edge mapping
              */
              public void postCopyGraphData(final Graph oldGraph, final Graph newGraph,
                      final Map nodeMap, final Map edgeMap) {
              }
          };
    }

    /*
     * Inserts a copy of each node of the given graph to this layout graph.
     * @param gi the original graph
     */
    private void copyNodes(final GraphInterface gi) {
        final Iterator noe = gi.nodeObjects();
        while (noe.hasNext()) {
            createNode(noe.next());
        }
    }

    /**
     * Creates a copy of the given original node together with its layout and
     * label layouts.
     * @param originalNode the original node
     * @return the new node
     */
    public Node createNode(final Object originalNode) {
        final Node derivedNode = createNode();
        // The node is registered in copiedElements first, so edges copied later can find it as an
        // end node.
        copiedElements.put(originalNode, derivedNode);
        originalNodes.set(derivedNode, originalNode);
        nodeLayouts.set(derivedNode,
                new DefaultNodeLayout(originalLayout.getNodeLayout(originalNode)));
        final NodeLabelLayout[] labels = originalLayout.getNodeLabelLayout(originalNode);
        final NodeLabelLayout[] nlb = new NodeLabelLayout[labels.length];
        for (int i = 0; i < nlb.length; i++) {
            NodeLabelLayoutImpl ll = new NodeLabelLayoutImpl();
            ll.setOrientedBox(new OrientedRectangle(labels[i].getOrientedBox()));
            ll.setModelParameter(labels[i].getModelParameter());
            ll.setLabelModel(labels[i].getLabelModel());

            nlb[i] = ll;
            labelToNode.put(nlb[i], derivedNode);
            originalNodeLabels.put(nlb[i], labels[i]);
        }
        nodeLabelLayouts.set(derivedNode, nlb);
        return derivedNode;
    }

    /**
     * Reflects the topological situation of the original graph in this new graph.
     */
    public void syncStructure() {
        // Nodes are synchronised first because newly created edges need copies of their end nodes.
        syncNodes();
        syncEdges();
    }

    /*
     * Delete edges that do no longer exists and add edges that have been added in the original graph.
     */
    private void syncEdges() {
        // This is the set of edges the original graph has now. Its initial capacity is only a size
        // hint.
        final HashSet edge_set = new HashSet(edgeCount());
        for (final Iterator it = originalGraph.edgeObjects(); it.hasNext();) {
            edge_set.add(it.next());
        }
        // A copy is removed when its original is gone. A copy that never had an original is
        // removed too, because getOriginalEdge returns null, which is not in the set.
        for (final EdgeCursor ec = this.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final Object ne = getOriginalEdge(e);
            if (!edge_set.contains(ne)) {
                //this new edge should be removed
                removeEdge(e);
            }
        }
        // copiedElements still holds removed copies, so a copy counts as missing when it is absent
        // or no longer belongs to a graph. Such originals get a fresh copy with the original's
        // current layout.
        for (final Iterator it = edge_set.iterator(); it.hasNext();) {
            final Object e = it.next();
            final Edge e2 = getCopiedEdge(e);
            if (e2 == null || e2.getGraph() == null) {
                createEdge(e);
            }
        }
    }

    /*
     * Delete nodes that do no longer exists and add nodes that have been added in the original graph.
     * All associated edges are deleted as well.
     */
    private void syncNodes() {
        final HashSet node_set = new HashSet(nodeCount());
        for (final Iterator it = originalGraph.nodeObjects(); it.hasNext();) {
            node_set.add(it.next());
        }
        for (final NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            final Object no = getOriginalNode(n);
            // Nodes created without an original map to null and are removed as well.
            if (!node_set.contains(no)) {
                //this new node should be removed
                removeNode(n);
            }
        }
        for (final Iterator it = node_set.iterator(); it.hasNext();) {
            final Object n = it.next();
            final Node n2 = getCopiedNode(n);
            // A node copy removed earlier reports no graph and is recreated from the original.
            final Graph g = n2 != null ? n2.getGraph() : null;
            if (g == null) {
                createNode(n);
            }
        }
    }

    /*
     * Returns the layout for a node of this graph.
     * The layout implementation is a <code>DefaultNodeLayout</code>.
     * @param node the node to query the layout for
     * @return the layout for a node
     */
    public NodeLayout getLayout(final Node node) {
        // Elements created without an original, for example through the plain createNode(), lazily
        // get a DefaultNodeLayout. It is stored, so later calls return the same instance and this
        // method never returns null.
        NodeLayout result = (NodeLayout) nodeLayouts.get(node);
        if (result == null) {
            result = new DefaultNodeLayout();
            nodeLayouts.set(node, result);
        }
        return result;
    }

    /*
     * Returns the layout for an edge of this graph.
     * The layout implementation is a <code>DefaultEdgeLayout</code>.
     * @param edge the edge to query the layout for
     * @return the layout for an edge
     */
    public EdgeLayout getLayout(final Edge edge) {
        // This also never returns null. A missing edge layout is created once and kept.
        EdgeLayout result = (EdgeLayout) edgeLayouts.get(edge);
        if (result == null) {
            result = new DefaultEdgeLayout();
            this.edgeLayouts.set(edge, result);
        }
        return result;
    }

    /*
     * Returns the label layouts of the specified node in this graph.
     * @param node the node for which to retrieve the label layouts
     * @return the label layouts of the node
     */
    public NodeLabelLayout[] getLabelLayout(final Node node) {
        // This never returns null: an element without labels gets an empty array, which is stored
        // for reuse.
        NodeLabelLayout[] result = (NodeLabelLayout[]) nodeLabelLayouts.get(node);
        if (result == null) {
            result = new NodeLabelLayout[0];
            nodeLabelLayouts.set(node, result);
        }
        return result;
    }

    /*
     * Returns the label layouts of the specified edge in this graph.
     * @param edge the edge for which to retrieve the label layouts
     * @return the label layouts of the edge
     */
    public EdgeLabelLayout[] getLabelLayout(final Edge edge) {
        EdgeLabelLayout[] result = (EdgeLabelLayout[]) edgeLabelLayouts.get(edge);
        if (result == null) {
            result = new EdgeLabelLayout[0];
            edgeLabelLayouts.set(edge, result);
        }
        return result;
    }

    /*
     * Return the node whose label layout equals the specified layout.
     * @param layout the label layout of a node
     * @return the owner of the label layout
     */
    public Node getFeature(final NodeLabelLayout layout) {
        // The lookup is keyed by the label object itself. Labels not created by this graph or
        // added through its label factory yield null.
        return (Node) labelToNode.get(layout);
    }

    /*
     * Return the edge whose label layout equals the specified layout.
     * @param layout the label layout of an edge
     * @return the owner of the label layout
     */
    public Edge getFeature(final EdgeLabelLayout layout) {
        return (Edge) labelToEdge.get(layout);
    }

    /**
     * Returns a graph layout for the elements of the original graph that
     * returns the layouts of the corresponding copied elements of this graph.
     * @return a graph layout instance that calls the graph copies methods.
     */
    public GraphLayout getLayoutForOriginalGraph() {
        return new GraphLayout() {

              public NodeLayout getNodeLayout(final Object dataHandle) {
                  // The layouts returned are the live ones of the copies, so changes made through
                  // this view affect this graph, not the original layout.
                  return CopiedLayoutGraph.this.getLayout((Node) copiedElements.get(dataHandle));

              }

              public EdgeLayout getEdgeLayout(final Object dataHandle) {
                  return CopiedLayoutGraph.this.getLayout((Edge) copiedElements.get(dataHandle));
              }

              public NodeLabelLayout[] getNodeLabelLayout(final Object dataHandle) {
                  return CopiedLayoutGraph.this.getLabelLayout((Node) copiedElements.get(dataHandle));

              }

              public EdgeLabelLayout[] getEdgeLabelLayout(final Object dataHandle) {
                  return CopiedLayoutGraph.this.getLabelLayout((Edge) copiedElements.get(dataHandle));
              }

              public Rectangle getBoundingBox() {
                  return CopiedLayoutGraph.this.getBoundingBox();
              }
          };
    }

    /**
     * Applies the layout of this graph, including label layouts, to the
     * original graph layout.
     */
    public void commitLayoutToOriginalGraph() {
        // Nodes without an original are skipped, because their layout has nowhere to go.
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Object originalNode = originalNodes.get(n);
            if (originalNode == null) {
                continue;
            }
            NodeLayout nl = getLayout(n);
            if (nl != null) {
                // The values are written into the original's existing NodeLayout object rather
                // than replacing it.
                NodeLayout originalLayout = this.originalLayout.getNodeLayout(originalNode);
                originalLayout.setSize(nl.getWidth(), nl.getHeight());
                originalLayout.setLocation(nl.getX(), nl.getY());
            }
            NodeLabelLayout[] nls = getLabelLayout(n);
            if (nls == null) {
                continue;
            }
            for (int i = 0; i < nls.length; i++) {
                NodeLabelLayout nll = (NodeLabelLayout) originalNodeLabels.get(nls[i]);
                if (nll == null) {
                    continue;
                }
                nll.setModelParameter(nls[i].getModelParameter());
                // adoptValues writes into the original label's box object, so anyone holding that
                // box sees the new geometry. Labels without an original, such as ones added during
                // layout, are skipped.
                nll.getOrientedBox().adoptValues(nls[i].getOrientedBox());
            }
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Object originalEdge = originalEdges.get(e);
            if (originalEdge == null) {
                continue;
            }
            EdgeLayout el = getLayout(e);
            if (el != null) {
                EdgeLayout originalLayout = this.originalLayout.getEdgeLayout(originalEdge);
                originalLayout.setSourcePoint(el.getSourcePoint());
                originalLayout.setTargetPoint(el.getTargetPoint());
                // When the bend counts differ, the original's bends are rebuilt; when they match,
                // they are overwritten in place. Example: if the copy has 3 bends and the original
                // 1, the original is cleared and 3 points are added. If both have 2, setPoint is
                // called for indices 0 and 1.
                if (originalLayout.pointCount() != el.pointCount()) {
                    originalLayout.clearPoints();
                    for (int i = 0; i < el.pointCount(); i++) {
                        YPoint bp = el.getPoint(i);
                        originalLayout.addPoint(bp.getX(), bp.getY());
                    }
                } else {
                    for (int i = 0; i < el.pointCount(); i++) {
                        YPoint bp = el.getPoint(i);
                        originalLayout.setPoint(i, bp.getX(), bp.getY());
                    }
                }
            }
            EdgeLabelLayout[] els = getLabelLayout(e);
            if (els == null) {
                continue;
            }
            for (int i = 0; i < els.length; i++) {
                EdgeLabelLayout ell = (EdgeLabelLayout) originalEdgeLabels.get(els[i]);
                if (ell == null) {
                    continue;
                }
                ell.setModelParameter(els[i].getModelParameter());
                ell.getOrientedBox().adoptValues(els[i].getOrientedBox());
            }
        }
    }

    //some helper methods
    /**
     * Returns an object in the scope of the original graph
     * corresponding to a node of the derived layout graph.
     * @param node the node of the derived layout graph
     * @return the corresponding object in the original graph, or
     * <code>null</code> if there is none
     */
    public Object getOriginalNode(final Node node) {
        return originalNodes.get(node);
    }

    /**
     * Returns an object in the scope of the original graph
     * corresponding to an edge of the derived layout graph.
     * @param edge the edge of the derived layout graph
     * @return the corresponding object in the original graph, or
     * <code>null</code> if there is none
     */
    public Object getOriginalEdge(final Edge edge) {
        return originalEdges.get(edge);
    }

    /**
     * Returns a node in the derived layout graph corresponding to
     * a node of the original graph.
     * @param originalNode the node in the scope of the original graph
     * @return the corresponding node in the derived graph, or
     * <code>null</code> if there is none
     */
    public Node getCopiedNode(final Object originalNode) {
        return (Node) copiedElements.get(originalNode);
    }

    /**
     * Returns an edge in the derived layout graph corresponding to
     * an edge of the original graph.
     * @param originalEdge the edge in the scope of the original graph
     * @return the corresponding edge in the derived graph, or
     * <code>null</code> if there is none
     */
    public Edge getCopiedEdge(final Object originalEdge) {
        return (Edge) copiedElements.get(originalEdge);
    }

    /**
     * Returns the original graph.
     * @return the original graph
     */
    public GraphInterface getOriginalGraph() {
        return originalGraph;
    }

    /**
     * Returns the original graph layout.
     * @return the original graph layout
     */
    public GraphLayout getOriginalLayout() {
        return originalLayout;
    }

    protected LabelLayoutFactory createLabelFactory() {
        return new CopiedLabelLayoutFactory();
    }

    /**
     * This is the label factory for this graph. Every cast to CopiedLayoutGraph inside it holds
     * because getGraph always returns the enclosing instance.
     */
    private class CopiedLabelLayoutFactory extends AbstractLabelLayoutFactory {

        public LayoutGraph getGraph() {
            return CopiedLayoutGraph.this;
        }

        private NodeLabelLayout originalNodeLabel(final NodeLabelLayout l) {
            return (NodeLabelLayout) ((CopiedLayoutGraph) getGraph()).originalNodeLabels.get(l);
        }

        private EdgeLabelLayout originalEdgeLabel(final EdgeLabelLayout l) {
            return (EdgeLabelLayout) ((CopiedLayoutGraph) getGraph()).originalEdgeLabels.get(l);
        }

        private NodeLabelLayout[] originalNodeLabels(final Node n) {
            final CopiedLayoutGraph g = (CopiedLayoutGraph) getGraph();
            return g.originalLayout.getNodeLabelLayout(g.getOriginalNode(n));
        }

        private EdgeLabelLayout[] originalEdgeLabels(final Edge e) {
            final CopiedLayoutGraph g = (CopiedLayoutGraph) getGraph();
            return g.originalLayout.getEdgeLabelLayout(g.getOriginalEdge(e));
        }

        /**
         * Throws if this label object is already attached to any node of this graph, not only to
         * the given node.
         */
        public void addLabelLayout(final Node node, final NodeLabelLayout label) {
            final LayoutGraph g = getGraph();
            if (hasLabelNode(g, label)) {
                throw new IllegalArgumentException("NodeLabelLayout already added!");
            }

            final NodeLabelLayout[] a = getLabels(g, node);

            final NodeLabelLayout[] newLayouts = new NodeLabelLayout[a == null ? 1 : a.length + 1];
            // The new array is stored before it is filled. This works because the same array
            // object is filled below, so the stored reference sees the final contents.
            storeLabels(g, node, newLayouts);
            setLabelNode(g, node, label);

            if (a == null || a.length == 0) {
                newLayouts[0] = label;
            } else {
                // keep the order of the original labels
                final NodeLabelLayout oo = originalNodeLabel(label);
                // A label with an original is placed by the index of that original among the
                // original node's labels. A label without one is appended at the end.
                if (oo != null) {
                    final DataMap m = Maps.createHashedDataMap();
                    final NodeLabelLayout[] origs = originalNodeLabels(node);
                    for (int i = 0; i < origs.length; ++i) {
                        m.setInt(origs[i], i);
                    }
                    int index = m.getInt(oo);
                    int i = 0;
                    // The array a is non-empty here, so a[0] exists. The loop copies the leading
                    // labels whose originals come before the new label's original, and it stops at
                    // the first label that has no original. Example: the original node has labels
                    // L0, L1 and L2, and a holds copies of L0 and L2. Adding the copy of L1 gives
                    // index 1. The loop copies a[0], stops at L2's copy, puts the new label at
                    // position 1 and shifts L2's copy to position 2.
                    NodeLabelLayout no = originalNodeLabel(a[i]);
                    while (no != null && m.getInt(no) < index) {
                        newLayouts[i] = a[i++];
                        no = i < a.length ? originalNodeLabel(a[i]) : null;
                    }
                    newLayouts[i] = label;

                    final int sz = a.length - i;
                    if (sz > 0) {
                        // The remaining labels keep their relative order after the inserted label.
                        System.arraycopy(a, i, newLayouts, i + 1, sz);
                    }
                } else {
                    //default behavior
                    System.arraycopy(a, 0, newLayouts, 0, a.length);
                    newLayouts[a.length] = label;
                }
            }
        }

        public void addLabelLayout(final Edge edge, final EdgeLabelLayout label) {
            final LayoutGraph g = getGraph();
            if (hasLabelEdge(g, label)) {
                throw new IllegalArgumentException("EdgeLabelLayout already added!");
            }

            final EdgeLabelLayout[] a = getLabels(g, edge);

            final EdgeLabelLayout[] newLayouts = new EdgeLabelLayout[a == null ? 1 : a.length + 1];
            storeLabels(g, edge, newLayouts);
            setLabelEdge(g, edge, label);

            if (a == null || a.length == 0) {
                newLayouts[0] = label;
            } else {
                // keep the order of the original labels
                final EdgeLabelLayout oo = originalEdgeLabel(label);
                // The same ordering rule as for node labels: placement by the original's index,
                // otherwise the label is appended.
                if (oo != null) {
                    final DataMap m = Maps.createHashedDataMap();
                    final EdgeLabelLayout[] origs = originalEdgeLabels(edge);
                    for (int i = 0; i < origs.length; ++i) {
                        m.setInt(origs[i], i);
                    }
                    int index = m.getInt(oo);
                    int i = 0;
                    EdgeLabelLayout no = originalEdgeLabel(a[i]);
                    while (no != null && m.getInt(no) < index) {
                        newLayouts[i] = a[i++];
                        no = i < a.length ? originalEdgeLabel(a[i]) : null;
                    }
                    newLayouts[i] = label;

                    final int sz = a.length - i;
                    if (sz > 0) {
                        System.arraycopy(a, i, newLayouts, i + 1, sz);
                    }
                } else {
                    //default behavior
                    System.arraycopy(a, 0, newLayouts, 0, a.length);
                    newLayouts[a.length] = label;
                }
            }
        }

        //low level implementations
        private void setLabelNode(final LayoutGraph g, final Node n, final NodeLabelLayout l) {
            ((CopiedLayoutGraph) g).labelToNode.put(l, n);
        }

        private boolean hasLabelNode(final LayoutGraph g, final NodeLabelLayout l) {
            return ((CopiedLayoutGraph) g).labelToNode.containsKey(l);
        }

        private void setLabelEdge(final LayoutGraph g, final Edge e, final EdgeLabelLayout l) {
            ((CopiedLayoutGraph) g).labelToEdge.put(l, e);
        }

        private boolean hasLabelEdge(final LayoutGraph g, final EdgeLabelLayout l) {
            return ((CopiedLayoutGraph) g).labelToEdge.containsKey(l);
        }

        // stores the label layouts of a node
        void storeLabels(final LayoutGraph g, final Node n, final NodeLabelLayout[] ls) {
            ((CopiedLayoutGraph) g).nodeLabelLayouts.set(n, ls);
        }

        // returns the label layouts of a node
        NodeLabelLayout[] getLabels(final LayoutGraph g, final Node n) {
            return (NodeLabelLayout[]) ((CopiedLayoutGraph) g).nodeLabelLayouts.get(n);
        }

        // forgets the owner of a node label layout
        void forgetOwner(final LayoutGraph g, final NodeLabelLayout l) {
            ((CopiedLayoutGraph) g).labelToNode.remove(l);
        }

        // stores the label layouts of an edge
        void storeLabels(final LayoutGraph g, final Edge e, final EdgeLabelLayout[] ls) {
            ((CopiedLayoutGraph) g).edgeLabelLayouts.set(e, ls);
        }

        // returns the label layouts of an edge
        EdgeLabelLayout[] getLabels(final LayoutGraph g, final Edge e) {
            return (EdgeLabelLayout[]) ((CopiedLayoutGraph) g).edgeLabelLayouts.get(e);
        }

        // forgets the owner of an edge label layout
        void forgetOwner(final LayoutGraph g, final EdgeLabelLayout l) {
            ((CopiedLayoutGraph) g).labelToEdge.remove(l);
        }
    }

    /**
     * This wraps a default EdgeMap of the original graph. Only copied edges map to their
     * originals; any other handle maps to null, so reads return null, 0 or false and writes are
     * dropped.
     */
    class OriginalEdgeProvider extends CopiedDataAcceptor {

        OriginalEdgeProvider(final EdgeMap p) {
            super(p);
        }

        Object mapToOriginal(final Object dataHandle) {
            if (dataHandle instanceof Edge) {
                return originalEdges.get(dataHandle);
            }
            return null;
        }
    }

    /**
     * This wraps a default NodeMap of the original graph. Only copied nodes map to their
     * originals; every other handle reads as a default and is ignored on write.
     */
    class OriginalNodeProvider extends CopiedDataAcceptor {

        OriginalNodeProvider(final NodeMap p) {
            super(p);
        }

        Object mapToOriginal(final Object dataHandle) {
            if (dataHandle instanceof Node) {
                return originalNodes.get(dataHandle);
            }
            return null;
        }
    }

    /**
     * This wrapper reads and writes with copied handles. A write is forwarded only when the handle
     * has an original; otherwise it is silently ignored.
     */
    class CopiedDataAcceptor extends CopiedDataProvider implements DataAcceptor {

        DataAcceptor acceptor;

        CopiedDataAcceptor(final DataProvider p) {
            super(p);
            // The cast requires p to be a DataAcceptor.
            acceptor = (DataAcceptor) p;
        }

        public void set(final Object dataHandle, final Object value) {
            final Object iDataHandle = mapToOriginal(dataHandle);
            if (iDataHandle != null) {
                acceptor.set(iDataHandle, value);
            }
        }

        public void setInt(final Object dataHandle, final int value) {
            final Object iDataHandle = mapToOriginal(dataHandle);
            if (iDataHandle != null) {
                acceptor.setInt(iDataHandle, value);
            }
        }

        public void setDouble(final Object dataHandle, final double value) {
            final Object iDataHandle = mapToOriginal(dataHandle);
            if (iDataHandle != null) {
                acceptor.setDouble(iDataHandle, value);
            }
        }

        public void setBool(final Object dataHandle, final boolean value) {
            final Object iDataHandle = mapToOriginal(dataHandle);
            if (iDataHandle != null) {
                acceptor.setBool(iDataHandle, value);
            }
        }
    }

    /**
     * This is the read-only wrapper. Nodes, edges and labels of this graph are translated to their
     * originals before the wrapped provider is asked.
     */
    class CopiedDataProvider implements DataProvider {

        DataProvider provider;

        CopiedDataProvider(final DataProvider p) {
            this.provider = p;
        }

        public Object get(final Object dataHandle) {
            final Object iDataHandle = mapToOriginal(dataHandle);
            if (iDataHandle != null) {
                return provider.get(iDataHandle);
            }
            // A handle without an original yields the type's default: null here, 0, 0.0 or false
            // in the other getters.
            return null;
        }

        public int getInt(final Object dataHandle) {
            final Object iDataHandle = mapToOriginal(dataHandle);
            if (iDataHandle != null) {
                return provider.getInt(iDataHandle);
            }
            return 0;
        }

        public double getDouble(final Object dataHandle) {
            final Object iDataHandle = mapToOriginal(dataHandle);
            if (iDataHandle != null) {
                return provider.getDouble(iDataHandle);
            }
            return 0;
        }

        public boolean getBool(final Object dataHandle) {
            final Object iDataHandle = mapToOriginal(dataHandle);
            if (iDataHandle != null) {
                return provider.getBool(iDataHandle);
            }
            return false;
        }

        Object mapToOriginal(final Object dataHandle) {
            // A node or edge created without an original maps to null, not to itself.
            if (dataHandle instanceof Node) {
                return originalNodes.get(dataHandle);
            }
            if (dataHandle instanceof Edge) {
                return originalEdges.get(dataHandle);
            }
            if (dataHandle instanceof NodeLabelLayout) {
                return originalNodeLabels.get(dataHandle);
            }
            if (dataHandle instanceof EdgeLabelLayout) {
                return originalEdgeLabels.get(dataHandle);
            }
            // Handles that are not graph elements or labels pass through unchanged, so providers
            // keyed by other objects answer as they do on the original graph.
            return dataHandle;
        }
    }
}
