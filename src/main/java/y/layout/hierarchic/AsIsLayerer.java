package y.layout.hierarchic;

/**
 * Size parameters of a layering by current positions, read by the layer constrainer of the
 * hierarchic engine: minimum size 0, no maximum, no halo, scaling factor 1.
 */
public class AsIsLayerer {
  public double getMinimumNodeSize() {
    return 0;
  }

  public double getMaximumNodeSize() {
    return Double.MAX_VALUE;
  }

  public double getHalo() {
    return 0;
  }

  public double getNodeScalingFactor() {
    return 1.0;
  }
}
