package y.layout.orthogonal;

/**
 * The routing style of one edge end. Edge ends share a port when they share one style object
 * whose port mode is 1.
 */
public class EdgeEndStyle {
  /** Edge provider of the styles of the source ends. */
  public static final Object SOURCE_STYLES_DPKEY = "y.layout.orthogonal.EdgeEndStyle.SOURCE_STYLES_DPKEY";
  /** Edge provider of the styles of the target ends. */
  public static final Object TARGET_STYLES_DPKEY = "y.layout.orthogonal.EdgeEndStyle.TARGET_STYLES_DPKEY";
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
  public EdgeEndStyle(short marker, short portMode, short direction, boolean spanning, short unused) {
    this.marker = marker;
    this.portMode = portMode;
    this.direction = direction;
    this.spanning = spanning;
  }

  public short getMarker() {
    return marker;
  }

  public short getPortMode() {
    return portMode;
  }

  public short getDirection() {
    return direction;
  }

  /**
   * Whether the edge must run in the main direction.
   */
  public boolean mustRunInMainDirection() {
    return direction == 2;
  }

  public boolean isSpanning() {
    return spanning;
  }
}
