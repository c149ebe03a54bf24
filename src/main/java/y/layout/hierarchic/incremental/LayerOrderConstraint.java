package y.layout.hierarchic.incremental;

/**
 * A layer constraint on a node: type 0 = same layer as the reference, type 1 = at least distance
 * layers below the reference, type 2 = topmost layer (no reference).
 */
public class LayerOrderConstraint {
  private final byte type;
  private final Object reference;
  private final int distance;

  public LayerOrderConstraint(byte type, Object reference, int distance) {
    this.type = type;
    this.reference = reference;
    this.distance = distance;
  }

  public byte getType() {
    return type;
  }

  public Object getReference() {
    return reference;
  }

  public int getDistance() {
    return distance;
  }
}
