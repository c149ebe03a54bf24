package y.layout;

import java.awt.Rectangle;

/**
 * Gives the layouts of the nodes, edges and labels of a graph.
 */
public interface GraphLayout {
  public NodeLayout getNodeLayout(Object node);

  public EdgeLayout getEdgeLayout(Object edge);

  public NodeLabelLayout[] getNodeLabelLayout(Object node);

  public EdgeLabelLayout[] getEdgeLabelLayout(Object edge);

  public Rectangle getBoundingBox();
}
