package y.layout;

/**
 * The main directions of a layout, as byte values: 0 top to bottom, 1 left to right, 2 bottom to
 * top, 3 right to left.
 */
public interface LayoutOrientation {
  public static final byte LEFT_TO_RIGHT = 1;
}
