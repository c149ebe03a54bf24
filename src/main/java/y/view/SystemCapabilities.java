package y.view;

import java.awt.GraphicsEnvironment;
import java.awt.dnd.DragSource;

/**
 * Capabilities of the running platform.
 */
public final class SystemCapabilities {
  private SystemCapabilities() {
  }

  /**
   * Whether drags may carry an image (never without a display).
   */
  public static boolean isDragImageAvailable() {
    return !GraphicsEnvironment.isHeadless() && DragSource.isDragImageSupported();
  }
}
