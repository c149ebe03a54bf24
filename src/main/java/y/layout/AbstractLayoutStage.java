package y.layout;

/**
 * Base of the layout stages. Without a core layouter, canLayoutCore answers true and
 * doLayoutCore does nothing, so a stage can also run on its own.
 */
public abstract class AbstractLayoutStage implements LayoutStage {
  private Layouter coreLayouter;

  public AbstractLayoutStage() {
  }

  public AbstractLayoutStage(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  public Layouter getCoreLayouter() {
    return coreLayouter;
  }

  public void setCoreLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  protected void doLayoutCore(LayoutGraph graph) {
    if (coreLayouter != null) {
      coreLayouter.doLayout(graph);
    }
  }
}
