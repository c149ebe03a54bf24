/*
 * Holds the layout data of a LayoutGraph in hash maps keyed by node, edge or label. Node and edge
 * layouts are made on the first getLayout call. Label arrays are kept only once the inner factory
 * stores them, and that same step records each label's owner so that getFeature can answer. clear
 * empties every map after the base graph is cleared.
 */
package y.layout;

import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.base.Node;

/**
 * A layout graph that keeps a <code>DefaultNodeLayout</code>, a <code>DefaultEdgeLayout</code>
 * and a label array for each element, created on first request.
 */
public class DefaultLayoutGraph extends LayoutGraph {
  private final Map nodeLayouts = new HashMap();
  private final Map edgeLayouts = new HashMap();
  private final Map nodeLabels = new HashMap();
  private final Map edgeLabels = new HashMap();
  /**
   * Reverse index from a label layout to its node or edge, filled by storeLabels and trimmed by
   * forgetOwner.
   */
  private final Map labelOwners = new HashMap();

  public DefaultLayoutGraph() {
  }

  public NodeLayout getLayout(Node node) {
    NodeLayout result = (NodeLayout) nodeLayouts.get(node);
    if (result == null) {
      result = new DefaultNodeLayout();
      nodeLayouts.put(node, result);
    }
    return result;
  }

  public EdgeLayout getLayout(Edge edge) {
    EdgeLayout result = (EdgeLayout) edgeLayouts.get(edge);
    if (result == null) {
      result = new DefaultEdgeLayout();
      edgeLayouts.put(edge, result);
    }
    return result;
  }

  public NodeLabelLayout[] getLabelLayout(Node node) {
    NodeLabelLayout[] result = (NodeLabelLayout[]) nodeLabels.get(node);
    // With no stored array, a new empty one is returned on each call, so nothing written to it is
    // kept.
    return result != null ? result : new NodeLabelLayout[0];
  }

  public EdgeLabelLayout[] getLabelLayout(Edge edge) {
    EdgeLabelLayout[] result = (EdgeLabelLayout[]) edgeLabels.get(edge);
    return result != null ? result : new EdgeLabelLayout[0];
  }

  public Node getFeature(NodeLabelLayout labelLayout) {
    // Null for a label this graph never stored, or whose owner was forgotten.
    return (Node) labelOwners.get(labelLayout);
  }

  public Edge getFeature(EdgeLabelLayout labelLayout) {
    return (Edge) labelOwners.get(labelLayout);
  }

  public void clear() {
    super.clear();
    nodeLayouts.clear();
    edgeLayouts.clear();
    nodeLabels.clear();
    edgeLabels.clear();
    labelOwners.clear();
  }

  protected LabelLayoutFactory createLabelFactory() {
    return new LabelFactory();
  }

  /**
   * Stores label arrays in this graph; storing an array makes this graph's element the owner of
   * each label in it.
   */
  private class LabelFactory extends AbstractLabelLayoutFactory {
    public LayoutGraph getGraph() {
      return DefaultLayoutGraph.this;
    }

    /**
     * Replaces the node's whole array. Null entries stay in the array but get no owner.
     */
    void storeLabels(LayoutGraph g, Node n, NodeLabelLayout[] ls) {
      nodeLabels.put(n, ls);
      for (int i = 0; i < ls.length; i++) {
        if (ls[i] != null) {
          labelOwners.put(ls[i], n);
        }
      }
    }

    /**
     * Unlike getLabelLayout, this gives null when no array was stored.
     */
    NodeLabelLayout[] getLabels(LayoutGraph g, Node n) {
      return (NodeLabelLayout[]) nodeLabels.get(n);
    }

    void forgetOwner(LayoutGraph g, NodeLabelLayout l) {
      labelOwners.remove(l);
    }

    void storeLabels(LayoutGraph g, Edge e, EdgeLabelLayout[] ls) {
      edgeLabels.put(e, ls);
      for (int i = 0; i < ls.length; i++) {
        if (ls[i] != null) {
          labelOwners.put(ls[i], e);
        }
      }
    }

    EdgeLabelLayout[] getLabels(LayoutGraph g, Edge e) {
      return (EdgeLabelLayout[]) edgeLabels.get(e);
    }

    void forgetOwner(LayoutGraph g, EdgeLabelLayout l) {
      labelOwners.remove(l);
    }
  }
}
