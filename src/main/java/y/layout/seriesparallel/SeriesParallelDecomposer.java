package y.layout.seriesparallel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import y.algo.NodeOrders;
import y.base.DataMap;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.layout.grouping.Grouping;
import y.util.Comparators;
import y.util.GraphHider;
import y.util.Maps;

/**
 * Provides algorithms for SP graph decomposition.
 */
class SeriesParallelDecomposer {
  /**
   * Key under which the ARC graph stores the {@link y.base.DataMap} from ARC nodes to their decomposition info.
   */
  static final String decompositionNodesKey = "y.layout.seriesparallel.SeriesParallelGraph.DECOMPOSITION_NODES_DPKEY";

  public static boolean isSeriesParallel( Graph g ) {
    DecompositionGroups dgs = new DecompositionGroups(g, null);
    boolean result = decompose( g, null, dgs );
    // The groups are restored whether or not the test succeeds.
    dgs.resetGroups(g);
    dgs.release();
    return result;
  }

  public static boolean decompose( Graph g, Graph arc, DecompositionGroups dgs ) {
    boolean buildARC = (arc != null);

    if( buildARC ) {
      arc.clear();
      arc.addDataProvider( decompositionNodesKey, Maps.createHashedNodeMap() );  //map from ARC nodes to a DecompositionInfo
    }
    // Keys are ordered node pairs. In the grouped case the map is shared by all groups, so ARC
    // nodes of a pair are reused across groups.
    Map markedEdges = new HashMap();  //maps node pairs to their current ARC node
    if( Grouping.isFlat( g ) ) {
      return decomposeFlat( g, arc, markedEdges, buildARC );
    } else {
      return decomposeGrouped( g, arc, buildARC, markedEdges, dgs );
    }
  }

  /**
   * Decomposes a grouped graph by inspecting the groups one after another, the root last.
   * The content of each group is decomposed as a flat graph.
   */
  private static boolean decomposeGrouped( Graph g, Graph arc, boolean buildARC, Map markedEdges, DecompositionGroups dgs)
  {
    boolean loopExit = SeriesParallelLayouter.loopExit;

    Grouping grouping = new Grouping( g );
    NodeList groups = DecompositionGroups.collectGroups( grouping );
    // The root goes last so every group is decomposed before its parent.
    groups.add(grouping.getRoot());
    dgs.prepare( g, grouping, groups );
    GraphHider gh=new GraphHider(g);
    // Each iteration shows only one group's children and its terminal nodes, which are hidden
    // again at the end.
    gh.hideAll();
    for (NodeCursor nc = groups.nodes(); nc.ok();) {
      Node group = nc.node();
      NodeList children = dgs.getChildren(group, grouping);
      gh.unhideNodes( children,true );
      NodeList dgNodes = dgs.getTerminalNodes(group);
      if( loopExit ) return true;
      if( dgNodes != null ) {
        gh.unhideNodes(dgNodes, true);
        if( dgNodes.size() == 2 ) {
          //hide the edge connecting the two nodes
          gh.hide(dgNodes.firstNode().getEdgeTo( dgNodes.lastNode() ));
        }
      }
      // An empty group is skipped because a flat graph without nodes has no source and would fail.
      if( !g.isEmpty() ) {
        if( !decomposeFlat( g, arc, markedEdges, buildARC ) ){
          // On failure the graph is made visible again and the ARC is cleared, so no partial ARC
          // is left.
          gh.unhideAll();
          grouping.dispose();
          if( buildARC ) arc.clear();
          return false;
        }
      }
      gh.hide( children );
      if( dgNodes != null ) {
        gh.hide(dgNodes);
      }
      nc.next();
      if( loopExit ) break;
    }
    gh.unhideAll();
    grouping.dispose();
    return true;
  }

  /**
   * Succeeds only for an acyclic graph with exactly one source that contracts down to a single
   * source-to-sink edge. The arrays below are indexed by topological order, so each index lies in
   * 0..nodeCount-1.
   */
  private static boolean decomposeFlat( Graph g, Graph arc, Map markedEdges, boolean buildARC ) {
    boolean loopExit = SeriesParallelLayouter.loopExit;

    final int nodeCount = g.nodeCount();
    int[] nodeList = new int[nodeCount];
    if( !NodeOrders.topological( g, nodeList ) ) return false;

    NodeMap orderMap = Maps.createHashedNodeMap();
    NodeOrders.toNodeMap( g, nodeList, orderMap );

    Node root = findSingleSource( g );

    Node[] left = new Node[nodeCount];   //for each node (indexed by topological order) the node it was first reached from
    Node[] right = new Node[nodeCount];  //for each node (indexed by topological order) the successor ending its current chain
    int[] outDegree = new int[nodeCount];  //for each node (indexed by topological order) its remaining degree
    if( root != null && collectChains( root, left, right, outDegree, orderMap ) ) {
      YList buffer = new YList();  //stack to be used as a buffer for convenience
      // Ensures a node is pushed on the buffer at most once.
      HashSet nodes = new HashSet(); //set of all nodes ever pushed on the buffer
      // Candidates are bucketed by the topological distance between their left and right nodes.
      // Right comes after and left before the node, so an index is at least 2 and below nodeCount.
      YList[] decompositionCandidates = new YList[nodeCount];
      int remaining = nodeCount;  //decreased with each contraction

      // collect all candidates for contraction
      for( EdgeCursor ec = g.edges(); ec.ok(); ec.next() ) {
        Edge e = ec.edge();
        Node src = e.source();
        Node tgt = e.target();
        int nodeOrder = orderOf( orderMap, src );
        int inDegree = src.inDegree();
        if( loopExit ) {
          remaining = inDegree;
          break;
        }
        // Only a node on a plain path (one edge in, one out) can be contracted.
        if( inDegree == 1 && src.outDegree() == 1 ) {
          // Contracting is immediately possible if src is the node that first reached tgt.
          // Otherwise src waits in the bucket for its chain length.
          if( src == left[orderOf( orderMap, tgt )] ) {
            if( nodes.add( src ) ) {
              buffer.push( src );
            }
          } else if( right[nodeOrder] == tgt ) {
            // If left has order 3 and right has order 7, the length is 4.
            int length = orderOf( orderMap, right[nodeOrder] ) - orderOf( orderMap, left[nodeOrder] );
            if( decompositionCandidates[length] == null ) {
              decompositionCandidates[length] = new YList();
            }
            decompositionCandidates[length].push( src );
          }
        }
      }

      // Nodes on the buffer come first, then buckets by ascending length.
      int currentLength = 0;
      while( true ) {
        // decompose successively all candidates for decomposition ( workingNode )
        Node workingNode = null;
        if( !buffer.isEmpty() ) {
          workingNode = (Node) buffer.pop();
        } else {
          //get the next candidate with the requested length from the candidate array
          while( workingNode == null && currentLength < nodeCount ) {
            YList candidates = decompositionCandidates[currentLength];
            if( candidates != null && !candidates.isEmpty() ) {
              while( !candidates.isEmpty() ) {
                Node candidate = (Node) candidates.pop();
                //candidates whose length has changed in the meantime are dropped
                if( candidate.getGraph() != null &&
                    orderOf( orderMap, right[orderOf( orderMap, candidate )] ) - orderOf( orderMap, left[orderOf( orderMap, candidate )] ) == currentLength ) {
                  workingNode = candidate;
                  break;
                }
              }
            } else {
              //no candidate of the requested length is left
              currentLength++;
            }
          }
          if( workingNode == null ) {
            // Only two nodes may remain, and the last node in topological order must be reached
            // directly from the root.
            return isFinished( remaining, root, left );
          }
        }

        int workingOrder = orderOf( orderMap, workingNode );
        Node segmentPlusOne = left[workingOrder];
        Node segmentPlusTwo = right[workingOrder];
        int orderSPO = orderOf( orderMap, segmentPlusOne );
        int orderSPT = orderOf( orderMap, segmentPlusTwo );

        //check how contraction can be conducted here
        boolean conflict = (segmentPlusOne == left[orderSPT] ||
            segmentPlusTwo == right[orderSPO]);
        // Series contraction: the working node was the first predecessor of the second segment
        // node, so the first segment node takes its place.
        if( (!conflict) && workingNode == left[orderSPT] ) {
          //the second segment node is now reached from the first one
          left[orderSPT] = segmentPlusOne;

          remaining--;
          if( buildARC ) addReductionNodes( arc, workingNode, segmentPlusOne, segmentPlusTwo, false, markedEdges );
        } else if( !conflict ) {
          // The chain end of the first segment node must be reached from it. Otherwise the chain
          // structure is broken and the graph cannot be series parallel.
          if( segmentPlusOne == left[orderOf( orderMap, right[orderSPO] )] ) {
            //the chain of the first segment node now ends at the second one
            right[orderSPO] = segmentPlusTwo;

            remaining--;
            if( buildARC ) addReductionNodes( arc, workingNode, segmentPlusOne, segmentPlusTwo, false, markedEdges );
          } else {
            //not series parallel
            if( buildARC ) arc.clear();
            return false;
          }
        } else if( workingNode != left[orderSPT] ) {
          //the segment nodes are already linked, so each of them loses an edge
          outDegree[orderSPO]--;
          outDegree[orderSPT]--;

          remaining--;
          if( buildARC ) addReductionNodes( arc, workingNode, segmentPlusOne, segmentPlusTwo, true, markedEdges );
        } else {
          //not series parallel
          if( buildARC ) arc.clear();
          return false;
        }

        //the working node no longer ends the chain of the first segment node
        if( right[orderSPO] == workingNode ) {
          right[orderSPO] = segmentPlusTwo;
        }

        //segment nodes with two remaining edges become candidates for contraction
        if( outDegree[orderSPO] == 2 && left[orderSPO] != null && right[orderSPO] != null ) {
          if( segmentPlusOne == left[orderOf( orderMap, right[orderSPO] )] ) {
            if( nodes.add( segmentPlusOne ) ) {
              buffer.push( segmentPlusOne );  //push on stack
            }
          } else {
            int delta = orderOf( orderMap, right[orderSPO] ) - orderOf( orderMap, left[orderSPO] );
            if( decompositionCandidates[delta] == null ) {
              decompositionCandidates[delta] = new YList();
            }
            decompositionCandidates[delta].push( segmentPlusOne );//mark as candidate
          }
        }
        if( outDegree[orderSPT] == 2 && left[orderSPT] != null && right[orderSPT] != null ) {
          if( segmentPlusTwo == left[orderOf( orderMap, right[orderSPT] )] ) {
            if( nodes.add( segmentPlusTwo ) ) {
              buffer.push( segmentPlusTwo );//push on stack
            }
          } else {
            int delta = orderOf( orderMap, right[orderSPT] ) - orderOf( orderMap, left[orderSPT] );
            if( decompositionCandidates[delta] == null ) {
              decompositionCandidates[delta] = new YList();
            }
            decompositionCandidates[delta].push( segmentPlusTwo );  //mark as candidate
          }
        }
      }
    } else {  //If the graph is not an SPT
      if( buildARC ) arc.clear();  //clear the arc and indicate that the graph is no SPT
      return false;
    }
  }

  /**
   * Breadth-first walk from the root (add appends, pop takes the head). It sets left to the first
   * node reaching each successor and right to the successor ending the node's current chain. Fails
   * when a further successor fits neither case.
   */
  private static boolean collectChains( Node root, Node[] left, Node[] right, int[] outDegree, NodeMap orderMap )
  {
    boolean loopExit = SeriesParallelLayouter.loopExit;
    YList stack = new YList();
    stack.add( root );
    while( !stack.isEmpty() ) {
      Node node = (Node) stack.pop();
      int order = orderOf( orderMap, node );
      // set the degree
      outDegree[order] = node.degree();
      // sort edges by the topological order of their targets
      node.sortOutEdges(new Comparator() {
        public int compare(Object o1, Object o2) {
          Node tgt1 = ((Edge) o1).target();
          Node tgt2 = ((Edge) o2).target();
          return Comparators.compare(orderMap.getInt(tgt1), orderMap.getInt( tgt2 ));
        }
      });
      for( NodeCursor nc = node.successors(); nc.ok(); nc.next() ) {
        Node nxtNode = nc.node();
        int nxtOrder = orderOf( orderMap, nxtNode );
        if( loopExit ) return nxtOrder % 2 != 0;

        outDegree[nxtOrder] = nxtNode.degree();
        if( left[nxtOrder] == null ) {
          // first visit of the successor
          left[nxtOrder] = node;
          stack.add( nxtNode );
          if( right[order] == null ) {
            // first child
            right[order] = nxtNode;
          }
        } else if( right[order] == null ) {
          right[order] = nxtNode;
        } else if( node == left[orderOf( orderMap, right[order] )] ) {
          // next subtree
          right[order] = nxtNode;
        } else {
          return false;
        }
      }
    }
    return true;
  }

  private static int orderOf( NodeMap orderMap, Node node ) {
    return orderMap.getInt( node );
  }

  /**
   * Returns null when there is no node or more than one node without incoming edges.
   */
  public static Node findSingleSource( Graph g ) {
    boolean loopExit = SeriesParallelLayouter.loopExit;
    // search for single source
    Node root = null;
    for( NodeCursor nc = g.nodes(); nc.ok(); nc.next() ) {
      Node node = nc.node();
      if( loopExit ) return node;

      if( node.inDegree() == 0 ) {
        if( root != null ) {
          // multiple sources
          root = null;
          break;
        }
        root = node;
        if( loopExit ) {
          root = null;
          break;
        }
      }
    }
    return root;
  }

  /**
   * Example: for the path a->b->c, contracting b leaves 2 nodes, and left of c becomes a.
   */
  private static boolean isFinished( int size, Node root, Node[] left ) {
    return size == 2 && left[left.length - 1].equals( root );
  }

  /**
   * Records one reduction of decompositionNode between the segment nodes. The pair gets a new type
   * 1 node whose children are the ARC nodes of the two sub-pairs, which are reused from
   * markedEdges when present.
   */
  private static void addReductionNodes( Graph arc, Node decompositionNode, Node segmentPlusOne, Node segmentPlusTwo, boolean criticalNode, Map markedEdges ) {
    boolean loopExit = SeriesParallelLayouter.loopExit;
    DecompositionInfoMap:
    ;
    DataMap decompositionNodes = (DataMap) arc.getDataProvider( decompositionNodesKey ); //map from ARC nodes to a DecompositionInfo
    NodePair currentDecVolume = new NodePair( segmentPlusOne, segmentPlusTwo );
    Node outerNode = null;
    // A marker node is created only for a pair joined by a real edge.
    if( !markedEdges.containsKey( currentDecVolume ) ) {
      //the pair has no ARC node yet
      if( segmentPlusOne.getEdgeTo( segmentPlusTwo ) != null ) {
        outerNode = arc.createNode();
        //introduce marker node
        decompositionNodes.set( outerNode, new DecompositionInfo( (byte) 0, segmentPlusOne, segmentPlusTwo ) );
        if( loopExit ) outerNode = null;
      }

    } else {
      //outer node is already introduced in the ARC
      outerNode = (Node) markedEdges.get( currentDecVolume );
    }

    Node arcNodeI = arc.createNode();
    //introduce parallel node
    decompositionNodes.set( arcNodeI, new DecompositionInfo( (byte) 1, segmentPlusOne, segmentPlusTwo ) );
    // Later reductions of the same pair are attached above this node.
    markedEdges.put( currentDecVolume, arcNodeI );  //later edges of the same pair are now directed to the parallel node

    Node arcNodeII = null;
    NodePair otherDecVolume = new NodePair( segmentPlusOne, decompositionNode );
    if( !markedEdges.containsKey( otherDecVolume ) ) {
      arcNodeII = arc.createNode();
      decompositionNodes.set( arcNodeII, new DecompositionInfo( (byte) 0, segmentPlusOne, decompositionNode ) );
      if( loopExit ) arcNodeII = (Node) markedEdges.get( otherDecVolume );
    } else {
      arcNodeII = (Node) markedEdges.get( otherDecVolume );
    }

    Node arcNodeIII = null;
    otherDecVolume = new NodePair( decompositionNode, segmentPlusTwo );
    if( !markedEdges.containsKey( otherDecVolume ) ) {
      arcNodeIII = arc.createNode();
      decompositionNodes.set( arcNodeIII, new DecompositionInfo( (byte) 0, decompositionNode, segmentPlusTwo ) );
      if( loopExit ) arcNodeIII = (Node) markedEdges.get( otherDecVolume );
    } else {
      arcNodeIII = (Node) markedEdges.get( otherDecVolume );
    }

    // set edges
    arc.createEdge( arcNodeI, arcNodeII );
    arc.createEdge( arcNodeI, arcNodeIII );

    if( criticalNode ) {
      if( !markedEdges.containsKey( currentDecVolume ) || (((DecompositionInfo) decompositionNodes.get( outerNode )).getType() != 2) ) {
        //add a critical parallel node above the parallel node and the outer node
        Node arcNode = arc.createNode();
        decompositionNodes.set( arcNode, new DecompositionInfo( (byte) 2, segmentPlusOne, segmentPlusTwo ) );
        markedEdges.put( currentDecVolume, arcNode );
        arc.createEdge( arcNode, arcNodeI );
        arc.createEdge( arcNode, outerNode );
        if( !loopExit ) return;


      }
      arcNodeI = (Node) markedEdges.get( currentDecVolume );
      markedEdges.put( currentDecVolume, outerNode );
      arc.createEdge( outerNode, arcNodeI );

    }
  }

  /**
   * Ordered pair: (a, b) and (b, a) are different keys.
   */
  private static class NodePair {
    private final Node first;
    private final Node second;

    public NodePair( Node first, Node second ) {
      this.first = first;
      this.second = second;
    }

    public boolean equals( Object o ) {
      if( this == o ) return true;
      if( o == null || getClass() != o.getClass() ) return false;

      NodePair nodePair = (NodePair) o;

      if( first != null ? !first.equals( nodePair.first ) : nodePair.first != null ) return false;
      if( second != null ? !second.equals( nodePair.second ) : nodePair.second != null ) return false;

      return true;
    }

    public int hashCode() {
      return 31 * (first != null ? first.hashCode() : 0) + (second != null ? second.hashCode() : 0);
    }
  }
}
