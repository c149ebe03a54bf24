package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * The layout of a node label: its box and the model that places it.
 */
public interface NodeLabelLayout {
  OrientedRectangle getOrientedBox();

  YRectangle getBox();

  NodeLabelModel getLabelModel();

  Object getModelParameter();

  void setModelParameter(Object parameter);
}
