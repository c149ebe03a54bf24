package y.geom;

import java.util.List;

/**
 * Finds the crossing pairs among a set of line segments (plain pairwise test).
 */
public class IntersectionAlgorithm {
  private IntersectionAlgorithm() {
  }

  /**
   * Receives each pair of segments that cross.
   */
  public interface IntersectionHandler {
    void checkIntersection(Object o1, Object o2);
  }

  /**
   * Reports every pair of LineSegments that have a point in common, in list order. Segments that
   * share an end point are no crossing and are not reported.
   */
  public static void intersect(List segments, IntersectionHandler handler) {
    Object[] s = segments.toArray();
    for (int i = 0; i < s.length; i++) {
      LineSegment a = (LineSegment) s[i];
      for (int j = i + 1; j < s.length; j++) {
        LineSegment b = (LineSegment) s[j];
        if (shareEndPoint(a, b)) {
          continue;
        }
        if (LineSegment.getIntersection(a, b) != null) {
          handler.checkIntersection(a, b);
        }
      }
    }
  }

  private static boolean shareEndPoint(LineSegment a, LineSegment b) {
    return a.getFirstEndPoint().equals(b.getFirstEndPoint()) || a.getFirstEndPoint().equals(b.getSecondEndPoint())
        || a.getSecondEndPoint().equals(b.getFirstEndPoint()) || a.getSecondEndPoint().equals(b.getSecondEndPoint());
  }
}
