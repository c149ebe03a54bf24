package y.layout;

/**
 * Data provider keys under which LabelLayoutTranslator publishes LabelLayoutData arrays.
 */
public interface LabelLayoutKeys {
  /**
   * node -> LabelLayoutData[]
   */
  Object NODE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";

  /**
   * edge -> LabelLayoutData[]
   */
  Object EDGE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";
}
