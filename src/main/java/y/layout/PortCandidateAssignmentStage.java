package y.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.layout.grouping.GroupingKeys;
import y.layout.router.ChannelEdgeRouter;
import y.util.Comparators;
import y.util.DataProviderAdapter;
import y.util.GraphHider;
import y.util.Maps;

/**
 * A <code>LayoutStage</code> that assigns the edges of the core layout to the
 * <code>PortCandidate</code>s given for their source and target sides.
 * Candidates are taken from the edge candidate lists and from the
 * <code>PortCandidateSet</code>s of the nodes and are filtered by the
 * <code>PortConstraint</code>s of the edges. Among the matching candidates the
 * cheapest one whose number of connections is not yet exhausted is chosen.
 * If no matching candidate is found, the cheapest remaining candidate is used,
 * or else a candidate derived from the port constraint.
 * <p>
 * Optionally, the edge paths are corrected after the assignment, see
 * {@link #setPathCorrectionEnabled(boolean)}.
 * </p>
 */
public class PortCandidateAssignmentStage extends AbstractLayoutStage
{

  private static final double SQRT_TWO = Math.sqrt(2.0d);
  /**
   * Tolerance for detecting which border a point lies on, and the smallest overlap distance that
   * still enlarges a helper group.
   */
  private static final double EPSILON = 0.001d;
  private Layouter router;
  private Object affectedEdgesKey;
  /**
   * Upper bound for the helper group enlargement in createPortNode.
   */
  private static final double DEFAULT_SEARCH_RADIUS = 50.0d;
  private boolean pathCorrectionEnabled;

  /**
   * Creates a new instance of <code>PortCandidateAssignmentStage</code>.
   */
  public PortCandidateAssignmentStage()
  {
    this(null);
  }

  /**
   * Creates a new instance of <code>PortCandidateAssignmentStage</code>
   * with the given core layout algorithm.
   * @param coreLayouter the core layout algorithm.
   */
  public PortCandidateAssignmentStage(final Layouter coreLayouter)
  {
    super(coreLayouter);
    router = new ChannelEdgeRouter();
    affectedEdgesKey = ChannelEdgeRouter.AFFECTED_EDGES;
    pathCorrectionEnabled = false;
  }

  /**
   * Queries whether or not the given <code>graph</code> can be laid out
   * by this <code>PortCandidateAssignmentStage</code>.
   * This delegates to the core layout algorithm.
   */
  public boolean canLayout(final LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  /**
   * Calculates the layout.
   * Assigns the edges to the <code>PortCandidate</code>s associated with
   * their end nodes. If path correction is enabled, the edge paths are
   * rerouted near the nodes and colinear bends are removed afterwards;
   * otherwise the chosen candidates are applied to the edge end points.
   */
  public void doLayout(final LayoutGraph graph)
  {
    doLayoutCore(graph);
    // Without any candidate or constraint data, the stage runs only the core layout and leaves
    // everything else as is.
    if(graph.getDataProvider(PortCandidateSet.NODE_DP_KEY) != null ||
                        graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY) != null ||
                        graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY) != null ||
                        graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY) != null ||
                        graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY) != null
                    ) {
      RoutingContext routingContext = new RoutingContext(graph);
      for(NodeCursor nodes = graph.nodes();nodes.ok(); nodes.next()) {
        final Node node = nodes.node();
        final CandidateChooser chooser = createEntries(
                graph.getDataProvider(PortCandidateSet.NODE_DP_KEY), node);
        // Edges are visited by side and clockwise along each side, so limited candidates are
        // handed out in the same order around the node on every run.
        EdgeCursor edges = getEdgesSortedByAngle(node, graph).edges();
        for(;edges.ok(); edges.next()) {
          Edge edge = edges.edge();
          final boolean isSrc = node == edge.source();
          final PortCandidate curr = chooseCandidate(
                  edge, graph, chooser, isSrc, routingContext);
          if (curr != null)
          {
            if (isSrc) {
              routingContext.setSourceCandidate(edge, curr);
            } else {
              routingContext.setTargetCandidate(edge, curr);
            }
          }
          // For a self-loop isSrc is true, so the target end is chosen here from the same node
          // chooser, using up a second connection.
          if(edge.isSelfLoop()) {
            final PortCandidate curr2 = chooseCandidate(
                    edge, graph, chooser, false, routingContext);
            if(curr2 != null) {
              routingContext.setTargetCandidate(edge, curr2);
            }
          }
        }
      }
      // The order matters. Helpers must exist before routing, and routed helper paths are merged
      // only after routing. restoreProviders comes last because getDirectionOfCandidate reads the
      // context's candidate lists.
      if(isPathCorrectionEnabled() ) {
        clipEdgesToBorders(graph, routingContext);
        routeHiddenEdges(graph, routingContext);
        applyHelperEdges(graph, routingContext);
        new RemoveColinearBendsStage().doLayout(graph);
      } else {
        // Without path correction, only the end points move onto the chosen candidates; the bends
        // stay as the core left them.
        for(EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
          Edge edge = edges.edge();
          PortCandidate candidate = routingContext.getSourceCandidate(edge);
          if(candidate != null) {
            applyCandidate(edge, edge.source(), candidate, graph, true);
          }
          PortCandidate candidate2 = routingContext.getTargetCandidate(edge);
          if(candidate2 != null) {
            applyCandidate(edge, edge.target(), candidate2, graph, false);
          }
        }
      }
      routingContext.restoreProviders();
    }

  }

  /**
   * Creates the candidate chooser for the <code>PortCandidateSet</code> of the given node.
   */
  private static CandidateChooser createEntries(final DataProvider provider, final Node node)
  {
    if(provider != null) {
      PortCandidateSet candidateSet = (PortCandidateSet) provider.get(node);
      if(candidateSet != null) {
        return new CandidateChooser(candidateSet.getEntries());
      }
    }
    return new CandidateChooser();
  }

  /**
   * Clips intersecting edges to their respective port candidate boxes.
   * @param graph the graph to be layouted
   * @param routing provides analysis results
   */
  private static void clipEdgesToBorders(final LayoutGraph graph,
                                         final RoutingContext routing)
  {
    // Copies of the node and edge sets are iterated because helper nodes and edges are created
    // inside the loop and must not be visited themselves.
    NodeCursor nodes = new NodeList(graph.nodes()).nodes();
    while(nodes.ok()) {
      Node node = nodes.node();
      final Node targetCandidate = routing.createPortNode(node, graph);
      if(targetCandidate != null) {
        NodeLayout candidateLayout = graph.getLayout(targetCandidate);
        EdgeCursor edges = new EdgeList(node.edges()).edges();
        for(;edges.ok();edges.next()) {
          Edge edge = edges.edge();
          final EdgeLayout layout = graph.getLayout(edge);
          // A self-loop gets no helper edge: its ends move onto its candidates and, if it has one,
          // it is marked done, so the router routes it between them.
          if (edge.isSelfLoop()) {
            if (routing.hasSourceCandidate(edge) || routing.hasTargetCandidate(edge)) {
              applyCandidate(edge, node, routing.getSourceCandidate(edge), graph, true);
              applyCandidate(edge, node, routing.getTargetCandidate(edge), graph, false);
              routing.markEdgeDone(edge);
            }
            continue;
          }
          // Edges between overlapping nodes get no helper edge. Being marked done, they also stay
          // visible to the router.
          if (YRectangle.intersects(graph.getRectangle(edge.source()),
                                    graph.getRectangle(edge.target())))
          {
            routing.markEdgeDone(edge);
          }
          if(node.equals(edge.source())
                  && routing.hasSourceCandidate(edge)) {
            if(!routing.isEdgeDone(edge)) {
              // The source end uses the first point of the path clipped at the helper group; the
              // target end below uses the last. An empty clipped path marks the edge done and
              // drops any helper edge made for it earlier.
              YPointPath path = LayoutTool.getEdgeClippedOnBB(layout, candidateLayout, graph.getNodeLayout(edge.target()));
              final YPoint point = path.length()>0? path.getFirst(): null;
              if(point == null) {
                routing.markEdgeDone(edge);
                routing.removeHelperEdge(edge, graph);
              } else {
                // A 1 x 1 helper node centered on the clip point. The helper edge runs between it
                // and the original node, so it covers only the stretch inside the helper group.
                final Node node1 = routing.createHelperNode(graph, point);
                routing.createHelperEdge(edge, node, candidateLayout, node1, graph);
              }
            }
          }
          if(edge.target().equals(node) && routing.hasTargetCandidate(edge)) {
            if(!routing.isEdgeDone(edge)) {
              final YPointPath edgeClippedOnBB = LayoutTool.getEdgeClippedOnBB(
                      layout, graph.getNodeLayout(edge.source()), candidateLayout);

              YPoint point = edgeClippedOnBB.length()>0? edgeClippedOnBB.getLast():null;
              if(point == null) {
                routing.markEdgeDone(edge);
                routing.removeHelperEdge(edge, graph);
              } else {
                final Node node1 = routing.createHelperNode(graph, point);
                routing.createHelperEdge(edge, node, candidateLayout, node1, graph);
              }
            }
          }
          
        }
      }
      nodes.next();
    }
  }

  /**
   * Routes the edges hidden from the core routing.
   * @param graph the graph to be layouted
   * @param routing provides analysis results
   */
  private void routeHiddenEdges(final LayoutGraph graph,
                                final RoutingContext routing)
  {
    // Without a router nothing is rerouted, but applyHelperEdges still merges the unrouted helper
    // edges.
    final Layouter router = getRouter();
    if(router == null) return;

    // hide edges
    final GraphHider hider = new GraphHider(graph);
    // Only edges marked done, which includes all helper edges, stay visible. The same map is
    // handed to the router as its affected edges.
    for(EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
      Edge edge = edges.edge();
      if(!routing.isEdgeDone(edge)) {
        hider.hide(edge);
      }
    }
    DataProvider oldAffectedProvider = null;
    final Object key = getAffectedEdgesKey();
    if(key != null) {
      oldAffectedProvider = graph.getDataProvider(key);
      graph.addDataProvider(key, routing.getDoneEdges());
    }
    router.doLayout(graph);
    // The caller's provider under the key is put back, or the key is removed, so the router's
    // input does not outlast this call. The hidden edges are restored afterwards.
    if(oldAffectedProvider != null) {
      graph.addDataProvider(key, oldAffectedProvider);
    } else {
      graph.removeDataProvider(key);
    }
    hider.unhideEdges();
  }

  /**
   * Merges the paths of the helper edges into their original edges and
   * removes the helper edges and helper nodes afterwards.
   * @param graph the graph to be layouted
   * @param routing provides analysis results
   */
  private static void applyHelperEdges(final LayoutGraph graph,
                                       final RoutingContext routing)
  {
    for(EdgeCursor edges = routing.getHelperEdges().edges(); edges.ok(); edges.next()) {
      final Edge backEdge = edges.edge();
      final EdgeOrigin association = routing.getEdgeOrigin(backEdge);
      final boolean fromSource = association.isFromSource();
      final Edge originalEdge = association.getOriginalEdge();
      YList originalEdgeBends = graph.getPointList(originalEdge);
      YList backEdgeBends = graph.getPointList(backEdge);
      // Must run while the context's candidate lists are installed; it reads the border candidate
      // at the helper edge's far end.
      final int direction = routing.getDirectionOfCandidate(graph, backEdge,
              fromSource);
      final YPoint candidatePoint = graph.getTargetPointAbs(backEdge);
      final YPoint endPoint = graph.getSourcePointAbs(backEdge);

      // On the source side, original bends inside the helper group are dropped, the routed helper
      // bends are put in front, and the helper edge's source point becomes the edge's source
      // point. Reversing and then inserting each bend at index 0 keeps the helper order: [a, b]
      // becomes [b, a], then b and a go in front, giving a, b.
      if (fromSource) {
        originalEdgeBends.removeAll(collectPointsInRectangle(graph,
                originalEdge, originalEdge.source(), routing));
        mergePoints(candidatePoint, originalEdgeBends, backEdgeBends,
                graph.getSourcePointAbs(originalEdge), direction, true);
        backEdgeBends.reverse();
        for(Iterator nIter = backEdgeBends.iterator(); nIter.hasNext();) {
          YPoint pt = (YPoint) nIter.next();
          originalEdgeBends.add(0, pt);
        }
        graph.setPoints(originalEdge, originalEdgeBends);
        graph.setSourcePointAbs(originalEdge, endPoint);
      } else {
        originalEdgeBends.removeAll(collectPointsInRectangle(graph,
                originalEdge, originalEdge.target(), routing));
        mergePoints(endPoint, originalEdgeBends, backEdgeBends,
                graph.getTargetPointAbs(originalEdge),
                direction, false);
        originalEdgeBends.addAll(backEdgeBends);
        graph.setPoints(originalEdge, originalEdgeBends);
        graph.setTargetPointAbs(originalEdge, candidatePoint);
      }
      graph.removeEdge(backEdge);
    }
    // Helper nodes are removed only after all helper edges are merged, because the merge reads
    // coordinates through the helper edges.
    for(NodeCursor nodes = routing.getHelperNodes().nodes(); nodes.ok(); nodes.next()) {
      graph.removeNode(nodes.node());
    }
  }

  /**
   * Returns the relative end point of the specified edge.
   * @param e the specified edge
   * @param graph the specified graph
   * @param fromSource if true, the desired end point is on the source side
   *                   of the specified edge, otherwise on the target side.
   */
  private static YPoint getEndPointRel(final Edge e, final LayoutGraph graph,
                                       final boolean fromSource)
  {
    return fromSource ? graph.getSourcePointRel(e) : graph.getTargetPointRel(e);
  }

  /**
   * Merges the helper bends with the original bends.
   * @param candidatePoint the end point of the edge on the side of the node.
   * @param originalBends the bend collection to which to append the points.
   * @param helperBends the bend collection to be appended to the original bend collection
   * @param endPoint the other end of the edge (usually where the candidatePoint
   * would normally be placed).
   * @param direction the direction in which the edge is incoming into the node.
   * (side of the node on which the original edge is touching)
   * @param atSourceSide true if and only if this is processing the source side of an edge.
   */
  private static void mergePoints(final YPoint candidatePoint,
                                  final YList originalBends,
                                  final YList helperBends, final YPoint endPoint,
                                  final int direction, final boolean atSourceSide)
  {
    // An unrouted helper edge adds only the candidate point: at the front on the source side, at
    // the end on the target side.
    if (helperBends.isEmpty()) {
        if (atSourceSide) {
            originalBends.add(0, candidatePoint);
            return;
        }
        originalBends.add(candidatePoint);
        return;
    }

    // On the source side both lists are reversed so the code below can treat the list end as the
    // end near the node. They are reversed back at the end.
    if (atSourceSide) {
      originalBends.reverse();
      helperBends.reverse();
    }
    removeRedundantBends(candidatePoint, helperBends, direction);
    YPoint firstPoint = (YPoint) helperBends.first();
    YPoint lastPoint = originalBends.isEmpty() ? candidatePoint : (YPoint) originalBends.last();
    if (isPastInDirection(firstPoint, candidatePoint, direction)) {
        if (!isCollinearOnSide(candidatePoint, firstPoint, lastPoint, direction)) {
            List removeCoordinate = new ArrayList();
            List addCoordinate = new ArrayList();
            if (originalBends.isEmpty()) {
                helperBends.remove(firstPoint);
                addCoordinate.add(projectOntoLine(firstPoint, lastPoint, endPoint, direction));
            } else { 
                YPoint currentPt = null;
                for (Iterator nIter = originalBends.iterator(); nIter.hasNext(); ) {
                    final YPoint nextPt = (YPoint) nIter.next();
                    if (currentPt == null) {
                        currentPt = (isBeforeInDirection(nextPt, firstPoint, direction)) ? nextPt : endPoint;
                        continue;
                    }
                    if (isBeforeInDirection(nextPt, firstPoint, direction)) {
                        removeCoordinate.add(currentPt);
                        continue;
                    }
                    if (isAfterInDirection(nextPt, firstPoint, direction)) {
                        helperBends.remove(firstPoint);
                        addCoordinate.add(projectOntoLine(
                                firstPoint, currentPt, nextPt, direction));
                    }
                }
            }
            // Additions and removals are collected during the loop and applied afterwards, so
            // originalBends is not changed while it is being iterated.
            for (Iterator nIter = addCoordinate.iterator(); nIter.hasNext(); ) {
                originalBends.add(nIter.next());
            }
            for (Iterator nIter = removeCoordinate.iterator(); nIter.hasNext(); ) {
                originalBends.remove(nIter.next());
            }
        }
    } else {
        originalBends.add(candidatePoint);
    }
    if (atSourceSide) {
      originalBends.reverse();
      helperBends.reverse();
    }
  }

  /**
   * Returns true, if <code>target</code> lies beyond <code>candidate</code> in the direction.
   */
  private static boolean isPastInDirection(final YPoint candidate,
                                           final YPoint target,
                                           final int direction)
  {
    // Directions follow screen coordinates with y growing downward, so NORTH means smaller y. E.g.
    // for NORTH, target (0, 5) is past candidate (0, 10). Any other direction value yields false.
    return (direction == PortConstraint.NORTH && (target.getY() < candidate.getY()))
        || (direction == PortConstraint.SOUTH && (target.getY() > candidate.getY()))
        || (direction == PortConstraint.EAST && (target.getX() > candidate.getX()))
        || (direction == PortConstraint.WEST && (target.getX() < candidate.getX()));
  }

  /**
   * Returns true, if the given candidate is on the same side of the node corresponding
   * to the direction as the <code>p1</code> and <code>p2</code>.
   */
  private static boolean isCollinearOnSide(final YPoint candidate,
                                           final YPoint p1,
                                           final YPoint p2,
                                           final int direction)
  {
    // Exact double comparison, so points that differ only by rounding count as not collinear.
    return (((direction == PortConstraint.NORTH) || (direction == PortConstraint.SOUTH))
      && ((p1.getX() == p2.getX()) && (p2.getX() == candidate.getX())))
      || (((direction == PortConstraint.EAST) || (direction == PortConstraint.WEST))
      && ((p1.getY() == p2.getY()) && (p2.getY() == candidate.getY())));
  }

  /**
   * Returns true, iff <code>p1</code> is "further into the given direction" than <code>p2</code>.
   */
  private static boolean isBeforeInDirection(final YPoint p1,
                                             final YPoint p2,
                                             final int direction)
  {
    return (direction == PortConstraint.NORTH && (p1.getY() < p2.getY()))
              || (direction == PortConstraint.SOUTH && (p1.getY() > p2.getY()))
              || (direction == PortConstraint.EAST && p1.getX() < p2.getX())
              || (direction == PortConstraint.WEST && p1.getX() > p2.getX());
  }

  /**
   * Returns true, iff <code>p1</code> lies opposite to the given direction from <code>p2</code>.
   */
  private static boolean isAfterInDirection(final YPoint p1,
                                            final YPoint p2,
                                            final int direction)
  {
    return (direction == PortConstraint.NORTH && p1.getY() > p2.getY())
              || (direction == PortConstraint.SOUTH && p1.getY() < p2.getY())
              || (direction == PortConstraint.EAST && p1.getX() > p2.getX())
              || (direction == PortConstraint.WEST && p1.getX() < p2.getX());
  }

  /**
   * Projects the given point <code>p1</code> onto the line formed by
   * <code>p2</code> and <code>p3</code>. Returns the projection point.
   */
  private static YPoint projectOntoLine(final YPoint p1,
                                        final YPoint p2,
                                        final YPoint p3,
                                        final int direction)
  {
    // For NORTH and SOUTH, p1's y is kept and x is taken from the line through p2 and p3. E.g. p2
    // = (0, 0), p3 = (10, 20), p1.y = 10 gives slope 2 and the point (5, 10). For EAST and WEST,
    // p1's x is kept; with p1.x = 5 the same line gives (5, 10). A vertical line for NORTH/SOUTH,
    // or a horizontal one for EAST/WEST, takes the shared coordinate of p3 directly.
    if (direction == PortConstraint.NORTH || direction == PortConstraint.SOUTH) {
      if (p3.getX() == p2.getX()) {
        return new YPoint(p3.getX(), p1.getY());
      }
      double a = (p3.getY() - p2.getY()) / (p3.getX() - p2.getX());
      double x = ((p1.y - p2.y + a * p2.x) / a);
      return new YPoint(x, p1.getY());
    }

    if (p3.getY() == p2.getY()) {
      return new YPoint(p1.getX(), p3.getY());
    }
    double a = (p3.getY() - p2.getY()) / (p3.getX() - p2.getX());
    double y = (p2.y + a * p1.x - a * p2.x);
    return new YPoint(p1.getX(), y);
  }

  /**
   * Removes all bends "in direction" of the projectionPoint.
   */
  private static void removeRedundantBends(final YPoint projectionPoint,
                                           final YList points,
                                           final int direction)
  {
    boolean foundRedundantPoints = false;
    YPoint projectionProminentPoint = null;
    YList unredundantPoints = new YList();
    // Walks from the end of the list. The first point lying beyond projectionPoint against the
    // direction is kept, every point before it is removed, and an aligned point is inserted in
    // front. E.g. for NORTH with projectionPoint (10, 0) and points [(5, -20), (5, 5), (30, 5)],
    // (30, 5) is found first and the other two are removed, giving [(10, 5), (30, 5)]. If no such
    // point exists, the list is unchanged.
    for(ListCell cell = points.lastCell(); cell != null; cell = cell.pred()) {
      YPoint info = (YPoint) cell.getInfo();
      if(foundRedundantPoints) {
        unredundantPoints.add(info);
        continue;
      }
      if ((direction == PortConstraint.NORTH && (info.getY() > projectionPoint.getY()))
          || (direction == PortConstraint.SOUTH && (info.getY() < projectionPoint.getY())))
      {
        projectionProminentPoint = new YPoint(projectionPoint.x, info.y);
        foundRedundantPoints = true;
        continue;
      }
      if ((direction == PortConstraint.EAST && (info.getX() < projectionPoint.getX()))
          || (direction == PortConstraint.WEST && (info.getX() > projectionPoint.getX())))
      {
        projectionProminentPoint = new YPoint(info.x, projectionPoint.y);
        foundRedundantPoints = true;
      }
    }

    if (foundRedundantPoints) {
        for (Iterator nIter = unredundantPoints.iterator(); nIter.hasNext(); ) {
            points.remove(nIter.next());
        } 
        points.add(0, projectionProminentPoint);
    }
  }

  /**
   * Returns all bends of the given edge that are contained in the rectangle of
   * the helper node created for the given node.
   * @param graph the graph whose edge bends are to be checked for containment.
   * @param edge the edge to be checked.
   * @param nodeToCheck the node at which the edge is connected with a fake candidate port
   * @param context provides the mapping of the node to check to its helper node.
   *
   * @return a list that contains all bends of <code>edge</code>
   * lying within the rectangle <code>targetRect</code>.
   */
  private static List collectPointsInRectangle(final LayoutGraph graph,
      final Edge edge, final Node nodeToCheck, final RoutingContext context)
  {
    List redundantPoints = new ArrayList();
    // Uses the helper group node of nodeToCheck, so this applies only to nodes for which
    // createPortNode made one.
    YRectangle targetRect = graph.getRectangle(context.getTargetCandidateNode(nodeToCheck));
    YList points = graph.getPointList(edge);

    for(Iterator nIter = points.iterator(); nIter.hasNext(); ) {
      YPoint p = (YPoint) nIter.next();
      if(targetRect.contains(p)) {
          redundantPoints.add(p);
      }
    }
    return redundantPoints;
  }

  /**
   * Returns a distance derived from the bounds of the two specified nodes.
   */
  private static double getNodeOverlapDistance(final LayoutGraph graph,
                                               final Node source,
                                               final Node target)
  {
    // Half of the distance between the boxes divided by √2, e.g. 40 gives 40 * 0.5 / 1.414 ≈ 14.14.
    return 0.5 * BoxDistances.distance(
         graph.getRectangle(source), graph.getRectangle(target)) / SQRT_TWO;
  }

  /**
   * Constructs a candidate from the specified port constraint.
   * @param constraint the constraint to be converted.
   * @param graph where to look for edges.
   */
  private static PortCandidate createCandidateFromConstraint(
          PortConstraint constraint, LayoutGraph graph, Edge edge, boolean atSource)
  {
      // A strong constraint becomes a fixed candidate at the edge's current relative end point, on
      // the constraint's side. No constraint gives null, which leaves the edge end as it is.
      if(constraint == null) return null;
      PortCandidate result;
      final YPoint endPoint = getEndPointRel(edge, graph, atSource);
      if (constraint.isStrong()) {
        result = PortCandidate.createCandidate(endPoint.getX(),
                                               endPoint.getY(),
                                               constraint.getSide());
      } else {
        result = PortCandidate.createCandidate(constraint);
      }
      return result;
  }

  /**
   * Sorts a copy of the adjacent edges of the specified node.
   */
  private EdgeList getEdgesSortedByAngle(final Node node, final LayoutGraph graph) {
    final EdgeMap map = Maps.createHashedEdgeMap();
    for(EdgeCursor edges = node.edges(); edges.ok(); edges.next()) {
      Edge edge = edges.edge();
      YPoint point = findBoundaryPoint(edge, graph, (edge.source() == node));
      if (point == null) {
        // the path never crosses the border, so the edge end at the node stands in for it
        point = edge.source() == node ? graph.getSourcePointAbs(edge) : graph.getTargetPointAbs(edge);
      }
      map.set(edge, point);
    }

    EdgeList edges =  new EdgeList(node.edges());
    edges.sort(new EdgeSideComparator(graph.getRectangle(node), map));
    return edges;
  }

  /**
   * Finds the point of the polyline of the specified edge at which it is
   * intersected by the border of its source or target node.
   * @param edge the specified edge
   * @param graph the specified graph
   * @param beginning if true, the source node is checked, otherwise the target node
   * @return the point of the edge at which the node border is intersected
   * or <code>null</code> if there no such point.
   */
  private static YPoint findBoundaryPoint(final Edge edge, final LayoutGraph graph,
                                          final boolean beginning)
  {
    final YPointPath path;
    YRectangle r = null;
    if (beginning) {
      path = graph.getPath(edge);
      r = graph.getRectangle(edge.source());
    } else {
      path = graph.getPath(edge).createReverse();
      r = graph.getRectangle(edge.target());
    }
    // The borders are tested in the order top, right, bottom, left. The first segment along the
    // path that meets the rectangle decides; for the target end the path is walked from its
    // target.
    YPoint tl = new YPoint(r.getX(), r.getY());
    YPoint tr = new YPoint(r.getX() + r.getWidth(), r.getY());
    YPoint bl = new YPoint(r.getX() + r.getWidth(), r.getY() + r.getHeight());
    YPoint br = new YPoint(r.getX(), r.getY() + r.getHeight());
    for(YLineSegmentCursor segments = path.lineSegments(); segments.ok(); segments.next()) {
      LineSegment ls = segments.lineSegment();
      if (ls.intersects(r) ) {
        YPoint intersectionPoint;

        intersectionPoint = intersectSegments(ls, new LineSegment(tl, tr));
        if (intersectionPoint != null) {
          return intersectionPoint;
        }
        intersectionPoint = intersectSegments(ls, new LineSegment(tr, bl));
        if (intersectionPoint != null) {
          return intersectionPoint;
        }
        
        intersectionPoint = intersectSegments(ls, new LineSegment(bl, br));
        if (intersectionPoint != null) {
          return intersectionPoint;
        }

        intersectionPoint = intersectSegments(ls, new LineSegment(br, tl));
        if (intersectionPoint != null) {
          return intersectionPoint;
        }
      }
    }
    return null;
  }
  
  /**
   * An end point of ls1 lying on ls2 is returned as it is, so an edge end placed exactly on the
   * border is reported without recomputing it.
   */
  private static YPoint intersectSegments(final LineSegment ls1, final LineSegment ls2) {
        final YPoint firstEndPoint = ls1.getFirstEndPoint();
        if (ls2.intersects(firstEndPoint)) {
          return firstEndPoint;
        }
        final YPoint lastEndPoint = ls1.getSecondEndPoint();
        if (ls2.intersects(lastEndPoint)) {
          return lastEndPoint;
        }
        return LineSegment.getIntersection(ls1, ls2);
    }

  /**
   * Chooses a candidate for the specified edge.
   */
  private static PortCandidate chooseCandidate(final Edge edge,
                                               final LayoutGraph graph,
                                               final CandidateChooser entries,
                                               final boolean fromSrc, final RoutingContext context)
  {
    return entries.chooseCandidate(edge, fromSrc, graph, context);
  }

  /**
   * Applies position associated with the specified candidate to the given node position
   * for the specified edge.
   * @param edge the edge to be placed at <code>node</code> with relative position determined by
   * <code>candidate</code>.
   * @param candidate if position is determined by that candidate.
   * @param node the node at which the the edge is connected.
   * @param graph the graph to be modified.
   * @param fromSrc if true, the given node is the source node of the edge.
   */
  private static void applyCandidate(final Edge edge, final Node node,
                                     final PortCandidate candidate,
                                     final LayoutGraph graph,
                                     final boolean fromSrc) {
    // A fixed candidate sets the exact offset. Otherwise only the coordinate across the chosen
    // side moves onto that border, relative to the node center; e.g. on a 60 x 40 node, NORTH
    // moves the end to y = -20 and keeps x. A candidate with none of the four directions keeps the
    // current point.
    if(candidate == null) return;
    YDimension size = graph.getSize(node);
    YPoint point = getEndPointRel(edge, graph, fromSrc);
    if(candidate.isFixed()) {
      point = new YPoint(candidate.getXOffset(), candidate.getYOffset());
    } else if (candidate.isInDirection(PortConstraint.NORTH)) {
      point = new YPoint(point.getX(), - size.getHeight() * 0.5d);
    } else if (candidate.isInDirection(PortConstraint.SOUTH))
    {
      point = new YPoint(point.getX(), + size.getHeight() * 0.5d);
    } else if (candidate.isInDirection(PortConstraint.WEST))
    {
      point = new YPoint(- size.getWidth() * 0.5d, point.getY());
    } else if (candidate.isInDirection(PortConstraint.EAST))
    {
      point = new YPoint(+ size.getWidth() * 0.5d, point.getY());
    }
    if(fromSrc) {
      graph.setSourcePointRel(edge, point);
    } else {
      graph.setTargetPointRel(edge, point);
    }
  }

  /**
   * Returns the router used to reroute edges for the path correction.
   */
  private Layouter getRouter() {
    return router;
  }

  /**
   * Sets the router used to reroute edges for the path correction.
   */
  private void setRouter(final Layouter router) {
    this.router = router;
  }

  /**
   * Returns the data provider key under which the edges to be rerouted are registered.
   */
  private Object getAffectedEdgesKey() {
    return affectedEdgesKey;
  }

  /**
   * Sets the data provider key under which the edges to be rerouted are registered.
   */
  private void setAffectedEdgesKey(final Object affectedEdgesKey) {
    this.affectedEdgesKey = affectedEdgesKey;
  }

  /**
   * Determines whether edge paths will be re-routed and corrected after the
   * edge assignment is completed.
   * @return false by default
   */
  public boolean isPathCorrectionEnabled() {
    return pathCorrectionEnabled;
  }

  /**
   * Specifies whether edge paths will be re-routed and corrected after the
   * edge assignment is completed.
   */
  public void setPathCorrectionEnabled(final boolean enabled) {
    this.pathCorrectionEnabled = enabled;
  }


  /**
   * Used to exchange information between the calling
   * {@link y.layout.PortCandidateAssignmentStage#doLayout(y.layout.LayoutGraph) }
   * and methods for processing and analysis.
   */
  private static class RoutingContext {
    private final LayoutGraph graph;
    private final DataProvider nodeIds;
    private final DataProvider groups;
    private final DataProvider parentIds;
    private final DataProvider origSourceCandidates;
    private final DataProvider origTargetCandidates;
    private final NodeList helperNodes;
    private final EdgeList helperEdges;
    private final EdgeMap edgeOrigins;
    private final NodeMap nodeToHelper;
    private final EdgeMap edgeToHelper;
    private final EdgeMap doneEdges;
    private final EdgeMap sourceCandidates;
    private final EdgeMap targetCandidates;
    private final NodeMap helperFlags;
    private final NodeMap parentIdOfHelper;
    private final DataProvider nodeIdAdapter;
    private final EdgeMap sourceCandidateLists;
    private final EdgeMap targetCandidateLists;

    /**
     * The original providers are read before they are replaced below. restoreProviders uses these
     * fields to put them back, and getCandidateCollection uses them to see the caller's candidate
     * lists instead of the context's.
     */
    private RoutingContext(final LayoutGraph graph) {
      this.graph = graph;
      nodeIds = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
      groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
      parentIds = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      origSourceCandidates = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
      origTargetCandidates = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
      // Falls back to the node object itself as its id, so helper nodes and nodes without a
      // registered id still get a usable id under the grouping keys.
      nodeIdAdapter = new DataProviderAdapter() {

        public Object get(final Object dataHolder) {
          return (nodeIds != null && (nodeIds.get(dataHolder) != null)) ?
              nodeIds.get(dataHolder) : dataHolder;
        }
      };
      helperFlags = Maps.createHashedNodeMap();
      parentIdOfHelper = Maps.createHashedNodeMap();
      // From here on the grouping and candidate-list keys answer from this context.
      // restoreProviders must run before doLayout returns, or the graph keeps these maps.
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, helperFlags);
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIdOfHelper);
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIdAdapter);
      sourceCandidateLists = Maps.createHashedEdgeMap();
      targetCandidateLists = Maps.createHashedEdgeMap();
      graph.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, sourceCandidateLists);
      graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, targetCandidateLists);
      helperNodes = new NodeList();
      helperEdges = new EdgeList();
      edgeOrigins = Maps.createHashedEdgeMap();
      edgeToHelper = Maps.createHashedEdgeMap();
      nodeToHelper = Maps.createHashedNodeMap();
      doneEdges = Maps.createHashedEdgeMap();
      sourceCandidates = Maps.createHashedEdgeMap();
      targetCandidates = Maps.createHashedEdgeMap();
    }

    /**
     * Creates an enlarged helper group node around the given node if any of
     * its edges has a candidate assigned at that node.
     * @param source the node for which the helper node is created.
     * @param graph the graph to be modified
     * @return the helper node or <code>null</code> if no edge has a candidate at the node.
     */
    private Node createPortNode(final Node source, final LayoutGraph graph) {

      boolean hasCandidates = false;
      double radius = DEFAULT_SEARCH_RADIUS;
      for(EdgeCursor cursor = source.edges(); cursor.ok(); cursor.next()) {
        Edge edge = cursor.edge();
        final boolean fromSource = edge.source().equals(source);
        if(fromSource) {
          if(sourceCandidates.get(edge) != null) {
            hasCandidates = true;
            // Edges whose overlap distance is at most EPSILON are marked done and do not shrink
            // the radius. Otherwise the radius becomes the smallest such distance, capped at
            // DEFAULT_SEARCH_RADIUS.
            double overlapDistance = getNodeOverlapDistance(
                    graph, source, edge.target());
            if(overlapDistance > EPSILON) {
              radius = Math.min(overlapDistance, radius);
            } else {
              doneEdges.setBool(edge, true);
            }
          }
        } else if(targetCandidates.get(edge) != null) {
          hasCandidates = true;
          double overlapDistance = getNodeOverlapDistance(
                  graph, source, edge.source());
          if(overlapDistance > EPSILON) {
            radius = Math.min(overlapDistance, radius);
          } else {
            doneEdges.setBool(edge, true);
          }
        }
      }

      // A node with no assigned candidate at any adjacent edge gets no helper, and
      // clipEdgesToBorders skips it.
      if(!hasCandidates) return null;

      Node newNode = graph.createNode();
      NodeLayout sourceLayout = graph.getNodeLayout(source);
      // The helper group grows by radius / √2 on every side. E.g. the default radius 50 gives
      // about 35.36 per side, so a 100 x 60 node gets a helper of about 170.71 x 130.71 placed at
      // x - 35.36, y - 35.36.
      double expand = radius / SQRT_TWO;
      graph.setSize(newNode, sourceLayout.getWidth() + 2.0d * expand,
              sourceLayout.getHeight() + 2.0d * expand);
      graph.setLocation(newNode, sourceLayout.getX() - expand, sourceLayout.getY() - expand);
      nodeToHelper.set(source, newNode);
      helperFlags.setBool(newNode, true);
      // Makes the original node a child of the helper node through the id adapter, while
      // helperFlags marks the helper as a group.
      parentIdOfHelper.set(source, nodeIdAdapter.get(newNode));
      helperNodes.add(newNode);
      return newNode;
    }

    /**
     * Marks the given edge as done.
     */
    public void markEdgeDone(final Edge e) {
      doneEdges.setBool(e, true);
    }

    /**
     * Checks whether the given edge is marked as done.
     */
    public boolean isEdgeDone(final Edge e) {
      return doneEdges.get(e) != null;
    }

    /**
     * Checks whether a source <code>PortCandidate</code> is assigned.
     */
    public boolean hasSourceCandidate(final Edge e) {
      return sourceCandidates.get(e) != null;
    }

    /**
     * Checks whether a target <code>PortCandidate</code> is assigned.
     */
    public boolean hasTargetCandidate(final Edge e) {
      return targetCandidates.get(e) != null;
    }

    /**
     * Removes the single help edge that is related to the given edge.
     * @param graph the graph to be modified
     */
    public void removeHelperEdge(Edge edge, LayoutGraph graph) {
      Edge helperEdge = (Edge) edgeToHelper.get(edge);
      if(helperEdge != null) {
        helperEdges.remove(helperEdge);
        graph.removeEdge(helperEdge);
      }
    }

    private Node createHelperNode(final LayoutGraph graph, final YPoint point) {
      final Node helperNode = graph.createNode();
      graph.setSize(helperNode, 1.0d, 1.0d);
      graph.setCenter(helperNode, point);
      helperNodes.add(helperNode);
      return helperNode;
    }

    private void createHelperEdge(final Edge origEdge, final Node p,
                                  final NodeLayout nodeLayout, final Node helperNode,
                                  final LayoutGraph graph)
    {
      if(p.equals(origEdge.source())) {
        final Edge helperEdge = graph.createEdge(p, helperNode);
        final YPoint helperPoint = graph.getCenter(helperNode);
        graph.setTargetPointAbs(helperEdge, helperPoint);
        markEdgeDone(helperEdge);
        helperEdges.add(helperEdge);
        edgeOrigins.set(helperEdge, new EdgeOrigin(true, origEdge));
        edgeToHelper.set(origEdge, helperEdge);
        // The helper edge gets the original edge's candidate at the node and the border candidate
        // at the helper node. It is marked done, so the router reroutes it.
        applyCandidate(helperEdge, p,
                (PortCandidate) sourceCandidates.get(origEdge), graph, true);
        final ArrayList sourceCandidateList = new ArrayList();
        if(sourceCandidates.get(origEdge) != null) {
          sourceCandidateList.add(sourceCandidates.get(origEdge));
        }
        sourceCandidateLists.set(helperEdge, sourceCandidateList);
        Collection borderCandidates = createBorderCandidates(helperPoint, nodeLayout);
        targetCandidateLists.set(helperEdge, borderCandidates);
        return;
      }
      final Edge helperEdge = graph.createEdge(helperNode, p);
      final YPoint helperPoint = graph.getCenter(helperNode);
      graph.setSourcePointAbs(helperEdge, helperPoint);
      markEdgeDone(helperEdge);
      helperEdges.add(helperEdge);
      edgeOrigins.set(helperEdge, new EdgeOrigin(false, origEdge));
      edgeToHelper.set(origEdge, helperEdge);
      applyCandidate(helperEdge, p,
              (PortCandidate) targetCandidates.get(origEdge), graph, false);

      final ArrayList targetCandidateList = new ArrayList();
      if(targetCandidates.get(origEdge) != null) {
        targetCandidateList.add(targetCandidates.get(origEdge));
      }
      sourceCandidateLists.set(helperEdge, createBorderCandidates(
              helperPoint, nodeLayout));
      targetCandidateLists.set(helperEdge, targetCandidateList);
    }

    /**
     * Maps the helper point to the border of the helper group it lies on, with a tolerance of
     * 0.001: left border gives EAST, right gives WEST, top gives SOUTH and bottom gives NORTH.
     * E.g. a group at x = 0 with width 100 and a point at x = 0 gives relX = -50 and an EAST
     * candidate. Corner points take the first matching test in the order left, right, top, bottom.
     * A point on no border throws IllegalArgumentException.
     */
    private static Collection createBorderCandidates(
            final YPoint helperPoint, NodeLayout nodeLayout) {
      final double relX = helperPoint.getX() - nodeLayout.getX()
              - (nodeLayout.getWidth() * 0.5d);
      final double relY = helperPoint.getY() - nodeLayout.getY()
              - (nodeLayout.getHeight() * 0.5d);
      final ArrayList sourceCandidateList = new ArrayList();

      if(Math.abs(relX + nodeLayout.getWidth() * 0.5d) < EPSILON) {
        sourceCandidateList.add(PortCandidate.createCandidate(
                        0.0d, 0.0d, PortConstraint.EAST));
        return sourceCandidateList;
      }

      if(Math.abs(relX - nodeLayout.getWidth() * 0.5d) < EPSILON) {
        sourceCandidateList.add(PortCandidate.createCandidate(
                        0.0d, 0.0d, PortConstraint.WEST));
        return sourceCandidateList;
      }

      if(Math.abs(relY + nodeLayout.getHeight() * 0.5d) < EPSILON) {
        sourceCandidateList.add(PortCandidate.createCandidate(
                        0.0d, 0.0d, PortConstraint.SOUTH));
        return sourceCandidateList;
      }

      if(Math.abs(relY - nodeLayout.getHeight() * 0.5d) < EPSILON) {
        sourceCandidateList.add(PortCandidate.createCandidate(
                        0.0d, 0.0d, PortConstraint.NORTH));
        return sourceCandidateList;
      }
      throw new IllegalArgumentException("The port is not on the group node border.");
    }


    /**
     * Reads the first candidate at the helper edge's far end. For helper edges this is the single
     * border candidate from createBorderCandidates.
     */
    private int getDirectionOfCandidate(final LayoutGraph graph,
                                        final Edge backEdge,
                                        final boolean fromSource)
    {
      final DataProvider provider;
      if(fromSource) {
        provider = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
      } else {
        provider = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
      }
      final List candidates = (List) provider.get(backEdge);
      return ((PortCandidate) candidates.get(0)).getDirection();
    }

    public EdgeMap getDoneEdges() {
      return doneEdges;
    }

    public EdgeList getHelperEdges() {
      return helperEdges;
    }

    public NodeList getHelperNodes() {
      return helperNodes;
    }

    public EdgeOrigin getEdgeOrigin(Edge backEdge) {
      return (EdgeOrigin) edgeOrigins.get(backEdge);
    }

    public Node getTargetCandidateNode(final Node nodeToCheck) {
      return (Node) nodeToHelper.get(nodeToCheck);
    }

    /**
     * Also publishes the chosen candidate as a one-element list under the source list key, so a
     * later router sees only this candidate for that edge end.
     */
    public void setSourceCandidate(Edge edge, PortCandidate portCandidate) {
      List candidates = new ArrayList();
      candidates.add(portCandidate);
      sourceCandidateLists.set(edge,candidates);
      sourceCandidates.set(edge, portCandidate);
    }

    public void setTargetCandidate(Edge edge, PortCandidate portCandidate) {
      List candidates = new ArrayList();
      candidates.add(portCandidate);
      targetCandidateLists.set(edge,candidates);
      targetCandidates.set(edge, portCandidate);
    }

    public PortCandidate getSourceCandidate(Edge edge) {
      return (PortCandidate) sourceCandidates.get(edge);
    }

    public PortCandidate getTargetCandidate(Edge edge) {
      return (PortCandidate) targetCandidates.get(edge);
    }

    /**
     * Restores overwritten node and edge information after layout. 
     */
    private void restoreProviders() {
      // Each key gets its original provider back, or is removed if it had none.
      if(nodeIds != null) {
        graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIds);
      } else {
        graph.removeDataProvider(GroupingKeys.NODE_ID_DPKEY);
      }

      if(groups != null) {
        graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groups);
      } else {
        graph.removeDataProvider(GroupingKeys.GROUP_DPKEY);
      }

      if(parentIds != null) {
        graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIds);
      } else {
        graph.removeDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
      }

      if(origSourceCandidates != null) {
        graph.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, origSourceCandidates);
      } else {
        graph.removeDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
      }
      if(origTargetCandidates != null) {
        graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, origTargetCandidates);
        return;
      }
      graph.removeDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
    }

    public DataProvider getSourceCandidateProvider() {
      return origSourceCandidates;
    }

    public DataProvider getTargetCandidateProvider() {
      return origTargetCandidates;
    }
  }

  /**
   * Associates a helper edge with the edge it was created for.
   */
  private static class EdgeOrigin {
    private final boolean fromSource;
    private final Edge originalEdge;

    private EdgeOrigin(boolean fromSource, Edge originalEdge) {
      this.fromSource = fromSource;
      this.originalEdge = originalEdge;
    }

    private boolean isFromSource() {
      return fromSource;
    }

    private Edge getOriginalEdge() {
      return originalEdge;
    }
  }

  /**
   * Wraps a <code>PortCandidateSet.Entry</code> and keeps track of how many
   * more edges may use its candidate.
   */
  private final static class CandidateEntry implements PortCandidateSet.Entry {
    private final PortCandidate candidate;
    private final int connections;
    int remainingUses;

    /**
     * remainingUses starts at the entry's connection count and is decremented by the chooser. With
     * a count of zero or less, takeCheapest skips the candidate from the start.
     */
    private CandidateEntry(PortCandidateSet.Entry entry) {
      this.candidate = entry.getPortCandidate();
      this.remainingUses = entry.getConnections();
      this.connections = entry.getConnections();
    }


    public int getConnections() {
      return connections;
    }

    public PortCandidate getPortCandidate() {
      return candidate;
    }
  }


  /**
   * An internal utility class used to sort the candidate entries by cost,
   * then by direction and then by their offset along the side.
   */
  private static class CandidateEntryComparator implements Comparator {

    public int compare(Object arg1, Object arg2) {
      final CandidateEntry entry1 = (CandidateEntry) arg1;
      final CandidateEntry entry2 = (CandidateEntry) arg2;
      final PortCandidate c1 = entry1.getPortCandidate();
      final PortCandidate c2 = entry2.getPortCandidate();
      int result = Comparators.compare(c1.getCost(), c2.getCost());
      if (result != 0) {
        return result;
      }
      // Equal costs fall back to the same order along each side as EdgeSideComparator. Any
      // direction other than NORTH, SOUTH and EAST is ordered like WEST.
      final int direction = c1.getDirection();
      result = Comparators.compare(direction, c2.getDirection());
      if(result == 0) {
        if(direction == PortConstraint.NORTH) {
          return Comparators.compare(c1.getXOffset(), c2.getXOffset());
        } else if (direction == PortConstraint.SOUTH) {
          return Comparators.compare(c2.getXOffset(), c1.getXOffset());
        } else  if(direction == PortConstraint.EAST) {
          return Comparators.compare(c1.getYOffset(), c2.getYOffset());
        } else {
          return Comparators.compare(c2.getYOffset(), c1.getYOffset());
        }
      }
      return result;
    }
  }

  /**
   * Hands out the candidates of one node's PortCandidateSet and counts how often each one is used.
   * doLayout creates one chooser per node, so connection limits apply per node and are shared by
   * all edges at that node, including both ends of a self-loop.
   */
  private static class CandidateChooser {

    private final YList entries;
    private final HashMap entryByCandidate;

    public CandidateChooser() {
      this(null);
    }

    /**
     * If the same candidate appears in several entries, all of them stay in the list but the map
     * keeps only the last, so takeCheapest counts uses on that one alone. The list is sorted only
     * when a set was given.
     */
    private CandidateChooser(Iterator entries) {
      this.entries = new YList();
      entryByCandidate = new HashMap();
      if(entries != null) {
        while(entries.hasNext()) {
          PortCandidateSet.Entry entry = (PortCandidateSet.Entry) entries.next();
          CandidateEntry cEntry = new CandidateEntry(entry);
          this.entries.add(cEntry);
          entryByCandidate.put(entry.getPortCandidate(), cEntry);
        }
        this.entries.sort(new CandidateEntryComparator());
      }
    }

    /**
     * Chooses a candidate for the given edge end. Candidates given for the edge
     * or the node that match the port constraint are preferred, the cheapest
     * usable one is taken. If none matches, the cheapest remaining candidate is
     * used, or else a candidate derived from the port constraint.
     *
     * @return a <code>PortCandidate</code> or <code>null</code> if the
     * <code>edge</code> should be ignored by this stage.
     */
    private PortCandidate chooseCandidate(final Edge edge,
                                          final boolean fromSrc,
                                          final LayoutGraph graph,
                                          final RoutingContext context)
    {
      final PortCandidate chosen;
      final PortConstraint constraint = getConstraint(edge, graph, fromSrc);
      final YPoint endPoint = getEndPointRel(edge, graph, fromSrc);
      final Collection c = getCandidateCollection(edge, graph, fromSrc, context);

      // With no edge or node candidates, the chooser's own entries are tried: first those matching
      // the constraint, then the cheapest entry regardless of the constraint, and last a candidate
      // built from the constraint. With a null constraint that last step yields null, and the edge
      // end keeps the position the core gave it.
      if (c == null || c.isEmpty()) {
        final Collection filteredCandidates = filterByConstraint(constraint, endPoint);
        if (filteredCandidates.isEmpty()) {
            chosen = takeBestEntry();
            if(chosen == null) {
                return createCandidateFromConstraint(constraint, graph, edge, fromSrc);
            }
            return chosen;
        }
        chosen = takeCheapest(filteredCandidates);
      } else {
        final Collection filteredCandidates = filterCollection(c, constraint, endPoint);
        if (filteredCandidates.isEmpty()) {
          // No candidate satisfies the constraint. Fall back to the given candidates that this
          // chooser still lists, which leaves out used-up entries. If the chooser lists none of
          // them, the result is empty, takeCheapest returns null and the constraint decides.
          Collection listedCandidates = preferListed(c);
          chosen = takeCheapest(listedCandidates);
          if (chosen != null) {
            return chosen;
          }
          return createCandidateFromConstraint(constraint, graph, edge, fromSrc);
        } else {
          return takeCheapest(filteredCandidates);
        }
      }
      return chosen;
    }

    private static PortConstraint getConstraint(final Edge edge,
                                                final LayoutGraph graph,
                                                final boolean fromSrc)
    {
      final PortConstraint constraint;
      if (fromSrc) {
        constraint = PortConstraint.getSPC(graph, edge);
      } else {
        constraint = PortConstraint.getTPC(graph, edge);
      }
      return constraint;
    }

    /**
     * Checks whether there are PortCandidate entries that match the requirements.
     * @return a collection of PortCandidate objects the contain only the
     * ones that match the requirements.
     */
    private Collection filterByConstraint(final PortConstraint constraint,
                                          final YPoint endPoint)
    {
      Collection filteredCandidates = new ArrayList();
      for(Iterator iter = entries.iterator(); iter.hasNext(); ) {
        CandidateEntry entry = (CandidateEntry) iter.next();
        PortCandidate candidate = entry.getPortCandidate();
        if (constraint == null
          || matchesConstraint(candidate, constraint, endPoint))
        {
          filteredCandidates.add(candidate);
        }
      }
      return filteredCandidates;
    }

    private Collection filterCollection(final Collection candidates, final PortConstraint constraint,
              final YPoint endPoint) {
      Collection filteredCandidates = new ArrayList();
      for(Iterator iter = candidates.iterator(); iter.hasNext(); ) {
        PortCandidate candidate = (PortCandidate) iter.next();
        if (constraint == null
          || matchesConstraint(candidate, constraint, endPoint))
        {
          filteredCandidates.add(candidate);
        }
      }
      return filteredCandidates;
    }


    /**
     * Returns the given candidates that are listed in the entries of the candidate
     * chooser, in the order of the entries. Returns the parameter itself if there
     * are no entries.
     */
    private Collection preferListed(final Collection candidates) {
      Collection filteredCandidates = new ArrayList();
      if (entries == null || entries.isEmpty()) {
        return candidates;
      }
      final HashSet candidateSet = new HashSet(candidates);
      for(Iterator iter = entries.iterator(); iter.hasNext(); ) {
        CandidateEntry entry = (CandidateEntry) iter.next();
        PortCandidate candidate = entry.candidate;
        if(candidateSet.contains(candidate)) {
          filteredCandidates.add(candidate);
        }
      }
      return filteredCandidates;
    }

    /**
     * Checks the candidate against the direction and strength of the constraint.
     * @param candidate the candidate to be checked for matching.
     * @param constraint the constraint to be used to reject the given candidate if possible.
     * @param endPoint the relative point at which the edge should reside.
     */
    private boolean matchesConstraint(final PortCandidate candidate,
                                      final PortConstraint constraint,
                                      final YPoint endPoint)
    {
      final int direction = candidate.getDirectionForLayoutOrientation(
              (byte) 0);
      // Non-fixed candidates get zero offsets here, but a strong constraint rejects them anyway
      // because it requires isFixed.
      final double xOffset = candidate.isFixed()
              ? candidate.getXOffsetForLayoutOrientation((byte)0, OrientationLayouter.MIRROR_BOTTOM_TO_TOP)
              : 0.0d;
      final double yOffset = candidate.isFixed()
              ? candidate.getYOffsetForLayoutOrientation((byte)0, OrientationLayouter.MIRROR_BOTTOM_TO_TOP)
              : 0.0d;
      // A strong constraint accepts only fixed candidates whose offsets equal the edge's current
      // relative end point exactly, compared as doubles. Otherwise only the side is checked, and
      // that check passes for constraints open to any side.
      return (!constraint.isStrong() || (candidate.isFixed()
              && xOffset == endPoint.x
              && yOffset == endPoint.y))
              //use the candidate only if the constraint is fulfilled
              //or the constraint is not strong
              && (constraint.isAtAnySide()
              || direction == constraint.getSide());
      //Candidate is in the direction or constraint is open in every direction.
    }

    /**
     * Chooses the entry with the lowest cost and uses it up once.
     */
    private PortCandidate takeBestEntry() {
      // Same negated-cost rule as takeCheapest, but over the sorted entry list and without
      // checking remainingUses first. Every entry still in the list is eligible, and an entry is
      // removed once its count drops to zero or below.
      if(entries.isEmpty()) return null;
      ListCell favored = null;
      double maxCosts = -Double.MAX_VALUE;
      for(ListCell cell = entries.firstCell(); cell != null; cell = cell.succ()) {
        CandidateEntry info = (CandidateEntry) cell.getInfo();
        if(favored == null) {
          favored = cell;
        }
        double costs = -info.getPortCandidate().getCost();
        if(costs > maxCosts) {
          maxCosts = costs;
          favored = cell;
        }
      }
      CandidateEntry favoredEntry = (CandidateEntry) favored.getInfo();
      favoredEntry.remainingUses--;
      if(favoredEntry.remainingUses <= 0) {
        this.entries.removeCell(favored);
      }
      return favoredEntry.getPortCandidate();
    }

    /**
     * Picks the cheapest candidate that is not used up. Costs are negated so the largest negated
     * value wins; e.g. costs 3, 1, 1 become -3, -1, -1, and the first candidate with cost 1 is
     * taken because a tie needs a strictly larger value to replace it. Candidates without an entry
     * in this chooser, such as ones from edge lists, have no limit. Returns null for an empty
     * collection or when every listed candidate is used up.
     */
    private PortCandidate takeCheapest(final Collection candidates) {
      PortCandidate info = null;
      double maxCosts = -Double.MAX_VALUE;
      for(Iterator iter = candidates.iterator(); iter.hasNext(); ) {
        PortCandidate pc = (PortCandidate) iter.next();
        final CandidateEntry cEntry = (CandidateEntry) entryByCandidate.get(pc);
        if(cEntry == null || cEntry.remainingUses > 0) {
          final double costs = -pc.getCost();
          if(costs > maxCosts) {
            maxCosts = costs;
            info = pc;
          }
        }
      }
      // Only a candidate backed by an entry consumes a use. The map keeps the exhausted entry, so
      // once remainingUses is zero or below the candidate stays excluded after it leaves the entry
      // list.
      final CandidateEntry entry = (CandidateEntry) entryByCandidate.get(info);
      if(entry != null) {
        entry.remainingUses--;
        if(entry.remainingUses <= 0) {
          entries.remove(entry);
        }
      }
      return info;
    }

    /**
     * Edge lists come first. They are read from the providers captured before the context replaced
     * them; the graph's own keys now answer from the context. The node's PortCandidateSet is used
     * only when the edge list is absent or empty, and the result is null if neither exists.
     */
    private static Collection getCandidateCollection(Edge edge,
            LayoutGraph graph, boolean fromSource, RoutingContext context)
    {
        final DataProvider prev = fromSource?
              context.getSourceCandidateProvider()
              : context.getTargetCandidateProvider();
        Collection collection = null;
        if (prev != null) {
            collection = (Collection) prev.get(edge);
        }
        if(collection == null || collection.isEmpty() ) {
            final PortCandidateSet candidateSet = getCandidateSet(
                    fromSource ? edge.source() : edge.target(), graph);
            if (candidateSet != null) {
                collection = new ArrayList();
                for (Iterator iter = candidateSet.getEntries(); iter.hasNext();) {
                    PortCandidateSet.Entry entry = (PortCandidateSet.Entry) iter.next();
                    collection.add(entry.getPortCandidate());
                }
            }
        }
        return collection;
    }

    private static PortCandidateSet getCandidateSet(Node node, LayoutGraph graph) {
      PortCandidateSet candidateSet = null;
      final DataProvider nodeDP = graph.getDataProvider(PortCandidateSet.NODE_DP_KEY);
      if(nodeDP != null) {
        candidateSet = (PortCandidateSet) nodeDP.get(node);
      }
      return candidateSet;
    }
  }

  /**
   * An internal utility class used to sort the edges of one node by the side
   * of the node at which they connect and by their position along that side.
   */
  private static class EdgeSideComparator implements Comparator {

    private final YRectangle rect;
    private final DataProvider points;

    private EdgeSideComparator(final YRectangle rect,
                               final DataProvider points) {
      this.rect = rect;
      this.points = points;
    }

    /**
     * Implements the <code>compare</code> method of <code>Comparator</code>.
     * Compares the connection points of two edges by side and, on the
     * same side of the given node, in a clockwise direction.
     */
    public int compare(Object o1, Object o2) {
      YPoint p1 = (YPoint) points.get(o1);
      YPoint p2 = (YPoint) points.get(o2);

      int side1 = sideOf(rect, p1);
      int sideCmp = Comparators.compare(side1, sideOf(rect, p2));
      if(sideCmp != 0) return sideCmp;
      // Sides are ordered by their constant values. Within a side, NORTH sorts by ascending x,
      // EAST by ascending y, SOUTH by descending x and WEST by descending y.
      if(side1 == PortConstraint.NORTH) {
        return Comparators.compare(p1.getX(), p2.getX());
      } else if(side1 == PortConstraint.SOUTH) {
        return Comparators.compare(p2.getX(), p1.getX());
      } else if(side1 == PortConstraint.EAST)	 {
        return Comparators.compare(p1.getY(), p2.getY());
      } else {
        return Comparators.compare(p2.getY(), p1.getY());
      }
    }

    /**
     * Tolerance is EPSILON. Top is tested first, so top corners count as NORTH and bottom corners
     * as SOUTH. Any point on none of the other three borders counts as EAST.
     */
    private static int sideOf(final YRectangle rect, final YPoint point) {
      if(Math.abs(rect.getY() - point.y) < EPSILON) {
        return PortConstraint.NORTH;
      }
      if(Math.abs(rect.getY() + rect.getHeight() - point.y) < EPSILON) {
        return PortConstraint.SOUTH;
      }
      if(Math.abs(rect.getX()- point.x) < EPSILON) {
        return PortConstraint.WEST;
      }
      return PortConstraint.EAST;
    }
  }
}
