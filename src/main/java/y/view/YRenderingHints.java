package y.view;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Rendering hints of the view layer.
 */
public final class YRenderingHints {
  /** Turns the painting of selection marks on (default) or off. */
  public static final RenderingHints.Key SELECTION_PAINTING_KEY = new Key(1);
  public static final Object VALUE_SELECTION_PAINTING_OFF = Boolean.FALSE;

  private YRenderingHints() {
  }

  public static boolean isSelectionPaintingEnabled(Graphics2D g) {
    return g.getRenderingHint(SELECTION_PAINTING_KEY) != VALUE_SELECTION_PAINTING_OFF;
  }

  static final class Key extends RenderingHints.Key {
    Key(int id) {
      super(id);
    }

    public boolean isCompatibleValue(Object v) {
      return v instanceof Boolean;
    }
  }
}
