package y.layout.tree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.CopiedLayoutGraph;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LabelLayoutTranslator;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.NodeHalo;
import y.layout.OrientationLayouter;
import y.layout.RemoveColinearBendsStage;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.Grouping;
import y.layout.tree.AbstractRotatableNodePlacer.Matrix;
import y.util.DataProviderAdapter;

/**
 * This algorithm produces tree layouts. It can handle multi-parent trees,
 * various edge routing styles, it can place child nodes in various policies,
 * reserve space for labels and handle grouped graphs.
 */
public class TreeLayouter extends CanonicMultiStageLayouter {
  /**
   * Constant for placing edge ports at the node center.
   * 
   * @see #setPortStyle(int)
   */
  public static final int NODE_CENTER_PORTS = 0;

  /**
   * Constant for placing edge ports at the center of the node border.
   * 
   * @see #setPortStyle(int)
   */
  public static final int BORDER_CENTER_PORTS = 1;

  /**
   * Constant for distributing the ports of outgoing edges along the node
   * border.
   * 
   * @see #setPortStyle(int)
   */
  public static final int BORDER_DISTRIBUTED_PORTS = 2;
  
  /**
   * Constant for a port assignment that considers port constraints.
   * 
   * @see #setPortStyle(int)
   */
  public static final int PORT_CONSTRAINTS_AWARE = 3;

  /**
   * Constant for linear edge routing style.
   * 
   * @see #setLayoutStyle(int)
   */
  public static final int PLAIN_STYLE = 0;

  /**
   * Constant for orthogonal edge routing style.
   * 
   * @see #setLayoutStyle(int)
   */
  public static final int ORTHOGONAL_STYLE = 1;

  // the default bus alignment
  static final double defaultBusAlignment = 0.3;
  // the default vertical alignment of child subtrees to their root node
  static final double defaultVerticalAlignment = 0.5;

  /**
   * Constant for stacking leaf child nodes either on one side or, for larger
   * groups of leaves, alternately on both sides of their common father node.
   */
  public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED = 0;

  /**
   * Constant for stacking leaf child nodes on the left side of their common
   * father node.
   */
  public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT = 1;

  /**
   * Constant for stacking leaf child nodes on the right side of their common
   * father node.
   */
  public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT = 2;

  /**
   * Constant for stacking leaf child nodes on the left or right side or their
   * father. Leaf child nodes are alternately stacked on the left and right side
   * of their common father node.
   */
  public static final byte CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT = 3;

  /**
   * Constant for placing all leaf child nodes on the same layer.
   */
  public static final byte CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER = 4;

  /**
   * Constant for putting sibling nodes on the same layer.
   */
  public static final byte CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER = 5;

  private byte childPlacementPolicy = CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER;
  private Comparator comparator = new XCoordComparator();

  private int portStyle;
  private int layoutStyle;

  private boolean groupingSupported = true;
  private boolean enforceGlobalLayering = true;

  private double minimalNodeDistance = 20.0d;
  private double minimalLayerDistance = 40.0d;

  private boolean integratedNodeLabelingEnabled;
  private boolean integratedEdgeLabelingEnabled;

  private double busAlignment = defaultBusAlignment;
  private double verticalAlignment = defaultVerticalAlignment;

  private Matrix modificationMatrix = Matrix.DEFAULT;

  /**
   * Creates a new instance of <code>TreeLayouter</code>.
   */
  public TreeLayouter() {
    // Group node hiding is always the opposite of groupingSupported, both here and in
    // setGroupingSupported.
    setGroupNodeHidingEnabled(!groupingSupported);
    final LayoutStage gnh = getGroupNodeHider();
    // Empty group nodes are not hidden.
    if (gnh instanceof GroupNodeHider) {
      ((GroupNodeHider) gnh).setHidingEmptyGroupNodes(false);
    }
    final OrientationLayouter ol = new OrientationLayouter();
    // The orientation stage does not consider edge labels.
    ol.setConsiderEdgeLabelsEnabled(false);
    setOrientationLayouter(ol);
  }

  public boolean canLayoutCore(final LayoutGraph graph) {
    // doLayoutCore runs the same test on the graph itself.
    return isLayoutableTree(new CopiedLayoutGraph(graph));
  }

  /*
   * Returns whether the given graph is a tree or a supported multi-parent tree.
   */
  private boolean isLayoutableTree(final LayoutGraph graph) {
    // Graphs that pass neither test are rejected, and the second can pass only when
    // enforceGlobalLayering is off.
    return GenericTreeLayouter.isForest(graph, isGroupingSupported(),
        false)
        || isMultiParentTree(graph);
  }

  /**
   * Specifies whether a global layering is enforced. Multi-parent trees are
   * only supported if this is disabled.
   * 
   * @param enforceGlobalLayering
   *                true if a global layering is enforced
   * @see #isEnforceGlobalLayering
   */
  public void setEnforceGlobalLayering(boolean enforceGlobalLayering) {
    // Turning this off makes defaultLinear the default placer and allows multi-parent trees. With
    // SIBLINGS_ON_SAME_LAYER it also forces the special path.
    this.enforceGlobalLayering = enforceGlobalLayering;
  }

  /**
   * Returns whether a global layering is enforced.
   * 
   * @return true if a global layering is enforced
   * @see #setEnforceGlobalLayering
   */
  public boolean isEnforceGlobalLayering() {
    return enforceGlobalLayering;
  }

  /**
   * Specifies the placement policy used for leaf child nodes.
   * <p>
   * To control where the leaf child nodes will be placed
   * {@link #CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT},
   * {@link #CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT} and
   * {@link #CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT} can be used.
   * {@link #CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER} places all leaf
   * nodes on the same layer.
   * {@link #CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER} places leaf nodes
   * that are child nodes of the same node on the same layer.
   * </p>
   * 
   * @param childPlacementPolicy
   *                the policy to be used
   */
  public void setChildPlacementPolicy(byte childPlacementPolicy) {
    switch (childPlacementPolicy) {
    case CHILD_PLACEMENT_POLICY_LEAVES_STACKED:
      break;
    case CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT:
      break;
    case CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT:
      break;
    case CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT:
      break;
    case CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER:
      break;
    case CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER:
      break;
    default:
      // Values outside 0 to 5 throw and leave the current policy unchanged.
      throw new IllegalArgumentException("Invalid policy: "
          + childPlacementPolicy);
    }
    this.childPlacementPolicy = childPlacementPolicy;
  }

  /**
   * Returns the placement policy used for leaf child nodes.
   * 
   * @return byte the policy to be used
   * @see #setChildPlacementPolicy(byte)
   */
  public byte getChildPlacementPolicy() {
    return childPlacementPolicy;
  }
  
  /**
   * PLAIN_STYLE maps to 3, and every other style, including unknown ones, maps to 1.
   */
  private byte getPlacerRoutingStyle(){
    if (getLayoutStyle() == PLAIN_STYLE) {
      return 3;
    } else {
      return 1;
    }
  }

  /**
   * Specifies whether or not the underlying algorithm supports grouping. By
   * default, this feature is enabled.
   * 
   * @param groupingSupported
   *                true for supported grouping
   * @see #isGroupingSupported
   */
  public void setGroupingSupported(boolean groupingSupported) {
    this.groupingSupported = groupingSupported;
    setGroupNodeHidingEnabled(!groupingSupported);
  }

  /**
   * Returns whether or not the underlying algorithm supports grouping.
   * 
   * @return true if grouping is supported
   * @see #setGroupingSupported
   */
  public boolean isGroupingSupported() {
    return groupingSupported;
  }

  /**
   * Lays out the given graph.
   * 
   * @throws WrongGraphStructure if the graph is not a tree
   */
  public void doLayoutCore(final LayoutGraph graph) {
    // This check runs before any data provider or edge direction is touched.
    if (!isLayoutableTree(graph)) {
      throw new WrongGraphStructure("Graph is not a tree");
    }

    // The RemoveColinearBendsStage cleanup runs only on the plain path.
    if (needsSpecialLayout(graph)) {
      configureNodePlacers(graph);
    } else {
      doCoreTreeLayout(graph);
      (new RemoveColinearBendsStage()).doLayout(graph);
    }
  }

  private boolean needsSpecialLayout(final LayoutGraph graph) {
    // The plain path handles only these cases: the default matrix, the default vertical alignment,
    // and SIBLINGS_ON_SAME_LAYER with global layering enforced. It also requires no multi-parent
    // tree, labeling, grouping or halos. Bus alignment counts only for ORTHOGONAL_STYLE. The
    // matrix is compared by reference and the alignments with exact ==, so an equal but distinct
    // Matrix, or 0.5000001, takes the special path.
    return modificationMatrix != Matrix.DEFAULT ||
        isMultiParentTree(graph) ||
        integratedNodeLabelingEnabled || 
        integratedEdgeLabelingEnabled ||
        hasGroupedNodes(graph) ||
        verticalAlignment != defaultVerticalAlignment ||
        (layoutStyle == ORTHOGONAL_STYLE && busAlignment != defaultBusAlignment) ||
        childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT ||
        childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT ||
        childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT ||
        childPlacementPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED ||
        (childPlacementPolicy == CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER && !enforceGlobalLayering) ||
        (childPlacementPolicy == CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER) ||
        NodeHalo.hasHalos(graph);
  }

  private boolean isMultiParentTree(final LayoutGraph graph) {
    // Multi-parent handling needs global layering off and a policy other than
    // ALL_LEAVES_ON_SAME_LAYER. It applies only to graphs that fail the first test but pass the
    // second.
    return !enforceGlobalLayering
        && childPlacementPolicy != CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER
        && !GenericTreeLayouter.isForest(graph, isGroupingSupported(), false)
        && GenericTreeLayouter.isForest(graph, isGroupingSupported(),
            true);
  }

  private boolean hasGroupedNodes(final LayoutGraph graph) {
    // With grouping support off this is always false, whatever the graph holds.
    return isGroupingSupported()
        && Grouping.isGrouped(graph)
        && !Grouping.isFlat(graph);  
  }

  /*
   * Inner layout logic. Expects the graph to be a tree already.
   */
  private void doCoreTreeLayout(final LayoutGraph graph) {
    // This is reached only when needsSpecialLayout is false, so only these six settings reach this
    // layouter.
    final TreeLayouter2 tl2 = new TreeLayouter2();
    tl2.setComparator(getComparator());
    tl2.setRoutingMode(getLayoutStyle());
    tl2.setLayerSpacing(getMinimalLayerDistance());
    tl2.setNodeSpacing(getMinimalNodeDistance());
    tl2.setEdgeMode(getPortStyle());
    tl2.doLayoutCore(graph);
  }

  /*
   * Configures node placers, child comparators and port assignments and runs
   * the generic tree layout with them.
   */
  private void configureNodePlacers(final LayoutGraph graph) {
    // All three maps are registered here and disposed, together with their keys, at the end of the
    // method.
    final NodeMap placerMap = graph.createNodeMap();
    graph.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, placerMap);
    final NodeMap comparatorMap = graph.createNodeMap();
    graph.addDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY,
        comparatorMap);
    final NodeMap ports = graph.createNodeMap();
    graph.addDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY, ports);

    // various node placers
    final LayeredNodePlacer straightOrthogonal = new LayeredNodePlacer(
        modificationMatrix, modificationMatrix);
    straightOrthogonal.setLayerSpacing(minimalLayerDistance);
    straightOrthogonal.setSpacing(minimalNodeDistance);
    straightOrthogonal.setRoutingStyle(layoutStyle);
    straightOrthogonal.setBusAlignment(busAlignment);
    straightOrthogonal.setVerticalAlignment(verticalAlignment);
    straightOrthogonal.setPolylineLabelingEnabled(integratedEdgeLabelingEnabled
        || integratedNodeLabelingEnabled);

    final DefaultNodePlacer defaultLinear = new DefaultNodePlacer();
    defaultLinear.setChildPlacement((byte) 0);
    defaultLinear.setRootAlignment((byte) 3);
    defaultLinear.setVerticalDistance(minimalLayerDistance);
    defaultLinear.setHorizontalDistance(minimalNodeDistance);
    defaultLinear.setRoutingStyle(getPlacerRoutingStyle());
    defaultLinear.setVerticalAlignment(verticalAlignment);

    final DefaultNodePlacer defaultOrthogonal = new DefaultNodePlacer(
        (byte) 0, (byte) 2, (byte) 1, 20.0d, 80.0d);
    defaultOrthogonal.setChildPlacement((byte) 1);
    defaultOrthogonal.setRootAlignment((byte) 7);
    defaultOrthogonal
        .setRoutingStyle((byte) 2);
    defaultOrthogonal.setVerticalDistance(minimalLayerDistance);
    defaultOrthogonal.setHorizontalDistance(minimalLayerDistance);
    defaultOrthogonal.setVerticalAlignment(verticalAlignment);

    final DefaultNodePlacer defaultSimpleOrthogonal = new DefaultNodePlacer(
        (byte) 0, (byte) 2, (byte) 1, 20.0d, 80.0d);
    defaultSimpleOrthogonal.setChildPlacement((byte) 3);
    defaultSimpleOrthogonal.setRootAlignment((byte) 7);
    defaultSimpleOrthogonal
        .setRoutingStyle((byte) 2);
    defaultSimpleOrthogonal.setVerticalDistance(minimalLayerDistance);
    defaultSimpleOrthogonal
        .setHorizontalDistance(minimalLayerDistance);
    defaultSimpleOrthogonal.setVerticalAlignment(verticalAlignment);

    final LeftRightPlacer leaves = new LeftRightPlacer();
    leaves.setPlaceLastOnBottom(false);
    // This is half the layer distance: 20 with the default of 40.
    leaves.setHorizontalDistance(0.5d * minimalLayerDistance);
    leaves.setVerticalDistance(minimalLayerDistance);

    final LayeredNodePlacer allLeaves = new LayeredNodePlacer(
        modificationMatrix, modificationMatrix);
    allLeaves.setLayerSpacing(minimalLayerDistance);
    allLeaves.setSpacing(minimalNodeDistance);
    allLeaves.setRoutingStyle(layoutStyle);
    allLeaves.setBusAlignment(busAlignment);
    allLeaves.setVerticalAlignment(verticalAlignment);
    allLeaves.setPolylineLabelingEnabled(integratedEdgeLabelingEnabled
        || integratedNodeLabelingEnabled);
    allLeaves.setDendrogramStyleEnabled(true);

    PortAssignment assigner = null;
    final int ps = getPortStyle();
    switch (ps) {
    // Unknown port styles fall through to NODE_CENTER_PORTS and leave assigner null.
    default:
    case TreeLayouter.NODE_CENTER_PORTS:
      break;
    case TreeLayouter.BORDER_CENTER_PORTS:
      assigner = new RelativePortAssigner(
          RelativePortAssigner.NODE_CENTER, RelativePortAssigner.SIDE_CENTER);
      break;
    case TreeLayouter.BORDER_DISTRIBUTED_PORTS:
      assigner = new RelativePortAssigner(
          RelativePortAssigner.NODE_CENTER,
          RelativePortAssigner.SIDE_LEFT);
      break;
    case TreeLayouter.PORT_CONSTRAINTS_AWARE:
      assigner = new DefaultPortAssignment((byte) 1);
      break;
    }

    NodePlacer currentNodePlacer;
    // With global layering enforced, the layered placer is the default for every node that gets no
    // special placer.
    if (isEnforceGlobalLayering()) {
      currentNodePlacer = straightOrthogonal;
    } else {
      currentNodePlacer = defaultLinear;
    }

    final boolean isMultiParentTree = isMultiParentTree(graph);
    
    // we need a directed tree first - reverse the edges where necessary
    EdgeList ignore = null;
    // The placer choice and port pass below walk successors and take firstInEdge as the father, so
    // edges must point away from the root until the restore loop further down.
    if (isMultiParentTree) {
      // Either way, ignore holds exactly the edges that end up flipped, and the same list is
      // flipped back afterwards.
      ignore = GenericTreeLayouter.findEdgesToReverse(graph, true);
      for (EdgeCursor toggle = ignore.edges(); toggle.ok(); toggle.next()) {
        graph.reverseEdge(toggle.edge());
      }
    } else {
      ignore = Trees.directTree(graph);
    }

    // cache used by shouldUseLeftRightPlacer
    final Map subTreeLeafSizes = new HashMap();
    
    byte leafPeriodPolicy = getChildPlacementPolicy();
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      final Node node = nc.node();

      if (leafPeriodPolicy == CHILD_PLACEMENT_POLICY_SIBLINGS_ON_SAME_LAYER) {
        placerMap.set(node, currentNodePlacer);
        comparatorMap.set(node, comparator);
      } else if (leafPeriodPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT
          || leafPeriodPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT
          || leafPeriodPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT
          || leafPeriodPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED) {
        // lsize is -1 when any child is not a leaf or has another parent, and 0 for a leaf. Both
        // fail lsize > 1 and take the default placer and comparator.
        final int lsize = leafChildCount(node); 
        if (lsize > 1) {
          if (leafPeriodPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT) {
            placerMap.set(node, defaultOrthogonal);
          } else if (leafPeriodPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_RIGHT) {
            placerMap.set(node, defaultSimpleOrthogonal);
          } else if (leafPeriodPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED_LEFT_AND_RIGHT) {
            // Exactly two leaf children under LEFT_AND_RIGHT get the same placer as STACKED_RIGHT.
            if (lsize > 2) {
              placerMap.set(node, leaves);
            } else {
              placerMap.set(node, defaultSimpleOrthogonal);
            }
          } else if (leafPeriodPolicy == CHILD_PLACEMENT_POLICY_LEAVES_STACKED) {
            if (lsize > 2 && shouldUseLeftRightPlacer(node, subTreeLeafSizes)) {
              placerMap.set(node, leaves);
            } else {
              placerMap.set(node, defaultSimpleOrthogonal);
            }
          }
          // Fathers of stacked leaves get a null comparator, while all other nodes get comparator.
          comparatorMap.set(node, null);
        } else {
          placerMap.set(node, currentNodePlacer);
          comparatorMap.set(node, comparator);
        }
      } else if (leafPeriodPolicy == CHILD_PLACEMENT_POLICY_ALL_LEAVES_ON_SAME_LAYER) {
        placerMap.set(node, allLeaves);
        comparatorMap.set(node, comparator);
      } else {
        placerMap.set(node, currentNodePlacer);
        comparatorMap.set(node, comparator);
      }

      // Every node starts with the same assigner, which is null for NODE_CENTER_PORTS and for any
      // unknown port style. The pass below may replace it.
      ports.set(node, assigner);

      nc.next();
    }

    // assign ports depending on the placer chosen for the father node
    if (2 == ps || 1 == ps) {
      final RelativePortAssigner usePortDistributeCenter = new RelativePortAssigner(
          RelativePortAssigner.BORDER_DISTRIBUTED,
          RelativePortAssigner.SIDE_CENTER);
      final RelativePortAssigner usePortCenter = new RelativePortAssigner(
          RelativePortAssigner.BORDER_CENTER, RelativePortAssigner.SIDE_CENTER);
      final RelativePortAssigner useCAA = new RelativePortAssigner(
          RelativePortAssigner.CONSTRAINT_AWARE,
          RelativePortAssigner.SIDE_CENTER);
      final RelativePortAssigner sourceNodePortRight = new RelativePortAssigner(
          RelativePortAssigner.NODE_CENTER, RelativePortAssigner.SIDE_RIGHT);
      final RelativePortAssigner sourceNodePortDistribute = new RelativePortAssigner(
          RelativePortAssigner.NODE_CENTER, RelativePortAssigner.SIDE_DISTRIBUTED);

      // Only BORDER_DISTRIBUTED_PORTS also reassigns the father's out-ports, and the same assigner
      // may be set on a father once per child.
      final boolean orthogonalPorts = 2 == ps;

      nc = graph.nodes();
      while (nc.ok()) {
        final Node current = nc.node();
        if (current.inDegree() > 0) {
          // Only the first in-edge is treated as the edge to the father; further parents of a
          // multi-parent node are not looked at here.
          final Edge toFather = current.firstInEdge();
          final Node father = toFather.source();
          // A child whose in-edge carries labels under integrated edge labeling keeps the assigner
          // from the first pass.
          final boolean hasLabels = hasEdgeLabels(toFather, graph);
          final Object fatherPlacerObject = placerMap.get(father);
          if (fatherPlacerObject == defaultSimpleOrthogonal) {
            if (!hasLabels) {
              ports.set(current, usePortDistributeCenter);
            }
            if (orthogonalPorts) {
              ports.set(father, sourceNodePortRight);
            }
          } else if (fatherPlacerObject == defaultOrthogonal) {
            if (!hasLabels) {
              ports.set(current, usePortCenter);
            }
          } else if (fatherPlacerObject == leaves) {
            if (!hasLabels) {
              ports.set(current, useCAA);
            }
            if (orthogonalPorts) {
              ports.set(father, sourceNodePortDistribute);
            }
          }
        }
        nc.next();
      }
    }

    // reverse - restoring original edge direction
    for (EdgeCursor toggle = ignore.edges(); toggle.ok(); toggle.next()) {
      // This runs before gtl.doLayoutCore, so both the layouter and the caller see the original
      // edge directions. Everything that relied on the directed tree has already been read by this
      // point.
      graph.reverseEdge(toggle.edge());
    }

    boolean multiParentPlaced = false;
    // A descriptor already registered by the caller is used as is. multiParentPlaced records that
    // this one was added here, so only it is removed afterwards.
    if (isMultiParentTree && graph
        .getDataProvider(GenericTreeLayouter.MULTI_PARENT_DESCRIPTOR_DPKEY) == null) {
      multiParentPlaced = true;
      final MultiParentDescriptor mpd = new MultiParentDescriptor();
      mpd.setEdgeStyle(getPlacerRoutingStyle() == 1
          ? (byte) 1
          : (byte) 0);
      mpd.setVerticalAlignment(verticalAlignment);
      mpd.setMinimumNodeDistance(minimalNodeDistance);
      // With the default layer distance of 40, the bus distance is 20.
      mpd
          .setMinimumBusDistance(minimalLayerDistance
              / 2.0d);
      graph.addDataProvider(GenericTreeLayouter.MULTI_PARENT_DESCRIPTOR_DPKEY,
          new DataProviderAdapter() {
            public Object get(Object anObject) {
              return mpd;
            }
          });
    }

    GenericTreeLayouter gtl;
    if (isMultiParentTree) {
      gtl = new GenericTreeLayouter();
    } else {
      // Trees that are not multi-parent use the label-aware subclass, which reads the owner's
      // integratedEdgeLabelingEnabled at call time.
      gtl = new LabelAwareTreeLayouter(this);
    }

    gtl.setMultiParentAllowed(isMultiParentTree);
    gtl.setIntegratedEdgeLabeling(integratedEdgeLabelingEnabled);
    gtl.setIntegratedNodeLabeling(integratedNodeLabelingEnabled);
    gtl.setGroupingSupported(isGroupingSupported());
    gtl.setGroupNodeHider(getGroupNodeHider());
    // Orientation is applied by this layouter's own orientation stage, set in the constructor,
    // rather than a second time by the inner layouter.
    gtl.setOrientationLayouterEnabled(false);

    gtl.doLayoutCore(graph);
    
    if (multiParentPlaced) {
      graph
          .removeDataProvider(GenericTreeLayouter.MULTI_PARENT_DESCRIPTOR_DPKEY);
    }

    // free up keys and maps
    graph.disposeNodeMap(placerMap);
    graph.disposeNodeMap(comparatorMap);
    graph.disposeNodeMap(ports);
    graph.removeDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY);
    graph.removeDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY);
    graph.removeDataProvider(GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY);
  }

  private boolean hasEdgeLabels(final Edge toFather, final Graph graph) {
    final DataProvider elp = graph
        .getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    // Returns false when integrated edge labeling is off or no edge label provider is registered.
    // It returns true only for a non-empty label array.
    if (isIntegratedEdgeLabelingEnabled() && elp != null) {
      final LabelLayoutData[] lds = (LabelLayoutData[]) elp.get(toFather);
      return lds != null && lds.length > 0;
    } else {
      return false;
    }
  }

  /*
   * Returns whether to use a customized left right placer, instead of the
   * default placers.
   */
  private boolean shouldUseLeftRightPlacer(final Node node, final Map fatherPlacement) {
    // A node with several parents never gets the left-right placer, and a root always does,
    // without consulting the cache.
    if (node.inDegree() > 1) {
      return false;
    }
    if (node.inDegree() == 0) {
      return true;
    }
    final Node first = node.firstInEdge().source();

    int largestJuxta = 0;
    if (fatherPlacement.containsKey(first)) {
      largestJuxta = ((Integer) fatherPlacement.get(first)).intValue();
    } else {
      // For siblings whose children are all single-parent leaves, leafChildCount equals the
      // out-degree, so largestJuxta ends up as the largest such out-degree. Siblings that return
      // -1 never count.
      final NodeCursor sc = first.successors();
      while (sc.ok()) {
        final Node current = sc.node();
        final int size = leafChildCount(current);
        if (size > largestJuxta) {
          largestJuxta = current.outDegree();
        }
        sc.next();
      }
      // The result is cached per father, so the siblings are scanned once no matter how many of
      // them are asked about.
      fatherPlacement.put(first, new Integer(largestJuxta));
    }

    // Integer halving applies here. With largestJuxta 6 the node needs at least 4 children, and
    // with 5 it needs at least 3. A largestJuxta of 0 accepts any node that has children.
    return node.outDegree() > largestJuxta / 2;
  }

  /*
   * Returns the number of children of the given node, or -1 if one of them is
   * not a leaf or has more than one parent.
   */
  private int leafChildCount(final Node node) {
    // A node without children returns 0. The count covers all successors, so it equals the
    // out-degree whenever it is not -1.
    int leafs = 0;
    final NodeCursor sc = node.successors();
    while (sc.ok()) {
      leafs++;
      final Node suc = sc.node();
      // A child with its own children or a second parent makes the whole count -1.
      if (suc.outDegree() > 0 || suc.inDegree() > 1) {
        return -1;
      }
      sc.next();
    }
    return leafs;
  }

  /**
   * Specifies the <code>Comparator</code> to be used for arranging the nodes.
   * 
   * @param comparator
   *                the <code>Comparator</code> to be used for arranging
   *                sibling nodes
   * @see #getComparator
   */
  public void setComparator(final Comparator comparator) {
    this.comparator = comparator;
  }

  /**
   * Returns the <code>Comparator</code> used for arranging the nodes.
   * 
   * @return the <code>Comparator</code> used for arranging sibling nodes
   * @see #setComparator
   */
  public Comparator getComparator() {
    return comparator;
  }

  /**
   * Specifies the port style.
   * <p>
   * Possible values are:
   * <ul>
   * <li> {@link #NODE_CENTER_PORTS},</li>
   * <li> {@link #BORDER_CENTER_PORTS},</li>
   * <li> {@link #BORDER_DISTRIBUTED_PORTS}, and</li>
   * <li> {@link #PORT_CONSTRAINTS_AWARE}.</li>
   * </ul>
   * </p>
   * 
   * @param portStyle
   *                the port style
   * @see #getPortStyle
   */
  public void setPortStyle(final int portStyle) {
    // This value is not validated; unknown values behave as NODE_CENTER_PORTS in the special path.
    this.portStyle = portStyle;
  }

  /**
   * Returns the port style.
   * 
   * @return the port style
   * @see #setPortStyle
   */
  public int getPortStyle() {
    return portStyle;
  }

  /**
   * Specifies the routing style for edges.
   * <p>
   * Possible values are:
   * <ul>
   * <li> {@link #PLAIN_STYLE} for straight line edges, and</li>
   * <li> {@link #ORTHOGONAL_STYLE} for orthogonal polyline edges.</li>
   * </ul>
   * </p>
   * 
   * @param layoutStyle
   *                the routing style for edges
   * @see #getLayoutStyle
   */
  public void setLayoutStyle(final int layoutStyle) {
    // This value is not validated; any value other than PLAIN_STYLE makes getPlacerRoutingStyle
    // return 1.
    this.layoutStyle = layoutStyle;
  }

  /**
   * Returns the routing style for edges.
   * 
   * @return the routing style for edges
   * @see #setLayoutStyle
   */
  public int getLayoutStyle() {
    return layoutStyle;
  }

  /**
   * Specifies the minimal node-to-node distance. The default value is 20.
   * 
   * @param minimalNodeDistance
   *                the minimal node-to-node distance
   * @see #getMinimalNodeDistance
   */
  public void setMinimalNodeDistance(final double minimalNodeDistance) {
    this.minimalNodeDistance = minimalNodeDistance;
  }

  /**
   * Returns the minimal node-to-node distance. The default value is 20.
   * 
   * @return the minimal node-to-node distance
   * @see #setMinimalNodeDistance
   */
  public double getMinimalNodeDistance() {
    return minimalNodeDistance;
  }

  /**
   * Specifies the minimal layer distance. The default value is 40.
   * 
   * @param minimalLayerDistance
   *                the minimal layer distance
   * @see #getMinimalLayerDistance
   */
  public void setMinimalLayerDistance(final double minimalLayerDistance) {
    this.minimalLayerDistance = minimalLayerDistance;
  }

  /**
   * Returns the minimal layer distance. The default value is 40.
   * 
   * @return the minimal layer distance
   * @see #setMinimalLayerDistance
   */
  public double getMinimalLayerDistance() {
    return minimalLayerDistance;
  }

  /**
   * Specifies whether this algorithm prepares space for node labels.
   * <p>
   * A <code>LabelLayoutTranslator</code> instance is used to translate the
   * labels.
   * </p>
   * 
   * @param integratedNodeLabelingEnabled
   *                true if node labels are to be considered
   * @see #isIntegratedNodeLabelingEnabled
   * @see #setIntegratedEdgeLabelingEnabled
   */
  public void setIntegratedNodeLabelingEnabled(
      final boolean integratedNodeLabelingEnabled) {
    this.integratedNodeLabelingEnabled = integratedNodeLabelingEnabled;
    updateLabelLayouter();
  }

  /**
   * Returns whether this algorithm prepares space for node labels.
   * 
   * @return true if node labels are considered
   * @see #setIntegratedNodeLabelingEnabled
   * @see #isIntegratedEdgeLabelingEnabled
   */
  public boolean isIntegratedNodeLabelingEnabled() {
    return integratedNodeLabelingEnabled;
  }

  /**
   * Specifies whether this algorithm prepares space for edge labels.
   * <p>
   * A <code>LabelLayoutTranslator</code> instance is used to translate the
   * labels.
   * </p>
   * 
   * @param integratedEdgeLabelingEnabled
   *                true if edge labels are considered
   * @see #isIntegratedEdgeLabelingEnabled
   * @see #setIntegratedNodeLabelingEnabled
   */
  public void setIntegratedEdgeLabelingEnabled(
      final boolean integratedEdgeLabelingEnabled) {
    this.integratedEdgeLabelingEnabled = integratedEdgeLabelingEnabled;
    updateLabelLayouter();
  }

  /**
   * Returns whether this algorithm prepares space for edge labels.
   * 
   * @return true if edge labels are considered
   * @see #setIntegratedEdgeLabelingEnabled
   * @see #isIntegratedNodeLabelingEnabled
   */
  public boolean isIntegratedEdgeLabelingEnabled() {
    return integratedEdgeLabelingEnabled;
  }

  private void updateLabelLayouter() {
    if (integratedEdgeLabelingEnabled || integratedNodeLabelingEnabled) {
      // A new translator replaces the current label layouter every time either flag is turned on.
      // Edge labels are written back only when edge labeling is on.
      setLabelLayouter(new LabelLayoutTranslator());
      final LayoutStage lo = getLabelLayouter();
      if (lo instanceof LabelLayoutTranslator) {
        ((LabelLayoutTranslator) lo)
            .setTranslateEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator) lo)
            .setWriteBackEdgeLabelsEnabled(integratedEdgeLabelingEnabled);
        ((LabelLayoutTranslator) lo)
            .setTranslateNodeLabelsEnabled(integratedNodeLabelingEnabled);
        
        setLabelLayouterEnabled(true);
      } else {
        throw new IllegalStateException("No LabelLayoutTranslator registered");
      }
    } else {
      // With both flags off, the label layouter is disabled.
      setLabelLayouterEnabled(false);
    }
  }

  /**
   * Return the factor in which horizontal busses will be placed relative to the
   * gap between to successive layers of nodes.
   * 
   * @return the factor in which horizontal busses will be placed relative to
   *         the gap between to successive layers of nodes
   * @see #setBusAlignment(double)
   */
  public double getBusAlignment() {
    return busAlignment;
  }

  /**
   * Set the factor in which horizontal busses will be placed relative to the
   * gap between to successive layers of nodes. By default the value is 0.3.
   * 
   * @param busAlignment
   *                the factor in which horizontal busses will be placed
   *                relative to the gap between to successive layers of nodes
   */
  public void setBusAlignment(double busAlignment) {
    // A non-default value forces the special path only together with ORTHOGONAL_STYLE.
    this.busAlignment = busAlignment;
  }

  /**
   * Return the vertical alignment of subtrees to their roots. The default
   * value is 0.5.
   * 
   * @return the vertical alignment of subtrees to their roots
   * @see #setVerticalAlignment(double)
   */
  public double getVerticalAlignment() {
    return verticalAlignment;
  }

  /**
   * Set the vertical alignment of subtrees to their roots. By default the
   * value is 0.5.
   * 
   * @param verticalAlignment
   *                the vertical alignment of subtrees to their roots
   */
  public void setVerticalAlignment(double verticalAlignment) {
    // Any value other than exactly 0.5 forces the special path.
    this.verticalAlignment = verticalAlignment;
  }
  
  /**
   * Sets the modification matrix.
   * @param modificationMatrix the modification matrix
   * @see #getModificationMatrix()
   */
  public void setModificationMatrix(Matrix modificationMatrix) {
    // Any instance other than Matrix.DEFAULT forces the special path, even if it holds the same
    // values.
    this.modificationMatrix = modificationMatrix;
  }

  /**
   * Returns the modification matrix.
   * @return the modification matrix
   * @see #setModificationMatrix(y.layout.tree.AbstractRotatableNodePlacer.Matrix)
   */ 
  public Matrix getModificationMatrix() {
    return modificationMatrix;
  }

  /**
   * Port assignment that places the edge ports relative to the node box.
   */
  private static class RelativePortAssigner implements PortAssignment {

    /**
     * inSide takes the first four constants, and outSide takes the SIDE_* ones.
     */
    static final byte NODE_CENTER = 0;
    static final byte BORDER_CENTER = 1;
    static final byte BORDER_DISTRIBUTED = 2;
    static final byte CONSTRAINT_AWARE = 3;

    static final byte SIDE_CENTER = 0;
    static final byte SIDE_LEFT = 1;
    static final byte SIDE_RIGHT = 2;
    static final byte SIDE_DISTRIBUTED = 3;

    private final byte inSide;
    private final byte outSide;

    RelativePortAssigner(final byte inSide, final byte outSide) {
      this.inSide = inSide;
      this.outSide = outSide;
    }

    public void assignPorts(final LayoutGraph graph, final Node node) {
      // This requires a provider under NODE_PLACER_DPKEY, which configureNodePlacers registers
      // before layout.
      final NodePlacer np = (NodePlacer) graph
          .getDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY).get(node);
      Matrix m = Matrix.DEFAULT;
      // Placers not derived from AbstractRotatableNodePlacer use Matrix.DEFAULT.
      if (np instanceof AbstractRotatableNodePlacer) {
          m = ((AbstractRotatableNodePlacer)np).getModificationMatrix();
      }
      final NodeBox nb = new NodeBox(m.inverse(), graph.getNodeLayout(node));

      // Roots get no in-port, and leaves get no out-ports.
      if (node.inDegree() > 0) {
        assignInEdgePoint(node, graph, nb);
      }
      if (node.outDegree() > 0) {
        assignOutEdgePoints(node, graph, nb);
      }
    }

    protected void assignInEdgePoint(final Node node,
        final LayoutGraph graph, final NodeBox nb) {
      final Edge inEdge = node.firstInEdge();

      byte inSide = this.inSide;
      // resolve the side by the position of the edge among its siblings
      if (CONSTRAINT_AWARE == inSide) {
        // In the parent's out-edge order, the first edge maps to side 1, the second to side 2, the
        // third to side 1 again, and so on.
        final Node parent = inEdge.source();
        boolean up = true;
        for (EdgeCursor ec = parent.outEdges(); ec.ok(); ec.next()) {
          final Edge out = ec.edge();
          if (out.target() == node) {
            break;
          }
          // toggle
          up = !up;
        }
        if (up) {
          inSide = 1;
        } else {
          inSide = 2;
        }
      }

      // Sides 1 and 2 shift the port along x by half of nb.getWidth(), positive for 1 and negative for 2.
      // BORDER_CENTER and BORDER_DISTRIBUTED share these numbers and take the same branches. Every
      // other value falls through to the vertical offset below.
      switch (inSide) {
      case 1:
        graph.setTargetPointRel(inEdge, new YPoint(nb.getWidth() * 0.5d,
            0.0d));
        return;
      case 2:
        graph
            .setTargetPointRel(inEdge,
                new YPoint(-nb.getWidth() * 0.5d, 0.0d));
        return;
      }
      graph.setTargetPointRel(inEdge, new YPoint(0.0d, -nb.getHeight()
          * 0.5d));
    }

    protected void assignOutEdgePoints(final Node node,
        final LayoutGraph graph, final NodeBox nb) {
      if (SIDE_CENTER == outSide) {
        // One YPoint instance is shared by all out-edges.
        final YPoint down = new YPoint(0.0d, nb.getHeight() * 0.5d);
        for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
          graph.setSourcePointRel(ec.edge(), down);
        }
        return;
      }

      if (SIDE_DISTRIBUTED == outSide) {

        final int maxDegree = node.outDegree();
        final double w = nb.getWidth();
        final double startLeft = -w * 0.5d;
        final double startRight = w * 0.5d;
        // With w = 60 and three out-edges, step is 60 / 4 = 15. Edges alternate between the outer
        // left moving inward and the outer right moving inward, which gives x offsets of -15, 15
        // and 0.
        final double step = w / (maxDegree + 1);
        final double down = nb.getHeight() * 0.5d;

        int degreeCount = 0;
        for (EdgeCursor oc = node.outEdges(); oc.ok(); oc.next()) {
          if (degreeCount % 2 == 0) {
            final int l = (degreeCount / 2) + 1;
            graph.setSourcePointRel(oc.edge(), new YPoint(startLeft + l
                * step, down));
          } else {
            final int r = ((degreeCount + 1) / 2);
            graph.setSourcePointRel(oc.edge(), new YPoint(startRight - r
                * step, down));
          }
          degreeCount++;
        }
        return;
      }

      final int maxDegree = node.outDegree();
      final double w = nb.getWidth();
      double startX = -w * 0.5d;
      double step = w / (maxDegree + 1);

      // Every outSide other than SIDE_CENTER and SIDE_DISTRIBUTED ends up here. Only SIDE_RIGHT
      // flips the start and the direction, so SIDE_LEFT and any unknown value spread from the
      // negative side.
      if (SIDE_RIGHT == outSide) {
        startX = startX * (-1);
        step = step * (-1);
      }
      final double down = nb.getHeight() * 0.5d;

      // Counting starts at 1 so no port sits on a corner. With w = 60 and three edges, step 15
      // gives -15, 0 and 15, and SIDE_RIGHT mirrors these to 15, 0 and -15.
      int degreeCount = 1;
      for (EdgeCursor oc = node.outEdges(); oc.ok(); oc.next()) {
        graph.setSourcePointRel(oc.edge(), new YPoint(startX
            + (step * degreeCount), down));
        degreeCount++;
      }
    }
  }

  /**
   * Reserves space for edge labels in the node shapes and disables integrated
   * edge labeling while laying out a root.
   */
  private static class LabelAwareTreeLayouter extends GenericTreeLayouter {
    private double labelSpacing;
    private final TreeLayouter owner;

    private LabelAwareTreeLayouter(final TreeLayouter owner) {
      this.owner = owner;
      this.labelSpacing = 2.0;
    }

    protected SubtreeShape getNodeShape(final Node node) {
      final SubtreeShape rightNodeShape = super.getNodeShape(node);
      // The owner's flag is read on every call rather than copied.
      if (owner.integratedEdgeLabelingEnabled) {
        final InEdgeLabelSpace nll = new InEdgeLabelSpace(node, graph);
        nll.reserve(rightNodeShape, (byte) 0, labelSpacing, getLabelSlots());
      }
      return rightNodeShape;
    }

    protected SubtreeShape layoutRoot(final Node node) {
      if (owner.integratedEdgeLabelingEnabled) {
        // Integrated edge labeling is off only for the root call and is then set back to true,
        // which matches the owner's flag checked above.
        super.setIntegratedEdgeLabeling(false);
        final SubtreeShape ss = super.layoutRoot(node);
        super.setIntegratedEdgeLabeling(true);
        return ss;
      }
      return super.layoutRoot(node);
    }
  }
}
