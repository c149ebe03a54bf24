package y.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GeomRulesTest {
  @Test
  public void sharedEndPointsAreNoCrossing() {
    YPoint a = new YPoint(0, 0), b = new YPoint(10, 0), c = new YPoint(10, 10), d = new YPoint(0, -10);
    final List reported = new ArrayList();
    List segments = new ArrayList();
    segments.add(new LineSegment(a, b));
    segments.add(new LineSegment(b, c));
    segments.add(new LineSegment(c, d));
    IntersectionAlgorithm.intersect(segments, new IntersectionAlgorithm.IntersectionHandler() {
      public void checkIntersection(Object o1, Object o2) {
        reported.add(o1);
        reported.add(o2);
      }
    });
    // only the first and the last segment cross, at (5, 0)
    assertEquals(2, reported.size());
    assertSame(segments.get(0), reported.get(0));
    assertSame(segments.get(2), reported.get(1));
    assertEquals(new YPoint(5, 0), LineSegment.getIntersection((LineSegment) segments.get(0), (LineSegment) segments.get(2)));
  }

  @Test
  public void vectorDirections() {
    YPoint a = new YPoint(10, 0), b = new YPoint(0, 0);
    YVector v = new YVector(a, b);
    assertEquals(10, v.getX(), 0);
    assertEquals(-10, new LineSegment(a, b).toYVector().getX(), 0);
    // the ortho normal points to the right of the travel direction on screen (y down)
    YVector n = YVector.orthoNormal(v);
    assertEquals(0, n.getX(), 1e-12);
    assertEquals(1, n.getY(), 1e-12);
    // a turn from the x axis onto the y axis is a quarter turn
    assertEquals(Math.PI / 2, YVector.angle(v, n), 1e-12);
    assertEquals(3 * Math.PI / 2, YVector.angle(n, v), 1e-12);
  }
}
