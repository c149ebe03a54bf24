/*
 * Tests an edge label model in each of its three modes. It asks for label candidates on a two-bend
 * edge and checks them against the model's own placement and parameter derivation. Each
 * candidate's parameter must reproduce its box, and no candidate box may touch either end node; in
 * center mode every box sits on the path. A parameter derived from a candidate on the last segment
 * must give the same spot on an edge with more segments before it, because it counts its segment
 * from the end.
 */
package y.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;

public class RotatedSliderEdgeLabelModelTest {
  /**
   * A 30x30 node with its upper-left corner at (x, y).
   */
  private static DefaultNodeLayout node(double x, double y) {
    DefaultNodeLayout n = new DefaultNodeLayout();
    n.setLocation(x, y);
    n.setSize(30, 30);
    return n;
  }

  /**
   * Bends are given as flat x,y pairs, so the array needs an even length.
   */
  private static DefaultEdgeLayout edge(double[] bends) {
    DefaultEdgeLayout e = new DefaultEdgeLayout();
    for (int i = 0; i < bends.length; i += 2) {
      e.addPoint(bends[i], bends[i + 1]);
    }
    return e;
  }

  @Test
  public void placesListsAndDerivesInEachMode() {
    // s spans 0..30 in both axes, t spans 200..230 by 100..130; sBox and tBox repeat these boxes
    // for the intersection tests.
    NodeLayout s = node(0, 0), t = node(200, 100);
    YRectangle sBox = new YRectangle(0, 0, 30, 30), tBox = new YRectangle(200, 100, 30, 30);
    // clipped path (30,15) (100,15) (100,115) (200,115): the last segment is indexed -1
    EdgeLayout e = edge(new double[]{100, 15, 100, 115});
    // same last segment, but two more segments in the first half
    EdgeLayout e2 = edge(new double[]{60, 15, 60, 50, 100, 50, 100, 115});
    YDimension size = new YDimension(20, 10);
    for (byte mode = 0; mode <= 2; mode++) {
      RotatedSliderEdgeLabelModel m = new RotatedSliderEdgeLabelModel(mode);
      EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
      label.setOrientedBox(new OrientedRectangle(0, 0, 20, 10));
      YList candidates = m.getLabelCandidates(label, e, s, t);
      // inverted and plain record whether any candidate had a sign-inverting parameter and whether
      // any had not.
      boolean inverted = false, plain = false;
      LabelCandidate lastMiddle = null;
      for (Iterator it = candidates.iterator(); it.hasNext(); ) {
        LabelCandidate lc = (LabelCandidate) it.next();
        RotatedSliderEdgeLabelModel.ModelParameter p = (RotatedSliderEdgeLabelModel.ModelParameter) lc.getModelParameter();
        // the candidate's own parameter places the label on the candidate box
        assertNear(lc.getBox().getCenter(), m.getLabelPlacement(size, e, s, t, p).getCenter());
        YRectangle bb = lc.getBox().getBoundingBox();
        assertFalse(YRectangle.intersects(bb, sBox) || YRectangle.intersects(bb, tBox));
        if (mode == RotatedSliderEdgeLabelModel.CENTER_SLIDER) {
          YPoint c = lc.getBox().getCenter();
          // In center mode the centre must lie on one of the three clipped segments: y = 15, x =
          // 100 or y = 115.
          assertTrue(c.toString(), Math.abs(c.y - 15) < 1e-6 || Math.abs(c.x - 100) < 1e-6 || Math.abs(c.y - 115) < 1e-6);
        }
        inverted |= p.isInvertingSign();
        plain |= !p.isInvertingSign();
        // A candidate strictly inside a segment with its centre right of x = 110 can only be on
        // the last segment, from (100, 115) to (200, 115).
        if (p.getRatio() > 0 && p.getRatio() < 1 && lc.getBox().getCenter().x > 110) {
          // slider candidates on the second half count their segment from the end
          assertEquals(-1, p.getSegment());
          lastMiddle = lc;
        }
      }
      assertTrue(plain);
      // Only side mode is expected to produce sign-inverted candidates.
      assertEquals(mode == RotatedSliderEdgeLabelModel.SIDE_SLIDER, inverted);
      assertTrue(lastMiddle != null);

      // The parameter is derived back from the box alone and then replayed on both edges.
      Object derived = m.createModelParameter(lastMiddle.getBox(), e, s, t);
      assertNear(lastMiddle.getBox().getCenter(), m.getLabelPlacement(size, e, s, t, derived).getCenter());
      // with more segments before it the parameter still finds the last segment
      YPoint c2 = m.getLabelPlacement(size, e2, s, t, derived).getCenter();
      assertNear(lastMiddle.getBox().getCenter(), c2);
    }
  }

  /**
   * Compares both coordinates within 1e-6.
   */
  private static void assertNear(YPoint expected, YPoint actual) {
    assertEquals(expected.x, actual.x, 1e-6);
    assertEquals(expected.y, actual.y, 1e-6);
  }
}
