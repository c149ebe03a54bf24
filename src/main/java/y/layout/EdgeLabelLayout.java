package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * The layout of an edge label: its box, the model that places it and the preferred placement.
 */
public interface EdgeLabelLayout {
  OrientedRectangle getOrientedBox();

  YRectangle getBox();

  EdgeLabelModel getLabelModel();

  Object getModelParameter();

  void setModelParameter(Object parameter);

  PreferredPlacementDescriptor getPreferredPlacementDescriptor();
}
