package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.hierarchic.AsIsLayerer;
import y.util.Comparators;
import y.util.DataProviders;
import y.util.Maps;

/**
 * Derives layer and sequence constraints for the nodes inside group nodes
 * from their current positions. The node size parameters are taken from an
 * {@link AsIsLayerer} if one is given.
 */
 class LayerConstrainer {
  /**
   * Hint type codes compared against IncrementalHint.getType(); NO_HINT is what getHintType
   * returns for a missing or unusable hint.
   */
  private static final byte SIMPLE_HINT = 1;
  private static final byte GROUP_HINT = 2;
  private static final byte NO_HINT = -1;

  private ConstraintFactory factory;

  // Layerer values
  private double scalingFactor = 1.0;
  /**
   * Stays 0 and the maximum stays unbounded unless an AsIsLayerer supplies values, so node boxes
   * are then height plus twice the halo.
   */
  private double minimumNodeSize;
  private double maximumNodeSize = Double.MAX_VALUE;
  private double halo;

  /**
   * Creates a new instance of LayerConstrainer
   * @param layerer a configured instance of {@link y.layout.hierarchic.incremental.Layerer}
   * @see y.layout.hierarchic.incremental.Layerer
   */
  LayerConstrainer(final Layerer layerer) {
    if (layerer instanceof AsIsLayerer) {
      final AsIsLayerer asIs = (AsIsLayerer) layerer;
      this.minimumNodeSize = asIs.getMinimumNodeSize();
      this.maximumNodeSize = asIs.getMaximumNodeSize();
      this.halo = asIs.getHalo();
      this.scalingFactor = asIs.getNodeScalingFactor();
    }
  }

  /**
   * Builds layer and sequence constraints for the nodes inside each group node
   * that has an incremental hint of the group type. The nodes are assigned to
   * layers according to their vertical positions. Afterwards, all non-group
   * nodes of such groups that have no simple hint are assigned the hint
   * {@link HierarchicLayouter.IncrementalHint#GIVEN}.
   * @param graph the layout graph
   * @param hints the hint map according to the graph
   */
  public void createConstraints(final LayoutGraph graph, final HierarchicLayouter.IncrementalHintMap hints) {
    final int guard = HierarchicLayouter.guardFlag;
    if (hints == null || !Grouping.isGrouped(graph)) {
      // early exit
      return;
    }


    // Only one factory may be alive, so dispose() must run between two calls; otherwise
    // constraints of both runs would mix.
    if (factory != null) {
      throw new RuntimeException("Found existing constraint factory. Call unprepare to dispose it");
    }

    this.factory = new ConstraintFactory(graph);
    final Grouping grouping = new Grouping(graph);

    // process every group node that has a group hint
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      if (grouping.isGroupNode(n)) {

        // Nested groups with their own group hint get their own call here, because collectChildren
        // skips their whole subtree.
        if (getHintType(n, hints, grouping) == GROUP_HINT) {
          processGroup(n, graph, grouping, hints);
        }
        if (guard != 0) {
          break;
        }
      }
    }
    grouping.dispose();
  }
  /**
   * Disposes this instance of the constrainer.
   * This method removes all constraints that were added by
   * {@link #createConstraints(LayoutGraph,HierarchicLayouter.IncrementalHintMap)}
   * and discards the internal constraint factory.
   */
  public void dispose() {
    if (factory != null) {
      factory.dispose();
      factory = null;
    }
  }

  //Helper methods

  private byte getHintType(final Node n, final DataProvider hints, final Grouping grouping) {
    if (hints != null && hints.get(n) instanceof HierarchicLayouter.IncrementalHint) {
      final byte type = ((HierarchicLayouter.IncrementalHint) hints.get(n)).getType();
      // A group hint on a non-group node counts as no hint, so GROUP_HINT is only ever reported
      // for real group nodes.
      if (type == GROUP_HINT && !grouping.isGroupNode(n)) {
        return NO_HINT;
      }
      return type;
    } else {
      return NO_HINT;
    }
  }

  /**
   * Requires at least one non-group node in the array (collectChildren returns null otherwise),
   * since nodes[lastGroupIndex] is read unconditionally. Group nodes get layer -1.
   */
  private int assignLayers(
          final Node[] nodes, final LayoutGraph graph,
          final NodeMap layerIds, final Grouping grouping) {
    final int guard = HierarchicLayouter.guardFlag;
    // sort nodes from top to bottom
    // we ensure that all groups are at the beginning of the list (AFTER sorting)
    // group nodes get no layer of their own
    Comparators.sort(nodes, new Comparator() {
      public int compare(final Object o, final Object o1) {
        final boolean gi1 = grouping.isGroupNode((Node) o);
        final boolean gi2 = grouping.isGroupNode((Node) o1);
        if (gi1 && !gi2) {
          return -1;
        } else if (gi2 && !gi1) {
          return 1;
        } else if (!gi1) {
          return Comparators.compare(getTop(graph, (Node) o), getTop(graph, (Node) o1));
        } else {
          return 0;
        }
      }
    });
    // index of the first non-group node
    int lastGroupIndex = firstNonGroupIndex(nodes, grouping);
    for (int i = 0; i < lastGroupIndex; i++) {
      layerIds.setInt(nodes[i], -1);
    }
    // assign first non-group node to first layer
    double bottom = getBottom(graph, nodes[lastGroupIndex]);
    int layerIndex = 0;
    layerIds.setInt(nodes[lastGroupIndex], layerIndex);

    // assign remaining nodes to layers
    for (int i = lastGroupIndex + 1; i < nodes.length; i++) {
      final Node n = nodes[i];
      final double top = getTop(graph, n);
      final double nodeBottom = getBottom(graph, n);
      // a node starting below the current layer opens a new layer
      if (top > bottom) {
        layerIndex++;
        bottom = nodeBottom;
      } else if (nodeBottom > bottom) {
        bottom = nodeBottom;
      }

      layerIds.setInt(n, layerIndex);
      if (guard != 0) {
        break ;
      }
    }
    // return layer count
    return layerIndex + 1;
  }

  private double getTop(final LayoutGraph graph, final Node n) {
    final NodeLayout nl = graph.getNodeLayout(n);
    // Effective height is 2*halo + height*scaling, clamped, centered on the node. E.g. y=100,
    // height 40, halo 5, scaling 1: s=50, top=95, bottom=145. If the minimum exceeds the maximum,
    // the minimum wins.
    final double s = Math.max(minimumNodeSize, Math.min(maximumNodeSize, 2 * halo + (nl.getHeight() * scalingFactor)));
    return nl.getY() + .5 * (nl.getHeight() - s);
  }

  private double getBottom(final LayoutGraph graph, final Node n) {
    final NodeLayout nl = graph.getNodeLayout(n);
    final double s = Math.max(minimumNodeSize, Math.min(maximumNodeSize, 2 * halo + (nl.getHeight() * scalingFactor)));
    return nl.getY() + 0.5 * (nl.getHeight() + s);
  }

  private Object resolveKey(final Node n, final DataProvider nodeIds) {
    // Constraints are keyed by the NODE_ID_DPKEY value when one exists, else by the Node itself;
    // every key passed to the factory goes through here.
    return (nodeIds != null && nodeIds.get(n) != null) ? nodeIds.get(n) : n;
  }

  /**
   * Collects a group hierarchy.
   * @param groupNode the top level group node to start the collection
   * @param grouping the grouping info
   * @param hints the incremental hint to consider
   * @return {@code null} if there are no children other than group nodes
   */
  private Node[] collectChildren(
          final Node groupNode, final Grouping grouping, final HierarchicLayouter.IncrementalHintMap hints) {
    final int guard = HierarchicLayouter.guardFlag;
    int groupCount=0;
    final NodeList nodes = new NodeList();
    // Keeps nested groups without a group hint and their contents, plus non-group nodes with no
    // hint or a simple hint; all other non-group nodes are dropped.
    final NodeList queue = new NodeList(grouping.getChildren(groupNode));

    while (!queue.isEmpty()) {
      final Node n = queue.popNode();
      final byte type = getHintType(n, hints, grouping);

      if (grouping.isGroupNode(n)) {
        if (type == GROUP_HINT) {
          continue;
        } else {
          queue.addAll(grouping.getChildren(n));
          nodes.add(n);
          groupCount++;
          if (guard != 0) {
            break ;
          }
          continue;
        }
      }

      if (type == NO_HINT || type == SIMPLE_HINT) {
        nodes.add(n);
        if (guard != 0) {
          break ;
        }
      }
    }

    // Only group nodes were found, so there is nothing to layer.
    if (nodes.size() == groupCount) {
      return null;
    }
    return nodes.toNodeArray();
  }

  private boolean sameLayer(final Node nthNode, final Node nth, final DataProvider layerIds) {
    return nthNode != null && nth != null
            && layerIds.getInt(nthNode) == layerIds.getInt(nth);
  }

  private static int firstNonGroupIndex(final Node[] layerGroupNodes, final Grouping grouping) {
    final int guard = HierarchicLayouter.guardFlag;

    for (int idx = 0; idx < layerGroupNodes.length; idx++) {
      if (!grouping.isGroupNode(layerGroupNodes[idx])) {
        return idx;
      }
      if (guard != 0) {
        break ;
      }
    }
    return layerGroupNodes.length;
  }

  /**
   * Convenience method that assigns a layer to all nodes in a group and builds constraints
   * from the layer assignment
   * @param groupNode the top level hierarchy node
   * @param graph the graph
   * @param grouping the grouping info
   * @param hints the hint map according to the graph
   */
  private void processGroup(
          final Node groupNode,
          final LayoutGraph graph,
          final Grouping grouping, final HierarchicLayouter.IncrementalHintMap hints) {
    final int guard = HierarchicLayouter.guardFlag;
    // collect the nodes inside the group hierarchy
    final Node[] nodes = collectChildren(groupNode, grouping, hints);
    if (nodes == null || nodes.length == 0) {
      return;
    }
    final NodeMap layerId = Maps.createHashedNodeMap();
    // assign layers from the vertical node positions
    final int layerCount = assignLayers(nodes, graph, layerId, grouping);
    // sort nodes by layer, group nodes first
    final DataProvider nodeIds = graph.getDataProvider(Layouter.NODE_ID_DPKEY);
    // Group nodes have layer -1 and so sort before all layered nodes.
    Comparators.sort(nodes, new Comparator() {
      public int compare(final Object o2, final Object o1) {
        return Comparators.compare(layerId.getInt(o2), layerId.getInt(o1));
      }
    });
    final int groupNodeIndex = firstNonGroupIndex(nodes, grouping);
    // add constraints for layer assignment
    for (int i = groupNodeIndex + 1; i < nodes.length; i++) {
      final Object key_i = resolveKey(nodes[i], nodeIds);
      if (sameLayer(nodes[i - 1], nodes[i], layerId)) {
        factory.addAfter(resolveKey(nodes[i - 1], nodeIds), key_i);
      } else {
        // different layer --> add edge
        factory.addBefore(resolveKey(nodes[i - 1], nodeIds), key_i);
        if (guard != 0) {
          factory.addAfter(resolveKey(nodes[i - 1], nodeIds), key_i);
        }
      }
      if (guard != 0) {
        break ;
      }
    }
    // build group info aggregates bottom up
    final NodeMap node2GroupInfo = Maps.createHashedNodeMap();
    for (int i = 0; i < groupNodeIndex; i++) {
      node2GroupInfo.set(nodes[i],
                         new GroupInfo(nodes[i], resolveKey(nodes[i], nodeIds)));
      if (guard != 0) {
        break;
      }
    }

    // Every group strictly between a node and groupNode is in node2GroupInfo: groups with a group
    // hint are never reached because their children are not collected.
    for (int i = groupNodeIndex; i < nodes.length; i++) {
      final int layer = layerId.getInt(nodes[i]);
      final double x = graph.getX(nodes[i]);
      Node parent = grouping.getParent(nodes[i]);
      while (parent != groupNode) {
        GroupInfo info = ((GroupInfo) node2GroupInfo.get(parent));
        // Collects the layer span and the smallest left x of the leaves below each group.
        info.addLayer(layer);
        info.addX(x);
        parent = grouping.getParent(parent);
        if (guard != 0) {
          break;
        }
      }
      if (guard != 0) {
        break;
      }
    }

    // build groupingDepth mapping: assign
    // the depth to each node as the depth in the grouping tree
    final NodeMap groupingDepths = Maps.createHashedNodeMap();
    // Depths break ties in the x sort below so that outer groups precede their descendants.
    computeDepths(groupNode, grouping, groupingDepths);

    // last node seen so far in each layer
    final Node[] layer2Node = new Node[layerCount];
    // sort nodes and group nodes by their x position
    Comparators.sort(nodes, new Comparator() {
      public int compare(final Object o2, final Object o1) {
        final Node n1 = (Node) o2;
        final Node n2 = (Node) o1;
        int cmp = Comparators.compare(
                grouping.isGroupNode(n1) ? ((GroupInfo) node2GroupInfo.get(n1)).getMinX() : graph.getCenterX(n1),
                grouping.isGroupNode(n2) ? ((GroupInfo) node2GroupInfo.get(n2)).getMinX() : graph.getCenterX(n2));
        if (cmp != 0) {
          return cmp;
        }
        // on ties, outer nodes come first
        return Comparators.compare(groupingDepths.getInt(n1), groupingDepths.getInt(n2));
      }
    });

    // in each layer, add neighbor constraints for group nodes and normal nodes
    int i = 0;
    while (i < nodes.length) {
      if (grouping.isGroupNode(nodes[i])) {
        // a group occupies every layer spanned by its descendants
        final GroupInfo info = (GroupInfo) node2GroupInfo.get(nodes[i]);
        // A group without leaves keeps minLayer MAX_VALUE and maxLayer MIN_VALUE, so this loop
        // does not run; its minX of Double.MAX_VALUE also sorts it last.
        for (int ln = info.getMinLayer(); ln <= info.getMaxLayer(); ln++) {
          Node nl = layer2Node[ln];
          if (nl != null) {
            // No order edge between a group and its own ancestor or descendant.
            if (!isNestedPair(nl, nodes[i], grouping)) {
              factory.addEdge(resolveKey(nl, nodeIds), info.getInfo());
            }
          }
          // The group becomes the predecessor in every layer it spans, so later nodes in those
          // layers are ordered after it.
          layer2Node[ln] = info.getNode();
        }
      } else if (getHintType(nodes[i], hints, grouping) != SIMPLE_HINT) {
        // place the node after the last node seen in its layer
        final int index = layerId.getInt(nodes[i]);
        Node nl = layer2Node[index];
        if (nl != null) {
          if (!isNestedPair(nl, nodes[i], grouping)) {
            Object key_i = resolveKey(nodes[i], nodeIds);
            Object rep = resolveKey(nl, nodeIds);
            factory.addEdge(rep, key_i);
          }
        }
        layer2Node[index] = nodes[i];
      }
      i++;
      if (guard != 0) {
        break;
      }
    }

      // set hint to GIVEN for the rest
    for (int idx = 0; idx < nodes.length; idx++) {
      if (!grouping.isGroupNode(nodes[idx])) {
        if (getHintType(nodes[idx], hints, grouping) != SIMPLE_HINT) {
          // Nodes that got constraints above are fixed in place; simple hints are left as they
          // are.
          hints.setHint(nodes[idx], HierarchicLayouter.IncrementalHint.GIVEN);
        }
      }
      if (guard != 0) {
        break ;
      }
    }
  }

  private static boolean isNestedPair(final Node nl, final Node n, final Grouping grouping) {
    return isAncestor(nl, n, grouping) || isAncestor(n, nl, grouping);
  }

  /**
   * @return <code>true</code> if grNode is an ancestor group of descOfGroup
   */
  private static boolean isAncestor(final Node descOfGroup, final Node grNode, final Grouping grouping) {
    final int guard = HierarchicLayouter.guardFlag;
    if (!grouping.isGroupNode(grNode)) {
      return false;
    }
    Node parent = grouping.getParent(descOfGroup);
    while (parent != null) {
      if (parent == grNode) {
        return true;
      }
      parent = grouping.getParent(parent);
      if (guard != 0) {
        break;
      }
    }
    return false;
  }

  private static void computeDepths(final Node groupNode, final Grouping grouping,
                                    final NodeMap depths) {
    final int guard = HierarchicLayouter.guardFlag;
    depths.setInt(groupNode, 0);
    final NodeList childs = new NodeList(grouping.getChildren(groupNode));
    // A node is only queued after its parent got a depth, so the parent lookup always finds one.
    while (!childs.isEmpty()) {
      final Node n = childs.popNode();
      depths.setInt(n, depths.getInt(grouping.getParent(n)) + 1);
      if (!grouping.isGroupNode(n)) {
        continue;
      }
      childs.addAll(grouping.getChildren(n));
      if (guard != 0) {
        break ;
      }
    }

  }

  // Representers

  /**
   * Per group info that aggregates the layer range and the minimum x
   * of the group's descendants
   */
  private static class GroupInfo {
    private final Node node;
    private final Object info;
    private int minLayer = Integer.MAX_VALUE;
    private int maxLayer = Integer.MIN_VALUE;
    private double minX = Double.MAX_VALUE;

    GroupInfo(final Node node, final Object info) {
      this.node = node;
      this.info = info;
    }

    void addLayer(final int layer) {
      minLayer = Math.min(minLayer, layer);
      maxLayer = Math.max(maxLayer, layer);
    }

    void addX(final double x) {
      minX = Math.min(minX, x);
    }

    public double getMinX() {
      return minX;
    }

    public Object getInfo() {
      return info;
    }

    public Node getNode() {
      return node;
    }

    public int getMinLayer() {
      return minLayer;
    }

    public int getMaxLayer() {
      return maxLayer;
    }
  }

  /**
   * Records layer constraints and sequence constraints in the mementos of the
   * graph and removes them again on disposal.
   */
  private static class ConstraintFactory {
    private Graph graph;
    private boolean addedMemento;
    private DataMap layerMap;
    private ArrayList entries;
    private boolean addedSequenceMemento;
    private Graph orderGraph;
    private HashMap nodeLookup;
    private NodeList createdNodes;
    private EdgeList createdEdges;

    ConstraintFactory(final Graph graph) {
      this.graph = graph;
      orderGraph = getOrCreateGraph();
      // The lookup provider must yield a HashMap, as created in getOrCreateGraph or present in an
      // existing memento graph.
      nodeLookup = (HashMap)
              orderGraph.getDataProvider(MementoKeys.LOOKUP_KEY).
                      get(orderGraph);
      createdEdges = new EdgeList();
      createdNodes = new NodeList();
      layerMap = getOrCreateLayerMap();
      entries = new ArrayList();
    }

    public void addBefore(final Object reference, final Object node) {
      addEntry(node, new LayerOrderConstraint(
              (byte) 1, reference, 1));
    }

    public void addAfter(final Object reference, final Object node) {
      addEntry(node, new LayerOrderConstraint(
              (byte) 0, reference, 0));
    }

    private DataMap getOrCreateLayerMap() {
      if (graph.getDataProvider(LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY) != null) {
        return (DataMap) graph.getDataProvider(
                LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY).get(graph);
      }
      final DataMap map = Maps.createHashedDataMap();
      graph.addDataProvider(LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY,
              DataProviders.createConstantDataProvider(map));
      addedMemento = true;
      return map;
    }

    /**
     * Several constraints may share a key; entries remembers each one so dispose can remove
     * exactly these.
     */
    private void addEntry(final Object key, final LayerOrderConstraint entry) {
      YList list = (YList) layerMap.get(key);
      if (list == null) {
        list = new YList();
        layerMap.set(key, list);
      }
      list.add(entry);
      entries.add(new ConstraintEntry(key, entry));
    }

    private void removeEntry(final ConstraintEntry key) {
      final YList list = (YList) layerMap.get(key.getKey());
      if (list != null) {
        list.remove(key.getEntry());
        if (list.isEmpty()) {
          // An emptied list is cleared so the key has no constraints left.
          layerMap.set(key.getKey(), null);
        }
      }
    }

    private Node getNode(final Object key) {
      // One order-graph node per key, created on first use and recorded for removal.
      Node n = (Node) nodeLookup.get(key);
      if (n == null) {
        n = orderGraph.createNode();
        createdNodes.add(n);
        nodeLookup.put(key, n);
        ((NodeMap) orderGraph.getDataProvider(MementoKeys.NODE_KEY)).set(n, key);
      }
      return n;
    }

    private Graph getOrCreateGraph() {
      if (graph.getDataProvider(SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY) != null) {
        return (Graph) graph.getDataProvider(
                SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY).get(graph);
      }
      final Graph g = new Graph();
      g.addDataProvider(MementoKeys.LOOKUP_KEY, DataProviders.createConstantDataProvider(new HashMap()));
      g.addDataProvider(MementoKeys.NODE_KEY, Maps.createHashedNodeMap());
      graph.addDataProvider(SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY,
              DataProviders.createConstantDataProvider(g));
      addedSequenceMemento = true;
      return g;
    }

    public void addEdge(final Object reference, final Object after) {
      if (reference == null) {
        throw new IllegalArgumentException("reference == null");
      }
      if (after == null) {
        throw new IllegalArgumentException("after == null");
      }
      // orderGraph is null only after dispose().
      if (orderGraph == null) {
        throw new IllegalStateException("Method called after disposal!");
      }
      final Edge e = orderGraph.createEdge(getNode(reference), getNode(after));
      createdEdges.add(e);
    }

    public void dispose() {
      final int guard = HierarchicLayouter.guardFlag;
      if (addedMemento) {
        graph.removeDataProvider(LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY);
      } else {
        for (Iterator it = entries.iterator(); it.hasNext();) {
          ConstraintEntry entry = (ConstraintEntry) it.next();
          removeEntry(entry);
          if (guard != 0) {
            break;
          }
        }
      }
      layerMap = null;
      if (addedSequenceMemento) {
        graph.removeDataProvider(SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY);
      } else {
        // Created edges are removed on their own because they may join nodes that existed before
        // this factory.
        for (EdgeCursor edges = createdEdges.edges(); edges.ok(); edges.next()) {
          orderGraph.removeEdge(edges.edge());
          if (guard != 0) {
            return ;
          }
          if (guard != 0) {
            break;
          }
        }
        final DataProvider nodeKeys = orderGraph.getDataProvider(MementoKeys.NODE_KEY);
        for (NodeCursor nodes = createdNodes.nodes(); nodes.ok(); nodes.next()) {
          nodeLookup.remove(nodeKeys.get(nodes.node()));
          orderGraph.removeNode(nodes.node());
          if (guard != 0) {
            return ;
          }
        }
      }
      orderGraph = null;
    }
  }


  private static class ConstraintEntry {
    private Object key;
    private LayerOrderConstraint entry;

    ConstraintEntry(final Object key, final LayerOrderConstraint entry) {
      this.key = key;
      this.entry = entry;
    }

    public Object getKey() {
      return key;
    }

    public LayerOrderConstraint getEntry() {
      return entry;
    }
  }
}
