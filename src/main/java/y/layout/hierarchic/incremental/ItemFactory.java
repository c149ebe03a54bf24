package y.layout.hierarchic.incremental;

/**
 * Factory for the layout's helper items, handed to sequencers.
 */
public interface ItemFactory {
}
