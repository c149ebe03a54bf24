/*
 * Lays out a graph orthogonally with a DirectedOrthogonalEngine, keeping edges flagged under
 * DIRECTED_EDGE_DPKEY and edges bundled by port group ids pointing in a common main direction.
 * doLayoutCore works on per-edge copies of the edge layout descriptors. When isTargetDominated
 * returns false, it reverses every edge together with its path, the group id providers, the
 * segment lengths and, if integrated labeling is on, the label placements, so that the dominant
 * bundles sit at edge targets; all of this is undone after the engine runs. Per-end EdgeEndStyle
 * maps are built by initEdgeStyles, relaxed by normalizeEdgeStyles and then hideNonSpanningEdges,
 * and handed to the engine through data providers. The orientation combines an internal choice
 * with the user's OrientationLayouter, and collinear bends are removed last.
 */
package y.layout.orthogonal;

import java.util.HashMap;
import java.util.Map;

import y.algo.NodeOrders;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.OrientationLayouter;
import y.layout.PortConstraintKeys;
import y.layout.PreferredPlacementDescriptor;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.GroupNodeHider;
import y.util.GraphHider;
import y.util.Maps;
import y.util.Tuple;

public class DirectedOrthogonalLayouter extends CanonicMultiStageLayouter
{
    public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY = OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY;
    /**
     * Grid spacing, used both for the component layouter in doLayout and for the engine in
     * doLayoutCore.
     */
    private int grid = 20;
    private boolean useSketchDrawing;
    private boolean usePostprocessing = true;
    private boolean integratedEdgeLabelingEnabled = false;
    private boolean considerNodeLabelsEnabled = false;
    /**
     * Single translator instance that setIntegratedEdgeLabelingEnabled installs as label layouter
     * whenever edge or node labels must be considered.
     */
    private LayoutStage labelLayoutTranslator = new LabelLayoutTranslator();
    /**
     * Original label placement descriptors, keyed by their LabelLayoutData; filled by
     * replaceLabelPlacements and emptied by restoreLabelPlacements, so the two calls must come in
     * pairs around an edge reversal.
     */
    private Map savedPlacementDescriptors;
    /**
     * Edges whose boolean value under this key is true get the directed end style in
     * initEdgeStyles and mark their bundle in assignBundledEdgeStyles.
     */
    public static final Object DIRECTED_EDGE_DPKEY = "y.layout.orthogonal.DirectedOrthogonalLayouter.DIRECTED_EDGE_DPKEY";
    
    // The default descriptor for edges that have no own descriptor.
    private EdgeLayoutDescriptor edgeLayoutDescriptor;
    private boolean perceivedBendsOptimizationEnabled;
    private boolean alignDegreeOneNodesEnabled;
    
    /**
     * Parallel-edge and self-loop stages are switched off, empty group nodes are not hidden, and
     * the orientation stage ignores edge labels.
     */
    public DirectedOrthogonalLayouter() {
        setParallelEdgeLayouterEnabled(false);
        setSelfLoopLayouterEnabled(false);
        LayoutStage stage = getGroupNodeHider();
        if (stage instanceof GroupNodeHider) {
            ((GroupNodeHider)stage).setHidingEmptyGroupNodes(false);
        }
        OrientationLayouter ol = new OrientationLayouter();
        ol.setConsiderEdgeLabelsEnabled(false);
        setOrientationLayouter(ol);
    }
    
    public boolean isAlignDegreeOneNodesEnabled() {
        return alignDegreeOneNodesEnabled;
    }
    
    public void setAlignDegreeOneNodesEnabled(final boolean enabled) {
        alignDegreeOneNodesEnabled = enabled;
    }
    
    /**
     * Factory used lazily by getEdgeLayoutDescriptor; subclasses can return their own descriptor
     * type here.
     */
    protected EdgeLayoutDescriptor createEdgeLayoutDescriptor() {
        return new EdgeLayoutDescriptor();
    }
    
    public EdgeLayoutDescriptor getEdgeLayoutDescriptor() {
        if (edgeLayoutDescriptor == null) {
            edgeLayoutDescriptor = createEdgeLayoutDescriptor();
        }
        return edgeLayoutDescriptor;
    }
    
    public void setEdgeLayoutDescriptor(final EdgeLayoutDescriptor descriptor) {
        if (descriptor == null) {
            throw new NullPointerException();
        }
        edgeLayoutDescriptor = descriptor;
    }
    
    /**
     * Re-applies the current edge labeling flag so that setIntegratedEdgeLabelingEnabled rebuilds
     * the label stage with the new node label setting.
     */
    public void setConsiderNodeLabelsEnabled(final boolean useNodeLabels) {
        considerNodeLabelsEnabled = useNodeLabels;
        setIntegratedEdgeLabelingEnabled(integratedEdgeLabelingEnabled);
    }
    
    /**
     * Reads the flag from the installed translator rather than the field, so a translator changed
     * directly is reflected; if the label layouter was replaced by another stage while the flag is
     * set, this throws.
     */
    public boolean isConsiderNodeLabelsEnabled() {
        final LayoutStage stage = getLabelLayouter();
        if (stage instanceof LabelLayoutTranslator) {
            return ((LabelLayoutTranslator)stage).isTranslateNodeLabelsEnabled();
        }
        if (considerNodeLabelsEnabled) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        return false;
    }
    
    public boolean isPerceivedBendsOptimizationEnabled() {
        return perceivedBendsOptimizationEnabled;
    }
    
    public void setPerceivedBendsOptimizationEnabled(final boolean b) {
        perceivedBendsOptimizationEnabled = b;
    }
    
    /**
     * Installs labelLayoutTranslator if either edge or node labels are wanted and sets its three
     * flags to match both fields; with both off the label stage is only disabled, not removed.
     */
    public void setIntegratedEdgeLabelingEnabled(final boolean labelEdges) {
        this.integratedEdgeLabelingEnabled = labelEdges;
        if (integratedEdgeLabelingEnabled || considerNodeLabelsEnabled) {
            setLabelLayouter(labelLayoutTranslator);
            final LayoutStage stage = getLabelLayouter();
            if (stage instanceof LabelLayoutTranslator) {
                ((LabelLayoutTranslator)stage).setTranslateEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
                ((LabelLayoutTranslator)stage).setWriteBackEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
                ((LabelLayoutTranslator)stage).setTranslateNodeLabelsEnabled(considerNodeLabelsEnabled);
            }
            setLabelLayouterEnabled(true);
        } else {
            setLabelLayouterEnabled(false);
        }
    }
    
    /**
     * True only if the installed translator both translates and writes back edge labels; throws
     * when the flag is set but another stage type is installed.
     */
    public boolean isIntegratedEdgeLabelingEnabled() {
        final LayoutStage stage = getLabelLayouter();
        if (stage instanceof LabelLayoutTranslator) {
            return ((LabelLayoutTranslator)stage).isTranslateEdgeLabelsEnabled() && ((LabelLayoutTranslator)stage).isWriteBackEdgeLabelsEnabled();
        }
        if (integratedEdgeLabelingEnabled) {
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        return false;
    }
    
    public int getGrid() {
        return grid;
    }
    
    public void setGrid(final int grid) {
        this.grid = grid;
    }
    
    public boolean getUseSketchDrawing() {
        return useSketchDrawing;
    }
    
    public void setUseSketchDrawing(final boolean b) {
        useSketchDrawing = b;
    }
    
    public boolean isUsePostprocessing() {
        return usePostprocessing;
    }
    
    public void setUsePostprocessing(final boolean usePostprocessing) {
        this.usePostprocessing = usePostprocessing;
    }
    
    /**
     * Requires the component layouter to be a ComponentLayouter, otherwise the cast fails; its
     * spacing is tied to the grid before the pipeline runs.
     */
    public void doLayout(final LayoutGraph graph) {
        ((ComponentLayouter)getComponentLayouter()).setGridSpacing(getGrid());
        super.doLayout(graph);
    }
    
    /**
     * Per-edge descriptor if the provider has one for the edge, else the shared default; a null
     * provider also yields the default.
     */
    private EdgeLayoutDescriptor findEdgeLayoutDescriptor(final DataProvider edp, final Edge e) {
        if (edp != null && edp.get(e) != null) {
            return (EdgeLayoutDescriptor)edp.get(e);
        }
        return getEdgeLayoutDescriptor();
    }
    
    /**
     * Style maps live only for this call: they are registered as providers before the engine runs
     * and removed and disposed right after.
     */
    protected void doLayoutCore(final LayoutGraph graph) {
        final EdgeMap sourceStyles = graph.createEdgeMap();
        final EdgeMap targetStyles = graph.createEdgeMap();

        // work on copies of the descriptors so that the registered ones stay unchanged
        final DataProvider ldp = graph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
        // Every edge gets its own copy, including edges that would fall back to the default,
        // because reverseEdges swaps segment lengths on these objects in place.
        final EdgeMap ldmap = Maps.createHashedEdgeMap();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            ldmap.set(e, findEdgeLayoutDescriptor(ldp, e).createCopy());
        }
        graph.addDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY, ldmap);

        // Decided once before any reversal; the same flag drives the reverse-back step, so both
        // reversals always match.
        boolean domTarget = isTargetDominated(graph);
        if (!domTarget) {
            // Label placements are swapped before the edges are reversed, because
            // replaceLabelPlacements mirrors sides and ends relative to the current direction.
            if (integratedEdgeLabelingEnabled) {
                replaceLabelPlacements(graph);
            }
            reverseEdges(graph);
        }
        // The three style steps run in this order: initial and bundle styles, then relaxing
        // cycle-closing edges, then relaxing non-leader edges; each later step only replaces
        // styles set by the earlier ones.
        initEdgeStyles(graph, sourceStyles, targetStyles);
        normalizeEdgeStyles(graph, sourceStyles, targetStyles);
        hideNonSpanningEdges(graph, sourceStyles, targetStyles);
        graph.addDataProvider(EdgeEndStyle.SOURCE_STYLES_DPKEY, sourceStyles);
        graph.addDataProvider(EdgeEndStyle.TARGET_STYLES_DPKEY, targetStyles);

        // The internal orientation depends on whether the edges were left as is or reversed, and
        // is then merged with the user's orientation stage.
        final byte orientation = (domTarget ? (byte)2 : (byte)(0));
        final OrientationLayouter ol = new OrientationLayouter(orientation);
        ol.setConsiderEdgeLabelsEnabled(false);
        final OrientationLayouter ol2 = mergeOrientationLayouters(ol, (OrientationLayouter)getOrientationLayouter());
        // The engine receives the merged orientation, while ol itself is the stage that wraps and
        // runs the engine.
        final DirectedOrthogonalEngine engine = new DirectedOrthogonalEngine(ol2);
        // The engine gets the default descriptor; per-edge copies reach it through
        // EDGE_LAYOUT_DESCRIPTOR_DPKEY.
        engine.setEdgeLayoutDescriptor(getEdgeLayoutDescriptor());
        engine.setAlignDegreeOneNodes(isAlignDegreeOneNodesEnabled());
        // Label handling is switched on by the presence of the label layout providers, which the
        // label translator stage registers, not by the flags of this class.
        engine.setConsiderNodeLabels(graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY) != null);
        engine.setEdgeLabeling(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null);
        engine.setLayoutStyle((short)0);
        if (usePostprocessing) {
            engine.setPostprocessing((short)2);
        } else {
            engine.setPostprocessing((short)3);
        }
        engine.setPerceivedBendsOptimization(perceivedBendsOptimizationEnabled);
        engine.b(true);
        engine.setFromSketch(getUseSketchDrawing());
        engine.setGrid(getGrid());
        ol.setCoreLayouter(engine);
        ol.doLayout(graph);
        graph.removeDataProvider(EdgeEndStyle.SOURCE_STYLES_DPKEY);
        graph.disposeEdgeMap(sourceStyles);
        graph.removeDataProvider(EdgeEndStyle.TARGET_STYLES_DPKEY);
        graph.disposeEdgeMap(targetStyles);

        // Undo in reverse order of setup: labels are restored from the saved map, then edges,
        // paths, group providers and segment lengths are flipped back.
        if (!domTarget) {
            if (integratedEdgeLabelingEnabled) {
                restoreLabelPlacements(graph);
            }
            reverseEdges(graph);
        }
        // Puts back the caller's provider, or removes the temporary one if there was none, so the
        // copies never leak out of this call.
        if (ldp != null) {
            graph.addDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY, ldp);
        } else {
            graph.removeDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
        }

        // Runs on the final, already oriented coordinates and after the edges have their original
        // direction again.
        new RemoveColinearBendsStage().doLayout(graph);
    }
    
    /**
     * Composes two orientation stages into one: orientations are added, mirroring is toggled, and
     * the mirror mask is derived from the combined orientation.
     */
    private OrientationLayouter mergeOrientationLayouters(final OrientationLayouter ol1, final OrientationLayouter ol2) {
        final byte orientation1 = ol1.getOrientation();
        final byte orientation2 = ol2.getOrientation();
        final byte orientation = combineOrientations(orientation1, orientation2);
        final boolean mirrored = xorMirrored(ol1.isOrientationMirrored(orientation1), ol2.isOrientationMirrored(orientation2));
        final int mirrorMask = getMirrorMask(orientation, mirrored);
        final OrientationLayouter result = new OrientationLayouter(orientation);
        result.setMirrorMask(mirrorMask);
        result.setConsiderEdgeLabelsEnabled(false);
        return result;
    }
    
    /**
     * Picks one mirror constant per combined orientation; orientations outside 0 to 3 throw, as
     * does combineOrientations.
     */
    private int getMirrorMask(final byte orientation, final boolean mirrored) {
        if (!mirrored) {
            return OrientationLayouter.MIRROR_NONE;
        }
        switch (orientation) {
            case 0: return OrientationLayouter.MIRROR_TOP_TO_BOTTOM;
            case 1: return OrientationLayouter.MIRROR_LEFT_TO_RIGHT;
            case 2: return OrientationLayouter.MIRROR_BOTTOM_TO_TOP;
            case 3: return OrientationLayouter.MIRROR_RIGHT_TO_LEFT;
        }
        throw new IllegalArgumentException(Byte.toString(orientation));
    }
    
    /**
     * Two mirrorings cancel out, so the result is mirrored only if exactly one input is.
     */
    private boolean xorMirrored(final boolean mirrored1, final boolean mirrored2) {
        return mirrored1 ^ mirrored2;
    }
    
    /**
     * The table is addition modulo 4: for example 1 and 3 give (1 + 3) mod 4 = 0, and 2 and 3 give
     * 5 mod 4 = 1.
     */
    private byte combineOrientations(final byte orientation1, final byte orientation2) {
        switch(orientation1) {
            case 0:
                switch(orientation2) {
                    case 0: return 0;
                    case 1: return 1;
                    case 2: return 2;
                    case 3: return 3;
                    default: throw new IllegalArgumentException(Byte.toString(orientation2));
                }
            case 1:
                switch(orientation2) {
                    case 0: return 1;
                    case 1: return 2;
                    case 2: return 3;
                    case 3: return 0;
                    default: throw new IllegalArgumentException(Byte.toString(orientation2));
                }
            case 2:
                switch(orientation2) {
                    case 0: return 2;
                    case 1: return 3;
                    case 2: return 0;
                    case 3: return 1;
                    default: throw new IllegalArgumentException(Byte.toString(orientation2));
                }
            case 3:
                switch(orientation2) {
                    case 0: return 3;
                    case 1: return 0;
                    case 2: return 1;
                    case 3: return 2;
                    default: throw new IllegalArgumentException(Byte.toString(orientation2));
                }
            default: throw new IllegalArgumentException(Byte.toString(orientation1));
        }
    }
    
    /**
     * For each edge label, saves the original descriptor and installs a new one describing the
     * same visual placement after the edge is reversed.
     */
    void replaceLabelPlacements(final LayoutGraph graph) {
        final DataProvider oldel_dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
        savedPlacementDescriptors = new HashMap();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (oldel_dp != null) {
                final LabelLayoutData[] oldel_layoutDatas = (LabelLayoutData[])oldel_dp.get(e);
                if (oldel_layoutDatas != null) {
                    for (int i = 0; i < oldel_layoutDatas.length; ++i) {
                        final LabelLayoutData oldel_layoutData = oldel_layoutDatas[i];
                        final PreferredPlacementDescriptor oldel_desc = oldel_layoutData.getPreferredPlacementDescriptor();
                        savedPlacementDescriptors.put(oldel_layoutData, oldel_desc);
                        // Normalised first, so the flags read below come from a descriptor whose
                        // along-edge, side and reference values each hold one choice.
                        final PreferredPlacementDescriptor oldel_relDesc = makeEdgeRelativePlacement(oldel_desc);
                        final PreferredPlacementDescriptor oldLay_edgeDesc = new PreferredPlacementDescriptor(oldel_relDesc);
                        oldel_layoutData.setPreferredPlacementDescriptor(oldLay_edgeDesc);
                        // the edges get reversed, so sides and ends are swapped
                        if (oldel_relDesc.isSideRelativeToEdgeFlow()) {
                            // A left label becomes a right one; setting co-rotation and a zero
                            // offset on the right side keeps the stored angle's meaning unchanged.
                            if (oldel_relDesc.isLeftOfEdge()) {
                                oldLay_edgeDesc.setSideOfEdge(PreferredPlacementDescriptor.PLACE_RIGHT_OF_EDGE);
                                oldLay_edgeDesc.setAngleRotationOnRightSide(PreferredPlacementDescriptor.ANGLE_ON_RIGHT_SIDE_CO_ROTATING);
                                oldLay_edgeDesc.setAngleOffsetOnRightSide(PreferredPlacementDescriptor.ANGLE_OFFSET_ON_RIGHT_SIDE_0);
                            } else if (oldel_relDesc.isRightOfEdge()) {
                                oldLay_edgeDesc.setSideOfEdge(PreferredPlacementDescriptor.PLACE_LEFT_OF_EDGE);
                                double angle = oldel_relDesc.getAngle();
                                if (oldel_relDesc.isAngleOnRightSideCounterRotating()) {
                                    angle = -angle;
                                }
                                if (oldel_relDesc.isAngleOffsetOnRightSide180()) {
                                    angle += Math.PI;
                                }
                                oldLay_edgeDesc.setAngle(angle);
                            }
                        }
                        // An angle measured against the edge flow turns by half a turn when the
                        // flow flips, e.g. 0.5 becomes 0.5 + pi.
                        if (oldel_relDesc.isAngleRelativeToEdgeFlow()) {
                            oldLay_edgeDesc.setAngle(oldLay_edgeDesc.getAngle() + Math.PI);
                        }
                        // Source and target swap roles with the reversal; a centered label keeps
                        // its place.
                        if (oldel_relDesc.isAtSource()) {
                            oldLay_edgeDesc.setPlaceAlongEdge(PreferredPlacementDescriptor.PLACE_AT_TARGET);
                        } else if (oldel_relDesc.isAtTarget()) {
                            oldLay_edgeDesc.setPlaceAlongEdge(PreferredPlacementDescriptor.PLACE_AT_SOURCE);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Looks labels up by their LabelLayoutData, so it must run on the same label objects
     * replaceLabelPlacements saw.
     */
    void restoreLabelPlacements(final LayoutGraph graph) {
        final DataProvider oldel_dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if (oldel_dp == null) {
                continue;
            }
            final LabelLayoutData[] oldel_layoutDatas = (LabelLayoutData[])oldel_dp.get(e);
            if (oldel_layoutDatas == null) {
                continue;
            }
            for (int i = 0; i < oldel_layoutDatas.length; ++i) {
                final LabelLayoutData oldel_layoutData = oldel_layoutDatas[i];
                oldel_layoutData.setPreferredPlacementDescriptor((PreferredPlacementDescriptor)savedPlacementDescriptors.get(oldel_layoutData));
            }
        }
        savedPlacementDescriptors.clear();
    }
    
    /**
     * Reverses each edge and its bend list together, so the drawn route stays the same while
     * source and target swap; calling this twice restores the original state.
     */
    void reverseEdges(final LayoutGraph graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final YList path = graph.getPathList(e);
            graph.reverseEdge(e);
            path.reverse();
            graph.setPath(e, path);
        }

        // Source group ids now belong to the other end, so the two providers swap keys; a missing
        // provider removes the key on the other side.
        final DataProvider sourceGroupDp = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
        final DataProvider targetGroupDp = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
        if (targetGroupDp != null) {
            graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, targetGroupDp);
        } else {
            graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
        }
        if (sourceGroupDp != null) {
            graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, sourceGroupDp);
        } else {
            graph.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
        }

        // Expects a provider under this key, which doLayoutCore installs before any call here; min
        // first and last segment lengths trade places to match the new ends.
        final DataProvider oldEdgeLayoutDescriptors = graph.getDataProvider(EDGE_LAYOUT_DESCRIPTOR_DPKEY);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            final EdgeLayoutDescriptor edgeLayoutDescriptor = (EdgeLayoutDescriptor)oldEdgeLayoutDescriptors.get(edge);
            if (edgeLayoutDescriptor != null) {
                swapSegmentLengths(edgeLayoutDescriptor);
            }
        }
    }
    
    private static void swapSegmentLengths(final EdgeLayoutDescriptor ped) {
        final double nsMinFirst = ped.getMinimumFirstSegmentLength();
        ped.setMinimumFirstSegmentLength(ped.getMinimumLastSegmentLength());
        ped.setMinimumLastSegmentLength(nsMinFirst);
    }
    
    // Relaxes the styles of edges whose source precedes their target in the 
    // DFS completion order.
    void normalizeEdgeStyles(final LayoutGraph graph, final EdgeMap sourceStyles, final EdgeMap targetStyles) {
        // Edges where neither end must keep the main direction are hidden, so they take no part in
        // the DFS and are not relaxed here.
        final GraphHider hider = new GraphHider(graph);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final EdgeEndStyle oss = (EdgeEndStyle)sourceStyles.get(ec.edge());
            final EdgeEndStyle ots = (EdgeEndStyle)targetStyles.get(ec.edge());
            if (!oss.mustRunInMainDirection() && !ots.mustRunInMainDirection()) {
                hider.hide(ec.edge());
            }
        }
        final int[] orders = new int[graph.N()];
        // An edge whose source has a lower DFS completion number than its target leads back to a
        // DFS ancestor and closes a cycle; these are the edges whose styles get relaxed.
        NodeOrders.dfsCompletion(graph, orders);
        final Map restoredStyles = new HashMap();
        EdgeCursor lec = graph.edges();
        while (lec.ok()) {
            final Edge e = lec.edge();
            if (orders[e.source().index()] < orders[e.target().index()]) {
                final EdgeEndStyle oss = (EdgeEndStyle)sourceStyles.get(lec.edge());
                // Replacements are cached per style, so edges that share one style object, such as
                // a bundle or both ends of an edge, also share the relaxed replacement.
                EdgeEndStyle nss = (EdgeEndStyle)restoredStyles.get(oss);
                if (nss == null && oss.mustRunInMainDirection()) {
                    nss = new EdgeEndStyle(oss.getMarker(), oss.getPortMode(), (short)1, false, (short)1);
                    restoredStyles.put(oss, nss);
                }
                final EdgeEndStyle ots = (EdgeEndStyle)targetStyles.get(lec.edge());
                EdgeEndStyle nts = (EdgeEndStyle)restoredStyles.get(ots);
                if (nts == null && ots.mustRunInMainDirection()) {
                    nts = new EdgeEndStyle(ots.getMarker(), ots.getPortMode(), (short)1, false, (short)1);
                    restoredStyles.put(ots, nts);
                }
            }
            lec.next();
        }
        // Second pass applies replacements to every visible edge holding a replaced style, not
        // only to the edges that triggered them.
        lec = graph.edges();
        while (lec.ok()) {
            final Edge e = lec.edge();
            final EdgeEndStyle oss = (EdgeEndStyle)sourceStyles.get(e);
            if (oss != null && restoredStyles.containsKey(oss)) {
                sourceStyles.set(e, restoredStyles.get(oss));
            }
            final EdgeEndStyle ots = (EdgeEndStyle)targetStyles.get(e);
            if (ots != null && restoredStyles.containsKey(ots)) {
                targetStyles.set(e, restoredStyles.get(ots));
            }
            lec.next();
        }
        hider.unhideAll();
    }
    
    // Relaxes the styles of all edges that are not the leader edge of their target.
    void hideNonSpanningEdges(final LayoutGraph graph, final EdgeMap sourceStyles, final EdgeMap targetStyles) {
        // Edges with no spanning end are hidden, so they neither become leaders nor get relaxed.
        final GraphHider hider = new GraphHider(graph);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final EdgeEndStyle oss = (EdgeEndStyle)sourceStyles.get(ec.edge());
            final EdgeEndStyle ots = (EdgeEndStyle)targetStyles.get(ec.edge());
            if (!oss.isSpanning() && !ots.isSpanning()) {
                hider.hide(ec.edge());
            }
        }
        // Boolean arrays sized by the current counts back these index maps.
        EdgeMap leaders = Maps.createIndexEdgeMap(new boolean[graph.edgeCount()]);
        NodeMap targets = Maps.createIndexNodeMap(new boolean[graph.nodeCount()]);
        // mark the first incoming edge of each node as its leader edge
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            if (!targets.getBool(edge.target())) {
                leaders.setBool(edge, true);
                targets.setBool(edge.target(), true);
            }
        }
        final Map restoredStyles = new HashMap();
        EdgeCursor lec = graph.edges();
        while (lec.ok()) {
            if (!leaders.getBool(lec.edge())) {
                final EdgeEndStyle oss = (EdgeEndStyle)sourceStyles.get(lec.edge());
                EdgeEndStyle nss = (EdgeEndStyle)restoredStyles.get(oss);
                if (nss == null && oss.isSpanning()) {
                    // Unlike normalizeEdgeStyles, this keeps the old direction and only changes
                    // the last two values.
                    nss = new EdgeEndStyle(oss.getMarker(), oss.getPortMode(), oss.getDirection(), false, (short)1);
                    restoredStyles.put(oss, nss);
                }
                final EdgeEndStyle ots = (EdgeEndStyle)targetStyles.get(lec.edge());
                EdgeEndStyle nts = (EdgeEndStyle)restoredStyles.get(ots);
                if (nts == null && ots.isSpanning()) {
                    nts = new EdgeEndStyle(ots.getMarker(), ots.getPortMode(), ots.getDirection(), false, (short)1);
                    restoredStyles.put(ots, nts);
                }
            }
            lec.next();
        }
        // As in normalizeEdgeStyles, a replacement reaches every visible edge sharing the replaced
        // style.
        lec = graph.edges();
        while (lec.ok()) {
            final Edge edge = lec.edge();
            final EdgeEndStyle oss = (EdgeEndStyle)sourceStyles.get(edge);
            if (oss != null && restoredStyles.containsKey(oss)) {
                sourceStyles.set(edge, restoredStyles.get(oss));
            }
            final EdgeEndStyle ots = (EdgeEndStyle)targetStyles.get(edge);
            if (ots != null && restoredStyles.containsKey(ots)) {
                targetStyles.set(edge, restoredStyles.get(ots));
            }
            lec.next();
        }
        hider.unhideAll();
    }
    
    /**
     * Each edge first gets one style object for both ends, chosen by the directed flag; bundles
     * then override the source end and the target end separately.
     */
    private void initEdgeStyles(final LayoutGraph graph, final EdgeMap sourceStyles, final EdgeMap targetStyles) {
        final DataProvider directedEdgesDp = graph.getDataProvider(DIRECTED_EDGE_DPKEY);
        final DataProvider sourceGroupDp = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
        final DataProvider targetGroupDp = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            if (directedEdgesDp != null && directedEdgesDp.getBool(edge)) {
                final EdgeEndStyle newStyle = new EdgeEndStyle((short)1, (short)2, (short)2, false, (short)1);
                sourceStyles.set(edge, newStyle);
                targetStyles.set(edge, newStyle);
            } else {
                final EdgeEndStyle newStyle = new EdgeEndStyle((short)0, (short)2, (short)1, false, (short)1);
                sourceStyles.set(edge, newStyle);
                targetStyles.set(edge, newStyle);
            }
        }
        assignBundledEdgeStyles(graph, sourceGroupDp, true, directedEdgesDp, sourceStyles);
        assignBundledEdgeStyles(graph, targetGroupDp, false, directedEdgesDp, targetStyles);
    }
    
    // This function determines whether the target edge bundles dominate the source edge bundles.
    // If this is the case, this function will return true, otherwise it returns false.
    private boolean isTargetDominated(final LayoutGraph graph) {
        // No source groups means target domination even if there are no target groups either;
        // target groups missing while source groups exist means source domination.
        int targetCount = 0;
        int sourceCount = 0;
        final DataProvider sourceGroupDp = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
        final DataProvider targetGroupDp = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
        if (sourceGroupDp == null) {
            return true;
        }
        if (targetGroupDp == null) {
            return false;
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            if (sourceGroupDp.get(edge) != null) {
                sourceCount++;
            }
            if (targetGroupDp.get(edge) != null) {
                targetCount++;
            }
        }
        // Ties count as target dominated; e.g. 3 source-grouped and 3 target-grouped edges return
        // true and no reversal happens.
        return targetCount >= sourceCount;
    }
    
    /**
     * Groups edges by the pair of group id and the node at the chosen end, and gives each group of
     * two or more edges one shared style; single-edge groups keep their initial style.
     */
    private void assignBundledEdgeStyles(final Graph graph, final DataProvider bundleDp, final boolean sourcePorts, final DataProvider directedEdgesDp, final EdgeMap styles) {
        if (bundleDp == null) {
            return;
        }
        final YList allBundles = new YList();
        final Map bundleData = new HashMap();
        for (YCursor yc = graph.edges(); yc.ok(); yc.next()) {
            final Edge edge = (Edge)yc.current();
            if (bundleDp.get(edge) != null) {
                // Equal group ids at different nodes form different bundles, because the node is
                // part of the key.
                final Tuple bundleKey = new Tuple(bundleDp.get(edge), sourcePorts ? edge.source() : edge.target());
                EdgeList bundle = (EdgeList)bundleData.get(bundleKey);
                if (bundle == null) {
                    bundle = new EdgeList(edge);
                    bundleData.put(bundleKey, bundle);
                    // allBundles keeps bundles in creation order, so styles are assigned in a
                    // fixed order independent of the hash map.
                    allBundles.add(bundle);
                } else {
                    bundle.add(edge);
                }
            }
        }
        for (YCursor yc = allBundles.cursor(); yc.ok(); yc.next()) {
            final EdgeList bundle2 = (EdgeList)yc.current();
            if (bundle2.size() > 1) {
                boolean hasReversed = false;
                // One directed edge is enough to give the whole bundle the directed values.
                for (EdgeCursor ec = bundle2.edges(); ec.ok() && directedEdgesDp != null; ec.next()) {
                    if (directedEdgesDp.getBool(ec.edge())) {
                        hasReversed = true;
                        break;
                    }
                }
                // The fourth value differs between source and target bundles; all edges of the
                // bundle share this one object, which the later relaxing steps rely on.
                final EdgeEndStyle bundleStyle = new EdgeEndStyle(hasReversed ? (short)1 : (short)0, (short)1, hasReversed ? (short)2 : (short)1, !sourcePorts, (short)1);
                for (EdgeCursor ec = bundle2.edges(); ec.ok(); ec.next()) {
                    styles.set(ec.edge(), bundleStyle);
                }
            }
        }
    }

    protected boolean canLayoutCore(final LayoutGraph graph) {
        return true;
    }
    
    /**
     * Builds a copy that keeps exactly one choice per aspect, so the flag tests in
     * replaceLabelPlacements are unambiguous.
     */
    private PreferredPlacementDescriptor makeEdgeRelativePlacement(final PreferredPlacementDescriptor nodePPK) {
        final PreferredPlacementDescriptor edgePPK = new PreferredPlacementDescriptor(nodePPK);
        // Only one position survives, checked in the order center, source; anything else becomes
        // target.
        if (nodePPK.isAtCenter()) {
            edgePPK.setPlaceAlongEdge(PreferredPlacementDescriptor.PLACE_AT_CENTER);
        } else if (nodePPK.isAtSource()) {
            edgePPK.setPlaceAlongEdge(PreferredPlacementDescriptor.PLACE_AT_SOURCE);
        } else {
            edgePPK.setPlaceAlongEdge(PreferredPlacementDescriptor.PLACE_AT_TARGET);
        }
        // Side likewise keeps one value: on edge, then left, otherwise right.
        if (nodePPK.isOnEdge()) {
            edgePPK.setSideOfEdge(PreferredPlacementDescriptor.PLACE_ON_EDGE);
        } else if (nodePPK.isLeftOfEdge()) {
            edgePPK.setSideOfEdge(PreferredPlacementDescriptor.PLACE_LEFT_OF_EDGE);
        } else {
            edgePPK.setSideOfEdge(PreferredPlacementDescriptor.PLACE_RIGHT_OF_EDGE);
        }
        // Side references other than the two tested ones all map to one fixed value.
        if (nodePPK.isSideRelativeToEdgeFlow()) {
            edgePPK.setSideReference(PreferredPlacementDescriptor.SIDE_IS_RELATIVE_TO_EDGE_FLOW);
        } else if (nodePPK.isSideAbsoluteWithLeftInNorth()) {
            edgePPK.setSideReference(PreferredPlacementDescriptor.SIDE_IS_ABSOLUTE_WITH_LEFT_IN_NORTH);
        } else {
            edgePPK.setSideReference((byte)4);
        }
        if (nodePPK.isAngleRelativeToEdgeFlow()) {
            edgePPK.setAngleReference(PreferredPlacementDescriptor.ANGLE_IS_RELATIVE_TO_EDGE_FLOW);
        } else {
            edgePPK.setAngleReference(PreferredPlacementDescriptor.ANGLE_IS_ABSOLUTE);
        }
        // Right-side rotation and offset are copied explicitly so the copy has exactly one of each
        // pair set.
        if (nodePPK.isAngleOnRightSideCoRotating()) {
            edgePPK.setAngleRotationOnRightSide(PreferredPlacementDescriptor.ANGLE_ON_RIGHT_SIDE_CO_ROTATING);
        } else {
            edgePPK.setAngleRotationOnRightSide(PreferredPlacementDescriptor.ANGLE_ON_RIGHT_SIDE_COUNTER_ROTATING);
        }
        if (nodePPK.isAngleOffsetOnRightSide0()) {
            edgePPK.setAngleOffsetOnRightSide(PreferredPlacementDescriptor.ANGLE_OFFSET_ON_RIGHT_SIDE_0);
        } else {
            edgePPK.setAngleOffsetOnRightSide(PreferredPlacementDescriptor.ANGLE_OFFSET_ON_RIGHT_SIDE_180);
        }
        return edgePPK;
    }
}
