/*
 * Turns a parameter plus label size and node layout into an oriented box, and a box back into a
 * parameter.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YDimension;

/**
 * Places node labels from model parameters.
 */
public interface NodeLabelModel {
  Object getDefaultParameter();

  OrientedRectangle getLabelPlacement(YDimension labelSize, NodeLayout nodeLayout, Object parameter);

  Object createModelParameter(OrientedRectangle labelBounds, NodeLayout nodeLayout);
}
