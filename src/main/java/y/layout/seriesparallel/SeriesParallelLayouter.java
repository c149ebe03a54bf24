package y.layout.seriesparallel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import y.algo.AbortHandler;
import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.layout.CanonicMultiStageLayouter;
import y.layout.DefaultLayoutGraph;
import y.layout.EdgeLayout;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.OrientationLayouter;
import y.layout.PreferredPlacementDescriptor;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.Grouping;
import y.util.Comparators;
import y.util.DataProviders;
import y.util.Maps;

/**
 * Layout algorithm for series-parallel graphs.
 * <p>
 * Edges are routed orthogonally by default.
 * <p>
 * The resulting routing style can be changed to <em>octilinear</em> or
 * <em>polyline</em> styles.
 * </p>
 */
public /*NOT final*/ class SeriesParallelLayouter extends CanonicMultiStageLayouter {
    /**
     * Data provider key used to identify an EdgeLayoutDescriptor instance
     * that shall be applied to an edge in the graph.
     * The data provider must return instances of type
     * {@link y.layout.seriesparallel.EdgeLayoutDescriptor} but must return <code>null</code>
     * references if no particular layout shall be applied.
     *
     * @see y.layout.seriesparallel.EdgeLayoutDescriptor
     */
    public static final String EDGE_LAYOUT_DESCRIPTOR_DPKEY =
            "y.layout.seriesparallel.SeriesParallelLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY"; //$NON-NLS-1$

    /**
     * Data provider key used to identify a Comparator instance
     * that shall be applied to the out-edges of a node in the graph.
     * The data provider must return instances of type {@link java.util.Comparator}
     * but must return <code>null</code> references if the default edge order routine shall
     * be used.
     *
     * @see java.util.Comparator
     */
    public static final Object OUT_EDGE_COMPARATOR_DPKEY =
            "y.layout.seriesparallel.SeriesParallelLayouter.OUT_EDGE_COMPARATOR_DPKEY"; //$NON-NLS-1$

    /**
     * Data provider key used to identify an PortAssignment instance
     * that shall be applied to a node in the graph.
     * The data provider must return instances of type
     * {@link PortAssignment}
     * but must return <code>null</code> references if the default port assignment shall be
     * used.
     *
     * @see PortAssignment
     */
    public static final Object PORT_ASSIGNMENT_DPKEY =
            "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY"; //$NON-NLS-1$

    /**
     * Routing style constant for orthogonal edge routing.
     */
    public static final byte ROUTING_STYLE_ORTHOGONAL = 0;

    /**
     * Routing style constant for octilinear edge routing.
     */
    public static final byte ROUTING_STYLE_OCTILINEAR = 1;

    /**
     * Routing style constant for polyline edge routing.
     */
    public static final byte ROUTING_STYLE_POLYLINE = 2;

    private final NonSeriesParallelRouter nonSeriesParallelRouter;
    private NodeMap nodeDecompositions;
    private PortAssignment defaultPortAssignment;
    private Comparator defaultOutEdgeComparator;

    private byte routingStyle;
    private double minimumPolylineSegmentLength;
    private double minimumSlope;
    private double preferredOctilinearSegmentLength;
    private boolean considerNodeLabels;
    private boolean integratedEdgeLabeling;
    private AbortHandler abortHandler;

    private EdgeLayoutDescriptor defaultEdgeLayoutDescriptor;
    private double minimumNodeToNodeDistance;
    private double minimumNodeToEdgeDistance;

    private double minimumEdgeToEdgeDistance;
    private double verticalAlignment;

    private boolean groupNodeHiding;
    private boolean generalGraphHandling;

    private boolean fromSketchMode;

    public static boolean loopExit;

    /**
     * Creates a new instance of <code>SeriesParallelLayouter</code>, initialized
     * with the default settings.
     */
    public SeriesParallelLayouter() {
        minimumNodeToNodeDistance = 10d;
        minimumNodeToEdgeDistance = 10d;
        minimumEdgeToEdgeDistance = 5d;
        minimumPolylineSegmentLength = 30d;
        minimumSlope = 0.25d;
        // Derived once at construction: 2 * 5 = 10. Later changes to the edge-to-edge distance do
        // not update it.
        preferredOctilinearSegmentLength = 2d * minimumEdgeToEdgeDistance;

        verticalAlignment = 0.5d;

        groupNodeHiding = true;
        generalGraphHandling = false;

        defaultPortAssignment = new DefaultPortAssignment((byte) 1);
        defaultOutEdgeComparator = new DefaultOutEdgeComparator();
        routingStyle = ROUTING_STYLE_ORTHOGONAL;

        // initialize stages
        setGroupNodeHidingEnabled(!groupNodeHiding);

        OrientationLayouter ol = new OrientationLayouter();
        // Edge labels are left out of orientation handling in this layouter.
        ol.setConsiderEdgeLabelsEnabled(false);
        setOrientationLayouter(ol);

        defaultEdgeLayoutDescriptor = new EdgeLayoutDescriptor();

        nonSeriesParallelRouter = new NonSeriesParallelRouter();
    }

    /**
     * Checks whether or not the specified graph is series-parallel.
     */
    @Override
    protected boolean canLayoutCore(final LayoutGraph graph) {
        // The context and groups exist only for this check and are reset and released so the graph
        // is left as it was found.
        LayoutContext context = new LayoutContext(graph, this);
        DecompositionGroups groups = new DecompositionGroups(graph, context);
        boolean flag = checkSeriesParallel(graph, null, groups);
        groups.resetGroups(graph);
        groups.release();
        context.dispose();
        return flag;
    }

    /**
     * Checks whether or not the specified graph can be decomposed into series-parallel
     * components. Group nodes that have children must not have adjacent edges.
     */
    private boolean checkSeriesParallel(
            LayoutGraph graph,
            LayoutGraph componentsGraph,
            DecompositionGroups groups) {
        boolean loopExit = SeriesParallelLayouter.loopExit;
        boolean result;
        // A null or empty graph is never reported as series-parallel.
        if (graph == null || graph.isEmpty()) {
            result = false;
        } else {
            // In a grouped graph, a group node that has children must not have any edges of its
            // own.
            if (!Grouping.isFlat(graph)) {
                Grouping grouping = new Grouping(graph);

                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    Node v = nc.node();
                    result = grouping.hasChildren(v);
                    if (loopExit)
                        return result;
                    if (result && (v.degree() > 0)) {
                        grouping.dispose();
                        return false;
                    }
                    if (loopExit)
                        break;
                }
                grouping.dispose();
            }

            // With a null components graph the decomposition only checks the structure.
            result = SeriesParallelDecomposer.decompose(graph, componentsGraph, groups);
        }
        return result;
    }

    /**
     * Lays out the specified graph.
     */
    @Override
    protected void doLayoutCore(final LayoutGraph graph) {
        // With fewer than two nodes there is nothing to arrange.
        if (graph.nodeCount() < 2) {
            return;
        }

        nodeDecompositions = Maps.createHashedNodeMap();

        // The user's comparator provider is saved before from-sketch mode may replace it; the
        // finally block puts it back, or removes the key if none was set.
        DataProvider outEdgeComparatorDp = graph.getDataProvider(OUT_EDGE_COMPARATOR_DPKEY);

        LayoutContext context = new LayoutContext(graph, this);
        DecompositionGroups groups = context.getDecompositionGroups();
        DefaultLayoutGraph decomposition = new DefaultLayoutGraph();
        // Groups are reset and the context disposed before the exception so the graph's group
        // state is restored on failure.
        if (!checkSeriesParallel(graph, decomposition, groups)) {
            groups.resetGroups(graph);
            context.dispose();
            throw new WrongGraphStructure("Graph is not series-parallel"); //$NON-NLS-1$
        }

        abortHandler = AbortHandler.getFromGraph(graph);

        if (isFromSketchModeEnabled()) {
            EdgePositionComparator comparator = new EdgePositionComparator(graph, decomposition);
            graph.addDataProvider(OUT_EDGE_COMPARATOR_DPKEY, DataProviders.createConstantDataProvider(comparator));
        }

        groups.prepare();

        if (graph.isEmpty()) {
            groups.release();
            return;
        }

        try {
            // With a single edge there is no decomposition tree to walk; the edge is placed
            // directly.
            if (graph.edgeCount() == 1) {
                layoutSingleEdge(graph, context);
                return;
            }

            Node root = Trees.getRoot(decomposition);
            groups.setRoot(decomposition, root);

            layoutSubtree(root, context);

            layoutLabels(graph, context);

            // Groups are expanded, collapsed and reset only after routes and labels are final.
            groups.expandGroups();
            groups.collapseGroups(graph, context);
            groups.resetGroups(graph);

            // Holder nodes can be removed only after applyEdgeRoutes copied their in- and out-edge
            // paths into the held edges, because removing a node also removes those edges.
            removeEdgeHolderNodes(graph, context);

            // Joined paths can contain bends on a straight line, such as an aligned holder center.
            // This stage runs last so it sees the final routes.
            new RemoveColinearBendsStage().doLayout(graph);
        } finally {
            graph.removeDataProvider(OUT_EDGE_COMPARATOR_DPKEY);
            if (outEdgeComparatorDp != null) {
                graph.addDataProvider(OUT_EDGE_COMPARATOR_DPKEY, outEdgeComparatorDp);
            }

            context.dispose();
            // The cache is dropped so no node references outlive the run; doLayoutCore recreates
            // it.
            nodeDecompositions = null;
        }
    }

    /**
     * Removes all auxiliary nodes that hold edge endpoints from the graph.
     *
     * @param graph   the graph to modify
     * @param context the context
     */
    private static void removeEdgeHolderNodes(
            final LayoutGraph graph,
            final LayoutContext context) {
        boolean loopExit = SeriesParallelLayouter.loopExit;

        NodeMap edgeHolders = context.getEdgeHolders();
        NodeList nodes = new NodeList();
        // Holders are collected first and removed afterwards, so no node is removed while the
        // cursor over the same graph is still moving.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if (edgeHolders.get(n) instanceof SeriesParallelLayouter.EdgeHolder) {
                nodes.add(n);
            }
            if (loopExit)
                break;
        }
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            graph.removeNode(nc.node());
            if (loopExit)
                break;
        }
    }

    /**
     * Lays out the single edge of graph.
     *
     * @param graph   the graph to layout
     * @param context the context
     */
    private void layoutSingleEdge(final LayoutGraph graph, final LayoutContext context) {
        final Edge e = graph.firstEdge();
        LayoutTool.resetPath(graph, e);
        final Node v1 = e.source();
        final NodeState srcState = context.getNodeState(v1);
        srcState.initialize(v1, graph);
        // Port positions are recorded in absolute coordinates before either node is moved.
        srcState.getSourceHolders().add(new NodeState.EdgeHolder(e, graph.getSourcePointAbs(e)));
        final NodeState.EdgeChoice sourceChoice = srcState.getChoice();

        final Node v2 = e.target();
        final NodeState trgState = context.getNodeState(v2);
        trgState.initialize(v2, graph);
        trgState.getTargetHolders().add(new NodeState.EdgeHolder(e, graph.getTargetPointAbs(e)));
        final NodeState.EdgeChoice targetChoice = trgState.getChoice();

        // The source is placed with no predecessor and the target with no successor; each uses the
        // other's state as its neighbor.
        NodePlacer.placeNode(v1, null, trgState, context);
        NodePlacer.placeNode(v2, srcState, null, context);

        // Shifts the target so its chosen port extent lines up with the source's.
        trgState.translate(sourceChoice.getLeftExtent() - targetChoice.getLeftExtent(), 0);

        final EdgeLayoutDescriptor descriptor = context.getEdgeLayoutDescriptor(e);
        // The required gap is the largest of the node distance and the descriptor's minimum
        // length, first segment and last segment; e.g. 10, 20, 15 and 5 give 20.
        double minLength = Math.max(context.getMinimumNodeDistance(), descriptor.getMinimumLength());
        minLength = Math.max(minLength, descriptor.getMinimumFirstSegmentLength());
        minLength = Math.max(minLength, descriptor.getMinimumLastSegmentLength());

        // Space already taken up by the node extents outside the chosen port extents counts toward
        // the gap, and the result never drops below 0. Example: 20 - 5 - 3 = 12.
        minLength = minLength - (srcState.getExtentRight() - sourceChoice.getRightExtent())
                - (targetChoice.getTopExtent() - trgState.getExtentLeft());
        minLength = Math.max(0, minLength);

        // Places the target so the gap from the source extent to the target extent equals
        // minLength.
        trgState.translate(0, srcState.getExtentRight() + minLength - trgState.getExtentLeft());

        NodePlacer.placeChildren(srcState, trgState, srcState, context);
        layoutLabels(graph, context);
    }

    /**
     * Lays out part of the graph below and including the node root.
     *
     * @param root    the topmost node of the sub graph to layout
     * @param context the context
     */
    private void layoutSubtree(final Node root, final LayoutContext context) {
        boolean loopExit = SeriesParallelLayouter.loopExit;
        final Node[] allNodes = topologicalOrder(root);

        final DecompositionGroups groups = context.getDecompositionGroups();
        groups.startSubtree();
        sortOutEdges(context);
        groups.finishSubtree();
        LayoutTool.resetPaths(context.getLayoutGraph(), false);

        int v = 0;
        for (; v < allNodes.length; v++) {
            final Node node = allNodes[v];
            // The three calls must stay in this order: park child positions, lay out the node,
            // then turn the parked values into offsets.
            shiftChildrenForward(node, context);
            final NodeState state = layoutNode(node, context);
            context.setNodeState(node, state);
            shiftChildrenBack(node, context);

            if (loopExit)
                break;
        }

        // The loop starts at the last node handled and walks back, so the root comes first and
        // every parent is visited before its children. Each parent's relative position is
        // therefore already absolute when it is added to a child.
        for (v--; v >= 0; v--) {
            double offsetX = 0d;
            double offsetY = 0d;
            final Node node = allNodes[v];
            if (node != root) {
                // In the decomposition tree every non-root node has exactly one in-edge, whose
                // source is its parent.
                final NodeState parent = context.findNodeState(node.firstInEdge().source());
                offsetX = parent.getRelativeX();
                offsetY = parent.getRelativeY();
            }
            NodeState state = context.findNodeState(node);
            state.setRelativeX(state.getRelativeX() + offsetX);
            state.setRelativeY(state.getRelativeY() + offsetY);

            applyEdgeRoutes(node, offsetX, offsetY, context);
            if (loopExit)
                break;
        }
    }

    /**
     * Sorts the out-edges of all nodes with the comparator the context
     * provides for each node, comparing the original edges.
     *
     * @param context the context
     */
    private static void sortOutEdges(LayoutContext context) {
        boolean loopExit = SeriesParallelLayouter.loopExit;

        NodeCursor nc = context.getLayoutGraph().nodes();
        while (nc.ok()) {
            Node v = nc.node();
            final Comparator comparator = context.getOutEdgeComparator(v);
            if (comparator != null) {
                // User comparators are given the original edges, not the edges of the graph being
                // laid out.
                v.sortOutEdges(new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Edge e1 = context.getOriginalEdge((Edge) o1);
                        Edge e2 = context.getOriginalEdge((Edge) o2);
                        return comparator.compare(e1, e2);
                    }
                });
            }

            nc.next();
            if (loopExit)
                break;
        }
    }

    /**
     * Tries to reposition node and edge labels if necessary to reflect
     * layout changes that were caused by the layout algorithm.
     * If there are no labels, the label layout data providers are not
     * available and the methods return right away.
     *
     * @param graph   the graph to process
     * @param context the context
     */
    private void layoutLabels(final LayoutGraph graph, final LayoutContext context) {
        translateNodeLabels(graph, graph.nodes());
        translateEdgeLabels(graph, context);
    }

    /**
     * Repositions node labels if necessary to reflect layout changes that were caused by the layout algorithm.
     * If there are no labels, the label layout data provider is not available and the method returns right away.
     *
     * @param graph   the graph to process
     * @param nodeCursor A cursor for the nodes to which to apply this method.
     */
    private void translateNodeLabels(final LayoutGraph graph, final NodeCursor nodeCursor) {
        boolean loopExit = SeriesParallelLayouter.loopExit;
        final DataProvider labelData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
        if (labelData != null) {
            do {
                if (!nodeCursor.ok())
                    break;
                Node node = nodeCursor.node();
                NodeLayout layout = graph.getNodeLayout(node);
                LabelLayoutData[] labels = (LabelLayoutData[]) labelData.get(node);
                if (labels != null) {
                    for (int j = 0; j < labels.length; j++) {
                        LabelLayoutData label = labels[j];
                        // this is the center of the node's bounds
                        double x = layout.getX() + layout.getWidth() * 0.5d;
                        double y = layout.getY() + layout.getHeight() * 0.5d;

                        // the offset that was set before is now added to this centered position
                        label.setLocation(label.getX() + x, label.getY() + y);
                        if (loopExit)
                            break;
                    }
                }
                if (loopExit)
                    break;
                nodeCursor.next();
            } while (!loopExit);
        }
    }

    /**
     * Repositions edge labels if necessary to reflect layout changes that were caused by the layout algorithm.
     * If there are no labels, the label layout data provider is not available and the method returns right away.
     *
     * @param graph   the graph to process
     * @param context The current layout context
     */
    private void translateEdgeLabels(final LayoutGraph graph, final LayoutContext context) {
        boolean loopExit = SeriesParallelLayouter.loopExit;
        final DataProvider labelData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
        if (labelData != null) {
            outer:
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge edge = ec.edge();
                NodeLayout targetLayout = graph.getNodeLayout(edge.target());
                NodeLayout sourceLayout = graph.getNodeLayout(edge.source());
                LabelLayoutData[] labels = (LabelLayoutData[]) labelData.get(edge);
                if (labels != null) {
                    for (int j = 0; j < labels.length; j++) {
                        LabelLayoutData label = labels[j];
                        double x = label.getX();
                        double y = label.getY();
                        final PreferredPlacementDescriptor ppd = label.getPreferredPlacementDescriptor();
                        if (ppd.isAtSource()) {
                            if (loopExit)
                                break;
                            if (loopExit)
                                break outer;
                        }

                        // Labels at the source or center are anchored to the source node's
                        // position; all others to the target node's.
                        if (ppd.isAtSource() || ppd.isAtCenter()) {
                            label.setLocation(x + sourceLayout.getX(), y + sourceLayout.getY());
                            if (loopExit)
                                label.setLocation(x + targetLayout.getX(), y + targetLayout.getY());
                        } else {
                            label.setLocation(x + targetLayout.getX(), y + targetLayout.getY());
                        }

                        // Labels are passed back through the orientation layouter after being made
                        // absolute, so they match the orientation of the rest of the drawing.
                        context.getOrientationLayouter().postProcessLabel(graph, label);
                        if (loopExit)
                            break outer;
                    }
                }
                if (loopExit)
                    break outer;
            }
        }
    }

    /**
     * Sets the relative position of every successor to its absolute position.
     *
     * @param start   the parent whose successors absolute positions shall be shifted
     * @param context the context
     */
    private void shiftChildrenForward(final Node start, final LayoutContext context) {
        boolean loopExit = SeriesParallelLayouter.loopExit;
        Edge edge = start.firstOutEdge();
        while (edge != null) {
            NodeState target = context.findNodeState(edge.target());
            if (target != null) {
                // The absolute position is parked in the relative fields before the parent is laid
                // out, so shiftChildrenBack can measure how far the layout moved it.
                target.setRelativeX(target.getAbsoluteX());
                target.setRelativeY(target.getAbsoluteY());
            }
            edge = edge.nextOutEdge();
            if (loopExit)
                break;
        }
    }

    /**
     * Shifts the position of every successor to be relative to their parent after the parent
     * node has been layed out.
     *
     * @param start   the parent whose successors relative positions shall be shifted
     * @param context the context
     */
    private void shiftChildrenBack(final Node start, final LayoutContext context) {
        boolean loopExit = SeriesParallelLayouter.loopExit;
        Edge edge = start.firstOutEdge();
        while (edge != null) {
            NodeState target = context.findNodeState(edge.target());
            if (target != null) {
                // New absolute minus the parked old absolute: a child at x 100 that the parent
                // moved to 130 ends up with relative x 30.
                target.setRelativeX(target.getAbsoluteX() - target.getRelativeX());
                target.setRelativeY(target.getAbsoluteY() - target.getRelativeY());
            }
            edge = edge.nextOutEdge();
            if (loopExit)
                break;
        }
    }

    /**
     * Assigns the stored edge routes to the edges held by the child nodes of the specified node.
     *
     * @param node    the node
     * @param offsetX an offset added to the translation that shall be applied to the drawing
     * @param offsetY an offset added to the translation that shall be applied to the drawing
     * @param context the context
     */
    private void applyEdgeRoutes(
            final Node node,
            double offsetX,
            double offsetY,
            final LayoutContext context) {
        boolean loopExit = SeriesParallelLayouter.loopExit;
        NodeState state = context.findNodeState(node);

        // shift node by offset
        state.translate(offsetX, offsetY);

        LayoutGraph graph = context.getLayoutGraph();

        final DataProvider labelData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);

        NodeCursor nc = state.getChildNodes();
        while (nc.ok()) {
            Node child = nc.node();
            Object holder = context.getEdgeHolders().get(child);
            if (holder instanceof EdgeHolder) {
                // The holder node stands in for this edge. Its in-edge and out-edge paths are
                // joined into the route of the held edge.
                Edge edge = ((EdgeHolder) holder).getEdge();
                EdgeLayout edgeLayout = graph.getEdgeLayout(edge);

                // edge path: upwards
                EdgeLayout upwards = graph.getEdgeLayout(child.firstInEdge());
                edgeLayout.setSourcePoint(upwards.getSourcePoint());

                YPoint lastPoint = graph.getSourcePointAbs(child.firstInEdge());
                for (int i = 0; i < upwards.pointCount(); i++) {
                    YPoint point = upwards.getPoint(i);
                    edgeLayout.addPoint(point.getX(), point.getY());
                    lastPoint = point;
                    if (loopExit)
                        break;
                }
                if (loopExit)
                    break;
                if (lastPoint != null) {
                    // A bend at the holder center is added only when the incoming path does not
                    // already end in line with it. A difference of 1E-5 or less counts as aligned.
                    if (Math.abs(lastPoint.getX() - graph.getCenterX(child)) > TOLERANCE) {
                        edgeLayout.addPoint(graph.getCenterX(child), graph.getCenterY(child));
                    }
                }

                // edge path: downwards
                EdgeLayout downwards = graph.getEdgeLayout(child.firstOutEdge());
                for (int i = 0; i < downwards.pointCount(); i++) {
                    YPoint point = downwards.getPoint(i);
                    edgeLayout.addPoint(point.getX(), point.getY());
                    if (loopExit)
                        break;
                }
                edgeLayout.setTargetPoint(downwards.getTargetPoint());

                if (isIntegratedEdgeLabelingEnabled()) {
                    // labelData is read without a null check, so the edge label data provider must
                    // be registered whenever integrated edge labeling is on.
                    if (labelData.get(edge) != null) {
                        final LabelLayoutData[] labels = (LabelLayoutData[]) labelData.get(edge);
                        for (int j = 0; j < labels.length; j++) {
                            final LabelLayoutData label = labels[j];
                            PreferredPlacementDescriptor ppd = label.getPreferredPlacementDescriptor();
                            if (ppd.isAtCenter()) {
                                final Node source = edge.source();
                                // Center labels are shifted by child position minus source
                                // position, because translateEdgeLabels later adds the source node
                                // position to center labels.
                                label.setLocation(label.getX() + graph.getX(child) - graph.getX(source),
                                        label.getY() + graph.getY(child) - graph.getY(source));
                            }
                            if (loopExit)
                                break;
                        }
                    }
                }
            }

            nc.next();
            if (loopExit)
                break;
        }
    }

    /**
     * Returns the NodeState object for the given decomposition node.
     *
     * @param node    the decomposition node
     * @param context the context
     * @return the node state containing meta information about the node
     */
    private NodeState layoutNode(
            final Node node,
            final LayoutContext context) {
        // Checked once per decomposition node so a long layout can be stopped between nodes.
        abortHandler.check();
        final DecompositionGroups groups = context.getDecompositionGroups();
        return getDecomposition(node, groups).layout(node, context);
    }

    /**
     * Returns a DecompositionNode object for the specified node.
     *
     * @param node   the graph node
     * @param groups the decomposition groups
     * @return a DecompositionNode for the specified node
     */
    private DecompositionNode getDecomposition(
            final Node node,
            final DecompositionGroups groups) {
        // Decompositions are cached per node for the current run; the map is created at the start
        // of each layout and cleared afterwards.
        DecompositionNode result = (DecompositionNode) nodeDecompositions.get(node);
        if (result != null) {
            return result;
        }
        result = createDecomposition(node, groups);
        nodeDecompositions.set(node, result);
        return result;
    }

    /**
     * Creates a DecompositionNode object for the given node depending on
     * the type of its decomposition info.
     *
     * @param node   the decomposition node
     * @param groups the decomposition groups
     * @return the specified node decomposition
     */
    private DecompositionNode createDecomposition(
            final Node node,
            final DecompositionGroups groups) {
        boolean loopExit = SeriesParallelLayouter.loopExit;
        DataProvider dp = node.getGraph().getDataProvider(
                "y.layout.seriesparallel.SeriesParallelGraph.DECOMPOSITION_NODES_DPKEY");
        DecompositionInfo info = (DecompositionInfo) dp.get(node);

        DecompositionNode result;
        // Type 2 is a parallel part, 1 a series part, any other type a single edge. The decomposition
        // data provider must exist on the node's graph and return an info for every node.
        if (2 == info.getType()) {
            result = new ParallelComponent();
            return groups.attach(result, node);
        } else if (1 == info.getType()) {
            result = new SeriesComponent();
            return groups.attach(result, node);
        } else {
            result = new LeafComponent();
            return groups.attach(result, node);
        }
    }

    /**
     * Returns an array of nodes in which every node precedes its parent.
     *
     * @param root the topmost node of the sub graph to layout
     * @return an array of nodes in the reverse topological order
     */
    private Node[] topologicalOrder(final Node root) {
        boolean loopExit = SeriesParallelLayouter.loopExit;
        final Graph graph = root.getGraph();

        List successors = new ArrayList(graph.N());

        // compute out degrees
        int[] outDegree = new int[graph.N()];
        // The node array doubles as the result. Its slots are overwritten only after the first
        // loop has finished reading them. outDegree is filled by array position here but read by
        // node.index() below, so the two must match.
        Node[] result = graph.getNodeArray();
        for (int i = 0; i < result.length; i++) {
            Node n = result[i];
            outDegree[i] = n.outDegree();
            if (outDegree[i] == 0) {
                successors.add(result[i]);
            }
            if (loopExit)
                break;
        }
        // assign indices reversed
        int index = 0;
        while (!successors.isEmpty()) {
            // Taking from the end uses the list as a stack; any order works as long as each node
            // comes before its parent.
            Node node = (Node) successors.remove(successors.size() - 1);
            if (loopExit)
                return result;

            if (node != root) {
                Node pred = node.firstInEdge().source();
                // A parent is queued only after its last child was emitted, which yields the
                // children-before-parent order.
                if (--outDegree[pred.index()] == 0) {
                    successors.add(pred);
                }
            }
            result[index++] = node;
            if (loopExit)
                break;
        }
        // Fewer emitted nodes than nodes in the graph means some node never reached out-degree
        // zero, for example when the graph is not a tree rooted at root.
        if (index != graph.N()) {
            throw new RuntimeException("Not all nodes found!"); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Checks whether the specified graph is a series-parallel graph.
     *
     * @param graph the graph to check
     * @return true iff the given graph is series-parallel
     */
    public static boolean isSeriesParallelGraph(final Graph graph) {
        return SeriesParallelDecomposer.isSeriesParallel(graph);
    }

    /**
     * Returns whether or not node labels are considered.
     */
    public boolean isConsiderNodeLabelsEnabled() {
        return considerNodeLabels;
    }

    /**
     * Specifies whether or not node labels are considered.
     */
    public void setConsiderNodeLabelsEnabled(boolean considerNodeLabels) {
        this.considerNodeLabels = considerNodeLabels;
        updateLabelLayouter();
    }

    /**
     * Checks whether or not edge labels are integrated into the edge layout.
     *
     * @return true if edge labels are integrated into the edge layout
     */
    public boolean isIntegratedEdgeLabelingEnabled() {
        return integratedEdgeLabeling;
    }

    /**
     * Specifies whether or not edge labels are integrated into the edge layout.
     *
     * @param integratedEdgeLabeling true if edge labels shall be integrated into the
     *                               edge layout
     */
    public void setIntegratedEdgeLabelingEnabled(boolean integratedEdgeLabeling) {
        this.integratedEdgeLabeling = integratedEdgeLabeling;
        updateLabelLayouter();
    }

    /**
     * Largest x difference at which the end of a path still counts as aligned with a holder
     * center.
     */
    private static final double TOLERANCE = 1E-5;

    /**
     * Returns the vertical alignment.
     *
     * @return the vertical alignment.
     */
    public double getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Sets the vertical alignment. The value is clamped to the range [0, 1].
     *
     * @param value the vertical alignment to set.
     */
    public void setVerticalAlignment(double value) {
        // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        verticalAlignment = Math.max(0.0d, Math.min(1.0d, value));
    }

    /**
     * Specifies whether or not this algorithm handles non series-parallel edges.
     * If enabled, a separate edge router stage is appended to this layouter.
     *
     * @param generalGraphHandling true iff the edge router handling non series parallel edges is enabled
     * @see #isGeneralGraphHandlingEnabled()
     * @see #getNonSeriesParallelEdgesDpKey()
     */
    public void setGeneralGraphHandlingEnabled(boolean generalGraphHandling) {
        this.generalGraphHandling = generalGraphHandling;

        // update the chain according to the enabled state
        removeStage(nonSeriesParallelRouter);

        if (generalGraphHandling) {
            appendStage(nonSeriesParallelRouter);
        }
    }


    /**
     * Returns whether or not this algorithm handles non series-parallel edges.
     *
     * @return true if the integrated edge router for non series-parallel edges is enabled
     * @see #setGeneralGraphHandlingEnabled(boolean)
     */
    public boolean isGeneralGraphHandlingEnabled() {
        return generalGraphHandling;
    }

    /**
     * Returns the edge router for non-series parallel edges that is currently set.
     */
    public Layouter getNonSeriesParallelEdgeRouter(){
        return nonSeriesParallelRouter.getRouter();
    }

    /**
     * Specifies the edge router for non-series parallel edges that should be used.
     *
     * @see #setGeneralGraphHandlingEnabled(boolean)
     */
    public void setNonSeriesParallelEdgeRouter(Layouter router) {
        this.nonSeriesParallelRouter.setRouter(router);
    }

    /**
     * Returns the dp key used for identifying those edges that are not series-parallel.
     *
     * @see #setGeneralGraphHandlingEnabled(boolean)
     */
    public Object getNonSeriesParallelEdgesDpKey() {
        return nonSeriesParallelRouter.getEdgesDpKey();
    }

    /**
     * Specifies the dp key to use for identifying those edges that are not series-parallel.
     *
     * @param nonSeriesParallelEdgesDpKey the data provider key
     */
    public void setNonSeriesParallelEdgesDpKey(Object nonSeriesParallelEdgesDpKey) {
        nonSeriesParallelRouter.setEdgesDpKey(nonSeriesParallelEdgesDpKey);
    }

    private void updateLabelLayouter() {
        if (integratedEdgeLabeling || considerNodeLabels) {
            // A new translator replaces any earlier one each time either label setting changes;
            // its flags follow the current settings.
            setLabelLayouter(new LabelLayoutTranslator());
            LayoutStage labelLayouter = getLabelLayouter();
            if (!(labelLayouter instanceof LabelLayoutTranslator)) {
                throw new IllegalStateException("No LabelLayoutTranslator registered");
            }
            
            ((LabelLayoutTranslator) labelLayouter).setTranslateEdgeLabelsEnabled(integratedEdgeLabeling);
            ((LabelLayoutTranslator) labelLayouter).setWriteBackEdgeLabelsEnabled(integratedEdgeLabeling);
            ((LabelLayoutTranslator) labelLayouter).setTranslateNodeLabelsEnabled(considerNodeLabels);
            setLabelLayouterEnabled(true);
        } else {
            setLabelLayouterEnabled(false);
        }
    }

    /**
     * Returns the default PortAssignment instance.
     *
     * @return the default PortAssignment instance
     */
    public PortAssignment getDefaultPortAssignment() {
        return defaultPortAssignment;
    }

    /**
     * Sets the default PortAssignment instance.
     *
     * @param defaultPortAssignment the default PortAssignment instance to set
     */
    public void setDefaultPortAssignment(PortAssignment defaultPortAssignment) {
        this.defaultPortAssignment = defaultPortAssignment;
    }

    /**
     * Returns the default out edge comparator.
     *
     * @return the default out edge comparator
     */
    public Comparator getDefaultOutEdgeComparator() {
        return defaultOutEdgeComparator;
    }

    /**
     * Sets the default out edge comparator.
     *
     * @param defaultOutEdgeComparator the default out edge comparator
     * @see #getDefaultOutEdgeComparator
     */
    public void setDefaultOutEdgeComparator(Comparator defaultOutEdgeComparator) {
        this.defaultOutEdgeComparator = defaultOutEdgeComparator;
    }

    /**
     * Returns the routing style.
     * Valid values are {@link #ROUTING_STYLE_ORTHOGONAL},
     * {@link #ROUTING_STYLE_OCTILINEAR}, and {@link #ROUTING_STYLE_POLYLINE}.
     *
     * @see #setRoutingStyle(byte)
     */
    public byte getRoutingStyle() {
        return routingStyle;
    }

    /**
     * Specifies the routing style
     * which can have the values {@link #ROUTING_STYLE_ORTHOGONAL},
     * {@link #ROUTING_STYLE_OCTILINEAR}, and {@link #ROUTING_STYLE_POLYLINE}.
     *
     * @param routingStyle the routing style to set
     */
    public void setRoutingStyle(byte routingStyle) {
        this.routingStyle = routingStyle;
    }

    /**
     * Returns the minimum polyline segment length.
     *
     * @return the minimum polyline segment length.
     */
    public double getMinimumPolylineSegmentLength() {
        return minimumPolylineSegmentLength;
    }

    /**
     * Specifies the minimum polyline segment length.
     *
     * @param minimum the length to set
     */
    public void setMinimumPolylineSegmentLength(double minimum) {
        minimumPolylineSegmentLength = minimum;
    }

    /**
     * Returns the minimum slope of polyline segments.
     *
     * @return the minimum slope of polyline segments.
     */
    public double getMinimumSlope() {
        return minimumSlope;
    }

    /**
     * Specifies the minimum slope of polyline segments.
     *
     * @param slope the minimum slope to set
     */
    public void setMinimumSlope(double slope) {
        this.minimumSlope = slope;
    }

    /**
     * Returns the preferred octilinear segment length.
     *
     * @return the preferred octilinear segment length
     */
    public double getPreferredOctilinearSegmentLength() {
        return preferredOctilinearSegmentLength;
    }

    /**
     * Sets the preferred octilinear segment length.
     *
     * @param preferred the preferred segment length
     */
    public void setPreferredOctilinearSegmentLength(double preferred) {
        this.preferredOctilinearSegmentLength = preferred;
    }

    /**
     * Returns the default edge layout descriptor.
     *
     * @return the default edge layout descriptor.
     */
    public EdgeLayoutDescriptor getDefaultEdgeLayoutDescriptor() {
        return defaultEdgeLayoutDescriptor;
    }

    /**
     * Sets the default edge layout descriptor.
     */
    public void setDefaultEdgeLayoutDescriptor(EdgeLayoutDescriptor descriptor) {
        this.defaultEdgeLayoutDescriptor = descriptor;
    }

    /**
     * Returns the minimum distance between two nodes.
     *
     * @return the minimum distance between two nodes.
     */
    public double getMinimumNodeToNodeDistance() {
        return minimumNodeToNodeDistance;
    }

    /**
     * Sets the minimum distance between two nodes.
     */
    public void setMinimumNodeToNodeDistance(double distance) {
        minimumNodeToNodeDistance = distance;
    }

    /**
     * Returns the minimum distance between a node and an edge.
     *
     * @return the minimum distance between a node and an edge.
     */
    public double getMinimumNodeToEdgeDistance() {
        return minimumNodeToEdgeDistance;
    }

    /**
     * Sets the minimum distance between a node and an edge.
     */
    public void setMinimumNodeToEdgeDistance(double distance) {
        minimumNodeToEdgeDistance = distance;
    }

    /**
     * Returns the minimum distance between two edges.
     *
     * @return the minimum distance between two edges.
     */
    public double getMinimumEdgeToEdgeDistance() {
        return minimumEdgeToEdgeDistance;
    }

    /**
     * Sets the minimum distance between two edges.
     */
    public void setMinimumEdgeToEdgeDistance(double distance) {
        minimumEdgeToEdgeDistance = distance;
    }

    /**
     * Specifies whether or not the out-edges are ordered according to the positions in the existing drawing.
     * If enabled, the <code>OUT_EDGE_COMPARATOR_DPKEY</code> data provider of the input graph is temporarily
     * replaced during the layout.
     *
     * @param fromSketchMode <code>true</code> if the layouter should consider the existing drawing and
     *                       <code>false</code> otherwise
     * @see #isFromSketchModeEnabled()
     */
    public void setFromSketchModeEnabled(boolean fromSketchMode) {
        this.fromSketchMode = fromSketchMode;
    }

    /**
     * Returns whether or not the out-edges are ordered according to the positions in the existing drawing.
     *
     * @return <code>true</code> if the from sketch mode is enabled and <code>false</code> otherwise
     * @see #setFromSketchModeEnabled(boolean)
     */
    public boolean isFromSketchModeEnabled() {
        return fromSketchMode;
    }

    /**
     * Compares edges by their horizontal position in the existing drawing; used in from sketch mode.
     */
    private static class EdgePositionComparator implements Comparator {
        private final LayoutGraph graph;
        private final NodeMap centerXs;
        private final EdgeMap selectedEdges;

        public EdgePositionComparator(LayoutGraph graph, Graph decomposedGraph) {
            this.graph = graph;
            this.selectedEdges = Maps.createHashedEdgeMap();
            this.centerXs = Maps.createHashedNodeMap();
            initialize(graph, decomposedGraph);
        }

        public int compare(Object o1, Object o2) {
            Object key1 = o1;
            Object key2 = o2;
            return Comparators.compare(edgePosition((Edge) key1), edgePosition((Edge) key2));
        }

        private double edgePosition(Edge key) {
            // Edges marked during initialization are compared by the stored crossing x; all others
            // by their target's current center x.
            return selectedEdges.getBool(key) ? centerXs.getDouble(key) : graph.getCenterX(key.target());
        }

        private void initialize(LayoutGraph g, Graph decomposedGraph) {
            boolean loopExit = SeriesParallelLayouter.loopExit;
            final DataProvider dp = decomposedGraph.getDataProvider(
                    "y.layout.seriesparallel.SeriesParallelGraph.DECOMPOSITION_NODES_DPKEY");

            final NodeList pending = new NodeList();
            final Set known = new HashSet();

            // The second argument of getLeafNodes is passed as true; each leaf's single in-edge
            // leads to the parent whose info is read.
            for (NodeCursor nc = Trees.getLeafNodes(decomposedGraph, true).nodes(); nc.ok(); nc.next()) {
                DecompositionInfo info = (DecompositionInfo) dp.get(nc.node().firstInEdge().source());
                // Only leaves whose parent has type 2 mark an edge. The node returned by getGraph
                // is queued once per distinct value through the known set.
                if (info.getType() == 2) {
                    final Edge edge = info.getGraph().getEdge(info.getEdgeIndex());
                    selectedEdges.setBool(edge, true);
                    if (known.add(info.getGraph())) {
                        pending.add(info.getGraph());
                    }
                }
                if (loopExit)
                    break;
            }

            for (NodeCursor nc = pending.nodes(); nc.ok(); nc.next()) {
                final Node branchPoint = nc.node();

                // topmost center of the targets of the not selected out-edges
                double min = Double.MAX_VALUE;

                for (EdgeCursor ec = branchPoint.outEdges(); ec.ok(); ec.next()) {
                    Edge edge = ec.edge();
                    if (!selectedEdges.getBool(edge)) {
                        min = Math.min(min, g.getCenterY(edge.target()));
                    }
                    if (loopExit)
                        break;
                }

                // position of each out-edge where its path reaches that height
                for (EdgeCursor ec = branchPoint.outEdges(); ec.ok(); ec.next()) {
                    Edge edge = ec.edge();
                    YPointPath path = g.getPath(edge);
                    final double mp = g.getCenterX(edge.target());
                    // Without a bend or crossing at the reference height, the edge keeps its
                    // target's center x. This is also the case when every out-edge was selected
                    // and min stayed at Double.MAX_VALUE.
                    double ep = mp;
                    YPoint lastPoint = null;
                    for (YPointCursor points = path.points(); points.ok(); points.next()) {
                        YPoint point = points.point();
                        // A bend lying exactly at the reference height gives its own x, but the
                        // walk goes on, so a later crossing segment can still replace it.
                        if (point.getY() == min) {
                            ep = point.getX();
                        }
                        if (null != lastPoint) {
                            final YPoint upper = lastPoint.getY() < point.getY() ? lastPoint : point;
                            final YPoint lower = lastPoint.getY() > point.getY() ? lastPoint : point;

                            final double ux = upper.getX();
                            final double uy = upper.getY();
                            final double lx = lower.getX();
                            final double ly = lower.getY();

                            // The segment crosses the reference height strictly between its ends,
                            // so the crossing x is interpolated; e.g. upper (0, 0), lower (10,
                            // 20), min 10 gives slope 2 and ep = 0 + 10 / 2 = 5.
                            if (uy < min && ly > min) {
                                // A vertical segment has no finite slope, so its x is taken as is.
                                if (lx != ux) {
                                    double slope = (ly - uy) / (lx - ux);
                                    ep = ux + (min - uy) / slope;
                                } else {
                                    ep = ux;
                                }
                                break;
                            }
                        }
                        lastPoint = point;
                        if (loopExit)
                            break;
                    }
                    centerXs.setDouble(edge, ep);
                    if (loopExit)
                        break;
                }
                if (loopExit)
                    break;
            }
        }
    }

    /**
     * Holds a flag and two edges, one of which is selected by {@link #edgeFor(boolean)}.
     */
    static class EdgeChoice {
        private final boolean atSource;
        private final Edge sourceEdge;
        private final Edge targetEdge;

        /**
         * edgeFor(true) returns the edge passed as original, and edgeFor(false) returns the one
         * passed as connected.
         */
        public EdgeChoice(boolean atSource, Edge original, Edge connected) {
            this.atSource = atSource;
            this.sourceEdge = original;
            this.targetEdge = connected;
        }

        public boolean isAtSource() {
            return atSource;
        }

        public Edge edgeFor(boolean original) {
            return original ? sourceEdge : targetEdge;
        }
    }

    /**
     * Stored in the context's edge holder map for auxiliary nodes; nodes mapped to an instance are
     * removed after layout.
     */
    static class EdgeHolder {
        private final Edge edge;

        public EdgeHolder(Edge e) {
            this.edge = e;
        }

        public Edge getEdge() {
            return edge;
        }
    }
}
