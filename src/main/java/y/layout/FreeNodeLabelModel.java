/* Plain stand-in for a full free node label model: the parameter is the box anchor's offset
 * from the node's upper left corner plus the box's up vector. */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places a node label anywhere: the label keeps its offset to the node.
 */
public class FreeNodeLabelModel implements NodeLabelModel {
  public Object getDefaultParameter() {
    return new ModelParameter(0, 0, 0, -1);
  }

  public OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object parameter) {
    ModelParameter p = (ModelParameter) (parameter != null ? parameter : getDefaultParameter());
    return new OrientedRectangle(nodeLayout.getX() + p.dx, nodeLayout.getY() + p.dy,
        labelSize.getWidth(), labelSize.getHeight(), p.upX, p.upY);
  }

  public Object createModelParameter(OrientedRectangle box, NodeLayout nodeLayout) {
    return new ModelParameter(box.getAnchorX() - nodeLayout.getX(), box.getAnchorY() - nodeLayout.getY(), box.getUpX(), box.getUpY());
  }

  /**
   * Offset of the label anchor from the node's upper left corner, and the up vector.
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
