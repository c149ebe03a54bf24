package y.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A piecewise constant profile over an axis: a sorted list of disjoint segments [min, max], each
 * with a value. Outside the segments the profile is undefined.
 */
public class BorderLine {
  private ArrayList segs = new ArrayList();

  /**
   * A profile with the given value over the whole axis.
   */
  public BorderLine(double value) {
    this(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, value);
  }

  /**
   * A profile with one segment.
   */
  public BorderLine(double min, double max, double value) {
    segs.add(new double[]{Math.min(min, max), Math.max(min, max), value});
  }

  private BorderLine() {
  }

  /**
   * A copy; <code>mirrorRange</code> maps each position p to -p, <code>negateValues</code> each
   * value v to -v.
   */
  public BorderLine createCopy(boolean mirrorRange, boolean negateValues) {
    BorderLine c = new BorderLine();
    for (int i = 0; i < segs.size(); i++) {
      double[] s = seg(i);
      double v = negateValues ? -s[2] : s[2];
      c.segs.add(mirrorRange ? new double[]{-s[1], -s[0], v} : new double[]{s[0], s[1], v});
    }
    if (mirrorRange) {
      c.normalize();
    }
    return c;
  }

  public int segmentCount() {
    return segs.size();
  }

  public double getSegmentMin(int i) {
    return seg(i)[0];
  }

  public double getSegmentMax(int i) {
    return seg(i)[1];
  }

  public double getSegmentValue(int i) {
    return seg(i)[2];
  }

  /**
   * The largest value (negative infinity for an empty profile).
   */
  public double getMaxValue() {
    double m = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < segs.size(); i++) {
      m = Math.max(m, seg(i)[2]);
    }
    return m;
  }

  public void addValueOffset(double delta) {
    for (int i = 0; i < segs.size(); i++) {
      seg(i)[2] += delta;
    }
  }

  /**
   * Widens every segment by <code>before</code> to the lower and <code>after</code> to the upper
   * end; where widened segments overlap the larger (keepMax) or smaller value wins.
   */
  public void grow(double before, double after, boolean keepMax) {
    BorderLine g = new BorderLine();
    for (int i = 0; i < segs.size(); i++) {
      double[] s = seg(i);
      g.merge(s[0] - before, s[1] + after, s[2], keepMax ? 1 : -1);
    }
    segs = g.segs;
  }

  /**
   * Merges <code>other</code> in; where both are defined the larger value is kept.
   */
  public void mergeWithMax(BorderLine other) {
    for (int i = 0; i < other.segs.size(); i++) {
      double[] s = other.seg(i);
      merge(s[0], s[1], s[2], 1);
    }
  }

  /**
   * Merges <code>other</code> in; where both are defined the smaller value is kept.
   */
  public void mergeWithMin(BorderLine other) {
    for (int i = 0; i < other.segs.size(); i++) {
      double[] s = other.seg(i);
      merge(s[0], s[1], s[2], -1);
    }
  }

  private double[] seg(int i) {
    return (double[]) segs.get(i);
  }

  // mode 1 keeps the maximum, -1 the minimum
  private void merge(double from, double to, double v, int mode) {
    ArrayList out = new ArrayList();
    double pos = from;
    boolean overlap = false;
    for (int i = 0; i < segs.size(); i++) {
      double[] s = seg(i);
      if (s[1] < from || s[0] > to || (from < to && (s[1] == from || s[0] == to))) {
        out.add(s);
        continue;
      }
      overlap = true;
      add(out, s[0], from, s[2]);
      add(out, pos, s[0], v);
      double a = Math.max(s[0], from), b = Math.min(s[1], to);
      out.add(new double[]{a, b, mode > 0 ? Math.max(s[2], v) : Math.min(s[2], v)});
      add(out, to, s[1], s[2]);
      pos = Math.max(pos, b);
    }
    if (pos < to || !overlap) {
      out.add(new double[]{pos, to, v});
    }
    segs = out;
    normalize();
  }

  private static void add(ArrayList out, double a, double b, double v) {
    if (a < b) {
      out.add(new double[]{a, b, v});
    }
  }

  // sorts the segments and joins touching ones of equal value
  private void normalize() {
    double[][] a = (double[][]) segs.toArray(new double[segs.size()][]);
    Arrays.sort(a, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(((double[]) o1)[0], ((double[]) o2)[0]);
      }
    });
    segs = new ArrayList();
    for (int i = 0; i < a.length; i++) {
      double[] last = segs.isEmpty() ? null : (double[]) segs.get(segs.size() - 1);
      if (last != null && last[1] == a[i][0] && last[2] == a[i][2]) {
        last[1] = a[i][1];
      } else {
        segs.add(a[i]);
      }
    }
  }
}
