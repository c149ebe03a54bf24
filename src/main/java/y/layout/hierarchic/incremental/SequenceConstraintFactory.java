package y.layout.hierarchic.incremental;

/**
 * Holds the key of the sequence constraints: a graph-level provider that yields an order Graph
 * whose edge a-b places the node with key a left of the node with key b in a common layer. The
 * order graph maps keys to its nodes through a HashMap under {@link MementoKeys#LOOKUP_KEY}, and its
 * nodes back to their keys through the node map under {@link MementoKeys#NODE_KEY}.
 */
public interface SequenceConstraintFactory {
  Object SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY = "y.layout.hierarchic.incremental.SequenceConstraintFactory.SEQUENCE_CONSTRAINTS_MEMENTO_DPKEY";
}
