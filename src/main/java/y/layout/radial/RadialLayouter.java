package y.layout.radial;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import y.algo.AbortHandler;
import y.algo.Bfs;
import y.algo.GraphConnectivity;
import y.algo.SpanningTrees;
import y.algo.Trees;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.Geom;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeHalo;
import y.layout.NodeLabelLayout;
import y.layout.PortConstraintKeys;
import y.layout.hierarchic.BFSLayerer;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.hierarchic.incremental.LayerConstraintFactory;
import y.util.DataProviderAdapter;
import y.util.GraphPartitionManager;

/**
 * Places nodes on concentric circles around one or more center nodes and routes the edges.
 * <p>
 * It operates as follows:
 * </p>
 * <ol>
 * <li>determine the center node(s)</li>
 * <li>(temporary) add layering constraints for the center nodes and reverse
 * edges that point towards the center</li>
 * <li>first layering by {@link IncrementalHierarchicLayouter}</li>
 * <li>compute radial layout
 *   <ol>
 *   <li>collecting nodes in layers</li>
 *   <li>compute layer radii</li>
 *   <li>place nodes according position on layer sectors</li>
 *   <li>compute edge routing</li>
 *   </ol>
 * </li>
 * <li>reverse edges reversed in step 2 and cleanup</li>
 * </ol>
 */
public class RadialLayouter extends CanonicMultiStageLayouter {

  /**
   * Policy for center node(s) retrieval.
   * <p>
   * Use the root of a spanning tree of each component.
   * </p>
   */
  public static final byte CENTER_NODES_POLICY_DIRECTED = 0; 
  
   /**
   * Policy for center node(s) retrieval.
   * <p>
   * Use node configured by {@link #getCenterNodesDpKey}.
   * </p>
   */
  public static final byte CENTER_NODES_POLICY_SELECTED_NODES = 3;
  
   /**
   * Policy for center node(s) retrieval.
   * <p>
   * Use center of graph.
   * </p>
   */
  public static final byte CENTER_NODES_POLICY_CENTRALITY = 1; 
  
  /**
   * Policy for center node(s) retrieval.
   * <p>Use the weighted center node of a spanning tree of each component.</p>
   */
  public static final byte CENTER_NODES_POLICY_WEIGHTED_CENTRALITY = 2;
  
  /**
   * Key of a {@link DataProvider} that provides a {@link NodeInfo} for each node.
   */
  public static final Object NODE_INFO_DPKEY = "y.layout.radial.NODE_INFO_DPKEY";

  /**
   * Constant that specifies the hierarchical layering strategy.
   * Layer assignment is performed by an {@link IncrementalHierarchicLayouter}.
   */
  public static final byte LAYERING_STRATEGY_HIERARCHICAL = 1;
  
  /**
   * Constant that specifies the strategy using the distance to central node
   * which is determined by the {@link #getCenterNodesPolicy() CenterNodesPolicy}.
   */
  public static final byte LAYERING_STRATEGY_BFS = 4;
  
  /**
   * Edge routing strategy that uses the straight edge router.
   */
  private final static byte EDGE_ROUTING_STRATEGY_STRAIGHT = 0;
  
  /**
   * Constant that specifies the polyline strategy for computing the edge 
   * routing.
   */
  public final static byte EDGE_ROUTING_STRATEGY_POLYLINE = 1;

  /**
   * Constant that specifies the orthogonal strategy for computing the edge 
   * routing.
   */
  private final static byte EDGE_ROUTING_STRATEGY_ORTHOGONAL = 2;

  /**
   * Curved routing that is used by {@link #EDGE_ROUTING_STRATEGY_ARC}
   * for edges between nodes on the same layer.
   */
  private final static byte EDGE_ROUTING_STRATEGY_CURVED = 3;
  
  /**
   * Curved routing that is used by {@link #EDGE_ROUTING_STRATEGY_ARC}
   * for edges between nodes on different layers.
   */
  private final static byte EDGE_ROUTING_STRATEGY_CIRCULAR = 4;
  
  /**
   * Constant that specifies the circular arc strategy for computing the edge 
   * routing.
   */
  public final static byte EDGE_ROUTING_STRATEGY_ARC = 5;

  /**
   * Tolerance for snapping and comparisons, and also the width of the point sectors given to edge
   * nodes.
   */
  final static double EPSILON = 0.0001d;
  private final static double TWO_PI = 2d * Math.PI;
  private final static int ABORT_CHECK_INTERVAL = 50;

  private double minimalNodeToNodeDistance;
  
  // the radii of the circles are snapped to multiples of this value.
  private double layerSpacing;
  
  // the minimal distance between the radius of two concentric circles.
  private double minimalLayerDistance;

  /**
   * In degrees, kept within [0, 360] by its setter.
   */
  private double maximalChildSectorAngle;
  
  private byte centerNodesPolicy;
  private Object centerNodesDpKey;
  private byte layeringStrategy;
  
  private EdgeRouter[] edgeRouters;
  private byte edgeRoutingStrategy;
  private boolean orthogonalRouting;
  
  private IncrementalHierarchicLayouter hierarchicLayouter;
  
  private int  sectorIterations;
  private double edgeSpacing;
  private double minimalBendAngle;
  private double layerGap;
  private LayerConstraintFactory layerConstraintFactory;
  
  private RadialSequencer sequencer;
  private boolean considerNodeLabels;
  
  /**
   * When set, most loops in this class stop after their first pass.
   */
  public static boolean tracingEnabled;
  
  /**
   * Instantiates a layouter for radial layout and sets the
   * default values for all configurable options and strategies.
   */
  public RadialLayouter() {
    hierarchicLayouter = new IncrementalHierarchicLayouter();
    
    minimalNodeToNodeDistance = 10d;
    layerSpacing = 25d;
    minimalLayerDistance = 100d;
    
    maximalChildSectorAngle = 180d;
    centerNodesPolicy = CENTER_NODES_POLICY_WEIGHTED_CENTRALITY;
    centerNodesDpKey = Layouter.SELECTED_NODES;
    layeringStrategy = LAYERING_STRATEGY_BFS;
    
    edgeRoutingStrategy = EDGE_ROUTING_STRATEGY_ARC;
    orthogonalRouting = false;
    
    sectorIterations = 2;
    edgeSpacing = 25;
    minimalBendAngle = 5;
    layerGap = 50;
    
    // configure the hierarchic layer with a reasonable default value.
    hierarchicLayouter.setMinimumLayerDistance( 150d );
    
    // Off by default because determineCenter already picks one center per connected component.
    setComponentLayouterEnabled(false);
    setGroupNodeHidingEnabled( true );
    
    // The sequencer wraps the from-scratch sequencer and replaces it. doLayoutCore reads its
    // segments after the hierarchic run.
    sequencer = new RadialSequencer( hierarchicLayouter.getFromScratchSequencer() );
    hierarchicLayouter.setFromScratchSequencer( sequencer );
    
    // Indexed by the EDGE_ROUTING_STRATEGY constants 0 to 4, so the order must match them. ARC (5)
    // has no entry of its own.
    edgeRouters = new EdgeRouter[]{
      new StraightEdgeRouter(),
      new PolylineEdgeRouter(),
      new OrthogonalEdgeRouter(),
      new CircularArcBuilder(1.0),
      new CircularArcBuilder()
    };
  }

  /**
   * Sets whether this algorithm will split up the graph in its connected components,
   * run the layout on each component, and pack the results.
   * 
   * @see y.layout.ComponentLayouter
   */
  public void setComponentLayouterEnabled(boolean enabled) {
    super.setComponentLayouterEnabled(enabled);
  }
  
  /**
   * Determines whether this algorithm will split up the graph in its connected
   * components, run the layout on each component, and pack the results.
   * The default is <code>false</code>.
   * 
   * @see #setComponentLayouterEnabled(boolean)
   * @see y.layout.ComponentLayouter
   */
  public boolean isComponentLayouterEnabled() {
    return super.isComponentLayouterEnabled();
  }
  
  /**
   * Returns the minimal node to node distance in pixels that is maintained
   * between adjacent nodes on a circle. The default value is 10d.
   * 
   * @see #setMinimalNodeToNodeDistance(double)
   */ 
  public double getMinimalNodeToNodeDistance() {
    return minimalNodeToNodeDistance;
  }
  
  /**
   * Sets the minimal node to node distance in pixels that should be maintained
   * between adjacent nodes on a circle. A value of 0 means that nodes can
   * overlap.
   * The default value is 10d.
   * 
   * @param distance the minimal border to border distance, must not be negative.
   */
  public void setMinimalNodeToNodeDistance(double distance) {
    // The negated test also rejects NaN.
    if (!(distance >= 0)) {
      throw new IllegalArgumentException("Distance may not be negative");
    }
    minimalNodeToNodeDistance = distance;
  }

  /**
   * Returns the spacing to whose multiples the radii of the concentric layers are snapped.
   */
  public double getLayerSpacing() {
    return layerSpacing;
  }
  
  /**
   * Sets the spacing to whose multiples the radii of the concentric layers are snapped.
   * The default value is 25d.
   * 
   * @param spacing the layer spacing, this value must not be negative.
   */ 
  public void setLayerSpacing(double spacing) {
    if (!(spacing >= 0)) {
      throw new IllegalArgumentException("Spacing value may not be negative");
    }
    layerSpacing = spacing;
  }

  /**
   * Calculates the minimal distance between two concentric circles in pixels. 
   */
  public double getMinimalLayerDistance() {
    return minimalLayerDistance;
  }

  /**
   * Sets the minimal distance between two concentric circles in pixels.
   * The default value is 100d.
   * 
   * @param minimalLayerDistance the minimal distance between two layers,
   *        by setting it to zero nodes can overlap.
   */
  public void setMinimalLayerDistance(double minimalLayerDistance) {
    if (!(minimalLayerDistance >= 0)) {
      throw new IllegalArgumentException("Minimal layer distance may not be negative");
    }
    this.minimalLayerDistance = minimalLayerDistance;
  }

  /**
   * Gets the maximal angle the rays pointing to a child's sector may have.
   * 
   * @return the maximal ray angle of child sectors in degrees.
   */
  public double getMaximalChildSectorAngle(){
    return maximalChildSectorAngle;
  }
  
  /** 
   * Sets the maximal angle the the rays pointing to a child's sector may have.
   * <p>
   * The default value is 180 degree. 
   * </p>
   * 
   * @param maxAngle the angle in degrees, must be less or equal to 360 degrees.
   */
  public void setMaximalChildSectorAngle(double maxAngle){
    if(maxAngle < 0) {
      throw new IllegalArgumentException("Child sector size may not be negative");
    }
    if(maxAngle > 360) {
      throw new IllegalArgumentException("Child sector size must be less or equal to 360 degrees");
    }
    
    maximalChildSectorAngle = maxAngle;
  }
  
  /**
   * Gets the maximum distance between parallel edges.
   * 
   * @return the maximum distance between parallel edges.
   * @see #setEdgeSpacing(double)
   */
  private double getEdgeSpacing(){
    return edgeSpacing;
  }
  
  /**
   * Sets the maximum distance between parallel edges.
   * <p>
   * The default value is 25 pixels.
   * </p>
   * 
   * @param dist the distance between parallel edges.
   */
  private void setEdgeSpacing(double dist){
    // Zero and NaN are rejected.
    if(!(dist > 0)) {
      throw new IllegalArgumentException("Spacing must be greater than 0");
    }
    edgeSpacing = dist;
  }
  
  /**
   * Gets the minimal bend angle.
   * 
   * @return the minimal bend angle.
   * @see #setMinimalBendAngle(double)
   */ 
  public double getMinimalBendAngle(){
    return minimalBendAngle;
  }
  
  /**
   * Sets the minimal bend angle. The number is should be in the range [0, 90] degrees.
   * <p>
   * The default value is 5 degrees.
   * </p>
   * 
   * @param angle the minimal bend angle in degrees.
   */
  public void setMinimalBendAngle(double angle){
    if(angle < 0) {
      throw new IllegalArgumentException("Minimal Bend Angle must be positive");
    }
    if(angle > 90) {
      throw new IllegalArgumentException("Minimal Bend Angle must be less or equal to 90 degrees");
    }
    
    minimalBendAngle = angle;
  }
  
  /**
   * Determines whether bends are enabled for the edge routers.
   * 
   * @see #setOrthogonalRouting(boolean)
   */
  private boolean isOrthogonalRouting(){
    return orthogonalRouting;
  }
  
  /**
   * Sets whether bends are enabled for the edge routers.
   * <p>
   * The default is false
   * </p>
   * 
   * @param orthogonalRouting whether bends are enabled.
   */
  private void setOrthogonalRouting(boolean orthogonalRouting){
    this.orthogonalRouting = orthogonalRouting;
  }

  /**
   * Sets the policy for determining the center node(s) of the graph.
   * @param centerNodesPolicy must be one of
   * {@link #CENTER_NODES_POLICY_CENTRALITY},
   * {@link #CENTER_NODES_POLICY_WEIGHTED_CENTRALITY},
   * {@link #CENTER_NODES_POLICY_DIRECTED},
   * {@link #CENTER_NODES_POLICY_SELECTED_NODES}
   */
  public void setCenterNodesPolicy(byte centerNodesPolicy) {
    // The cases fall through, so only the four policy values are stored.
    switch (centerNodesPolicy) {
      case CENTER_NODES_POLICY_DIRECTED:
      case CENTER_NODES_POLICY_CENTRALITY:
      case CENTER_NODES_POLICY_WEIGHTED_CENTRALITY:
      case CENTER_NODES_POLICY_SELECTED_NODES:
      this.centerNodesPolicy = centerNodesPolicy;
      return;
    }
    throw new IllegalArgumentException("No valid center node policy");
  }

  /**
   * Gets the policy for determining the center node(s) of the graph.
   * @return one of
   * {@link #CENTER_NODES_POLICY_CENTRALITY},
   * {@link #CENTER_NODES_POLICY_WEIGHTED_CENTRALITY},
   * {@link #CENTER_NODES_POLICY_DIRECTED},
   * {@link #CENTER_NODES_POLICY_SELECTED_NODES}
   */
  public byte getCenterNodesPolicy() {
    return this.centerNodesPolicy;
  }
  
  /**
   * Returns the data provider key of the NodeMap
   * or {@link Layouter#SELECTED_NODES} which specifies the center node or center nodes of the graph.
   * @see #getCenterNodesPolicy()
   */
  public Object getCenterNodesDpKey() {
    return centerNodesDpKey;
  }
  
  /**
   * Configures this layouter with the data provider key of a NodeMap or
   * {@link Layouter#SELECTED_NODES} used to specifying the center node 
   * of the graph. This also requires the {@link #getCenterNodesPolicy() CentreNodesPolicy}
   * to be set to {@link #CENTER_NODES_POLICY_SELECTED_NODES}.
   * @see #getCenterNodesPolicy()
   */
  public void setCenterNodesDpKey(Object dpKey) {
    if (dpKey == null) {
      throw new IllegalArgumentException("Invalid data provider key: " + dpKey);
    }
    
    centerNodesDpKey = dpKey;
  }

  /**
   * Returns the layering strategy which specifies how the layers
   * of this algorithm are assigned.
   * The default is {@link #LAYERING_STRATEGY_BFS}.
   * @return one of {@link #LAYERING_STRATEGY_HIERARCHICAL}
   *  or {@link #LAYERING_STRATEGY_BFS}
   */
  public byte getLayeringStrategy() {
    return layeringStrategy;
  }
  
  /**
   * Sets the strategy for layering the nodes on connected components.
   * @param strategy one of {@link #LAYERING_STRATEGY_HIERARCHICAL}
   *  or {@link #LAYERING_STRATEGY_BFS}
   */
  public void setLayeringStrategy(byte strategy) {
    switch (strategy) {
      case LAYERING_STRATEGY_HIERARCHICAL:
      case LAYERING_STRATEGY_BFS:
      layeringStrategy = strategy;
      return;
    }
    throw new IllegalArgumentException("Invalid layering strategy");
  }
  
  /**
   * Returns the edge routing strategy for computing the edge
   * position of this algorithm.
   */
  public byte getEdgeRoutingStrategy(){
    return edgeRoutingStrategy;
  }
  
  /**
   * Determines the edge routing strategy for computing the edge
   * position of this algorithm.
   * <p>
   * The default is {@link #EDGE_ROUTING_STRATEGY_ARC}.
   * </p>
   * 
   * @param strategy one of {@link #EDGE_ROUTING_STRATEGY_POLYLINE}
   *  or {@link #EDGE_ROUTING_STRATEGY_ARC}.
   */
  public void setEdgeRoutingStrategy(byte strategy){
    // Only ARC and POLYLINE are accepted here. Values 0 and 2 to 4 are used only inside
    // selectEdgeRouter.
    switch (strategy) {
      case EDGE_ROUTING_STRATEGY_ARC:
      case EDGE_ROUTING_STRATEGY_POLYLINE:
        edgeRoutingStrategy = strategy;
      return;
    }
    throw new IllegalArgumentException("Invalid edge routing strategy");
  }
  
  /**
   * Returns true if node labels are
   * considered for collision detection.
   */
  public boolean isConsiderNodeLabelsEnabled()
  {
    return considerNodeLabels;
  }
  
  /**
   * Determines whether node labels are considered
   * for collision detection.
   */
  public void setConsiderNodeLabelsEnabled(boolean considerNodeLabels)
  {
    this.considerNodeLabels = considerNodeLabels;
  }
  
  /**
   * {@inheritDoc}
   * @return true to signal that the graph can be layouted.
   */
  public boolean canLayoutCore( final LayoutGraph graph )
  {
    return hierarchicLayouter.canLayout( graph );
  }
  
  public void doLayoutCore( final LayoutGraph graph )
  {
    // Returns before any provider is removed, so nothing needs restoring.
    if (graph.isEmpty()) // nothing to do
      return;
  
    // temporarily remove the port group providers
    DataProvider src = graph
      .getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider tgt = graph
      .getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    graph.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    // Holds original sizes. It is filled only when halos or node labels enlarge the nodes.
    final NodeMap nodeSize = graph.createNodeMap();
    // temporary adjust node sizes for collision detection
    enlargeNodesForHalos( graph, nodeSize );
    // find a suitable center root node or a directed center root
    final NodeList centerNodes = determineCenter(graph);
    
    // contains the edges which are reversed temporary
    EdgeList reversedEdges = null;
    
    // Constraints and reversal need centers. Otherwise reversedEdges stays null and nothing is
    // restored.
    if (!centerNodes.isEmpty()) {
      addCenterNodeConstraints( graph, centerNodes );
      // temporarily reverse the edges that point towards the center
      reversedEdges = collectBackwardEdges(graph, centerNodes);
    }
    
    // The layering constant is handed over unchanged.
    hierarchicLayouter.setFromScratchLayeringStrategy( getLayeringStrategy() );
    hierarchicLayouter.doLayout( graph );

    // Must run after the hierarchic layout, which fills the segments, and before clearSegments
    // empties them.
    computeRadialLayout( graph, sequencer.getSegments() );

    // restore reversed edges
    if (reversedEdges != null) {
      while (!reversedEdges.isEmpty()) {
        final Edge edge = reversedEdges.popEdge();
        // Both the edge layout and the edge are reversed, so the route keeps its geometry in the
        // original direction.
        LayoutTool.reverseEdgeLayout( graph.getLayout( edge ) );
        graph.reverseEdge( edge );
      }
    }
    // cleanup
    switch (getLayeringStrategy()) {
      // This provider was added only for BFS layering.
      case LAYERING_STRATEGY_BFS:
        graph.removeDataProvider( BFSLayerer.CORE_NODES );
        break;
      default:
        break;
    }
    // The factory exists only for hierarchical layering with node ids.
    if (layerConstraintFactory != null) {
      layerConstraintFactory.dispose();
      layerConstraintFactory = null;
    }
    sequencer.clearSegments();
    // Sizes are restored after placement, so each center computed for the enlarged box is kept.
    restoreNodeSizes( graph, nodeSize );
    graph.disposeNodeMap( nodeSize );

    // A provider is put back only if one was registered before.
    if (src != null) {
      graph.addDataProvider( PortConstraintKeys.SOURCE_GROUPID_KEY, src );
      src = null;
    }
    if (tgt != null) {
      graph.addDataProvider( PortConstraintKeys.TARGET_GROUPID_KEY, tgt );
      tgt = null;
    }
  }
  
  /* determine if the view area of nodes should be adjusted - for node labeling */
  private boolean needsHaloAdjustment(LayoutGraph g) {
    return considerNodeLabels || NodeHalo.hasHalos(g);
  }
  
  /* adjust nodes to their view area - for node labeling */
  private void enlargeNodesForHalos( final LayoutGraph graph, final NodeMap nodeSize ) {
    if (!needsHaloAdjustment(graph)) {
      return;
    }
    
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      YRectangle box = NodeHalo.getHaloBox(graph, v);
      if (considerNodeLabels) {
        NodeLabelLayout[] labels = graph.getNodeLabelLayout(v);
        for (int j = 0; j < labels.length; ++j) {
          box = unionRectangles(box, labels[j].getBox());
        }
      }
      
      nodeSize.set(v, graph.getSize( v ) );
      resizeNodeToBox( v, box, graph );
    }
  }

  /**
   * The size is twice the largest distance from the center to the box edge, so the node stays
   * centered yet covers the box. Example: center x 50, box x 30 to 80 gives offsets 20 and 30, so
   * width 2*floor(30.0001) = 60. Fractional offsets are floored, so 30.6 also gives 60.
   */
  private static void resizeNodeToBox(Node node, YRectangle box, LayoutGraph graph) {
    YPoint nodeCenter = graph.getCenter(node);
    final double xOffset = Math.max(
      nodeCenter.getX()-box.getX(),
      box.getX()+box.getWidth()-nodeCenter.getX());
    final double yOffset = Math.max(
      nodeCenter.getY()-box.getY(),
      box.getY()+box.getHeight()-nodeCenter.getY());
    
    graph.setSize( node, 2*Math.floor(xOffset+EPSILON), 2*Math.floor(yOffset+EPSILON) );
    // The center captured before resizing is applied again so the node stays in place.
    graph.setCenter( node, nodeCenter );
  }

  /* restore nodes actual size after view area adjustment */
  private void restoreNodeSizes( final LayoutGraph graph, final NodeMap nodeSize )
  {
    if (!needsHaloAdjustment(graph)) {
      return;
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node v = nc.node();
      YPoint nodeCenter = graph.getCenter(v);
      // The center is kept while the original size comes back.
      graph.setSize( v, (YDimension)nodeSize.get(v) );
      graph.setCenter( v, nodeCenter );
    }
  }

  /**
   * Bounding box of both rectangles. A null operand yields the other one, and two nulls yield
   * null.
   */
  private YRectangle unionRectangles(YRectangle r1, YRectangle r2)
  {
    if (r1 != null && r2 != null) {
      double xmin = Math.min(r1.getX(), r2.getX());
      double xmax = Math.max(r1.getX()+r1.getWidth(), r2.getX()+r2.getWidth());
      double ymin = Math.min(r1.getY(), r2.getY());
      double ymax = Math.max(r1.getY()+r1.getHeight(), r2.getY()+r2.getHeight());
      return new YRectangle(xmin, ymin, xmax-xmin, ymax-ymin);
    }
    return r1 == null ? r2 : r1;
  }
  
  /**
   * Determines the center node(s) of the graph.
   * <p>
   * If the policy is {@link #CENTER_NODES_POLICY_SELECTED_NODES} and nodes are
   * marked by the data provider registered with {@link #getCenterNodesDpKey()},
   * these nodes are returned.
   * Otherwise, a spanning tree is calculated for each connected component and a
   * central node is calculated for it depending on the current policy.
   * </p>
   * @param graph the input graph
   * @return found or calculated center nodes
   * @see #getCenterNodesPolicy()
   */
  protected NodeList determineCenter(final LayoutGraph graph) {
    final NodeList centerNodes = new NodeList();
    // use the marked nodes if requested
    if (centerNodesPolicy == CENTER_NODES_POLICY_SELECTED_NODES) {
      final DataProvider dp = graph.getDataProvider( getCenterNodesDpKey() );
      if (dp != null) {
        for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          if (dp.getBool( nc.node() )) {
            centerNodes.add( nc.node() );
          }
        }
      }
      // With no provider, or no node marked, the spanning tree policy is used instead.
      if (!centerNodes.isEmpty()) {
        return centerNodes;
      }
    }
    
    // calculate the connected graph parts
    final NodeMap components = graph.createNodeMap();
    final int componentCount = GraphConnectivity.connectedComponents( graph, components );
    
    // Each component is shown alone so findCenterRoot sees only that one. The centers come out in
    // component index order.
    if (componentCount > 1) {
      // determine a center node for each connected component separately
      final GraphPartitionManager hideManager = new GraphPartitionManager(graph, components);
      for (int i = 0; i < componentCount; ++i) {
        hideManager.displayPartition( new Integer( i ) );
        centerNodes.add(findCenterRoot(graph));
      }
      // show all previously hidden components
      hideManager.unhideAll();
      graph.disposeNodeMap( components );
      return centerNodes;
    }
    // one connected component
    centerNodes.add(findCenterRoot(graph));
    
    graph.disposeNodeMap( components );
    
    return centerNodes;
  }

  
  /**
   * secondaryEdges holds the edges of a uniform spanning tree. primaryEdges holds all other edges,
   * which are hidden so the Trees methods see a tree.
   */
  private Node findCenterRoot( LayoutGraph graph )
  {
    final EdgeList secondaryEdges = SpanningTrees.uniform( graph );
    final EdgeList primaryEdges = new EdgeList( graph.edges() );
    primaryEdges.removeAll( secondaryEdges );

    // hide all non tree edges
    for (EdgeCursor ec = primaryEdges.edges(); ec.ok(); ec.next()) {
      graph.hide( ec.edge() );
    }

    // The finally block unhides the edges even if a Trees call throws.
    try {
      switch (centerNodesPolicy) {
        case CENTER_NODES_POLICY_DIRECTED:
          return Trees.getRoot(graph);
        case CENTER_NODES_POLICY_CENTRALITY:
          return Trees.getCenterRoot(graph);
        // SELECTED_NODES also lands here, so when no node is marked the weighted center is used.
        default:
        case CENTER_NODES_POLICY_WEIGHTED_CENTRALITY:
          return Trees.getWeightedCenterNode( graph );
      }
    } finally {
      for (EdgeCursor ec = primaryEdges.edges(); ec.ok(); ec.next()) {
        graph.unhide( ec.edge() );
      }
    }
  }


  
  private void addCenterNodeConstraints( LayoutGraph graph, final List centerNodes )
  {
    // For BFS layering the centers become core nodes. The provider's contains call scans the list
    // on every query.
    if (getLayeringStrategy() == LAYERING_STRATEGY_BFS) {
      graph.addDataProvider( BFSLayerer.CORE_NODES, new DataProviderAdapter() {
        public boolean getBool( Object dataHolder ) {
          return centerNodes.contains( dataHolder );
        }
      } );
    } else {
      layerConstraintFactory = hierarchicLayouter.createLayerConstraintFactory( graph );
      final DataProvider nodeIDs = graph.getDataProvider( Layouter.NODE_ID_DPKEY );
      // Without node ids no layer constraints are added. aRoot is the first center that has an id,
      // and every other node is placed below it.
      if (nodeIDs != null) {
        Object aRoot = null;
        final HashSet idRoots = new HashSet( centerNodes.size() );
        for (final Iterator cnit = centerNodes.iterator(); cnit.hasNext();) {
          final Object root = nodeIDs.get( cnit.next() );
          if (root == null) {
            continue;
          }
          if (aRoot == null) {
            aRoot = root;
          }
          idRoots.add( root );
        }
        // center nodes go to the top layer, all others below the first center node
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          Object id = nodeIDs.get( nc.node() );
          if (idRoots.contains(id)) {
            layerConstraintFactory.addPlaceNodeAtTopConstraint(id);
          } else {
            layerConstraintFactory.addPlaceNodeBelowConstraint(id, aRoot);
          }
        }
      }
    }
  }
  
  /**
   * BFS layers are counted from the centers, and an edge is reversed when its target is closer to
   * a center than its source. Edges are collected first and reversed in a second loop, not while
   * the graph's edges are iterated. Edges within one BFS layer keep their direction.
   */
  private static EdgeList collectBackwardEdges(final Graph graph, final NodeList centerNodes)
  {
    final EdgeList reversedEdges = new EdgeList();

    final NodeMap bfsIndices = graph.createNodeMap();
    Bfs.getLayers( graph, centerNodes, bfsIndices );

    // temporary revert back-going edges
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      if (bfsIndices.getInt( edge.target() ) < bfsIndices.getInt( edge.source() )) {
        reversedEdges.push( edge );
      }
      if ( tracingEnabled )
        break;
    }

    for (EdgeCursor ec = reversedEdges.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge( ec.edge() );
      if ( tracingEnabled )
        break;
    }

    graph.disposeNodeMap( bfsIndices );
    
    return reversedEdges;
  }
  
  /**
   * Radii are set once before the sectors, since weights divide by the ring radius. Sectors and
   * radii then alternate sectorIterations times, because each depends on the other.
   */
  private void computeRadialLayout( LayoutGraph graph, RadialLayer[] layers )
  { 
    NodeMap nodeInfo = graph.createNodeMap();
    EdgeMap edgeInfo = graph.createEdgeMap();
    collectLayerNodes(graph, layers, nodeInfo, edgeInfo);
    
    computeLayerRadii(layers);
    
    // optimize position of nodes and successional layers
    int sectorIterations = 0;
    while (sectorIterations < this.sectorIterations) {
      computeSectorSizes(layers);
      computeLayerRadii(layers);
      
      sectorIterations++;
      if ( tracingEnabled )
        break;
    }
    
    placeNodesOnCircles( graph, layers, nodeInfo, edgeInfo );
    
    graph.disposeEdgeMap( edgeInfo );
    graph.disposeNodeMap( nodeInfo );
  }
  
  private void collectLayerNodes( LayoutGraph graph, RadialLayer[] layers, NodeMap nodeInfo, EdgeMap edgeInfo )
  {
    // the center root is the first item of the first layer
    final LayoutInfo centerRoot = (LayoutInfo) layers[0].firstCell().getInfo();
    
    // initialize nodes on all connected layers.
    for (int i = 0; i < layers.length; ++i) {
            
      // collect items from each layer
      for(ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ()) {
        final LayoutInfo info = (LayoutInfo) cell.getInfo();
        if (info instanceof NodeEntry) {
          final NodeEntry ni = (NodeEntry) info;
          ni.diameter = getNodeDiameter( graph, ni.getNode() );
          nodeInfo.set( ni.getNode(), ni );
          // A ring's largest node radius already includes half the minimal node distance.
          layers[i].setMaxNodeRadius( Math.max( layers[i].getMaxNodeRadius(), ni.diameter / 2d ) );
        }
        
        if (info instanceof RadialEdgeNode) {
          final RadialEdgeNode ei = (RadialEdgeNode) info;
          // collect all bend references for the edges
          YList bends = (YList) edgeInfo.get( ei.getAssociatedEdge() );
          if (bends == null) {
            bends = new YList();
            edgeInfo.set( ei.getAssociatedEdge(), bends );
          }
          bends.add( ei );
        }
      } // for layer cells
      if ( tracingEnabled )
        break;
    }
    
    arrangeChildNodes( graph, layers, nodeInfo, edgeInfo, centerRoot );
    
    // now build backward references over bends chain for easier access
    collectEdgeChains( graph, nodeInfo, edgeInfo );
    
    // reorder the children between neighboring parents of each layer
    adjustCircleIndices( layers );
  }

  /**
   * @return the diameter of the node plus the minimal node to node distance
   * @see #getMinimalNodeToNodeDistance()
   */
  protected double getNodeDiameter( LayoutGraph graph, Node v )
  {
    final double w = graph.getWidth(v);
    final double h = graph.getHeight(v);
    double diameter = 1d;
    if (w > 0 || h > 0)
      diameter = Math.sqrt( w*w + h*h );
    
    return diameter + getMinimalNodeToNodeDistance();
  }
  

  /**
   * The parent of each node is its nearest neighbor, by positions from the hierarchic layout, on a
   * lower layer. With no such neighbor, the parent is the center root.
   */
  private void arrangeChildNodes( LayoutGraph graph, RadialLayer[] layers, NodeMap nodeInfo, EdgeMap edgeInfo, LayoutInfo centerRoot )
  {
    for( int i = 1; i < layers.length; ++i ) {
      ListCell cell = layers[i].firstCell();
      while( cell != null ) {
        final LayoutInfo info = (LayoutInfo) cell.getInfo();
        if( ! (info instanceof NodeEntry) ) {
          cell = cell.succ();
          continue;
        }
        
        final NodeEntry originalInfo = (NodeEntry) info;
        final Node targetNode = originalInfo.getNode();
        final YPoint targetPos = graph.getCenter(targetNode); 
        
        double minimumLengthSq = Double.MAX_VALUE;
        LayoutInfo nearestNode = centerRoot;
        Edge nearestEdge = null;
        
        for(EdgeCursor ec = targetNode.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          Node opp = e.opposite(targetNode);
          // Every neighbor must have a NodeEntry, which collectLayerNodes stores for all node
          // entries on all layers.
          NodeEntry oppInfo = (NodeEntry) nodeInfo.get( opp );
          // only neighbors on lower layers can become the parent
          if( oppInfo.layer < originalInfo.layer ) {
            YPoint sourcePos = graph.getCenter(opp);
            double xdiff = targetPos.x - sourcePos.x;
            double ydiff = targetPos.y - sourcePos.y;
            // Squared distance is enough for the comparison and avoids a square root.
            double len = xdiff * xdiff + ydiff * ydiff; 
            if(len < minimumLengthSq) {
              minimumLengthSq = len;
              
              nearestNode = oppInfo;
              nearestEdge = e;
            }
          }
        }
        
        final int edgeLength = originalInfo.layer - nearestNode.layer;
        // When the parent lies more than one layer down, the edge's bend entries are chained
        // between them: parent, bends, node. nearestEdge is null when the center root was used as
        // the fallback.
        if (edgeLength > 1 && nearestEdge != null) {
          // chain the bends of the edge between parent and node
          final YList bends = (YList) edgeInfo.get( nearestEdge );
          LayoutInfo current = nearestNode;
          for( final Iterator biter = bends.iterator(); biter.hasNext(); ) {
              RadialEdgeNode b = (RadialEdgeNode) biter.next();
              current.addChild( b );
              b.parent = current;
              current = b;
          }
          
          originalInfo.parent = current;
          current.addChild(originalInfo);
        } else {
          originalInfo.parent = nearestNode;
          nearestNode.addChild(originalInfo);
        }

        cell = cell.succ();
      }
    }
  }
  
  // link the bends of all edges that are not yet part of the tree
  private void collectEdgeChains( LayoutGraph g, NodeMap nodeInfo, EdgeMap edgeInfo )
  { 
    // Edges whose first bend has no parent are not tree edges. Their bends are chained as bends,
    // not children, starting at the endpoint on the lower layer.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      final YList bends = (YList)edgeInfo.get(e);
      
      if( bends != null && ((RadialEdgeNode)bends.first()).parent == null ) {
        final NodeEntry source = (NodeEntry)nodeInfo.get(e.source());
        final NodeEntry target = (NodeEntry)nodeInfo.get(e.target());
        
        // start the chain at the end node on the lower layer
        LayoutInfo current = source.layer < target.layer ? source : target; 
        final LayoutInfo last = source.layer < target.layer ? target : source;
        
        // This relies on the bends being listed by ascending layer, which collectLayerNodes
        // ensures by scanning layers from 0 outward.
        for( ListCell cell = bends.firstCell(); cell != null; cell = cell.succ() ) {
          final RadialEdgeNode b = (RadialEdgeNode)cell.getInfo();
          // set direction of the bp chain
          b.parent = current;
          current.addBend(b);
          current = b;
          if ( tracingEnabled )
            break;
        }
        current.addBend(last);
      } 
      if ( tracingEnabled )
        break;
    }
  }

  /**
   * Rebalances children where the child ranges of two neighboring parents on a ring overlap in
   * order. Only complete entries act as parents.
   */
  private void adjustCircleIndices( RadialLayer[] layers )
  {
    // calculate the initial order of the nodes in all layers
    final LayoutInfo root = (LayoutInfo)layers[0].firstCell().getInfo();
    root.refresh();
    
    // now sort the children between neighboring parents of each layer
    for( int i = 1; i < layers.length; ++i ) {
      ListCell tmpCell = null;
      LayoutInfo lastAccepted = null;
      // min and max are the lowest and highest child order of the last accepted parent.
      int min = -1, max = -1;
      
      ListCell cell = layers[i].firstCell();
      while( cell != null ) {
        final LayoutInfo layerNodeInfo = (LayoutInfo) cell.getInfo();
        // Complete entries act as parents.
        if(layerNodeInfo.isComplete()) {
          layerNodeInfo.refresh();
          
          // the cell of the next reference parent and the cell to continue with
          ListCell acceptedCell = cell;
          ListCell followingCell = cell.succ();
          
          if(lastAccepted != null) {
            // minimum child index
            final int his = ((LayoutInfo)layerNodeInfo.children.first()).order;
          
            // mix children if necessary
            if(max > his) {
              // The current parent's children start even before the last parent's, so the anchor
              // must later move back.
              final boolean gotoHead = his < min;

              // collect children of last parent beyond the his min child index
              // keep collected children in order they occur.
              final YList topList = new YList();
              int movedBranchCount = 0;
              for(ListCell lpcell = lastAccepted.children.lastCell(); lpcell != null; lpcell = lpcell.pred()) {
                final LayoutInfo tmp = (LayoutInfo)lpcell.getInfo();
                if(tmp.order > his) {
                  topList.addFirst(tmp);
                  movedBranchCount++;
                }
                else break;
              }
              // collect top most children of current parent under max index
              for(ListCell cpcell = layerNodeInfo.children.firstCell(); cpcell != null; cpcell = cpcell.succ()) {
                LayoutInfo tmp = (LayoutInfo) cpcell.getInfo(); 
                if(tmp.order < max) {
                  topList.addLast(tmp);
                }
                else break;
              }
              topList.sort(new Comparator() {
                public int compare( Object o1, Object o2 ) {
                  int res = ((LayoutInfo)o1).order - ((LayoutInfo)o2).order;
                  return res < 0 ? -1 : res > 0 ? 1 : 0;
                }
              });
              
              // find most balanced index to split the collected children
              final double weight = (max + his) / 2;
              // cnt counts current-parent children seen so far. ccnt starts at the number taken
              // from the last parent and drops for each of them passed. |ccnt - cnt| is the
              // imbalance of splitting at this child, and ties go to the child whose order is
              // nearest weight.
              int cnt = 0, ccnt = movedBranchCount, newPos = Integer.MAX_VALUE, qual = Integer.MAX_VALUE;
              double pos = Double.MAX_VALUE;
              for(ListCell tlcell = topList.firstCell(); tlcell != null; tlcell = tlcell.succ()) {
                final LayoutInfo child = (LayoutInfo)tlcell.getInfo();
                if(child.parent == layerNodeInfo) {
                  final int loq = Math.abs(ccnt-cnt);
                  if(loq < qual || loq == qual && Math.abs(child.order - weight) < pos) {
                    newPos = child.order;
                    qual = loq;
                    pos = Math.abs(child.order - weight);
                  }
                  cnt++;
                }
                else {
                  ccnt--;
                }
              }
              // No good split was found, so newPos is past every collected order and all collected
              // children go to the last parent.
              if(qual > cnt) {
                newPos = max + 1;
              }
              
              // children before the split index go to the last parent, the others to the current one
              for(ListCell tlcell = topList.firstCell(); tlcell != null; tlcell = tlcell.succ()) {
                LayoutInfo child = (LayoutInfo)tlcell.getInfo();
                if(child.order < newPos) {
                  if(child.parent != lastAccepted) {
                    layerNodeInfo.children.remove(child);
                    if(layerNodeInfo instanceof RadialEdgeNode) {
                      layerNodeInfo.addBend(child);
                    }
                    lastAccepted.addChild(child);
                    child.parent = lastAccepted;
                  }
                }
                else if(child.parent != layerNodeInfo) {
                  lastAccepted.children.remove(child);
                  if(lastAccepted instanceof RadialEdgeNode) {
                    lastAccepted.addBend(child);
                  }
                  layerNodeInfo.addChild(child);
                  child.parent = layerNodeInfo;
                }
              }
              
              // "clean up" bend point bars if they become empty 
              if(lastAccepted instanceof RadialEdgeNode) {
                if(!lastAccepted.isComplete()) {
                  LayoutInfo c = lastAccepted;
                  LayoutInfo p = lastAccepted.parent;
                  do {
                    p.children.remove(c);
                    p.addBend(c);
                    c = p;
                    p = p.parent;
                  } while(c instanceof RadialEdgeNode && !c.isComplete());
                }
              }

              // "clean up" bend point bars if they become empty 
              if(layerNodeInfo instanceof RadialEdgeNode) {
                if(!layerNodeInfo.isComplete()) {
                  LayoutInfo c = layerNodeInfo;
                  LayoutInfo p = layerNodeInfo.parent;
                  do {
                    p.children.remove(c);
                    p.addBend(c);
                    c = p;
                    p = p.parent;
                  } while(c instanceof RadialEdgeNode && !c.isComplete());
                }
              }
              
              lastAccepted.refresh();
              layerNodeInfo.refresh();
              
              // tmpCell is never null here, because it is set together with lastAccepted. The
              // search walks back to the previous complete entry and restarts from there.
              if(gotoHead) {
                // repair limit anchor
                ListCell completeCell = null;
                for(ListCell tcell = tmpCell.pred(); tcell != null; tcell = tcell.pred()) {
                  if(((LayoutInfo)tcell.getInfo()).isComplete()) {
                    completeCell = tcell;
                    break;
                  }
                }
                // Parents after the new anchor are visited again.
                if(completeCell != null) {
                  acceptedCell = completeCell;
                  // revisit the parents after the new anchor
                  followingCell = lastAccepted.isComplete() ? tmpCell : cell;
                }
                else if(!layerNodeInfo.isComplete()) {
                  acceptedCell = tmpCell;
                }
              }
              else if(!layerNodeInfo.isComplete()) {
                acceptedCell = tmpCell;
              }
            }
          }
          
          // Switching the anchor also reloads min and max from the new anchor's children, which
          // must be non-empty.
          if(acceptedCell != tmpCell) {
            tmpCell = acceptedCell;
            lastAccepted = (LayoutInfo)acceptedCell.getInfo();
            min = ((LayoutInfo)lastAccepted.children.first()).order;
            max = ((LayoutInfo)lastAccepted.children.last()).order;
          }
          cell = followingCell;
          continue;
        }
        cell = cell.succ();
      }
      if ( tracingEnabled )
        break;
    }
  }
  
  // at this stage, the node size is already enlarged for any wanted space!
  private void computeSectorSizes( RadialLayer[] layers )
  {
    // refresh layer sequence
    resetInfos( layers );
    
    // set the initial sizes and angels for the root
    LayoutInfo info = (LayoutInfo)layers[0].firstCell().getInfo();
    // The root owns the whole circle.
    info.sectorStart = 0d; 
    info.sectorSize  = TWO_PI;
    info.maxSize = TWO_PI;
    
    // compute the weights from the outermost layer inwards
    for( int i = layers.length-1; i > 0; --i ) {
      final double radius = layers[i].getRadius();

      final int layerIndex = i;
      final int layerCount = layers.length-1;
      final double nextRadius = layerIndex < layerCount ? layers[i+1].getRadius() : radius;
      
      // nodes with children are limited by the maximal child sector angle
      final double maximumChildSectorAngle = getMaximalChildSectorAngle()/180*Math.PI; // in radians
      // Minimal angle a parent needs for its children as seen from this ring: the allowed child
      // angle minus twice asin(radius/nextRadius * sin(half of it)). Example: 180 degrees, radius
      // 100, nextRadius 200 gives pi - 2*asin(0.5) = 2pi/3, about 2.09 rad. On the outermost ring
      // nextRadius equals radius, so the result is 0.
      final double minimumChildSectorAngle = maximumChildSectorAngle - 2*Math.asin(radius/nextRadius * Math.sin(maximumChildSectorAngle/2));

      for( ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ() ) {
        info = (LayoutInfo)cell.getInfo();
        // Angle the entry covers on its ring. Example: diameter 60 at radius 300 gives 0.2 rad.
        info.weight = info.diameter / radius;
        info.maxSize = info.weight;
        if ( info.minArcLength > 0 ) {
          info.maxSize = Math.max(minimumChildSectorAngle, info.weight);
          // A parent must be wide enough for its children's total arc length measured on the next
          // ring outward.
          info.weight = Math.max(info.weight, info.minArcLength / nextRadius);
        }
        if (info.parent != null) {
          // add the maximum arc length of all child nodes
          info.parent.minArcLength += layers[i].getRadius()*info.weight;
        }
       
        if ( tracingEnabled )
          break;
      }
      if ( tracingEnabled )
        break;
    }
    
    // update the start angels for all children in a sector from lowest to 
    // highest layer. the start angels are absolute (related to the circle center)
    for( int i = 0; i < layers.length; ++i ) {
      final double radius = layers[i].getRadius();
      
      final double nextRadius = i < layers.length-1 ? layers[i+1].getRadius() : radius;
      
      for( ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ() ) {
        info = (LayoutInfo) cell.getInfo();
        if(info.isComplete()) {
          // Angle the children need on the next ring. c is the scale factor from needed angle to
          // available angle, and delta centers the used part when the sector is wider than
          // maxSize. Example: sector 1.0, maxSize 0.8, need 1.6 gives delta 0.1 and c 0.5.
          double sum = info.minArcLength / nextRadius;
          double delta = info.sectorSize - info.maxSize; 
          delta = Math.max(0d, delta / 2d);
          double c = Math.min(info.sectorSize, info.maxSize) / sum;
          double sectorPos = info.sectorStart + delta;
          
          // uniformly scale all children to the available angle
          if(c <= 1) {
            for( ListCell xcell = info.children.firstCell(); xcell != null; xcell = xcell.succ() ) {
              final LayoutInfo child = (LayoutInfo) xcell.getInfo();
              child.sectorStart = sectorPos;
              child.sectorSize = child.weight * c;
              sectorPos += child.sectorSize;
              
              if ( tracingEnabled )
                break;
            }
          }
          else {
            // enlarge the children, heaviest first, but not beyond their maximal size
            final YList weightList = new YList(info.children);
            weightList.sort( new Comparator() {
              public int compare( Object o1, Object o2 ) {
                double diff = ((LayoutInfo)o1).weight - ((LayoutInfo)o2).weight;
                // Sorts by descending weight, so the heaviest child is enlarged first.
                return diff > 0 ? -1 : diff < 0 ? 1 : 0;
              }
            } );
            
            double freeAngle = info.sectorSize;
            double remainingArcLength = info.minArcLength;
            for( ListCell wcell = weightList.firstCell(); wcell != null; wcell = wcell.succ() ) {
              final LayoutInfo child = (LayoutInfo) wcell.getInfo();
              remainingArcLength -= child.weight * nextRadius;
              double childSize = child.weight * c;
              if(childSize > child.maxSize) {
                childSize = child.maxSize;
                freeAngle -= childSize;
                c = freeAngle * nextRadius / Math.max(1, remainingArcLength);
              }
              else {
                freeAngle -= childSize;
              }
              child.sectorSize = childSize;
            }

            // spread the remaining angle evenly around the children
            final double gap = freeAngle / (2 * info.children.size());
            double sectorEnd = info.sectorStart;
            for( ListCell xcell = info.children.firstCell(); xcell != null; xcell = xcell.succ() ) {
              final LayoutInfo child = (LayoutInfo) xcell.getInfo();
              child.sectorStart = sectorEnd + gap;
              sectorEnd = child.sectorStart + (gap + child.sectorSize);
              
              if ( tracingEnabled )
                break;
            }
          }
        }
        if ( tracingEnabled )
          break;
      }
      if ( tracingEnabled )
        break;
    }
  }
  
  private void resetInfos( RadialLayer[] layers )
  {
    for( int i = 0; i < layers.length; ++i ) {
      for( ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ() ) {
        ((LayoutInfo)cell.getInfo()).reset();
        if ( tracingEnabled )
          break;
      }
      if ( tracingEnabled )
        break;
    }
  }
  
  /**
   * Each ring is pushed outward to keep its distance from the previous ring and is then snapped to
   * layerSpacing. It also sets a lower bound for the next ring, which the next iteration reads
   * back through getRadius.
   */
  private void computeLayerRadii( RadialLayer[] layers )
  {
    for( int i = 0; i < layers.length; ++i ) {
      double layerRadius = layers[i].getRadius();
      
      if(i > 0 ) {
        // keep the minimal distance to the previous layer
        double layerDistance = Math.max(Math.max(getMinimalLayerDistance(), getLayerSpacing()), layers[i-1].getMaxNodeRadius() + layers[i].getMaxNodeRadius() + layerGap);
        layerRadius = Math.max(layerRadius, layers[i-1].getRadius() + layerDistance);
      }
      // snap layer radius to the next integer multiple of layerSpacing
      layerRadius = snapToLayerSpacing(layerRadius);
      
      layers[i].setRadius( layerRadius );

      if( i < layers.length-1 ) {
        // the next layer must be large enough for the children of each parent
        double childRadius = snapToLayerSpacing(layerRadius + EPSILON);
        
        for( ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ() ) {
          LayoutInfo parent = (LayoutInfo) cell.getInfo();
          if ( parent.isComplete() ) {
            double sum = 0;
            for( ListCell ccell = parent.children.firstCell(); ccell != null; ccell = ccell.succ() ) {
              LayoutInfo child = (LayoutInfo)ccell.getInfo();
              sum += child.diameter;
              if ( child.sectorSize > 0 ) {
                // Radius at which this child's diameter fits into its own angle.
                childRadius = Math.max(childRadius, (child.diameter / child.sectorSize));
              }
              
              if ( tracingEnabled ) break;
            }
            
            childRadius = Math.max(childRadius, computeSectorAngle(layerRadius, sum));
            
            // not enough space for single child nodes within sector size?
            if ( parent.sectorSize > 0 ) {
              // Example: child diameters summing to 120 in a parent sector of 0.6 rad need a
              // radius of 200.
              childRadius = Math.max(childRadius, sum / parent.sectorSize);
            }
          }
          if ( tracingEnabled ) break;
        }
        
        // Maximum over all parents on this ring. It becomes the starting radius of the next ring
        // in the next iteration.
        layers[i+1].setRadius( childRadius );
      }
      
      if ( tracingEnabled ) break;
    }
  }
      
  private double snapToLayerSpacing(double radius)
  {
    double layerSpacing = getLayerSpacing();
    if (layerSpacing > 0) {
      // Subtracting EPSILON keeps a radius already on a multiple from jumping a step. With spacing
      // 25, 210 becomes ceil(8.4 - 0.0001) * 25 = 225, while 200.000001 stays 200. Spacing 0
      // leaves the radius as is.
      return Math.ceil( radius/layerSpacing - EPSILON ) * layerSpacing;
    }
    return radius;
  }
  
  /**
   * Returns a radius, not an angle: the ring radius at which children of total length
   * freeNodeLength fit into the allowed child angle.
   */
  private double computeSectorAngle( double radius, double freeNodeLength )
  {
    if (freeNodeLength == 0) {
      return 0;
    }    
    // for a tiny radius or a full child sector the whole circle is available
    if ( radius < EPSILON || getMaximalChildSectorAngle()+EPSILON > 360) { // in degrees
      // With the whole circle available, the radius is the one whose circumference equals the
      // length. Example: 628.3 gives about 100.
      return freeNodeLength / TWO_PI;
    }
    // half of the maximal child sector angle in radians
    final double rest = getMaximalChildSectorAngle()*Math.PI/360;
    final double c = Math.sin(rest) / freeNodeLength;
    
    // an initial estimate
    double suspect = freeNodeLength / (radius + freeNodeLength/(rest + Math.sin(rest)));
    double lastDelta = Double.MAX_VALUE;
    // Newton iteration on the angle. It stops when a step changes the estimate by less than
    // EPSILON, or when a step no longer shrinks the change.
    while(true) {
      // iterate as long as the estimate improves
      final double d = solveSectorAngle(radius, rest, c, suspect);
      final double delta = Math.abs(suspect - d);
      if(delta < lastDelta) {
        lastDelta = delta;
        suspect = d;
        
        if(delta < EPSILON) {
          break;
        }
      }
      else 
        break;
      if ( tracingEnabled )
        break;
    }
    
    return freeNodeLength / suspect;
  }
  
  /**
   * One Newton step for a root of sin(r - x/2) - radius*c*x, where the parameter sinX holds the
   * current angle estimate x.
   */
  private double solveSectorAngle(double radius, double r, double c, double sinX) {
    // sin( (half maximal sector angle) - (estimate/2) )
    final double sinRest = Math.sin(r-sinX/2);

    return sinX + (sinRest - radius*c*sinX)
        / (Math.cos(r-sinX/2)/2 + c*radius);
  }

  private void placeNodesOnCircles( LayoutGraph graph, RadialLayer[] layers, NodeMap nodeInfo, EdgeMap edgeInfo )
  {    
    // place nodes on previously calculated layer
    DataProvider dpIndices = graph.getDataProvider( NODE_INFO_DPKEY );
    for( int i = 0; i < layers.length; ++i ) {
      for( ListCell cell = layers[i].firstCell(); cell != null; cell = cell.succ() ) {
        final LayoutInfo info = (LayoutInfo) cell.getInfo();
        
        if (info instanceof NodeEntry) {
          storeNodePosition( graph, layers, (NodeEntry)info, dpIndices );
        }
        
        // spread edge nodes without an own sector between their neighbors
        if (info instanceof RadialEdgeNode && info.sectorSize == 0) {
          spreadNodesOnCircle( layers, cell );
        }
        if ( tracingEnabled )
          break;
      }
      if ( tracingEnabled )
        break;
    }
    
    routeEdges( graph, layers, nodeInfo, edgeInfo );
  }
  
  private void storeNodePosition( LayoutGraph graph, RadialLayer[] layers, NodeEntry info, DataProvider dpNodeInfo )
  {
    final Node targetNode = info.getNode();

    final double radius = layers[info.layer].getRadius();
    // toPoint measures angles from the +y axis toward +x.
    final YPoint pos = PolarCoordinate.toPoint(radius, info.getAngle());
    graph.setCenter(targetNode, pos);
              
    if (dpNodeInfo != null) {
      final NodeInfo nodeInfo = (NodeInfo) dpNodeInfo.get( targetNode );
      if (nodeInfo != null) {
        nodeInfo.circleIndex = info.layer;
        nodeInfo.radius = radius;
        nodeInfo.centerOffset = pos;
        // Converted to degrees and shifted by -90 before being handed out.
        nodeInfo.sectorStart = Geom.toDegrees(info.sectorStart) - 90d;
        nodeInfo.sectorSize = Geom.toDegrees(info.sectorSize); 
      }
    }    
  }

  /**
   * Spreads edge nodes that have no sector of their own between the nearest neighbors on the ring
   * that have one. At least one other cell on the ring must have a positive sector, or a
   * constraint cell stays null.
   */
  private void spreadNodesOnCircle( RadialLayer[] layers, ListCell cell )
  {
    RadialEdgeNode nodeOnCircle = (RadialEdgeNode) cell.getInfo();
    nodeOnCircle.computeBend( layers );
    
    final RadialLayer layer = layers[nodeOnCircle.layer]; 

    final double radius = layer.getRadius();
    
    ListCell startForCollision = null;
    ListCell endForCollision = null;
    
    // count the nodes without an own sector up to the next neighbor with a sector
    int num = 1;
    // num counts this node plus every sectorless neighbor found in both directions, and computes
    // their preferred bend angles along the way.
    for( ListCell c = layer.nextCell( cell ); c != null && c != cell; c = layer.nextCell( c ) ) {
      LayoutInfo neighbors = (LayoutInfo) c.getInfo(); 
      if(neighbors.sectorSize > 0) {
        startForCollision = c;
        break;
      }
      if( neighbors instanceof RadialEdgeNode )
        ((RadialEdgeNode)neighbors).computeBend( layers );
      num++;
    }

    for( ListCell c = layer.prevCell( cell ); c != null && c != cell; c = layer.prevCell( c ) ) {
      LayoutInfo neighbors = (LayoutInfo) c.getInfo();
      if(neighbors.sectorSize > 0) {
        endForCollision = c;
        break;
      }
      if( neighbors instanceof RadialEdgeNode )
        ((RadialEdgeNode)neighbors).computeBend( layers );
      num++;
    }
    
    final LayoutInfo leftConstraint = (LayoutInfo)startForCollision.getInfo();
    final LayoutInfo rightConstraint = (LayoutInfo)endForCollision.getInfo();
    
    // Half the layer gap as an angle. Example: gap 50 at radius 250 gives 0.1 rad. A real node
    // neighbor uses half its diameter instead.
    final double dNode = layerGap/(2*radius);
    final double dLeft = leftConstraint instanceof NodeEntry ? leftConstraint.diameter / (2*radius) : dNode;
    final double dRight = rightConstraint instanceof NodeEntry ? rightConstraint.diameter / (2*radius) : dNode;
    
    double fixedLength;
    // Only one sectored entry is on the ring, so the full circle is free.
    if(leftConstraint == rightConstraint) {
      fixedLength = TWO_PI;
    }
    else {
      fixedLength = PolarCoordinate.angularDistance( leftConstraint.getAngle(), rightConstraint.getAngle(), true);
    }
    
    // the free range between both neighbors
    double prevX;
    double nextX;
    // The neighbors are too close to leave room, so the free range collapses to one point in the
    // middle of the overlap.
    if(fixedLength < dLeft + dRight) {
      prevX = nextX = leftConstraint.getAngle() + dLeft - (dLeft + dRight - fixedLength) / 2;
    }
    else {
      prevX = leftConstraint.getAngle() + dLeft;
      nextX = rightConstraint.getAngle() - dRight;
    }
    double sectorSize = PolarCoordinate.angularDistance(prevX, nextX, true);
    double gapLength;
    
    // The gap shrinks when num - 1 default gaps do not fit. Example: range 0.3, num 5, dNode 0.1
    // gives 0.075.
    if(num > 1 && sectorSize < dNode*(num-1)) {
      gapLength = sectorSize/(num-1);
    }
    else {
      gapLength = dNode;
    }
    
    // Placement works inward from both ends. limitLeft and limitRight start at the sectorless
    // cells next to each constraint.
    ListCell limitLeft = layer.prevCell( startForCollision );
    ListCell limitRight = layer.nextCell( endForCollision );
    
    // Each pass fixes one node at one end and gives it a sector of width EPSILON centered on the
    // chosen angle.
    while( num > 0 ) {
      final RadialEdgeNode leftPos = (RadialEdgeNode) limitLeft.getInfo();
      final double leftClip = leftPos.getBendValue();
      
      // A negative range left over means no room remains, so the range collapses to prevX.
      if(sectorSize < 0) {
        sectorSize = 0;
        nextX = prevX;
      }
      // The last node takes its preferred angle if that lies in the range, otherwise the nearer
      // end.
      if(num == 1) {
        // decide for center position
        double finalPos;
        if(PolarCoordinate.isAngleBetween(prevX, leftClip, nextX)) {
          finalPos = leftClip;
        }
        else {
          final double dp = PolarCoordinate.angularDistance(nextX, leftClip, true);
          final double dm = PolarCoordinate.angularDistance(leftClip, prevX, true);
          if(dp < dm) {
            finalPos = nextX;
          }
          else {
            finalPos = prevX; 
          }
        }
        leftPos.sectorStart = finalPos - EPSILON/2d;
        leftPos.sectorSize = EPSILON;
        return;
      }

      // Share of the slack left after reserving num - 1 gaps.
      final double equalDelta = Math.max(0, sectorSize - (num-1)*gapLength) / num;
      final double left = PolarCoordinate.normalizeAngle(prevX + equalDelta);
      // Point half a turn back from the range. It decides which side counts as before the left
      // slot.
      final double leftLimit = PolarCoordinate.normalizeAngle(prevX - 
          (PolarCoordinate.angularDistance(nextX, prevX, true)/2d + EPSILON));
      
      // The preferred angle lies before the even slot, so the node is placed at its preferred
      // angle, or at prevX if that comes first.
      if(PolarCoordinate.isAngleBetween(leftLimit, leftClip, left)) {
        final double pos = PolarCoordinate.isAngleBetween(prevX, leftClip, left) ? leftClip : prevX;
        leftPos.sectorStart = pos - EPSILON/2d;
        leftPos.sectorSize = EPSILON;
        final double newLeft = PolarCoordinate.normalizeAngle(pos + gapLength);
        
        sectorSize = sectorSize - PolarCoordinate.angularDistance(prevX, newLeft, true);
        prevX = newLeft;
        --num;
        limitLeft = layer.prevCell(limitLeft); 
        continue;
      }

      // distance of the left candidate position
      double localGap = PolarCoordinate.angularDistance(left, leftClip, true);
      double localClip = PolarCoordinate.angularDistance(leftClip, prevX, true);
      final double leftDistance;
      final double leftTarget;
      if(localGap < localClip) {
        leftDistance = localGap;
        leftTarget = left;
      }
      else {
        leftDistance = localClip;
        leftTarget = prevX;
      }

      final RadialEdgeNode rightPos = (RadialEdgeNode) limitRight.getInfo();
      final double rightClip = rightPos.getBendValue();
      
      final double right = PolarCoordinate.normalizeAngle(nextX - equalDelta);
      if(PolarCoordinate.isAngleBetween(right, rightClip, leftLimit+EPSILON*2)) {
        final double pos = PolarCoordinate.isAngleBetween(right, rightClip, nextX) ? rightClip : nextX;
        rightPos.sectorStart = pos - EPSILON/2d;
        rightPos.sectorSize = EPSILON;
        final double newRight = PolarCoordinate.normalizeAngle(pos - gapLength);
        
        sectorSize = sectorSize - PolarCoordinate.angularDistance(newRight, nextX, true);
        nextX = newRight;
        --num;
        limitRight = layer.nextCell(limitRight); 
        continue;
      }
      
      // distance of the right candidate position
      localGap = PolarCoordinate.angularDistance(rightClip, right, true);
      localClip = PolarCoordinate.angularDistance(nextX, rightClip, true);
      final double rightDistance;
      final double rightTarget;
      if (localGap < localClip) {
        rightDistance = localGap;
        rightTarget = right;
      }
      else {
        rightDistance = localClip;
        rightTarget = nextX;
      }
      
      // place the node with the smaller displacement
      if(leftDistance < rightDistance) {
        leftPos.sectorStart = leftTarget - EPSILON/2d;
        leftPos.sectorSize = EPSILON;
        final double newLeft = PolarCoordinate.normalizeAngle(leftTarget + gapLength);
        sectorSize = sectorSize - PolarCoordinate.angularDistance(prevX, newLeft, true);
        prevX = newLeft;
        --num;
        limitLeft = layer.prevCell(limitLeft); 
      }
      else {
        rightPos.sectorStart = rightTarget - EPSILON/2d;
        rightPos.sectorSize = EPSILON;
        final double newRight = PolarCoordinate.normalizeAngle(rightTarget - gapLength);
        sectorSize = sectorSize - PolarCoordinate.angularDistance(newRight, nextX, true);
        nextX = newRight;
        --num;
        limitRight = layer.nextCell(limitRight); 
      }        
      if ( tracingEnabled )
        break;
    }
  }
  
  private void routeEdges( LayoutGraph graph, RadialLayer[] layers, NodeMap nodeInfo, EdgeMap edgeInfo )
  {
    final AbortHandler abortHandler = AbortHandler.getFromGraph(graph);
    int abortHandlerCounter = ABORT_CHECK_INTERVAL;
    // now layout all remaining edges too
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      // Old bends are cleared first. An empty point list leaves the edge without bends.
      LayoutTool.resetPath(graph, e);
      
      // The counter is tested before it is decremented from 50, so the handler is checked on every
      // 51st edge.
      if (abortHandlerCounter-- == 0) {
        abortHandler.check();
        abortHandlerCounter = ABORT_CHECK_INTERVAL;
      }
      
      YList path = new YList();
      
      NodeEntry node1 = (NodeEntry) nodeInfo.get( e.source() );
      NodeEntry node2 = (NodeEntry) nodeInfo.get( e.target() );
      
      // the bends of an edge that spans several layers
      YList bl = (YList)edgeInfo.get(e);
      
      // collect all former nodes for the new edge routing
      path.add( node1 );
      // Bends are stored by ascending layer, so they are reversed when the source lies on a higher
      // layer.
      if (bl != null) {
        if (node1.layer < node2.layer) {
          path.addAll( bl );
        } else {
          for (ListCell cell = bl.lastCell(); cell != null; cell = cell.pred()) {
            path.add( cell.getInfo() );
            if ( tracingEnabled )
              break;
          }
        }
      }
      path.add( node2 );
      
      EdgeRouter router = selectEdgeRouter( node1.layer == node2.layer, getEdgeRoutingStrategy());
      // The routers are shared instances, so they are configured again for every edge.
      if (router instanceof AbstractRadialBends) {
        ((AbstractRadialBends)router).setBendsEnabled(orthogonalRouting);
        ((AbstractRadialBends)router).setMaxBendLength(edgeSpacing);
        ((AbstractRadialBends)router).setMinBendAngle(minimalBendAngle);
      }
      
      List points = router.computeSegments( path, layers  );
      if(!points.isEmpty()) {
        final EdgeLayout layout = graph.getEdgeLayout(e);
        
        for (Iterator it = points.iterator(); it.hasNext(); ) {
          final YPoint point = (YPoint)it.next();
          layout.addPoint( point.getX(), point.getY() );
        }
      }
      if ( tracingEnabled )
        break;
    }
  }

  /**
   * @param sameLayer whether source and target lie on the same layer
   * @param strategy the edge routing strategy
   * @return edge router according the given strategy parameter.
   */
  private EdgeRouter selectEdgeRouter( boolean sameLayer, byte strategy) {
    // Strategies 0 to 4 index edgeRouters directly. ARC and any other value use index 3 for edges
    // within one ring and index 4 otherwise.
    switch (strategy) 
    {
      case EDGE_ROUTING_STRATEGY_STRAIGHT:
      case EDGE_ROUTING_STRATEGY_POLYLINE:
      case EDGE_ROUTING_STRATEGY_ORTHOGONAL:
      case EDGE_ROUTING_STRATEGY_CURVED:
      case EDGE_ROUTING_STRATEGY_CIRCULAR:
        return edgeRouters[strategy];
      // arc routing and unknown strategies use the curved routers
      default:
        return sameLayer ? edgeRouters[EDGE_ROUTING_STRATEGY_CURVED] : edgeRouters[EDGE_ROUTING_STRATEGY_CIRCULAR];
    }
  }
  /**
   * Simple container for positional information about the nodes
   * that is laid out by the {@link RadialLayouter}.
   * If a {@link DataProvider} with this key {@link #NODE_INFO_DPKEY}
   * is registered, layout positions and additional geometrical information
   * are written into this provider while doing the layouting. The node info
   * instance can be queried after the layout is completed in order to get the
   * geometry of the node.
   */
  public static class NodeInfo {
    int circleIndex;
    double radius;
    YPoint centerOffset;
    double sectorStart;
    double sectorSize;
    
    /**
     * Gets the index of the circle layer.
     */
    public int getCircleIndex(){
      return circleIndex; 
    }
    
    /**
     * Gets the radius of the circle layer.
     */
    public double getRadius(){
      return radius; 
    }
    
    /**
     * Gets the center of the node relative to 
     * the centeroid of the circle.
     */
    public YPoint getCenterOffset(){
      return centerOffset; 
    }
    
    /**
     * Gets the starting angle of the circle sector that
     * belongs to the node.
     */
    public double getSectorStart(){
      return sectorStart; 
    }
    
    /**
     * Gets the angle size of the circle sector that
     * belongs to the node.
     */
    public double getSectorSize(){
      return sectorSize; 
    }
  }
  
  /**
   * Coordinate transformation from cartesian into polar coordinates and vice versa. 
   * Polar coordinate system:<br>
   * <ul>
   * <li>angle: (rad)
   * <li>radius: distance to the center
   * </ul>
   */
  static class PolarCoordinate {
    /** radius in pixel */
    double radius;
    /** angle in (rad) */
    double angle;
     
    PolarCoordinate(double r, double a) {
      radius = r;
      angle = a;
    }
    
    /**
     * Calculates the distance in radian from the start angle to the
     * end angle in the given direction.
     * @return a negative turn, if not counter clockwise.
     */
    static double angularDistance(double startAngle, double endAngle, boolean counter_clockwise) {
      // Counterclockwise results lie in [0, 2pi) and clockwise results in (-2pi, 0] for inputs
      // less than a full turn apart. Example: counterclockwise from 6.0 to 0.5 gives -5.5 + 2pi,
      // about 0.78.
      double diff = endAngle - startAngle;
      if (counter_clockwise && diff < 0 ) {
        diff += TWO_PI;
        // Skipping the return is harmless, because the clockwise check that follows cannot apply.
        if ( !tracingEnabled )
          return diff;
      }
      if(!counter_clockwise && diff > 0) {
        diff -= TWO_PI;
      }
      return diff;
    }
    
    boolean isWithinHalfTurnOf(PolarCoordinate compare) {
      return isWithinHalfTurn( angle, compare.angle );
    }
    
    static boolean isWithinHalfTurn(double angle_First, double angle_second) {
      double diff = angle_second - angle_First;
      // True when the second angle is at most pi ahead, or behind by more than pi, which wraps
      // around.
      return  0 <= diff && diff <= Math.PI || diff < 0 && diff < -Math.PI;
    }
    
    static boolean isBetween(PolarCoordinate start, PolarCoordinate candidate, PolarCoordinate end ) {
      return isAngleBetween( start.angle, candidate.angle, end.angle );
    }
    
    static boolean isAngleBetween(double startAngle, double candidate, double endAngle ) {
      // An end below the start means the range wraps past 0. Example: start 6.0, end 0.5 contains
      // 6.2 and 0.1. The angles are expected to be normalized.
      return startAngle <= candidate && candidate <= endAngle || endAngle < startAngle && (startAngle < candidate || candidate < endAngle);
    }
    
    static PolarCoordinate midpoint(PolarCoordinate start, PolarCoordinate end, boolean direction) {
      // Averages the radii and takes half the directed angular distance.
      final double xm = (start.radius + end.radius)/2d;
      
      final double a1 = angularDistance( start.angle, end.angle, direction );
      final double ym = normalizeAngle( start.angle + a1/2d );
          
      return new PolarCoordinate(xm, ym);
    }
    
    /**
     * Shifts by one turn only, so inputs must lie within one turn of [0, 2pi).
     */
    static double normalizeAngle(double a) {
      if (a < 0) {
        a += TWO_PI;
        if ( !tracingEnabled )
          return a;
      }
      if (a >= TWO_PI) {
        a -= TWO_PI;
      }
      return a;
    }

    public static YPoint toPoint( double radius, double angle ) {
      // Angle 0 points along +y. Example: pi/2 at radius 100 gives (100, 0).
      final double x = Math.sin(angle) * radius;
      final double y = Math.cos(angle) * radius;
      
      return new YPoint( x, y );
    }
    
    public static PolarCoordinate fromPoint( double x, double y ) {
      // r holds the atan2 angle, which lies in (-pi, pi].
      final double r = Math.atan2(y, x);
      final double d = x * x + y * y;
      final double radius = d > 0 ? Math.sqrt( d ) : 0;
      return new PolarCoordinate(radius, r);
    }
  }
}
