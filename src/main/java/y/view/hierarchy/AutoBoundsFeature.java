package y.view.hierarchy;

/**
 * A realizer whose bounds may follow the bounds of its group's children.
 */
public interface AutoBoundsFeature {
  boolean isAutoBoundsEnabled();

  void setAutoBoundsEnabled(boolean enabled);
}
