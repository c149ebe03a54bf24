package y.layout.hierarchic.incremental;

/**
 * Creates layer constraints. They are stored in a DataMap registered on the graph under
 * {@link #LAYER_CONSTRAINTS_MEMENTO_DPKEY}, which maps a node key (its node id, else the node) to a
 * YList of {@link LayerOrderConstraint}s.
 */
public interface LayerConstraintFactory {
  Object LAYER_CONSTRAINTS_MEMENTO_DPKEY = "y.layout.hierarchic.incremental.LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";

  /** Places the node with this key in the topmost layer; null is ignored. */
  void addPlaceNodeAtTopConstraint(Object nodeId);

  /** Places the node with key nodeId at least one layer below the reference; nulls are ignored. */
  void addPlaceNodeBelowConstraint(Object nodeId, Object referenceId);

  /** Removes all constraints made by this factory. */
  void dispose();
}
