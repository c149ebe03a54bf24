package y.io.gml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Byte values of the edge label model, position and preferred placement names: the exact
 * inverses of the {@link EdgeLabelGraphicsEncoder} tables.
 */
public class LabelGraphicsParser {
  public static final Map edgeLabelPosMap = invert(EdgeLabelGraphicsEncoder.edgePosMap);
  public static final Map edgeLabelModelMap = invert(EdgeLabelGraphicsEncoder.edgeModelMap);
  public static final Map edgeLabelPrefMap = invert(EdgeLabelGraphicsEncoder.edgePrefMap);

  static Map invert(Map m) {
    Map r = new HashMap();
    for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      r.put(e.getValue(), e.getKey());
    }
    return r;
  }
}
