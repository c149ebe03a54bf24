package y.util;

/**
 * A pair of objects with value equality; either part may be null.
 */
public class Tuple {
  public final Object o1;
  public final Object o2;

  public Tuple(Object o1, Object o2) {
    this.o1 = o1;
    this.o2 = o2;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Tuple)) {
      return false;
    }
    Tuple t = (Tuple) o;
    return (o1 == null ? t.o1 == null : o1.equals(t.o1)) && (o2 == null ? t.o2 == null : o2.equals(t.o2));
  }

  public int hashCode() {
    return (o1 == null ? 0 : o1.hashCode()) * 31 + (o2 == null ? 0 : o2.hashCode());
  }
}
