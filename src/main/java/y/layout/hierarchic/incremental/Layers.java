package y.layout.hierarchic.incremental;

/**
 * The layers of a hierarchic layout, from top to bottom.
 */
public interface Layers {
  int size();

  Layer getLayer(int index);
}
