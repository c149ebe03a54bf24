package y.view;

import java.util.EventListener;

/**
 * Receives property changes of a Graph2D.
 */
public interface Graph2DListener extends EventListener {
  void onGraph2DEvent(Graph2DEvent e);
}
