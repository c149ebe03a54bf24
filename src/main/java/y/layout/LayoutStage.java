package y.layout;

/**
 * A layouter that wraps a core layouter and does some work before and after it.
 */
public interface LayoutStage extends Layouter {
  public void setCoreLayouter(Layouter coreLayouter);
}
