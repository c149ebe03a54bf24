package y.layout.orthogonal;

/**
 * Holds the key the orthogonal layouters read edge layout descriptors under.
 */
public class OrthogonalLayouter {
  /** Edge provider of {@link EdgeLayoutDescriptor}s. */
  public static final Object EDGE_LAYOUT_DESCRIPTOR_DPKEY = "y.layout.orthogonal.OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";
}
