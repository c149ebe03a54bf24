package y.layout.seriesparallel;

import y.base.DataProvider;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.router.polyline.EdgeRouter;

/**
 * Routes the edges marked under the router stage's key orthogonally around the nodes with the
 * polyline {@link EdgeRouter}; all other edges keep their routes.
 */
class NonSeriesParallelEdgeRouter implements Layouter {
  private final NonSeriesParallelRouter stage;

  NonSeriesParallelEdgeRouter(NonSeriesParallelRouter stage) {
    this.stage = stage;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    DataProvider marks = graph.getDataProvider(stage.getEdgesDpKey());
    if (marks == null) {
      return;
    }
    DataProvider saved = graph.getDataProvider(EdgeRouter.SELECTED_EDGES);
    graph.addDataProvider(EdgeRouter.SELECTED_EDGES, marks);
    try {
      new EdgeRouter().doLayout(graph);
    } finally {
      graph.removeDataProvider(EdgeRouter.SELECTED_EDGES);
      if (saved != null) {
        graph.addDataProvider(EdgeRouter.SELECTED_EDGES, saved);
      }
    }
  }
}
