package y.layout.hierarchic;

import y.base.Graph;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.OrientationLayouter;
import y.layout.grid.PartitionGrid;
import y.layout.hierarchic.incremental.HierarchicLayouter;
import y.layout.hierarchic.incremental.LayerConstraintFactory;
import y.layout.hierarchic.incremental.PartitionGridLayoutStage;
import y.layout.hierarchic.incremental.Sequencer;

/**
 * Hierarchic layouter: the public front of the plain engine
 * {@link y.layout.hierarchic.incremental.HierarchicLayouter}, which it runs inside its orientation
 * handling; a graph with a partition grid gets a {@link PartitionGridLayoutStage} around the engine.
 */
public class IncrementalHierarchicLayouter implements Layouter {
  /** Node key for the {@link y.layout.hierarchic.incremental.SwimLaneDescriptor} of a node. */
  public static final Object SWIMLANE_DESCRIPTOR_DPKEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY";
  /** Node key for the {@link HierarchicLayouter.IncrementalHint} of a node. */
  public static final Object INCREMENTAL_HINTS_DPKEY = "y.layout.hierarchic.IncrementalHierarchicLayouter.INCREMENTAL_HINTS_DPKEY";

  private final HierarchicLayouter engine = new HierarchicLayouter();
  private final OrientationLayouter orientationLayouter = new OrientationLayouter();

  public void setMinimumLayerDistance(double distance) {
    engine.setLayerDistance(distance);
  }

  public void setNodeToNodeDistance(double distance) {
    engine.setNodeDistance(distance);
  }

  public void setOrthogonallyRouted(boolean orthogonal) {
    engine.setOrthogonal(orthogonal);
  }

  public void setConsiderNodeLabelsEnabled(boolean enabled) {
    engine.setConsiderNodeLabels(enabled);
  }

  public void setIntegratedEdgeLabelingEnabled(boolean enabled) {
    engine.setEdgeLabeling(enabled);
  }

  public Sequencer getFromScratchSequencer() {
    return engine.getSequencer();
  }

  public void setFromScratchSequencer(Sequencer sequencer) {
    engine.setSequencer(sequencer);
  }

  /** 1 = hierarchical (longest path), 4 = BFS from the nodes marked by {@link BFSLayerer#CORE_NODES}. */
  public void setFromScratchLayeringStrategy(byte strategy) {
    engine.setLayeringStrategy(strategy);
  }

  public LayerConstraintFactory createLayerConstraintFactory(Graph graph) {
    return engine.createLayerConstraintFactory(graph);
  }

  public boolean canLayout(LayoutGraph graph) {
    return engine.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    if (PartitionGrid.getPartitionGrid(graph) != null) {
      final PartitionGridLayoutStage stage = new PartitionGridLayoutStage();
      stage.setCoreLayouter(engine);
      orientationLayouter.setCoreLayouter(stage);
    } else {
      orientationLayouter.setCoreLayouter(engine);
    }
    orientationLayouter.doLayout(graph);
  }
}
