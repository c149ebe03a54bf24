package y.util;

import java.util.Random;

/**
 * A random generator with a value range helper.
 */
public class YRandom extends Random {
  public YRandom() {
  }

  public YRandom(long seed) {
    super(seed);
  }

  /**
   * A value in [min, max).
   */
  public double nextDouble(double min, double max) {
    return min + nextDouble() * (max - min);
  }
}
