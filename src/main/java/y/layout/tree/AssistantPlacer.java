/*
 * Lays out a tree node's children so that those flagged through the ASSISTANT_DPKEY provider are
 * placed by a LeftRightPlacer, while all other children are gathered under an extra helper node
 * whose subtree is arranged by a configurable child placer. The processor's preProcess runs first:
 * it creates the helper, moves the non-assistant out edges onto it and links the root to it.
 * determineChildConnectors and placeSubtree then move the first non-assistant out edge, which
 * after preProcess is the root-to-helper edge, to the end of the root's out edges so the
 * left-right placer can put it at the bottom. postProcess hands the helper's edges back to the
 * root, prefixed with the helper edge's path, and deletes the helper.
 */
package y.layout.tree;

import java.util.ArrayList;
import java.util.Comparator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * Places the assistant children of a node with a {@link LeftRightPlacer}. The remaining children are moved below a
 * helper node which is arranged by the child node placer.
 */
public class AssistantPlacer extends AbstractRotatableNodePlacer {

  /**
   * Key of a boolean node provider; a child is an assistant of its parent when the value for the
   * child node is true, and without such a provider no child counts as an assistant.
   */
  public static final Object ASSISTANT_DPKEY = "y.layout.tree.AssistantPlacer.ASSISTANT_DPKEY";
  /**
   * Placer registered for the helper node in preProcess; the default is a SimpleNodePlacer that
   * creates a bus and uses median root alignment.
   */
  private NodePlacer childNodePlacer;
  private LeftRightPlacer leftRightPlacer;

  /**
   * Comparator that treats every pair as equal; preProcess stores it for the root after the root's
   * own comparator has already been applied to the edges.
   */
  private static final class ZeroComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      return 0;
    }

  }

  public AssistantPlacer() {
    this(Matrix.DEFAULT);
  }

  /**
   * Both inner placers get the same rotation as this placer so their directions agree.
   */
  public AssistantPlacer(Matrix rotation) {
    super(rotation);
    leftRightPlacer = new LeftRightPlacer(rotation);
    childNodePlacer = new SimpleNodePlacer(rotation, RootAlignment.CENTER);
    ((SimpleNodePlacer) childNodePlacer).setCreateBus( true );    
    ((SimpleNodePlacer) childNodePlacer).setRootAlignment( RootAlignment.MEDIAN );
  }

  /**
   * Not supported, connectors are determined in {@link #determineChildConnectors(Node, DataMap)}.
   */
  protected byte determineChildConnector(Node child) {
    throw new IllegalStateException("Should not be called");
  }
  
  /**
   * Runs the same edge reordering as placeSubtree before delegating, so connectors are computed
   * for the order that placement will see.
   */
  public void determineChildConnectors( Node rootNode, DataMap portConstraints ) {
    LayoutGraph g = (LayoutGraph)rootNode.getGraph();
    
    Edge assistantEdge = findAssistantEdge(g, rootNode);
    if (assistantEdge != null) {
      // Reinserts the edge after the current last out edge of the same source, keeping its target,
      // so it becomes the last child; doing this twice is harmless because an edge that is already
      // last stays last.
      g.changeEdge( assistantEdge, assistantEdge.source(), assistantEdge.source().lastOutEdge(), 0, assistantEdge.target(), null, 1 );      
      leftRightPlacer.setPlaceLastOnBottom(true);
      if( AbstractRotatableNodePlacer.z )
        leftRightPlacer.setPlaceLastOnBottom(false);
    } else {
      // Every child is an assistant, so no child is reserved for the bottom slot.
      leftRightPlacer.setPlaceLastOnBottom(false);
    }
    
    leftRightPlacer.determineChildConnectors(rootNode, portConstraints);    
  }
  
  /**
   * Reads the inherited provider set in placeSubtree, so it is only meaningful after that call.
   */
  protected GenericTreeLayouter.SubtreeShape getNodeShape(Node node) {
    return (GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(node);
  }

  public Processor createProcessor(GenericTreeLayouter treeLayouter, LayoutGraph graph, Node rootNode) {
    // A leaf has nothing to split into assistants and regular children, so it needs no processor.
    if (rootNode.outDegree() == 0)
      return null;
    return new AssistantProcessor(graph, rootNode);
  }

  public void setSpacing(double spacing) {
    super.setSpacing(spacing);
    // Forwarded so assistant children use the same spacing as this placer.
    leftRightPlacer.setSpacing(spacing);
  }

  public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapeProvider, DataProvider subtreeShapeProvider, LayoutGraph graph, Node source, byte parentPortConstraint) {
    // Leaves return the shape from the node provider as it is, without storing providers or
    // touching edges.
    if (source.outDegree() == 0)
      // return a single node shape instead of a subtree shape
      return (GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(source);

    this.nodeShapeProvider = nodeShapeProvider;
    this.subtreeShapeProvider = subtreeShapeProvider;
    this.graph = graph;
    this.createdChildren = new ArrayList();

    Edge assistantEdge = findAssistantEdge(graph, source);
    if (assistantEdge != null) {
      graph.changeEdge( assistantEdge, assistantEdge.source(), assistantEdge.source().lastOutEdge(), 0, assistantEdge.target(), null, 1 );
      leftRightPlacer.setPlaceLastOnBottom(true);
      if( AbstractRotatableNodePlacer.z )
        leftRightPlacer.setPlaceLastOnBottom (false);
    } else {
      leftRightPlacer.setPlaceLastOnBottom(false);
    }
    
    return leftRightPlacer.placeSubtree(nodeShapeProvider, subtreeShapeProvider, graph, source, parentPortConstraint);
  }

  // returns the first out edge whose target is not marked as assistant
  private static Edge findAssistantEdge(LayoutGraph graph, Node rootNode) {
    boolean ybf = AbstractRotatableNodePlacer.z;
    DataProvider dp = graph.getDataProvider(ASSISTANT_DPKEY);
    // The loop stops at the first non-assistant edge; it yields null only when there are no out
    // edges or every target is flagged.
    for (Edge e = rootNode.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      if (dp == null || !dp.getBool(e.target()))
        return e;

      if( ybf )
        break;
    }
    return null;
  }

  /**
   * Not supported.
   * 
   * @see AssistantPlacer#placeSubtree(DataProvider,DataProvider,LayoutGraph,Node,byte)
   */
  protected SubtreeShapeView placeSubtree(Node root, byte parentPortConstraint) {
    throw new IllegalStateException("Should not be called");
  }

  public void setChildNodePlacer(NodePlacer childNodePlacer) {
    this.childNodePlacer = childNodePlacer;
  }

  public NodePlacer getChildNodePlacer() {
    return childNodePlacer;
  }

  public Comparator createComparator() {
    // The child part of the ordering is only available when the child placer is a
    // FromSketchNodePlacer; otherwise null makes all non-assistant edges compare equal.
    return createCompoundComparator(leftRightPlacer.createFromSketchComparator(), childNodePlacer instanceof FromSketchNodePlacer ? ((FromSketchNodePlacer) childNodePlacer).createFromSketchComparator() : null);
  }

  /**
   * Orders assistant edges before all others and sorts each group with its own comparator, a null
   * comparator counting the group as equal. Example: e1 leads to an assistant and e2 does not, so
   * a1 is true, a2 false and the result is -1, putting e1 first.
   */
  public static Comparator createCompoundComparator(final Comparator assistantComparator, final Comparator childComparator) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        // The provider is read from the graph of the first edge on each call, so both edges are
        // expected to belong to that graph.
        DataProvider dp = e1.getGraph().getDataProvider(ASSISTANT_DPKEY);
        boolean a1 = dp != null && dp.getBool(e1.target());
        boolean a2 = dp != null && dp.getBool(e2.target());
        if (a1 != a2)
          return a1 ? -1 : 1;

        if (a1 && a2)
          return assistantComparator != null ? assistantComparator.compare(o1, o2) : 0;

        return childComparator != null ? childComparator.compare(o1, o2) : 0;
      }
    };
  }

  /**
   * Created per non-leaf root; keeps the root-to-helper edge between preProcess and postProcess.
   */
  private class AssistantProcessor implements Processor {
    private final LayoutGraph graph;
    private final Node rootNode;
    private Edge assistantEdge;

    /**
     * One port assignment instance, registered for the helper node.
     */
    final DefaultPortAssignment portAssignment = new DefaultPortAssignment();

    AssistantProcessor(LayoutGraph graph, Node rootNode) {
      this.graph = graph;
      this.rootNode = rootNode;
    }

    public void preProcess(DataMap helperNodeNodePlacerMap, DataMap helperNodePortAssignmentMap, DataMap nodeComparatorMap) {
      boolean ybf = AbstractRotatableNodePlacer.z;
      Node helperNode = graph.createNode();
      NodeLayout nodeLayout = graph.getLayout(helperNode);
      // Placeholder geometry for the new helper; its final position comes from the layout.
      nodeLayout.setSize(1, 1);
      nodeLayout.setLocation(0, 0);

      helperNodePortAssignmentMap.set(helperNode, portAssignment);

      DataProvider dp = graph.getDataProvider(ASSISTANT_DPKEY);

      do
        if (rootNode.outDegree() > 0) {
          // With a comparator, the non-assistant edges are sorted and moved to the helper in that
          // order, so the helper's children follow the comparator; the root's remaining assistant
          // edges are then sorted with it as well, and the break skips the unsorted move below.
          Comparator comparator = (Comparator) nodeComparatorMap.get(rootNode);
          nodeComparatorMap.set(rootNode, new ZeroComparator());
          if (comparator != null) {
            EdgeList edges = new EdgeList();
            for (Edge e = rootNode.firstOutEdge(); e != null; e = e.nextOutEdge()) {
              if (dp == null || !dp.getBool(e.target()))
                edges.add(e);
              if( ybf )
                break;
            }

            edges.sort(comparator);

            moveSorted:
            {
              for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
                // changeEdge appends to the helper's out edges, so the order of this loop becomes
                // the helper's child order.
                graph.changeEdge( ec.edge(), helperNode, ec.edge().target() );
                if( ybf )
                  break moveSorted;
              }
              rootNode.sortOutEdges(comparator);
            }
            if( !ybf )
              break;
          }

          // move all non-assistant children to the helper node
          for (Edge e = rootNode.firstOutEdge(); e != null; ) {
            // The next edge is taken before changeEdge because moving e drops it from the root's
            // out-edge list.
            Edge next = e.nextOutEdge();
            if( ybf ) {
              graph.removeNode( helperNode );
              helperNodeNodePlacerMap.set(helperNode, childNodePlacer);
              return;
            }
            if (dp == null || !dp.getBool(e.target()))
              graph.changeEdge(e, helperNode, e.target());
            e = next;
          }
        }
      while (false);

      // The helper is linked to the root only if it received children; otherwise it is removed and
      // assistantEdge stays null, which makes postProcess do nothing.
      if (helperNode.outDegree() > 0) {
        assistantEdge = graph.createEdge(rootNode, helperNode);
        if( !ybf ) {
          helperNodeNodePlacerMap.set(helperNode, childNodePlacer);            
          return;
        }
      } 
      graph.removeNode( helperNode );
      helperNodeNodePlacerMap.set(helperNode, childNodePlacer);
    }

    public void postProcess() {
      boolean ybf = AbstractRotatableNodePlacer.z;
      if (assistantEdge == null)
        return;

      Node helperNode = assistantEdge.target();

      // Every reattached edge reuses this relative source point, so all of them leave the root
      // where the helper edge did.
      YPoint sourcePointRel = graph.getSourcePointRel(assistantEdge);

      YList assistantEdgePoints = graph.getPointList(assistantEdge);
      // The helper edge's bends followed by the helper's center form the common leading part of
      // every reattached edge's route.
      assistantEdgePoints.add(graph.getCenter(helperNode));
      for (Edge e = helperNode.firstOutEdge(); e != null; ) {
        Edge next = e.nextOutEdge();
        // Reattaching to the root happens before the helper is removed; removing the helper first
        // would delete these edges with it.
        graph.changeEdge( e, rootNode, e.target() );
        
        // A new list per edge: the shared prefix is copied, then the edge's own bends from the
        // helper's placement are appended.
        YList edgePoints = new YList(assistantEdgePoints);
        edgePoints.addAll(graph.getPointList(e));
        graph.setPoints( e, edgePoints );

        // reuse the source point of the helper edge
        graph.setSourcePointRel(e, sourcePointRel);
        e = next;
        if( ybf )
          return;
      }
      graph.removeNode(helperNode);
    }
  }
}
