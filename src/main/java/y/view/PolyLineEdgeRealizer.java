package y.view;

import java.awt.geom.GeneralPath;

import y.geom.YPoint;

/**
 * An edge realizer whose path runs in straight segments from the source through the bends to the target.
 */
public class PolyLineEdgeRealizer extends EdgeRealizer {
  public PolyLineEdgeRealizer() {
  }

  public PolyLineEdgeRealizer(EdgeRealizer r) {
    super(r);
  }

  public EdgeRealizer createCopy(EdgeRealizer r) {
    return new PolyLineEdgeRealizer(r);
  }

  protected GeneralPath calcPath(YPoint[] points) {
    GeneralPath path = new GeneralPath();
    path.moveTo((float) points[0].x, (float) points[0].y);
    for (int i = 1; i < points.length; i++) {
      path.lineTo((float) points[i].x, (float) points[i].y);
    }
    return path;
  }
}
