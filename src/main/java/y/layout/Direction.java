package y.layout;

/**
 * The four axis directions, y growing downward. Instances are singletons.
 */
public final class Direction {
  public static final Direction UP = new Direction("UP");
  public static final Direction RIGHT = new Direction("RIGHT");
  public static final Direction DOWN = new Direction("DOWN");
  public static final Direction LEFT = new Direction("LEFT");
  private final String name;

  private Direction(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
