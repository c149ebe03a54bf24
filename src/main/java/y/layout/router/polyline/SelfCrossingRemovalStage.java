package y.layout.router.polyline;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.YList;
import y.geom.IntersectionAlgorithm;
import y.geom.LineSegment;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YVector;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeHalo;

/**
 * A layout stage that removes self-crossings from an edge.
 * This layout stage removes self-crossings from the path of an edge after the core
 * layouter has calculated the path. The minimal first and last segment lengths
 * of the edge layout descriptor and the halos of the end nodes are taken into
 * account for the first and last segment of an edge.
 */
class SelfCrossingRemovalStage extends AbstractLayoutStage
{

  /**
   * This key is used to access an {@link EdgeLayoutDescriptor} object
   * from the edge data provider
   */
  public static final Object LAYOUT_DESCRIPTOR_DPKEY =
      "y.layout.router.polyline.SelfCrossingRemovalStage.LAYOUT_DESCRIPTOR_DPKEY";

  private final boolean alignSegments;

  /**
   * Creates a new instance of SelfCrossingRemovalStage. The
   * stage tries to resolve all self crossings
   * @param alignSegments whether crossings of a segment with the segment after
   * the next one are also resolved
   */
  SelfCrossingRemovalStage(boolean alignSegments) {
    this.alignSegments = alignSegments;
  }

  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() != null ?
           getCoreLayouter().canLayout(graph) :
           true;
  }

  public void doLayout(LayoutGraph graph) {
    if (getCoreLayouter() != null) {
      // The core layouter must run first, so that its paths are the ones processed.
      getCoreLayouter().doLayout(graph);
    }

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      boolean recalculateRoute = true;
      // Each call removes at most the one crossing that spans the most segments. It returns true
      // when more than one crossing was seen, so the loop repeats until a pass sees at most one.
      while (recalculateRoute) {
        recalculateRoute = removeSelfCrossings(edge, graph);
      }
      if (alignSegments) {
        detourAroundCrossing(edge, graph);
      }
    }
  }

  /**
   * Where segment i and segment i + 2 of the edge path cross, the two bends
   * between them are replaced by their crossing point.
   */
  private void detourAroundCrossing(Edge edge, LayoutGraph graph) {
    YPoint[] path = graph.getPath(edge).toArray();
    // i + 3 must stay a valid index, so paths with fewer than 4 points are skipped.
    for (int i = 0; i <= path.length - 4; i++) {
      LineSegment seg1 = new LineSegment(path[i], path[i + 1]);
      LineSegment seg2 = new LineSegment(path[i + 2], path[i + 3]);
      LineSegment vert = null;
      LineSegment horiz = null;
      if (EdgeRouter.isVertical(seg1)) {
        vert = seg1;
      }
      else if (EdgeRouter.isVertical(seg2)) {
        vert = seg2;
      }

      if (EdgeRouter.isHorizontal(seg1)) {
        horiz = seg1;
      }
      else if (EdgeRouter.isHorizontal(seg2)) {
        horiz = seg2;
      }
      if (vert != null && horiz != null) {
        double minVy = Math.min(vert.getFirstEndPoint().y, vert.getSecondEndPoint().y);
        double maxVy = Math.max(vert.getFirstEndPoint().y, vert.getSecondEndPoint().y);
        double minVx = vert.getFirstEndPoint().x;

        double minHx = Math.min(horiz.getFirstEndPoint().x, horiz.getSecondEndPoint().x);
        double maxHx = Math.max(horiz.getFirstEndPoint().x, horiz.getSecondEndPoint().x);
        double minHy = horiz.getFirstEndPoint().y;
        // For example, with vert (5,0)-(5,20) and horiz (0,8)-(10,8), 0 < 8 < 20 and 0 < 5 < 10
        // hold, so the new point is (5,8).
        if ((minVy < minHy && maxVy > minHy) && (minHx < minVx && maxHx > minVx)) {
          YList newLine = new YList();
          // Points i+1 and i+2 are replaced by one point. For example, a path of 6 points with i =
          // 1 becomes 0, 1, new, 4, 5.
          for (int j = 0; j <= i; j++) {
            newLine.add(path[j]);
          }
          newLine.add(new YPoint(minVx, minHy));
          for (int j = i + 3; j < path.length; j++) {
            newLine.add(path[j]);
          }
          graph.setPath(edge, newLine);
          // Only the first match per call is replaced, since the remaining indices refer to the
          // old path.
          return;
        }
      }
    }
  }

  /**
   * Removes the self-crossing that spans the most segments from the path
   * of the given edge. The first and last segments are shortened by the
   * minimal segment lengths and node halos before the crossings are searched.
   * The method returns true, if more than one self-crossing was detected.
   * In this case, the caller of the method must recall this method
   * @param edge the edge which needs self-crossing removal
   * @param graph the graph that contains the edge
   * @return true if the edge needs a second pass to resolve further
   * self-crossings
   */
  private boolean removeSelfCrossings(Edge edge, LayoutGraph graph) {
    YPointPath path = LayoutTool.getEdgeClippedOnBB(graph, edge);
    // maxIndex equals the number of segments. Paths with fewer than 4 segments are left unchanged.
    int maxIndex = path.length() - 1;
    if (maxIndex < 4) {
      return false;
    }
    DataProvider dp = graph.getDataProvider(LAYOUT_DESCRIPTOR_DPKEY);
    EdgeLayoutDescriptor descriptor = dp == null ? null : (EdgeLayoutDescriptor) dp.get(edge);
    YList segments = new YList();
    int index = 1;
    for (YLineSegmentCursor ysc = path.lineSegments(); ysc.ok(); ysc.next(), index++) {
      LineSegment segment = ysc.lineSegment();
      // a first or last segment not longer than its minimal length is left out
      if (index == 1 && descriptor != null) {
        double minimalFirstSegmentLength = descriptor.getMinimalFirstSegmentLength();
        NodeHalo h = NodeHalo.getHalo(graph, edge.source());
        // The halo side follows the direction leaving the source. Beyond 1.0e-6 in x it uses right
        // or left; otherwise it uses bottom for positive y and top for anything else, including a
        // zero-length segment.
        if (segment.getDeltaX() > 1.0e-6) {
          minimalFirstSegmentLength += h.right;
        }
        else if (segment.getDeltaX() < -1.0e-6) {
          minimalFirstSegmentLength += h.left;
        }
        else {
          if (segment.getDeltaY() > 1.0e-6) {
            minimalFirstSegmentLength += h.bottom;
          }
          else {
            minimalFirstSegmentLength += h.top;
          }
        }
        // The first segment is also left out when the summed length is zero or less.
        if (minimalFirstSegmentLength > 0 &&
            minimalFirstSegmentLength < segment.length()) {
          YVector v = segment.toYVector();
          v.norm();
          v.scale(minimalFirstSegmentLength);
          // Only the part beyond the summed length is tested. For example, a segment from (0,0) to
          // (100,0) with minimal length 10 and right halo 5 is tested from (15,0).
          YPoint ep = YVector.add(segment.getFirstEndPoint(), v);
          segments.add(new IndexedSegment(ep, segment.getSecondEndPoint(), index));
        }
      }
      else if (index == maxIndex && descriptor != null) {
        double minimalLastSegmentLength = descriptor.getMinimalLastSegmentLength();
        NodeHalo h = NodeHalo.getHalo(graph, edge.target());
        // The segment arrives at the target, so moving in plus x enters from the target's left
        // side.
        if (segment.getDeltaX() > 1.0e-6) {
          minimalLastSegmentLength += h.left;
        }
        else if (segment.getDeltaX() < -1.0e-6) {
          minimalLastSegmentLength += h.right;
        }
        else {
          if (segment.getDeltaY() > 1.0e-6) {
            minimalLastSegmentLength += h.top;
          }
          else {
            minimalLastSegmentLength += h.bottom;
          }
        }
        if (minimalLastSegmentLength < segment.length() &&
            minimalLastSegmentLength > 0) {
          YVector v = new YVector(segment.getFirstEndPoint(), segment.getSecondEndPoint());
          v.norm();
          v.scale(minimalLastSegmentLength);
          YPoint ep = YVector.add(segment.getSecondEndPoint(), v);
          segments.add(new IndexedSegment(segment.getFirstEndPoint(), ep, index));
        }
      }
      else {
        segments.add(new IndexedSegment(segment, index));
      }
    }
    CrossingFinder finder = new CrossingFinder();
    IntersectionAlgorithm.intersect(segments, finder);
    Crossing crossing = finder.crossing;
    if (crossing != null) {
      YPoint[] oldPath = path.toArray();
      YList newPath = new YList();
      // Segment k runs from point k-1 to point k. The new path keeps points up to the start of the
      // lower segment, then the crossing point, then points from the end of the higher segment.
      // For example, with a crossing of segments 2 and 5, it keeps points 0 and 1, the crossing,
      // then point 5 onward, so points 2 to 4 are dropped.
      for (int i = 0; i < crossing.getMinIndex(); i++) {
        newPath.add(oldPath[i]);
      }
      newPath.add(crossing.point);
      for (int i = crossing.getMaxIndex(); i < oldPath.length; i++) {
        newPath.add(oldPath[i]);
      }
      graph.setPath(edge, newPath);
    }

    // The crossings were found on the path before the removal, so true only says another pass must
    // search the new path.
    return finder.multipleCrossings;
  }

  private static class IndexedSegment extends LineSegment {
    /**
     * This is the 1-based position in the full clipped path. A shortened segment keeps it, so a
     * crossing maps back to path points.
     */
    final int index;

    private IndexedSegment(LineSegment segment, int index) {
      this(segment.getFirstEndPoint(), segment.getSecondEndPoint(), index);
    }

    private IndexedSegment(YPoint ep1, YPoint ep2, int index) {
      super(ep1, ep2);
      this.index = index;
    }
  }

  private static class CrossingFinder implements IntersectionAlgorithm.IntersectionHandler {
    private Crossing crossing = null;
    private boolean multipleCrossings = false;
    public void checkIntersection(Object o1, Object o2) {
      IndexedSegment s1 = (IndexedSegment) o1;
      IndexedSegment s2 = (IndexedSegment) o2;
      YPoint intersection = LineSegment.getIntersection(s1, s2);
      if (intersection != null) {
        // Distance counts segment indices. The pair spanning the most segments is kept, and on a
        // tie the pair reported first stays.
        int distance = Math.abs(s2.index - s1.index);
        if (crossing != null) {
          // This is set as soon as a second intersecting pair is reported, whether or not that
          // pair replaces the kept one.
          multipleCrossings = true;
        }
        if (crossing == null || distance > crossing.length) {
          crossing = new Crossing(s1, s2, intersection, distance);
        }
      }
    }
  }

  private static class Crossing {
    final IndexedSegment s1, s2;
    final YPoint point;
    final int length;

    private Crossing(IndexedSegment s1, IndexedSegment s2, YPoint point, int length) {
      this.s1 = s1;
      this.s2 = s2;
      this.point = point;
      this.length = length;
    }

    public int getMinIndex() {
      return Math.min(s1.index, s2.index);
    }

    public int getMaxIndex() {
      return Math.max(s1.index, s2.index);
    }
  }
}
