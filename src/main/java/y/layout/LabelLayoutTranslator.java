/*
 * Wraps the core layouter. Before the core runs, copies of the label boxes are published as
 * LabelLayoutData arrays; after it runs, the edge copies are turned back into model parameters and
 * boxes on the real labels. The core thus edits copies, never the labels themselves. Providers
 * already under the keys are saved first and put back at the end, and the key of a label kind that
 * is not translated is left untouched. Node labels are never written back.
 */
package y.layout;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.OrientedRectangle;
import y.util.Maps;

/**
 * Publishes the label boxes as LabelLayoutData arrays under the LabelLayoutKeys for the core
 * layouter, and afterwards writes the edge label boxes the core produced back to the labels.
 */
public class LabelLayoutTranslator extends AbstractLayoutStage {
  /**
   * Node labels are off by default; edge translation and write-back are on.
   */
  private boolean translateNodeLabels;
  private boolean translateEdgeLabels = true;
  private boolean writeBackEdgeLabels = true;

  public LabelLayoutTranslator() {
  }

  public boolean isTranslateNodeLabelsEnabled() {
    return translateNodeLabels;
  }

  public void setTranslateNodeLabelsEnabled(boolean enabled) {
    translateNodeLabels = enabled;
  }

  public boolean isTranslateEdgeLabelsEnabled() {
    return translateEdgeLabels;
  }

  public void setTranslateEdgeLabelsEnabled(boolean enabled) {
    translateEdgeLabels = enabled;
  }

  public boolean isWriteBackEdgeLabelsEnabled() {
    return writeBackEdgeLabels;
  }

  public void setWriteBackEdgeLabelsEnabled(boolean enabled) {
    writeBackEdgeLabels = enabled;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    DataProvider oldNodeData = graph.getDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY);
    DataProvider oldEdgeData = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    // Created even when edge labels are off, so the write-back step can read the data through this
    // local reference.
    DataMap edgeData = Maps.createHashedDataMap();
    if (translateNodeLabels) {
      DataMap nodeData = Maps.createHashedDataMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        NodeLabelLayout[] ls = graph.getLabelLayout(nc.node());
        LabelLayoutData[] lld = new LabelLayoutData[ls.length];
        for (int i = 0; i < ls.length; i++) {
          // A copy of the box, so the core's moves do not reach the label itself.
          lld[i] = new LabelLayoutData(new OrientedRectangle(ls[i].getOrientedBox()));
        }
        nodeData.set(nc.node(), lld);
      }
      graph.addDataProvider(LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, nodeData);
    }
    if (translateEdgeLabels) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        EdgeLabelLayout[] ls = graph.getLabelLayout(ec.edge());
        LabelLayoutData[] lld = new LabelLayoutData[ls.length];
        for (int i = 0; i < ls.length; i++) {
          PreferredPlacementDescriptor ppd = ls[i].getPreferredPlacementDescriptor();
          lld[i] = new LabelLayoutData(new OrientedRectangle(ls[i].getOrientedBox()),
              ppd != null ? ppd : new PreferredPlacementDescriptor());
        }
        edgeData.set(ec.edge(), lld);
      }
      graph.addDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, edgeData);
    }

    doLayoutCore(graph);

    if (translateEdgeLabels && writeBackEdgeLabels) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        LabelLayoutData[] lld = (LabelLayoutData[]) edgeData.get(e);
        EdgeLabelLayout[] ls = graph.getLabelLayout(e);
        // Stops at the shorter of the two arrays; an edge with no entry, such as one the core
        // added, is skipped.
        for (int i = 0; lld != null && i < lld.length && i < ls.length; i++) {
          writeBack(graph, e, ls[i], lld[i].getBounds());
        }
      }
    }
    // Runs only after write-back has read the data.
    restore(graph, LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY, oldNodeData, translateNodeLabels);
    restore(graph, LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, oldEdgeData, translateEdgeLabels);
  }

  /**
   * Turns the core's box into the label model's parameter, then asks the model for the box that
   * parameter yields and copies it into the label's own box, so the label ends up where its model
   * places it.
   */
  private static void writeBack(LayoutGraph graph, Edge e, EdgeLabelLayout label, OrientedRectangle box) {
    EdgeLayout el = graph.getLayout(e);
    Node s = e.source(), t = e.target();
    EdgeLabelModel model = label.getLabelModel();
    Object param = model.createModelParameter(box, el, graph.getLayout(s), graph.getLayout(t));
    label.setModelParameter(param);
    label.getOrientedBox().adoptValues(model.getLabelPlacement(box.getSize(), el, graph.getLayout(s), graph.getLayout(t), param));
  }

  private static void restore(LayoutGraph graph, Object key, DataProvider old, boolean replaced) {
    // A key this stage did not replace is left as it is. Otherwise the earlier provider is put
    // back or, if there was none, the key is removed.
    if (!replaced) {
      return;
    }
    if (old != null) {
      graph.addDataProvider(key, old);
    } else {
      graph.removeDataProvider(key);
    }
  }
}
