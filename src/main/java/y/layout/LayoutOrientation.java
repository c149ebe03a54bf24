package y.layout;

/**
 * The main directions of a layout.
 */
public interface LayoutOrientation {
  public static final byte TOP_TO_BOTTOM = 0;
  public static final byte LEFT_TO_RIGHT = 1;
  public static final byte BOTTOM_TO_TOP = 2;
  public static final byte RIGHT_TO_LEFT = 3;
}
