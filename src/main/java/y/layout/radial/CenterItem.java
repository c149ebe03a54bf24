package y.layout.radial;

/**
 * The virtual centre on ring 0 when several nodes form the first ring.
 */
class CenterItem extends LayoutInfo {
  CenterItem() {
    super(0, 0);
  }
}
