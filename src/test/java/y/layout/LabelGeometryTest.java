/*
 * Checks label and edge geometry helpers: how a rotated oriented box relates to LabelLayoutData
 * coordinates and to auto-flipping, and how an edge path is clipped at its end node boxes, with
 * and without bends and when the nodes overlap.
 */
package y.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import y.geom.OrientedRectangle;
import y.geom.YPoint;
import y.geom.YPointPath;

public class LabelGeometryTest {
  @Test
  public void labelLayoutDataMovesTheCentreOfARotatedBox() {
    OrientedRectangle box = new OrientedRectangle(10, 50, 40, 20);
    box.setAngle(Math.PI / 2);
    // text runs upwards: the 40 wide box covers -10..10 in x and 10..50 in y
    assertEquals(-10, box.getBoundingBox().x, 1e-9);
    assertEquals(10, box.getBoundingBox().y, 1e-9);
    assertEquals(20, box.getBoundingBox().width, 1e-9);
    assertEquals(40, box.getBoundingBox().height, 1e-9);
    LabelLayoutData lld = new LabelLayoutData(box);
    assertEquals(-20, lld.getX(), 1e-9);
    assertEquals(20, lld.getY(), 1e-9);
    lld.setLocation(100, 200);
    // The box moves by the same delta as the data's coordinates, (-20, 20) to (100, 200), that is
    // (+120, +180), which takes its centre from (0, 30) to (120, 210).
    assertEquals(120, box.getCenter().x, 1e-9);
    assertEquals(210, box.getCenter().y, 1e-9);
    assertEquals(40, box.getBoundingBox().height, 1e-9);
    // flipping an upside down box keeps its centre
    box.setAngle(Math.PI);
    YPoint c = box.getCenter();
    LayoutTool.autoFlipBox(box);
    // An up vector with y = -1 points towards smaller y; the flip changes only orientation, not
    // position.
    assertEquals(-1, box.getUpY(), 1e-9);
    assertEquals(c.x, box.getCenter().x, 1e-9);
    assertEquals(c.y, box.getCenter().y, 1e-9);
  }

  @Test
  public void clipsEdgesAtTheNodeBoxes() {
    DefaultNodeLayout s = new DefaultNodeLayout(), t = new DefaultNodeLayout();
    s.setSize(20, 20);
    t.setSize(20, 20);
    t.setLocation(100, 0);
    DefaultEdgeLayout e = new DefaultEdgeLayout();
    // With no bends, the path runs between the centres (10, 10) and (110, 10) and is cut at s's
    // right side x = 20 and t's left side x = 100.
    YPointPath p = LayoutTool.getEdgeClippedOnBB(e, s, t, 0);
    assertEquals(2, p.length());
    assertEquals(new YPoint(20, 10), p.getFirst());
    assertEquals(new YPoint(100, 10), p.getLast());
    // The last argument adds a margin: 5 moves the start from x = 20 to x = 25.
    assertEquals(new YPoint(25, 10), LayoutTool.getEdgeClippedOnBB(e, s, t, 5).getFirst());
    // a bend inside the source box is cut away together with its segment
    e.addPoint(15, 5);
    e.addPoint(50, 60);
    p = LayoutTool.getEdgeClippedOnBB(e, s, t, 0);
    assertEquals(3, p.length());
    assertEquals(20, p.getFirst().x, 1e-9);
    assertEquals(new YPoint(50, 60), p.toArray()[1]);
    // overlapping nodes leave nothing outside
    t.setLocation(5, 0);
    e.clearPoints();
    assertEquals(0, LayoutTool.getEdgeClippedOnBB(e, s, t, 0).length());
  }
}
