/*
 * Aligns the current routes of edges in one edge group so that their parallel segments line up
 * before path search. initializeEdges looks up the group of the context's edge through the
 * EDGE_GROUP_DPKEY provider and keeps the unselected alignable members. It wraps each member in a
 * BundledEdgeSegments that records, per segment, its kind, a grouping coordinate and, for
 * connectors, an interval. alignSegmentLevel then recursively groups wrappers whose segments agree
 * index by index and gives them one shared connector interval. createEdgeInfo rebuilds each path
 * from these values, and the result replaces the edge's EdgeInfo in the path search result.
 */
package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.geom.LineSegment;
import y.geom.YPoint;
import y.layout.LayoutGraph;

class EdgeBundleAligner extends PathSearchExtension {
  private DataProvider bundleProvider;

  /**
   * Looked up once and cached. The value stays null when the graph has no provider for
   * EdgeRouter.EDGE_GROUP_DPKEY, and cleanup clears the cache.
   */
  private DataProvider getBundleProvider() {
    if (bundleProvider == null) {
      bundleProvider = getConfiguration().getGraph().getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
    }
    return bundleProvider;
  }

  /**
   * Dropping the cached provider makes the next run look it up again on the graph it works on.
   */
  protected void cleanup() {
    bundleProvider = null;
  }

  protected void initializeEdges(final PathSearchContext context) {
    super.initializeEdges(context);

    final LayoutGraph graph = getConfiguration().getGraph();
    final DataProvider bundleProvider = getBundleProvider();
    // The group is taken from the first edge of the context's edge list; if there is no provider
    // or no group for that edge, every route stays as it is.
    final GroupedEdgeRoutingExtension.EdgeGroup group = bundleProvider == null ? null : (GroupedEdgeRoutingExtension.EdgeGroup) bundleProvider.get(context.getEdges().edge());
    if (group == null) {
      return;
    }
    final EdgeList edges = new EdgeList();
    for (int i = 0; i < group.getEdges().size(); i++) {
      final Edge edge = (Edge) group.getEdges().get(i);
      final boolean selected = getConfiguration().getEdgeRouter().isSelected(edge, graph);
      if (EdgeRouter.z != 0) {
        return;
      }
      // Only edges that are not selected and that pass EdgeRouter.isAlignable take part in the alignment.
      if (!selected && EdgeRouter.isAlignable(edge, graph)) {
        edges.add(edge);
      }
    }

    // With zero or one qualifying edge there is no partner to align against, so no EdgeInfo is
    // replaced.
    if (edges.size() <= 1) {
      return;
    }

    final ArrayList bundles = new ArrayList(edges.size());
    EdgeCursor edgeCursor = edges.edges();
    while (true) {
      if (edgeCursor.ok()) {
        bundles.add(new BundledEdgeSegments(edgeCursor.edge(), graph));
        edgeCursor.next();
        if (EdgeRouter.z != 0) {
          break;
        }
        continue;
      }
      // Starts at segment index 0; deeper indices are compared only among edges that already
      // agreed on every earlier segment.
      alignSegmentLevel(bundles, 0);
      break;
    }

    final PathSearchResult pathSearchResult = getContext().getPathSearchResult();
    for (int i = 0; i < bundles.size(); i++) {
      final BundledEdgeSegments bundle = (BundledEdgeSegments) bundles.get(i);
      final EdgeInfo info = bundle.createEdgeInfo(getConfiguration());
      // Every wrapped edge gets a rebuilt EdgeInfo, including edges that joined no group, whose
      // connectors then keep their own intervals.
      pathSearchResult.replaceEdgeInfo(bundle.edge, info);
      if (EdgeRouter.z != 0) {
        break;
      }
    }
  }

  /**
   * Depth-first: each set of two or more edges that agree on segment segmentIndex first shares one
   * interval there, then is split again by the next segment. Example: for edges A, B and C whose
   * first segments are horizontal at y=10, 10 and 20, only {A,B} forms a group; C drops out, and A
   * and B are then compared at index 1.
   */
  private void alignSegmentLevel(final ArrayList edgeSegments, final int segmentIndex) {
    for (final Iterator groups = groupBySegment(edgeSegments, segmentIndex).iterator(); groups.hasNext();) {
      final ArrayList group = (ArrayList) groups.next();
      assignSharedInterval(group, segmentIndex);
      alignSegmentLevel(group, segmentIndex + 1);
      if (EdgeRouter.z != 0) {
        break;
      }
    }
  }

  /**
   * Returns lists of at least two wrappers whose segment at segmentIndex has the same kind and
   * coordinates within 1e-06; wrappers with no segment at that index are left out.
   */
  private ArrayList groupBySegment(final ArrayList edgeSegments, final int segmentIndex) {
    final ArrayList orderedEdges = new ArrayList(edgeSegments.size());

    int index = 0;
    while (true) {
      if (index < edgeSegments.size()) {
        final BundledEdgeSegments edgeSegment = (BundledEdgeSegments) edgeSegments.get(index);
        if (EdgeRouter.z != 0) {
          break;
        }
        if (edgeSegment.segments.length > segmentIndex) {
          orderedEdges.add(edgeSegment);
        }
        index++;
        continue;
      }
      // Sorting by kind and then by coordinate puts matching edges next to each other, so one
      // linear pass can collect the groups.
      Collections.sort(orderedEdges, new Comparator() {
        public int compare(final Object o, final Object o1) {
          final BundledEdgeSegments edge1 = (BundledEdgeSegments) o;
          final BundledEdgeSegments edge2 = (BundledEdgeSegments) o1;
          final int kindCompare = edge1.segmentKinds[segmentIndex] - edge2.segmentKinds[segmentIndex];
          if (kindCompare != 0) {
            return kindCompare;
          }
          final double coordinateCompare = edge1.coordinates[segmentIndex] - edge2.coordinates[segmentIndex];
          return coordinateCompare == 0 ? 0 : coordinateCompare < 0 ? -1 : 1;
        }
      });
      break;
    }

    final ArrayList result = new ArrayList();
    BundledEdgeSegments lastEdge = null;
    ArrayList group = new ArrayList();
    for (final Iterator iter = orderedEdges.iterator(); iter.hasNext();) {
      final BundledEdgeSegments edge = (BundledEdgeSegments) iter.next();
      if (EdgeRouter.z != 0) {
        return result;
      }
      if (lastEdge != null) {
        // Each edge is compared only with the edge before it, so a chain of coordinates, each
        // within 1e-06 of its neighbour, can form one group even when its ends differ by more.
        final boolean sameGroup = edge.segmentKinds[segmentIndex] == lastEdge.segmentKinds[segmentIndex] &&
          Math.abs(edge.coordinates[segmentIndex] - lastEdge.coordinates[segmentIndex]) < 1e-06;

        if (!sameGroup) {
          // A run of a single edge is discarded and its list is reused; only runs of two or more
          // become groups.
          if (group.size() >= 2) {
            result.add(group);
            group = new ArrayList();
            if (EdgeRouter.z != 0) {
              group.clear();
            }
          } else {
            group.clear();
          }
        }
      }
      group.add(edge);
      lastEdge = edge;
      if (EdgeRouter.z != 0) {
        break;
      }
    }

    // The last run has no later edge to close it, so it is added here.
    if (group.size() >= 2) {
      result.add(group);
    }

    return result;
  }

  /**
   * Only connector segments (KIND_FREE or KIND_FIXED) carry intervals, and the first member's kind
   * decides for all members because grouping already required equal kinds. The loop narrows the
   * interval member by member. An interval covered by the current result replaces it, and a result
   * covered by the interval is kept. Otherwise both go to Interval.calculateIntersection. Example:
   * [0,10] followed by [2,8] yields [2,8].
   */
  private void assignSharedInterval(final ArrayList bundleEdges, final int segmentIndex) {
    if (!((BundledEdgeSegments) bundleEdges.get(0)).isFreeSegment(segmentIndex)) {
      return;
    }

    int i = 0;
    Interval calculatedInterval = null;
    while (i < bundleEdges.size()) {
      final Interval currentInterval = ((BundledEdgeSegments) bundleEdges.get(i)).intervals[segmentIndex];
      if (calculatedInterval == null || currentInterval.coveredBy(calculatedInterval)) {
        calculatedInterval = currentInterval;
      } else if (!calculatedInterval.coveredBy(currentInterval)) {
        calculatedInterval = Interval.calculateIntersection(calculatedInterval, currentInterval);
      }
      i++;
      if (EdgeRouter.z != 0) {
        break;
      }
    }
    // The same Interval instance is stored in every member, so all of them later centre their
    // connector on one position.
    i = 0;
    while (i < bundleEdges.size()) {
      final BundledEdgeSegments state = (BundledEdgeSegments) bundleEdges.get(i);
      state.intervals[segmentIndex] = calculatedInterval;
      i++;
      if (EdgeRouter.z != 0) {
        break;
      }
    }
  }

  /**
   * Holds a snapshot of one edge's current path in parallel arrays indexed by segment: the segment
   * itself, its kind, the coordinate used for grouping and the interval in which a connector may
   * be placed.
   */
  static class BundledEdgeSegments {
    static final byte KIND_HORIZONTAL = 0;
    static final byte KIND_VERTICAL = 1;
    static final byte KIND_FREE = 2;
    static final byte KIND_FIXED = 3;
    final LineSegment[] segments;
    final byte[] segmentKinds;
    final Interval[] intervals;
    /**
     * Holds y for a horizontal segment and x for a vertical one; a connector stores x when the
     * segment before it is horizontal and y otherwise.
     */
    final double[] coordinates;
    final Edge edge;

    BundledEdgeSegments(final Edge _edge, final LayoutGraph graph) {
      edge = _edge;
      segments = EdgeRouter.getSegments(_edge, graph);
      segmentKinds = new byte[segments.length];
      intervals = new Interval[segments.length];
      coordinates = new double[segments.length];

      for (int i = 0; i < segments.length; i++) {
        final LineSegment currentSegment = segments[i];
        final boolean isHorizontal = EdgeRouter.isHorizontal(currentSegment);
        if (isHorizontal || EdgeRouter.isVertical(currentSegment)) {
          segmentKinds[i] = isHorizontal ? KIND_HORIZONTAL : KIND_VERTICAL;
          coordinates[i] = isHorizontal ?
            currentSegment.getFirstEndPoint().getY() :
            currentSegment.getFirstEndPoint().getX();
          // This runs on reaching an axis-parallel segment, so the connector two places back gets
          // its interval only once both of its neighbours are known.
          computeSegmentInterval(i);
        } else {
          // A segment that is not axis-parallel is KIND_FREE when its scope passes EdgeRouter.isOctilinear,
          // and KIND_FIXED otherwise. isFreeSegment treats both kinds alike.
          if (EdgeRouter.isOctilinear(currentSegment.getScope())) {
            segmentKinds[i] = KIND_FREE;
            if (!(EdgeRouter.z == 0)) segmentKinds[i] = KIND_FIXED;
          } else {
            segmentKinds[i] = KIND_FIXED;
          }
          coordinates[i] = segmentKinds[i - 1] == KIND_HORIZONTAL ?
            currentSegment.getFirstEndPoint().getX() :
            currentSegment.getFirstEndPoint().getY();
        }
        if (EdgeRouter.z != 0) {
          break;
        }
      }
    }

    /**
     * Sets the interval of connector i-1 when it lies between the axis-parallel segments i-2 and
     * i. If both neighbours have the same kind, the connector may move within its own endpoint
     * span. For example, in a horizontal-connector-horizontal run, a connector from (5,0) to
     * (15,10) gets an interval from x 5 to 15. If the kinds differ, the interval shrinks to the
     * single coordinate of segment i.
     */
    private void computeSegmentInterval(final int i) {
      if (i > 1 &&
          isFreeSegment(i - 1) && !isFreeSegment(i - 2)) {
        if (segmentKinds[i] == segmentKinds[i - 2]) {
          final LineSegment connectingSegment = segments[i - 1];
          if (segmentKinds[i] == KIND_HORIZONTAL) {
            intervals[i - 1] = new Interval(connectingSegment.getFirstEndPoint().getX(),
                                            connectingSegment.getSecondEndPoint().getX());
          } else {
            intervals[i - 1] = new Interval(connectingSegment.getFirstEndPoint().getY(),
                                            connectingSegment.getSecondEndPoint().getY());
          }
        } else {
          final double coordinate = segmentKinds[i] == KIND_HORIZONTAL ?
            segments[i].getFirstEndPoint().getY() :
            segments[i].getFirstEndPoint().getX();
          intervals[i - 1] = new Interval(coordinate, coordinate);
        }
      }
    }

    public boolean isFreeSegment(final int segmentIndex) {
      return segmentKinds[segmentIndex] == KIND_FREE || segmentKinds[segmentIndex] == KIND_FIXED;
    }

    /**
     * Rebuilds the path from the first point of segment 0 to the last point of the final segment.
     * Each step adds a piece ending at a corner and records in bendReduction how far that corner
     * lies from the original point. For a connector, the default case, the corner sits at the
     * centre of its interval along the axis of the preceding segment. Members of a group that
     * share one interval therefore get the same connector position.
     */
    private EdgeInfo createEdgeInfo(final PathSearchConfiguration configuration) {
      final List bendReduction = new ArrayList(segments.length);
      final List resultSegments = new ArrayList(segments.length);
      YPoint lastPoint = segments[0].getFirstEndPoint();
      for (int i = 1; i < segments.length; i++) {
        final YPoint currentPoint = segments[i].getFirstEndPoint();
        if (EdgeRouter.z != 0) {
          break;
        }
        switch (segmentKinds[i]) {
          case KIND_HORIZONTAL:
            // An axis-parallel segment that follows a connector, which in turn followed the
            // opposite kind, adds no piece here; the connector's corner has already set that
            // position.
            if (isFreeSegment(i - 1) && segmentKinds[i - 2] == KIND_VERTICAL) {
              break;
            }
            // The corner keeps the previous x and takes the new y. Example: with last point (0,0)
            // and current point (30,10), the corner is (0,10) and the recorded distance is 30.
            final YPoint corner = new YPoint(lastPoint.getX(), currentPoint.getY());
            resultSegments.add(new LineSegment(lastPoint, corner));
            bendReduction.add(new Double(Math.abs(lastPoint.getX() - currentPoint.getX())));
            lastPoint = corner;
            if (EdgeRouter.z == 0) {
              break;
            }
          case KIND_VERTICAL:
            if (isFreeSegment(i - 1) && segmentKinds[i - 2] == KIND_HORIZONTAL) {
              break;
            }
            final YPoint corner2 = new YPoint(currentPoint.getX(), lastPoint.getY());
            resultSegments.add(new LineSegment(lastPoint, corner2));
            bendReduction.add(new Double(Math.abs(lastPoint.getY() - currentPoint.getY())));
            lastPoint = corner2;
            if (EdgeRouter.z == 0) {
              break;
            }
          default: {
            final double pos = intervals[i].getCenter();
            final boolean horizontal = segmentKinds[i - 1] == KIND_HORIZONTAL;
            final YPoint corner3 = horizontal ?
              new YPoint(pos, lastPoint.getY()) :
              new YPoint(lastPoint.getX(), pos);
            resultSegments.add(new LineSegment(lastPoint, corner3));
            final double distance = horizontal ? pos - currentPoint.getX() : pos - currentPoint.getY();
            bendReduction.add(new Double(Math.abs(distance)));
            lastPoint = corner3;
          }
        }
      }
      // Closing at the original end point keeps the edge's end unchanged whatever the corners
      // before it.
      resultSegments.add(new LineSegment(lastPoint, segments[segments.length - 1].getSecondEndPoint()));
      final LineSegment[] segmentArray = (LineSegment[]) resultSegments.toArray(new LineSegment[resultSegments.size()]);
      return new EdgeInfo(edge, segmentArray, bendReduction, configuration);
    }
  }
}
