package y.io.gml;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the built-in edge label model, position and preferred placement bytes of
 * {@link y.view.EdgeLabel}, keyed by Byte. {@link LabelGraphicsParser} holds the inverse tables.
 */
public class EdgeLabelGraphicsEncoder {
  public static final Map edgePosMap = new HashMap();
  public static final Map edgeModelMap = new HashMap();
  public static final Map edgePrefMap = new HashMap();

  static {
    String[] models = {"centered", "two_positions", "three_centered", "six_positions", "free", "center_slider", "side_slider"};
    for (int i = 0; i < models.length; i++) {
      edgeModelMap.put(Byte.valueOf((byte) i), models[i]);
    }
    // position p stands for the discrete candidate 1 << p
    String[] positions = {"shead", "head", "thead", "stail", "tail", "ttail", "scenter", "center", "tcenter"};
    for (int i = 0; i < positions.length; i++) {
      edgePosMap.put(Byte.valueOf((byte) i), positions[i]);
    }
    // placement = place-along-edge bits 1, 2, 4 | side-of-edge bits 8, 16, 32
    String[] words = {"source", "target", "center", "on_edge", "left", "right"};
    for (int b = 0; b < 64; b++) {
      String name = "";
      for (int i = 0; i < words.length; i++) {
        if ((b & (1 << i)) != 0) {
          name = name.length() == 0 ? words[i] : name + "_" + words[i];
        }
      }
      edgePrefMap.put(Byte.valueOf((byte) b), b == 0 ? "anywhere" : name);
    }
  }
}
