package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places edge labels from model parameters.
 */
public interface EdgeLabelModel {
  Object getDefaultParameter();

  OrientedRectangle getLabelPlacement(YDimension labelSize, EdgeLayout edgeLayout, NodeLayout sourceLayout, NodeLayout targetLayout, Object parameter);

  /**
   * The candidate boxes (LabelCandidates) the model allows for the label.
   */
  YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edgeLayout, NodeLayout sourceLayout, NodeLayout targetLayout);

  Object createModelParameter(OrientedRectangle labelBounds, EdgeLayout edgeLayout, NodeLayout sourceLayout, NodeLayout targetLayout);
}
