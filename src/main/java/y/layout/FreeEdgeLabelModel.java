/* Plain stand-in for a full free edge label model: the parameter is the box anchor's offset
 * from the edge's absolute source point plus the box's up vector. */
package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;

/**
 * Places an edge label anywhere: the label keeps its offset to the edge's source point.
 */
public class FreeEdgeLabelModel implements EdgeLabelModel {
  public Object getDefaultParameter() {
    return new ModelParameter(0, 0, 0, -1);
  }

  public OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edge, NodeLayout source, NodeLayout target, Object parameter) {
    ModelParameter p = (ModelParameter) (parameter != null ? parameter : getDefaultParameter());
    YPoint s = sourcePoint(edge, source);
    return new OrientedRectangle(s.x + p.dx, s.y + p.dy, labelSize.getWidth(), labelSize.getHeight(), p.upX, p.upY);
  }

  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    OrientedRectangle box = new OrientedRectangle(label.getOrientedBox());
    YList l = new YList();
    l.add(new EdgeLabelCandidate(box, createModelParameter(box, edge, source, target), label));
    return l;
  }

  public Object createModelParameter(OrientedRectangle box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YPoint s = sourcePoint(edge, source);
    return new ModelParameter(box.getAnchorX() - s.x, box.getAnchorY() - s.y, box.getUpX(), box.getUpY());
  }

  private static YPoint sourcePoint(EdgeLayout edge, NodeLayout source) {
    return new YPoint(source.getX() + source.getWidth() * 0.5 + edge.getSourcePoint().x,
        source.getY() + source.getHeight() * 0.5 + edge.getSourcePoint().y);
  }

  /**
   * Offset of the label anchor from the absolute source point, and the up vector.
   */
  public static class ModelParameter {
    final double dx, dy, upX, upY;

    public ModelParameter(double dx, double dy, double upX, double upY) {
      this.dx = dx;
      this.dy = dy;
      this.upX = upX;
      this.upY = upY;
    }
  }
}
