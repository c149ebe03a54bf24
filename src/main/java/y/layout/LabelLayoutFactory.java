package y.layout;

import y.base.Edge;
import y.base.Node;
import y.geom.OrientedRectangle;

/**
 * Creates, adds and removes the label layouts of a LayoutGraph.
 */
public interface LabelLayoutFactory {
  LayoutGraph getGraph();

  void addLabelLayout(Node node, NodeLabelLayout label);

  void removeLabelLayout(Node node, NodeLabelLayout label);

  /**
   * Creates (but does not add) a label with the given box and a free model.
   */
  NodeLabelLayout createNodeLabelLayout(Node node, OrientedRectangle box);

  NodeLabelLayout createNodeLabelLayout(Node node, OrientedRectangle box, NodeLabelModel model);

  void addLabelLayout(Edge edge, EdgeLabelLayout label);

  void removeLabelLayout(Edge edge, EdgeLabelLayout label);

  EdgeLabelLayout createEdgeLabelLayout(Edge edge, OrientedRectangle box);

  /**
   * Creates (but does not add) a label; a null descriptor keeps the default one.
   */
  EdgeLabelLayout createEdgeLabelLayout(Edge edge, OrientedRectangle box, EdgeLabelModel model, PreferredPlacementDescriptor descriptor);
}
