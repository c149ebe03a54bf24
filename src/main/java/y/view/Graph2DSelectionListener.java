package y.view;

import java.util.EventListener;

/**
 * Receives selection changes of a Graph2D.
 */
public interface Graph2DSelectionListener extends EventListener {
  void onGraph2DSelectionEvent(Graph2DSelectionEvent e);
}
