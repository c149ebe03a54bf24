/*
 * Keeps each node's and each edge's labels as an array that is replaced on every change: add
 * copies the stored array into one a slot longer with the new label last, and remove copies it
 * into one a slot shorter without the label and then calls forgetOwner. Both go through the
 * subclass hooks on getGraph(). The create methods build a new label layout from the given box,
 * with a model parameter that the model derives from the box and the element's current layouts.
 * They don't attach the new layout to the element; that takes a separate addLabelLayout call.
 */
package y.layout;

import y.base.Edge;
import y.base.Node;
import y.geom.OrientedRectangle;

/**
 * Base of the label factories of LayoutGraphs that keep label arrays per element. Subclasses
 * store and read the arrays through the storeLabels, getLabels and forgetOwner hooks.
 */
abstract class AbstractLabelLayoutFactory implements LabelLayoutFactory {
  /**
   * The graph whose node and edge layouts the create methods read and whose label arrays every
   * hook call is given.
   */
  public abstract LayoutGraph getGraph();

  // stores the label layouts of a node
  abstract void storeLabels(LayoutGraph g, Node n, NodeLabelLayout[] labels);

  // returns the label layouts of a node (may be null)
  abstract NodeLabelLayout[] getLabels(LayoutGraph g, Node n);

  // forgets the owner of a node label layout
  abstract void forgetOwner(LayoutGraph g, NodeLabelLayout label);

  /**
   * Edge counterparts of the node hooks; add and remove treat a null array from getLabels as no
   * labels.
   */
  abstract void storeLabels(LayoutGraph g, Edge e, EdgeLabelLayout[] labels);

  abstract EdgeLabelLayout[] getLabels(LayoutGraph g, Edge e);

  abstract void forgetOwner(LayoutGraph g, EdgeLabelLayout label);

  public void addLabelLayout(Node node, NodeLabelLayout label) {
    NodeLabelLayout[] a = getLabels(getGraph(), node);
    // A null array counts as empty, so the first label produces a one-element array.
    int n = a == null ? 0 : a.length;
    NodeLabelLayout[] r = new NodeLabelLayout[n + 1];
    if (n > 0) {
      System.arraycopy(a, 0, r, 0, n);
    }
    r[n] = label;
    storeLabels(getGraph(), node, r);
  }

  public void removeLabelLayout(Node node, NodeLabelLayout label) {
    NodeLabelLayout[] a = getLabels(getGraph(), node);
    // Matches by identity, not equals; for a label that isn't in the array, nothing is stored and
    // forgetOwner isn't called.
    int i = indexOf(a, label);
    if (i >= 0) {
      NodeLabelLayout[] r = new NodeLabelLayout[a.length - 1];
      System.arraycopy(a, 0, r, 0, i);
      // Copies the part after the removed slot one place left; for [A, B, C] without B, i = 1, the
      // first copy puts A at 0 and this copy moves C from 2 to 1, giving [A, C].
      System.arraycopy(a, i + 1, r, i, r.length - i);
      storeLabels(getGraph(), node, r);
      // Runs only after the shortened array is stored.
      forgetOwner(getGraph(), label);
    }
  }

  public void addLabelLayout(Edge edge, EdgeLabelLayout label) {
    EdgeLabelLayout[] a = getLabels(getGraph(), edge);
    int n = a == null ? 0 : a.length;
    EdgeLabelLayout[] r = new EdgeLabelLayout[n + 1];
    if (n > 0) {
      System.arraycopy(a, 0, r, 0, n);
    }
    r[n] = label;
    storeLabels(getGraph(), edge, r);
  }

  public void removeLabelLayout(Edge edge, EdgeLabelLayout label) {
    EdgeLabelLayout[] a = getLabels(getGraph(), edge);
    int i = indexOf(a, label);
    if (i >= 0) {
      EdgeLabelLayout[] r = new EdgeLabelLayout[a.length - 1];
      System.arraycopy(a, 0, r, 0, i);
      System.arraycopy(a, i + 1, r, i, r.length - i);
      storeLabels(getGraph(), edge, r);
      forgetOwner(getGraph(), label);
    }
  }

  /**
   * Linear search with ==; returns -1 for a null array as well as for an absent element.
   */
  private static int indexOf(Object[] a, Object o) {
    for (int i = 0; a != null && i < a.length; i++) {
      if (a[i] == o) {
        return i;
      }
    }
    return -1;
  }

  public NodeLabelLayout createNodeLabelLayout(Node node, OrientedRectangle box) {
    return createNodeLabelLayout(node, box, new FreeNodeLabelModel());
  }

  public NodeLabelLayout createNodeLabelLayout(Node node, OrientedRectangle box, NodeLabelModel model) {
    NodeLabelLayoutImpl l = new NodeLabelLayoutImpl();
    // The layout gets its own rectangle, so it doesn't share the caller's box object.
    l.setOrientedBox(new OrientedRectangle(box));
    l.setLabelModel(model);
    // The parameter is computed from the box as given and the node's layout at the time of the
    // call.
    l.setModelParameter(model.createModelParameter(box, getGraph().getLayout(node)));
    return l;
  }

  public EdgeLabelLayout createEdgeLabelLayout(Edge edge, OrientedRectangle box) {
    return createEdgeLabelLayout(edge, box, new FreeEdgeLabelModel(), null);
  }

  public EdgeLabelLayout createEdgeLabelLayout(Edge edge, OrientedRectangle box, EdgeLabelModel model, PreferredPlacementDescriptor descriptor) {
    LayoutGraph g = getGraph();
    EdgeLabelLayoutImpl l = new EdgeLabelLayoutImpl();
    l.setOrientedBox(new OrientedRectangle(box));
    l.setEdgeLabelModel(model);
    // Edge models get the edge layout plus both end nodes' layouts.
    l.setModelParameter(model.createModelParameter(box, g.getLayout(edge), g.getLayout(edge.source()), g.getLayout(edge.target())));
    // A null descriptor leaves the layout's own preferred placement unchanged.
    if (descriptor != null) {
      l.setPreferredPlacementDescriptor(descriptor);
    }
    return l;
  }
}
