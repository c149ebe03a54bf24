package y.layout;

/**
 * A layout algorithm that computes a layout for a <code>LayoutGraph</code>.
 */
public interface Layouter {
  /** Key for a node provider that answers a unique id per node. */
  public static final Object NODE_ID_DPKEY = "y.layout.Layouter.NODE_ID_DPKEY";
  /** Key for an edge provider that answers a unique id per edge. */
  public static final Object EDGE_ID_DPKEY = "y.layout.Layouter.EDGE_ID_DPKEY";
  /** Key for a node provider that marks selected nodes (getBool). */
  public static final Object SELECTED_NODES = "y.layout.Layouter.SELECTED_NODES";

  public boolean canLayout(LayoutGraph graph);

  public void doLayout(LayoutGraph graph);
}
