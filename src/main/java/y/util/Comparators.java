/*
 * Static helpers: sign-only comparisons of primitives, and sorts that pass the comparator to a
 * YList's own sort or to the JDK's.
 */
package y.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import y.base.YList;

/**
 * Comparison and sorting helpers.
 */
public class Comparators {
  private Comparators() {
  }

  public static int compare(int a, int b) {
    return a < b ? -1 : a > b ? 1 : 0;
  }

  public static int compare(double a, double b) {
    // NaN is neither less nor greater than anything, so it compares as 0 with every value.
    return a < b ? -1 : a > b ? 1 : 0;
  }

  /**
   * Stable sort; a null comparator means natural order.
   */
  public static void sort(Object[] a, Comparator c) {
    Arrays.sort(a, c);
  }

  public static void sort(List list, Comparator c) {
    if (list instanceof YList) {
      ((YList) list).sort(c);
    } else {
      Collections.sort(list, c);
    }
  }
}
