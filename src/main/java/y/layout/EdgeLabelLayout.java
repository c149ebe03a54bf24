package y.layout;

import y.geom.OrientedRectangle;

/**
 * The layout of an edge label: its box, the model that places it and the preferred placement.
 */
public interface EdgeLabelLayout {
  OrientedRectangle getOrientedBox();

  EdgeLabelModel getLabelModel();

  Object getModelParameter();

  void setModelParameter(Object parameter);

  PreferredPlacementDescriptor getPreferredPlacementDescriptor();
}
