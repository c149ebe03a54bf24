package y.layout.orthogonal.g;

/**
 * The routing style of one edge end. Edge ends share a port when they share one style object
 * whose port mode is 1.
 */
public class e {
  /** Edge provider of the styles of the source ends. */
  public static final Object h = "y.layout.orthogonal.g.e.h";
  /** Edge provider of the styles of the target ends. */
  public static final Object g = "y.layout.orthogonal.g.e.g";
  private final short marker;
  private final short portMode;
  private final short direction;
  private final boolean spanning;

  /**
   * @param marker 1 for a directed edge, 0 otherwise
   * @param portMode 2 for an own port, 1 for a port shared by all ends with this style
   * @param direction 2 if the edge must run in the main direction, 1 if it is free
   * @param spanning true for a target bundle that still spans all its edges
   * @param unused always 1
   */
  public e(short marker, short portMode, short direction, boolean spanning, short unused) {
    this.marker = marker;
    this.portMode = portMode;
    this.direction = direction;
    this.spanning = spanning;
  }

  public short e() {
    return marker;
  }

  public short d() {
    return portMode;
  }

  public short i() {
    return direction;
  }

  /**
   * Whether the edge must run in the main direction.
   */
  public boolean f() {
    return direction == 2;
  }

  public boolean h() {
    return spanning;
  }
}
