package y.view;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import y.base.Edge;
import y.base.Node;
import y.base.NodeList;
import y.geom.YPoint;
import y.util.DataProviders;
import y.view.hierarchy.AutoBoundsFeature;
import y.view.hierarchy.DefaultHierarchyGraphFactory;
import y.view.hierarchy.GenericGroupNodeRealizer;
import y.view.hierarchy.GroupFeature;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * Supports drag and drop gesture operations on a <code>Graph2DView</code>.
 * This class provides:
 * <ul>
 * <li>a drop target for the view's canvas component that dispatches drop events
 *     to listeners registered per data flavor, see {@link #createSupport(Graph2DView)}
 *     and {@link #setListener(Graph2DView, DataFlavor, DropTargetListener)}.</li>
 * <li>dropping of node and edge realizers, see {@link #createRealizerDropSupport(Graph2DView)}.</li>
 * <li>visual feedback for node drops via a preview, snapping and edge splitting.
 * See {@link #setPreviewEnabled(boolean)}, {@link #setSnappingEnabled(boolean)}
 * and {@link #setEdgeSplittingEnabled(boolean)}.</li>
 * <li>indication of the source node for edge drops, see {@link #setIndicatingSourceNode(boolean)}.</li>
 * </ul>
 * <p>
 * Additionally, this class supports dragging by means of the following methods:
 * <ul>
 *   <li>{@link #startDrag(DragSource, DropTargetListener, DragGestureEvent, Cursor)},</li>
 *   <li>{@link #startDrag(DragSource, NodeRealizer, DragGestureEvent, Cursor)},</li>
 *   <li>{@link #startDrag(DragSource, EdgeRealizer, DragGestureEvent, Cursor)}.</li>
 * </ul>
 */
public class DropSupport {

  // Drag image

  static final boolean dragImageSupported = SystemCapabilities.isDragImageAvailable();
  /**
   * Shared by all startDrag variants when drag images are supported. The zero offset puts the
   * image at the cursor.
   */
  static BufferedImage dragImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
  static Point dragImageOffset = new Point(0, 0);
  static final class GenericTransferData implements Serializable {
    String key;
  }
  static final class EdgeTransferData implements Serializable {
    String key;
  }
  static final class NodeTransferData implements Serializable {
    String key;
  }
  /**
   * Maps the string ids from createTransferable to weak references on the dragged realizers.
   */
  private HashMap realizerReferences = new HashMap();

  private long transferCounter;

  Object draggedObject;

  // Snapping
  private MoveSnapContext snapContext = new MoveSnapContext(null);
  boolean snappingEnabled;
  boolean previewEnabled;
  boolean indicatingSourceNode;
  /**
   * Set on dragEnter, or preset by startDrag, and cleared after a drop or when a generic drag
   * ends.
   */
  DropTargetListener currentListener;

  // Edge Splitting
  private boolean edgeSplittingEnabled;
  private EdgeSplitSupport edgeSplitSupport;

  private EventHandler edgeEventHandler;
  private EventHandler nodeEventHandler;

  // DataFlavors

  private static final DataFlavor nodeFlavor = new DataFlavor(NodeTransferData.class, "Node");
  private static final DataFlavor edgeFlavor = new DataFlavor(EdgeTransferData.class, "Edge");
  private static final DataFlavor genericFlavor = new DataFlavor(GenericTransferData.class, "Data");

  /**
   * The canvas component holds one multiplexer. A second DropSupport on the same canvas reuses the
   * one created by the first, together with that instance's event handlers and currentListener.
   */
  private static final String multiplexerKey = "com.yworks.DropSupport.Multiplexer";

  private static final String splitAtMouseLocationKey = "com.yworks.DropSupport.splitAtMouseLocation";

  private static final String mouseLocationKey = "com.yworks.DropSupport.mouseLocation";

  /**
   * Creates a <code>DropSupport</code> instance.
   */
  public DropSupport() {
    snapContext.setUsingOrthogonalMovementConstraints(false);
    previewEnabled = true;
    edgeEventHandler = new EdgeEventHandler();
    nodeEventHandler = new NodeEventHandler();
  }

  /**
   * Creates a new {@link EdgeSplitSupport} instance that is used for splitting edges
   * into two parts and introducing a new node.
   * This method will be invoked if {@link #getEdgeSplitSupport()} is called the
   * first time and {@link #setEdgeSplitSupport(EdgeSplitSupport)} was not used to
   * specify another split support beforehand.
   */
  protected EdgeSplitSupport createEdgeSplitSupport() {
    return new EdgeSplitSupport();
  }

  /**
   * Returns the strategy that splits edges into two parts.
   * This method creates and installs an appropriate strategy if a call to this method
   * occurs for the first time.
   * @return the strategy that splits edges into two parts
   */
  public EdgeSplitSupport getEdgeSplitSupport() {
    if (edgeSplitSupport == null) {
      // createEdgeSplitSupport is overridable and also runs during construction by
      // DropSupport(Graph2DView), before subclass field initializers, because NodeDropListener
      // asks for the support in its constructor.
      edgeSplitSupport = createEdgeSplitSupport();
    }
    return edgeSplitSupport;
  }

  /**
   * Replaces the current strategy that splits edges into two parts.
   */
  public void setEdgeSplitSupport(EdgeSplitSupport edgeSplitSupport) {
    this.edgeSplitSupport = edgeSplitSupport;
  }

  /**
   * Creates a <code>DropSupport</code> instance for the given Graph2DView.
   * @see #createRealizerDropSupport(Graph2DView)
   */
  public DropSupport(Graph2DView view) {
    // this() must come first: the listeners created next read snapContext and the event handlers.
    this();
    createRealizerDropSupport(view);
  }

  /**
   * Initiates a drag operation on a Graph2DView.
   * @param ds the source of the drag operation
   * @param dl the listener that handles the drop events of this drag operation
   * @param dge the event performed by the user
   * @param dragCursor the user's cursor
   */
  public void startDrag(DragSource ds,
                        DropTargetListener dl,
                        DragGestureEvent dge,
                        Cursor dragCursor) {
    currentListener = dl;
    // The drag image is used only when both the system capability check and the DragSource allow
    // it.
    if (dragImageSupported && DragSource.isDragImageSupported()) {
      ds.startDrag(dge,
                   dragCursor,
                   dragImage,
                   dragImageOffset,
                   new GenericTransferable(new GenericTransferData()),
                   new DragSourceAdapter() {
        public void dragDropEnd(DragSourceDropEvent dsde) {
          currentListener = null;
        }
      });
      if (NodeRealizer.flowMode == 0) {
        return;
      }
    }
    ds.startDrag(dge,
                 dragCursor,
                 new GenericTransferable(new GenericTransferData()),
                 new DragSourceAdapter() {
      public void dragDropEnd(DragSourceDropEvent dsde) {
        currentListener = null;
      }
    });
  }

  /**
   * Initiates a drag operation for a node realizer on a Graph2DView.
   * @param ds the source of the drag operation
   * @param nr the node realizer that is dragged
   * @param dge the event performed by the user
   * @param dragCursor the user's cursor
   */
  public void startDrag(DragSource ds,
                        final NodeRealizer nr,
                        DragGestureEvent dge,
                        Cursor dragCursor) {
    // Set before the drag starts because drag events may carry no readable transferable.
    // findNodeRealizer then falls back to this reference. dragDropEnd clears it.
    draggedObject = nr;
    if (dragImageSupported && DragSource.isDragImageSupported()) {
      ds.startDrag(dge,
                   dragCursor,
                   dragImage,
                   dragImageOffset,
                   createTransferable(nr),
                   new DragSourceAdapter() {
        public void dragDropEnd(DragSourceDropEvent e) {
          draggedObject = null;
        }
      });
      if (NodeRealizer.flowMode == 0) {
        return;
      }
    }
    ds.startDrag(dge,
                 dragCursor,
                 createTransferable(nr),
                 new DragSourceAdapter() {
      public void dragDropEnd(DragSourceDropEvent e) {
        draggedObject = null;
      }
    });
  }

  /**
   * Initiates a drag operation for an edge realizer on a Graph2DView.
   * @param ds the source of the drag operation
   * @param er the edge realizer that is dragged
   * @param dge the event performed by the user
   * @param dragCursor the user's cursor
   */
  public void startDrag(DragSource ds,
                        final EdgeRealizer er,
                        DragGestureEvent dge,
                        Cursor dragCursor) {
    draggedObject = er;
    if (dragImageSupported && DragSource.isDragImageSupported()) {
      ds.startDrag(dge,
                   dragCursor,
                   dragImage,
                   dragImageOffset,
                   createTransferable(er),
                   new DragSourceAdapter() {
        public void dragDropEnd(DragSourceDropEvent e) {
          draggedObject = null;
        }
      });
      if (NodeRealizer.flowMode == 0) {
        return;
      }
    }
    ds.startDrag(dge,
                 dragCursor,
                 createTransferable(er),
                 new DragSourceAdapter() {
      public void dragDropEnd(DragSourceDropEvent e) {
        draggedObject = null;
      }
    });
  }

  /**
   * Returns whether snapping is enabled during DnD operations.
   * The default is <code>false</code>.
   */
  public boolean isSnappingEnabled() {
    return snappingEnabled;
  }

  /**
   * Enables or disables snapping during DnD operations.
   */
  public void setSnappingEnabled(boolean snappingEnabled) {
    this.snappingEnabled = snappingEnabled;
  }

  /**
   * Returns whether a preview graphic should be displayed
   * during DnD operations for nodes.
   * The default is <code>true</code>.
   * The preview graphic indicates the drop position
   * in the view.
   */
  public boolean isPreviewEnabled() {
    return previewEnabled;
  }

  /**
   * Whether a preview graphic should be displayed during DnD
   * operations for nodes.
   */
  public void setPreviewEnabled(boolean previewEnabled) {
    this.previewEnabled = previewEnabled;
  }

  /**
   * Whether the source node of an edge creation DnD operation should
   * be indicated.
   * The default is <code>false</code>.
   */
  public boolean isIndicatingSourceNode() {
    return indicatingSourceNode;
  }

  /**
   * Whether the source node of an edge creation DnD operation should
   * be indicated.
   */
  public void setIndicatingSourceNode(boolean indicatingSourceNode) {
    this.indicatingSourceNode = indicatingSourceNode;
  }

  /**
   * Returns the <code>MoveSnapContext</code> instance that will be used
   * during DnD operations for snapping support.
   */
  public MoveSnapContext getSnapContext() {
    return snapContext;
  }

  /**
   * Sets the <code>MoveSnapContext</code> that will be used
   * during DnD operations for snapping support.
   */
  public void setSnapContext(MoveSnapContext snapContext) {
    this.snapContext = snapContext;
  }

  /**
   * Retrieves a <code>NodeRealizer</code> from a transferable instance
   * that supports the node flavor. Falls back to the currently dragged
   * node realizer.
   */
  NodeRealizer findNodeRealizer(Transferable t) {
    NodeRealizer nr = null;
    if (draggedObject instanceof NodeRealizer) {
      nr = (NodeRealizer) draggedObject;
    }
    if (t == null) {
      return nr;
    }
    try {
      NodeTransferData nd = (NodeTransferData) t.getTransferData(nodeFlavor);
      // A known key overrides the draggedObject fallback. If its realizer was already collected,
      // the result is null even while draggedObject is set. An unknown key makes get return null
      // and lands in the RuntimeException branch.
      nr = (NodeRealizer) ((WeakReference) realizerReferences.get(nd.key)).get();
    } catch (UnsupportedFlavorException e) {
      // this is not our transferable
    } catch (IOException e) {
      // this is not our transferable
    } catch (RuntimeException e) {
      // this is not our transferable
    }

    return nr;
  }

  /**
   * Retrieves an <code>EdgeRealizer</code> from a transferable instance
   * that supports the edge flavor. Falls back to the currently dragged
   * edge realizer.
   */
  EdgeRealizer findEdgeRealizer(Transferable t) {
    EdgeRealizer er = null;
    if (draggedObject instanceof EdgeRealizer) {
      er = (EdgeRealizer) draggedObject;
    }
    if (t == null) {
      return er;
    }
    try {
      EdgeTransferData ed = (EdgeTransferData) t.getTransferData(edgeFlavor);
      er = (EdgeRealizer) ((WeakReference) realizerReferences.get(ed.key)).get();
    } catch (UnsupportedFlavorException e) {
      // this is not our transferable
    } catch (IOException e) {
      // this is not our transferable
    } catch (RuntimeException e) {
      // this is not our transferable
    }

    return er;
  }

  /**
   * Creates drop support for a Graph2DView. This method installs a drop
   * target on the view's canvas component that dispatches drop events
   * to the listeners registered per data flavor.
   */
  public void createSupport(Graph2DView view) {
    // Creates at most one multiplexer per canvas. The DropTarget constructor installs itself on
    // the component, so no reference needs to be kept.
    JComponent cv = view.getCanvasComponent();
    DropMultiplexer dm = getMultiplexer(cv);
    if (dm == null) {
      dm = new DropMultiplexer();
      new ListenerDropTarget(cv, dm);
      cv.putClientProperty(multiplexerKey, dm);
    }
  }

  /**
   * Removes any DnD support for the given view.
   */
  public void removeSupport(Graph2DView view) {
    JComponent cv = view.getCanvasComponent();
    DropMultiplexer dm = getMultiplexer(cv);
    if (dm != null) {
      dm.clearListeners();

      // Clean up.
      cv.putClientProperty(multiplexerKey, null);
      // Only a drop target of this class is removed. One installed by other code stays in place.
      if (cv.getDropTarget() instanceof ListenerDropTarget) {
        cv.setDropTarget(null);
      }
    }
  }

  /**
   * Installs the drop support of this instance for node and edge realizers
   * with a given <code>Graph2DView</code>.
   * @see #removeRealizerDropSupport(Graph2DView)
   */
  public void createRealizerDropSupport(Graph2DView view) {
    setListener(view, nodeFlavor, new NodeDropListener(view));
    setListener(view, edgeFlavor, new EdgeDropListener(view));
  }

  /**
   * Removes the drop support for node and edge realizers for the
   * given view.
   * @see #createRealizerDropSupport(Graph2DView)
   */
  public void removeRealizerDropSupport(Graph2DView view) {
    setListener(view, nodeFlavor, null);
    setListener(view, edgeFlavor, null);
  }

  /**
   * Installs or replaces a <code>DropTargetListener</code> for a
   * specific <code>DataFlavor</code> with a given Graph2DView.
   * The installed listener can react on drop gestures for this
   * particular <code>DataFlavor</code>.
   * If <code>listener</code> is <code>null</code>
   * the currently installed <code>DropTargetListener</code>
   * for the specific <code>DataFlavor</code>
   * will be uninstalled.
   *
   * @see #removeListener(Graph2DView, DataFlavor)
   */
  public void setListener(Graph2DView view, DataFlavor dataFlavor, DropTargetListener listener) {
    JComponent cv = view.getCanvasComponent();
    DropMultiplexer dm = getMultiplexer(cv);
    // A null listener never creates support just to remove something.
    if (dm == null && listener != null) {
      createSupport(view);
      dm = getMultiplexer(cv);
    }
    if (dm != null) {
      dm.putListener(dataFlavor, listener);
    }
  }

  /**
   * Removes the <code>DropTargetListener</code> that was installed by
   * <code>setListener</code> for the indicated
   * <code>DataFlavor</code>.
   *
   * @see #setListener(Graph2DView, DataFlavor, DropTargetListener)
   * @see #removeSupport(Graph2DView)
   */
  public void removeListener(Graph2DView view, DataFlavor dataFlavor) {
    setListener(view, dataFlavor, null);
  }

  /**
   * Gets the event handler for node input.
   */
  public EventHandler getNodeEventHandler() {
    return nodeEventHandler;
  }

  /**
   * Sets the event handler for node input.
   * The given event handler must not be <code>null</code>.
   */
  public void setNodeEventHandler(EventHandler nodeEventHandler) {
    // Must not be null because the multiplexer and the drop listeners call the handlers
    // unconditionally.
    if (nodeEventHandler != null) {
      this.nodeEventHandler = nodeEventHandler;
    } else {
      throw new IllegalArgumentException("null");
    }
  }

  /**
   * Gets the event handler for edge input.
   */
  public EventHandler getEdgeEventHandler() {
    return edgeEventHandler;
  }

  /**
   * Sets the event handler for edge input.
   * The given event handler must not be <code>null</code>.
   */
  public void setEdgeEventHandler(EventHandler edgeEventHandler) {
    if (edgeEventHandler != null) {
      this.edgeEventHandler = edgeEventHandler;
    } else {
      throw new IllegalArgumentException("null");
    }
  }

  private DropMultiplexer getMultiplexer(JComponent cc) {
    return (DropMultiplexer) cc.getClientProperty(multiplexerKey);
  }

  /**
   * Requests the keyboard focus for the given view.
   * This is called when a drop operation completes successfully.
   * This default implementation requests
   * input focus for the view's canvas component.
   *
   * @param view The view to focus.
   */
  protected void requestFocus(Graph2DView view) {
    view.getCanvasComponent().requestFocusInWindow();
  }

  /**
   * Calculates the bounding box for a node which should be indicated as the edge source.
   * @param realizer the node realizer describing the source node of an edge creation
   * @return the bounds
   * @see #drawSourceNodeIndicator(java.awt.Graphics2D, y.view.NodeRealizer)
   */
  protected Rectangle getSourceNodeIndicatorBounds(NodeRealizer realizer) {
    double posx = realizer.getX();
    double posy = realizer.getY();
    // Rounds outward and adds a 10-pixel margin: x = 10.4 and width 20.2 give minx 0, maxx 41,
    // width 41.
    int minx = (int) Math.floor(posx) - 10;
    int maxx = (int) Math.ceil(posx + realizer.getWidth()) + 10;
    int miny = (int) Math.floor(posy) - 10;
    int maxy = (int) Math.ceil(posy + realizer.getHeight()) + 10;

    return new Rectangle(minx, miny, maxx - minx, maxy - miny);
  }

  /**
   * Draws an indication on the given node realizer. This method is invoked by the
   * default edge creation indication if a node is hit that can serve as the source of an edge.
   * @param g the graphics used to draw the node
   * @param realizer the node realizer describing the source node for an edge creation
   * @see #getSourceNodeIndicatorBounds(y.view.NodeRealizer)
   */
  protected void drawSourceNodeIndicator(Graphics2D g, NodeRealizer realizer) {
    MovePortMode.paintHighlight(g, realizer);
  }

  /**
   * Returns an appropriate edit mode of the view.
   * The implementation returns the last edit mode in the view's mode list.
   */
  protected EditMode findEditMode(Graph2DView view) {
    boolean b = NodeRealizer.flowMode != 0;
    EditMode result = null;
    for (Iterator iter = view.getViewModes(); iter.hasNext(); ) {
      ViewMode vm = (ViewMode) iter.next();
      if (vm instanceof EditMode) {
        result = (EditMode) vm;
        if (b) {
          break;
        }
      }
    }
    return result;
  }

  /**
   * Checks whether the given event supports the given flavor.
   */
  static boolean supportsFlavor(DropTargetDragEvent event, DataFlavor flavor) {
    return event.isDataFlavorSupported(flavor);
  }

  /**
   * Checks whether the given event supports the given flavor.
   */
  static boolean supportsFlavor(DropTargetDropEvent event, DataFlavor flavor) {
    return event.isDataFlavorSupported(flavor);
  }

  /**
   * Adds a new node for the given realizer at the given position.
   * If {@link #isEdgeSplittingEnabled() edge splitting is enabled}, an edge
   * found by the {@link #getEdgeSplitSupport() edge split support} is split
   * by the new node.
   */
  protected boolean dropNodeRealizer(Graph2DView view,
                                     NodeRealizer realizer,
                                     double x, double y) {
    boolean retVal = false;
    if (isEdgeSplittingEnabled()) {
      Graph2D graph = view.getGraph2D();
      // Node creation and the optional split share one pre/post event pair. The finally block
      // fires the post event even if creation or splitting throws.
      graph.firePreEvent();
      try {
        // Try to consume the mouse location if it was set before.
        YPoint mouseLocation = consumeMouseLocation(view);
        if (mouseLocation == null) {
          // Mouse location a fallback if it was not set.
          mouseLocation = new YPoint(x, y);
        }

        EdgeSplitSupport edgeSplitSupport = getEdgeSplitSupport();
        // Find an appropriate edge for splitting.
        Edge edge = findSplitEdge(edgeSplitSupport, view, mouseLocation);
        Node newNode = createNode(view, realizer, x, y);
        if (newNode != null) {
          if (edge != null) {
            edgeSplitSupport.splitEdge(view.getGraph2D(), edge, mouseLocation, newNode);
          }
          view.updateWorldRect();
          graph.updateViews();
          retVal = true;
        }
      } finally {
        graph.firePostEvent();
      }
    } else if (createNode(view, realizer, x, y) != null) {
      view.updateWorldRect();
      view.getGraph2D().updateViews();
      retVal = true;
    }

    return retVal;
  }

  private static boolean isSplitAtMouseLocation(Graph2DView view) {
    Object value = view.getClientProperty(splitAtMouseLocationKey);
    // Only Boolean.TRUE counts. Any other value, including the string "true", means false.
    return Boolean.TRUE.equals(value); // ignore if value does not denote true.
  }

  /**
   * A helper to consume the client property key {@link #mouseLocationKey}.
   */
  private static YPoint consumeMouseLocation(Graph2DView view) {
    JComponent canvasComponent = view.getCanvasComponent();
    Object value = canvasComponent.getClientProperty(mouseLocationKey);
    // Consume the key/value pair.
    canvasComponent.putClientProperty(mouseLocationKey, null);

    if (isSplitAtMouseLocation(view) && value instanceof YPoint) {
      return (YPoint) value;
    } else {
      return null;
    }
  }

  /**
   * A helper to set the client property key {@link #mouseLocationKey}.
   */
  private static void setMouseLocation(Graph2DView view, YPoint mouseLocation) {
    JComponent canvasComponent = view.getCanvasComponent();
    canvasComponent.putClientProperty(mouseLocationKey, mouseLocation);
  }

  /**
   * Tries to find the split edge using the provided {@link EdgeSplitSupport}.
   * @param edgeSplitSupport the support which determines the split edge from the coordinates
   * @param view the view
   * @param point the coordinates
   * @return the found edge or <code>null</code> if none
   */
  private static Edge findSplitEdge(EdgeSplitSupport edgeSplitSupport, Graph2DView view, YPoint point) {
    Edge edge = null;
    try {
      // Any exception from the strategy is swallowed. The drop then still creates the node, just
      // without a split.
      edge = edgeSplitSupport.getSplitEdge(view, point);
    } catch (Exception e) {
      // ignore
    }
    return edge;
  }

  /**
   * Creates a new node at the specified coordinates.
   * This method creates a copy of <code>realizer</code> and
   * adds it to the graph.
   * If the graph has a <code>HierarchyManager</code> and a node is present at
   * the drop position, the new node becomes a child of that node if it is a
   * group node, or else a child of that node's parent.
   */
  protected Node createNode(Graph2DView view,
                            NodeRealizer realizer,
                            double xDropPos,
                            double yDropPos) {
    Graph2D graph = view.getGraph2D();
    // A copy is added, so the dropped realizer itself never enters the graph.
    NodeRealizer nbr = realizer.createCopy();
    //set the position for the newly created node
    if (view.getGridMode()) {
      //if the view has the grid mode enabled,
      //snap node positions to the nearest grid point
      double gs = view.getGridResolution();
      // Rounds the center to the nearest grid point, halves upward. With gs = 10: 34.9 becomes 30,
      // 35 becomes 40, and -35 becomes -30.
      nbr.setCenter(Math.floor(xDropPos / gs + 0.5) * gs,
                 Math.floor(yDropPos / gs + 0.5) * gs);
      if (NodeRealizer.flowMode != 0) {
        nbr.setCenter(xDropPos, yDropPos);
      }
    } else {
      nbr.setCenter(xDropPos, yDropPos);
    }

    HitInfo hi;
    //Look for node at target position
    Node parent = null;
    HierarchyManager hm = view.getGraph2D().getHierarchyManager();

    if (hm != null) {
      // The hit test uses the raw drop position, not the grid-rounded center.
      hi = hitTest(view, xDropPos, yDropPos);
      //if the user dropped the node onto an existing node,
      //make the newly created node a child of the group node or of its parent
      if (hi.getHitNode() != null) {
        if (hm.isGroupNode(hi.getHitNode())) {
          parent = hi.getHitNode();
        } else {
          parent = hm.getParentNode(hi.getHitNode());
        }
      }
    }

    // Creation and reparenting are bracketed in one pre/post event pair only when a parent is
    // found.
    if (parent != null) {
      graph.firePreEvent();
    }

    Node node = createNodeInGraph(graph, nbr);

    if (parent != null) {
      setParent(node, parent);
      graph.firePostEvent();
    }

    return node;
  }

  /**
   * Sets whether edges shall be split when dropping a node onto an edge.
   * By default, this feature is disabled.
   */
  public void setEdgeSplittingEnabled(boolean edgeSplittingEnabled) {
    this.edgeSplittingEnabled = edgeSplittingEnabled;
  }

  /**
   * Returns whether edges will be split when dropping a node onto an edge.
   */
  public boolean isEdgeSplittingEnabled() {
    return edgeSplittingEnabled;
  }

  static HitInfo hitTest(Graph2DView view, double x, double y) {
    return view.hitTest(x, y, 1, true);
  }

  private Node createNodeInGraph(Graph2D graph, NodeRealizer realizer) {
    boolean b = NodeRealizer.flowMode != 0;

    NodeRealizer delegateRealizer = realizer;
    NodeRealizer alternateRealizer = realizer;

    if (realizer instanceof ProxyShapeNodeRealizer) {
      ProxyShapeNodeRealizer psnr = (ProxyShapeNodeRealizer) realizer;
      delegateRealizer = psnr.getRealizerDelegate();

      if (psnr.realizerCount() > 1) {
        // With several realizers, alternateRealizer is the first one that is not the delegate, moved
        // onto the delegate's center. With one realizer both roles use the delegate.
        alternateRealizer = delegateRealizer == psnr.getRealizer(0) ? psnr.getRealizer(1) : psnr.getRealizer(0);
        alternateRealizer.setCenter(delegateRealizer.getCenterX(), delegateRealizer.getCenterY());
        if (b) {
          alternateRealizer = delegateRealizer;
        }
      } else {
        alternateRealizer = delegateRealizer;
      }
    }

    HierarchyManager hm = graph.getHierarchyManager();

    // Group or folder nodes are created only with a hierarchy manager, a group-type delegate and a
    // DefaultHierarchyGraphFactory. Otherwise the whole realizer, proxy included, goes to
    // graph.createNode.
    if (hm != null &&
        (delegateRealizer instanceof GroupNodeRealizer || delegateRealizer
        instanceof GenericGroupNodeRealizer) &&
        hm.getGraphFactory() instanceof DefaultHierarchyGraphFactory) {
      //if the new node realizer is a group realizer,
      //create a group or folder node
      DefaultHierarchyGraphFactory ghf = (DefaultHierarchyGraphFactory)
          hm.getGraphFactory();

      // The factory defaults are saved here and restored after creation, so the swap below lasts
      // only for this one node.
      NodeRealizer ngn = ghf.getDefaultGroupNodeRealizer();
      NodeRealizer fn = ghf.getDefaultFolderNodeRealizer();

      graph.firePreEvent();
      Node newParent;
      // A closed group becomes a folder node with the delegate as folder realizer. An open one
      // becomes a group node with the delegate as group realizer.
      if (((GroupFeature) delegateRealizer).isGroupClosed()) {
        ghf.setDefaultGroupNodeRealizer(alternateRealizer);
        ghf.setDefaultFolderNodeRealizer(delegateRealizer);

        newParent = hm.createFolderNode(graph);
        if (b) {
          ghf.setDefaultGroupNodeRealizer(delegateRealizer);
          ghf.setDefaultFolderNodeRealizer(alternateRealizer);

          newParent = hm.createGroupNode(graph);
        }
      } else {
        ghf.setDefaultGroupNodeRealizer(delegateRealizer);
        ghf.setDefaultFolderNodeRealizer(alternateRealizer);
        newParent = hm.createGroupNode(graph);
      }
      graph.firePostEvent();

      ghf.setDefaultFolderNodeRealizer(fn);
      ghf.setDefaultGroupNodeRealizer(ngn);
      return newParent;
    } else {
      // The original realizer is passed here, not its delegate.
      return graph.createNode(realizer);
    }
  }

  protected void setParent(Node node, Node p) {
    Graph2D graph = (Graph2D) node.getGraph();
    HierarchyManager hm = HierarchyManager.getInstance(graph);

    NodeRealizer nr = null;
    AutoBoundsFeature feature = null;
    boolean b = false;
    // p may be null. Then no auto-bounds handling happens.
    if (p != null) {
      nr = graph.getRealizer(p);
      feature = nr.getAutoBoundsFeature();
      b = feature != null && feature.isAutoBoundsEnabled();
    }
    // The parent's realizer is backed up before its auto-bounds are switched off for the
    // reparenting. The finally block switches them back on even if setParentNode throws.
    if (b) {
      graph.backupRealizers((new NodeList(p)).nodes());
      feature.setAutoBoundsEnabled(false);
    }
    try {
      hm.setParentNode(node, p);
    } finally {
      if (b) {
        feature.setAutoBoundsEnabled(true);
      }
    }
  }

  /**
   * Adds a new edge starting at the node at the given position.
   * @param view the view the coordinates are related to
   * @param realizer the edge realizer used for the copy if given; if this is <code>null</code>,
   * the default realizer will be used
   * @param sx the x world coordinate of the drop position
   * @param sy the y world coordinate of the drop position
   */
  protected boolean dropEdgeRealizer(Graph2DView view, EdgeRealizer realizer,
      double sx, double sy) {
    boolean b = NodeRealizer.flowMode != 0;

    EditMode editMode = findEditMode(view);
    if (editMode == null || !isEdgeCreationAllowed(editMode)) {
      return false;
    }
    // Synthetic events are sent only to an edit mode without an active child mode.
    if (editMode.getChild() != null) {
      return false;
    }

    ViewMode viewMode = editMode.getCreateEdgeMode();
    if (!(viewMode instanceof CreateEdgeMode)) {
      return false;
    }

    CreateEdgeMode cem = (CreateEdgeMode) viewMode;
    Graph2D graph = view.getGraph2D();
    // The graph's default edge realizer is swapped for the drop and must be restored on every exit
    // after this point. The earlier returns happen before the swap.
    EdgeRealizer oldER = graph.getDefaultEdgeRealizer(); // save the default realizer
    if (realizer != null) {
      graph.setDefaultEdgeRealizer(realizer); // change the default realizer
    }
    //generate a Mouse Event to trigger the CreateEdgeMode
    Point v = new Point(view.toViewCoordX(sx), view.toViewCoordY(sy));

    // find source node
    // if source node is not null then:
    // emulate clicking with the edit mode at the source position
    // where the source node was picked and emulate another mouse move away from the
    // node (this is used as the edge target position, but will be removed again)
    // and then emulate a final mouse move to the drop position and release

    Node sourceNode;

    // The mode is bound to this view only for the hit test and unbound again, leaving its state
    // unchanged.
    if (cem.view == null) {
      //temporarily bind the mode to this view for the hit test
      cem.view = view;
      sourceNode = cem.getHitInfo(sx,sy).getHitNode();
      cem.view = null;

      if (b) {
        sourceNode = cem.getHitInfo(sx,sy).getHitNode();
      }
    } else {
      sourceNode = cem.getHitInfo(sx,sy).getHitNode();
    }

    if (sourceNode == null || !cem.acceptSourceNode(sourceNode, sx,sy)) {
      graph.setDefaultEdgeRealizer(oldER);
      return false;
    }

    //deselect the source node if it is selected
    if (graph.isSelected(sourceNode)) {
      graph.setSelected(sourceNode, false);
    }

    //emulate a click to select the source node
    long time = System.currentTimeMillis() - 6;

    editMode.mousePressed(new MouseEvent(view.getCanvasComponent(),
        MouseEvent.MOUSE_PRESSED, time++, InputEvent.BUTTON1_MASK, v.x, v.y,
        0, false, MouseEvent.BUTTON1));

    //emulate dragging to a position offset by 1000 in x and y
    editMode.mouseDragged(new MouseEvent(view.getCanvasComponent(),
        MouseEvent.MOUSE_DRAGGED, time++, InputEvent.BUTTON1_MASK, v.x +
        1000, v.y + 1000, 0, false));

    // Without the handover, the gesture is finished with a drag back and a release. Otherwise, the
    // drag back below and setCreationState(false) end the creation.
    if (editMode.getChild() != cem) {
      //emulate dragging back to the target position
      editMode.mouseDragged(new MouseEvent(view.getCanvasComponent(),
          MouseEvent.MOUSE_DRAGGED, time++, InputEvent.BUTTON1_MASK, v.x, v.y, 0,
          false));

      //emulate a mouse release to finish the edge creation
      editMode.mouseReleased(new MouseEvent(view.getCanvasComponent(),
          MouseEvent.MOUSE_RELEASED, time++, 0, v.x, v.y, 0, false,
          MouseEvent.BUTTON1));

      //update 2D view graph of each view
      view.getGraph2D().updateViews();
      if (!b) {
        //restore the graph2d default edge realizer
        view.getGraph2D().setDefaultEdgeRealizer(oldER);
        return true;
      }
    }

    //emulate dragging back to the target position
    editMode.mouseDragged(new MouseEvent(view.getCanvasComponent(),
        MouseEvent.MOUSE_DRAGGED, time++, InputEvent.BUTTON1_MASK, v.x, v.y,
        0, false));
    cem.setCreationState(false);

    //restore the graph2d's default edge realizer
    view.getGraph2D().setDefaultEdgeRealizer(oldER);
    return true;
  }

  /**
   * @return <code>true</code> if edge creation is allowed,
   * <code>false</code> else.
   * The default implementation consults {@link EditMode#doAllowEdgeCreation()}.
   */
  protected boolean isEdgeCreationAllowed(EditMode editMode) {
    return editMode.doAllowEdgeCreation();
  }

  /**
   * Creates a <code>Transferable</code> object that holds the given node realizer.
   * The realizer is weakly referenced from an internal table.
   */
  public Transferable createTransferable(NodeRealizer realizer) {
    // Ids are the decimal counter values "0", "1", ... and are unique per DropSupport instance.
    // Entries hold the realizer only weakly, so a lookup after collection yields null.
    String id = Long.toString(transferCounter++);
    realizerReferences.put(id, new WeakReference(realizer));
    NodeTransferData data = new NodeTransferData();
    data.key = id;
    return new NodeTransferable(data);
  }

  /**
   * Creates a <code>Transferable</code> object that holds the given edge realizer.
   * The realizer is weakly referenced from an internal table.
   */
  public Transferable createTransferable(EdgeRealizer realizer) {
    String id = Long.toString(transferCounter++);
    realizerReferences.put(id, new WeakReference(realizer));
    EdgeTransferData data = new EdgeTransferData();
    data.key = id;
    return new EdgeTransferable(data);
  }

  /**
   * A multiplexing support for drop target registration
   * for a particular canvas component.
   */
  private final class DropMultiplexer implements DropTargetListener {

    // maps data flavor instances onto their drop target listeners
    private final Map listeners = new HashMap();

    public void putListener(DataFlavor dataFlavor, DropTargetListener dl) {
      if (dl != null) {
        listeners.put(dataFlavor, dl);
        if (NodeRealizer.flowMode == 0) {
          return;
        }
      }
      listeners.remove(dataFlavor);
    }

    public void clearListeners() {
      listeners.clear();
    }

    public void dragEnter(DropTargetDragEvent dtde) {
      // A listener preset by startDrag(DragSource, DropTargetListener, ...) is used whatever the
      // offered flavors. Otherwise one is chosen once per drag here. With no listener the drag is
      // rejected.
      if (currentListener == null) {
        currentListener = findListener(dtde);
      }
      if (currentListener != null) {
        currentListener.dragEnter(dtde);
        if (NodeRealizer.flowMode == 0) {
          return;
        }
      }
      dtde.rejectDrag();
    }

    public void dragExit(DropTargetEvent dte) {
      if (currentListener != null) {
        currentListener.dragExit(dte);
      }
    }

    public void dragOver(DropTargetDragEvent dtde) {
      if (currentListener != null) {
        currentListener.dragOver(dtde);
      }
    }

    public void drop(DropTargetDropEvent dtde) {
      if (currentListener != null) {
        currentListener.drop(dtde);
        // Cleared after each drop so the next drag chooses again. dragExit keeps it, so
        // re-entering during the same drag reuses the same listener.
        currentListener = null;
        if (NodeRealizer.flowMode == 0) {
          return;
        }
      }
      dtde.dropComplete(false);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
      if (currentListener != null) {
        currentListener.dropActionChanged(dtde);
        if (NodeRealizer.flowMode == 0) {
          return;
        }
      }
      dtde.rejectDrag();
    }

    private DropTargetListener findListener(DropTargetDragEvent dtde) {
      boolean b = NodeRealizer.flowMode != 0;

      // Test built-in edge.
      if (edgeEventHandler.canHandle(dtde)) {
        DropTargetListener dl = getListener(edgeFlavor);
        if (dl != null) {
          return dl;
        }
      }
      // Test built-in node.
      if (nodeEventHandler.canHandle(dtde)) {
        DropTargetListener dl = getListener(nodeFlavor);
        if (dl != null) {
          return dl;
        }
      }

      // Test any other.
      DataFlavor[] flavors = dtde.getCurrentDataFlavors();
      for (int i = 0; i < flavors.length; i++) {
        // Listeners are keyed by DataFlavor equality, so the node and edge listeners are found
        // here through the event's flavor list. The first flavor with a listener wins.
        DropTargetListener dl = getListener(flavors[i]);
        if (dl != null) {
          return dl;
        }
        if (b) {
          break;
        }
      }
      return null;
    }

    private DropTargetListener getListener(DataFlavor df) {
      return (DropTargetListener) listeners.get(df);
    }
  }

  /**
   * A separate type lets removeSupport recognize its own drop target.
   */
  private static final class ListenerDropTarget extends DropTarget {

    public ListenerDropTarget(Component c, DropTargetListener dtl) throws HeadlessException {
      super(c, dtl);
    }

  }

  /**
   * Strategy that finds and splits edges when a node is dropped onto them.
   */
  public static class EdgeSplitSupport extends EdgeSplitSupportBase {}

  /**
   * Checks and extracts the transfer data of <code>DropTarget*Event</code>s.
   */
  public interface EventHandler {
    boolean canHandle(DropTargetDragEvent evt);

    boolean accept(DropTargetDragEvent evt);

    boolean accept(DropTargetDropEvent evt);

    Object getTransferData(DropTargetDragEvent evt);

    Object getTransferData(DropTargetDropEvent evt);
  }

  /**
   * A transferable for edges.
   */
  static final class EdgeTransferable implements Transferable {
    private final EdgeTransferData data;

    EdgeTransferable(EdgeTransferData data) {
      this.data = data;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      // Only the identical flavor instance is answered, although isDataFlavorSupported compares
      // with equals.
      if (flavor == edgeFlavor) {
        return data;
      }
      throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{edgeFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return edgeFlavor.equals(flavor);
    }
  }

  /**
   * A transferable for nodes.
   */
  static final class NodeTransferable implements Transferable {
    private final NodeTransferData data;

    NodeTransferable(NodeTransferData data) {
      this.data = data;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor == nodeFlavor) {
        return data;
      }
      throw new UnsupportedFlavorException(flavor);
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{nodeFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return nodeFlavor.equals(flavor);
    }
  }

  /**
   * A transferable for general data.
   */
  final static class GenericTransferable implements Transferable {
    private GenericTransferData data;

    GenericTransferable(GenericTransferData data) {
      this.data = data;
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[]{genericFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return genericFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor == genericFlavor) {
        return data;
      }
      throw new UnsupportedFlavorException(flavor);
    }

  }

  /**
   * Default event handler for node drop support.
   * Extracts the node realizer from
   * <code>DropTarget*Event</code>s that
   * support the node flavor.
   */
  private final class NodeEventHandler extends AbstractEventHandler {
    /**
     * Always false, so this handler never claims a drag ahead of the flavor lookup.
     */
    public boolean canHandle(DropTargetDragEvent evt) {
      return false;
    }

    public boolean accept(DropTargetDragEvent evt) {
      return supportsFlavor(evt, nodeFlavor);
    }

    public boolean accept(DropTargetDropEvent evt) {
      return supportsFlavor(evt, nodeFlavor);
    }

    protected Object extractData(Transferable transferable) {
      return findNodeRealizer(transferable);
    }
  }

  /**
   * Default event handler for edge drop support.
   * Extracts the edge realizer from
   * <code>DropTarget*Event</code>s that
   * support the edge flavor.
   */
  private final class EdgeEventHandler extends AbstractEventHandler {
    public boolean canHandle(DropTargetDragEvent evt) {
      return false;
    }

    public boolean accept(DropTargetDragEvent evt) {
      return supportsFlavor(evt, edgeFlavor);
    }

    public boolean accept(DropTargetDropEvent evt) {
      return supportsFlavor(evt, edgeFlavor);
    }

    protected Object extractData(Transferable transferable) {
      return findEdgeRealizer(transferable);
    }
  }

  /**
   * Fetches the transferable of drop target events and
   * extracts the transfer data from it.
   */
  abstract static class AbstractEventHandler implements EventHandler {
    /**
     * Looked up once per class load. If it is null, or the call fails, drag events yield a null
     * transferable and extraction falls back to draggedObject.
     */
    static final Method transferableMethod = lookupGetTransferable();

    public Object getTransferData(DropTargetDragEvent evt) {
      return extractData(getTransferable(evt));
    }

    public Object getTransferData(DropTargetDropEvent evt) {
      // Drop events expose their transferable directly, without reflection.
      return extractData(evt.getTransferable());
    }

    protected abstract Object extractData(Transferable transferable);

    /*
     * Invokes DropTargetDragEvent#getTransferable reflectively;
     * returns null if the method is unavailable or fails.
     */
    Transferable getTransferable(DropTargetDragEvent evt) {
      if (null != transferableMethod) {
        try {
          return (Transferable) transferableMethod.invoke(evt);
        } catch (Throwable e) {
          // ignore
        }
      }
      return null;
    }

    private static Method lookupGetTransferable() {
      try {
        return DropTargetDragEvent.class.getMethod("getTransferable");
      } catch (Throwable e) {
        // ignore
      }
      return null;
    }
  }

  private class NodeDropListener implements DropTargetListener {
    private Point2D.Double mouseWorldLocation;
    private Graph2DViewRepaintManager repaintManager;
    private DragPreviewDrawable previewDrawable;
    private Drawable splitEdgeIndicator;
    private Point2D.Double previewOffset;
    private final Graph2DView view;
    private NodeRealizer previewRealizer;
    private final EdgeSplitSupport edgeSplitSupport;
    private boolean splitAtMouseLocation;

    public NodeDropListener(Graph2DView view) {
      this.view = view;
      mouseWorldLocation = new Point2D.Double();
      repaintManager = new Graph2DViewRepaintManager(view);
      previewDrawable = new DragPreviewDrawable();
      // Captured once. A later setEdgeSplitSupport affects dropNodeRealizer but not the indicator
      // of this listener.
      edgeSplitSupport = getEdgeSplitSupport();
      splitEdgeIndicator = edgeSplitSupport.createSplitIndicator();
      repaintManager.add(previewDrawable);
      repaintManager.add(splitEdgeIndicator);
      // Registers the drawable of the snap context current at construction. A context set later
      // through setSnapContext is used for snapping but is not registered here.
      repaintManager.add(snapContext.getDrawable());
      previewOffset = new Point2D.Double();
    }

    public void dragEnter(DropTargetDragEvent dtde) {
      // Reset for every drag. It is read again below only when edge splitting is enabled.
      splitAtMouseLocation = false;
      // Get transfer data early, if nothing is available we are done
      Object t = nodeEventHandler.getTransferData(dtde);
      if (t != null) {
        NodeRealizer nbr = (NodeRealizer) t;

        // Reject the drag if the node event handler does not accept it.
        rejectIfNotAccepted(dtde);

        Point p = dtde.getLocation();
        //convert to world coordinates
        mouseWorldLocation.x = view.toWorldCoordX(p.x);
        mouseWorldLocation.y = view.toWorldCoordY(p.y);

        if (previewEnabled || snappingEnabled) {
          // The preview graph is emptied so it holds only the node for this drag.
          Graph2D graph = previewDrawable.graph;
          graph.clear();
          NodeRealizer realizer = nbr.createCopy();
          realizer.setCenter(mouseWorldLocation.x, mouseWorldLocation.y);
          Node previewNode = graph.createNode(realizer);
          // previewOffset records the preview center at dragEnter. Later positions are
          // previewOffset plus the mouse movement since dragEnter: entering at (100, 50) and
          // dropping at a snapped (110, 60) centers the node at (110, 60), or at that point
          // shifted by any gap between the center and the mouse.
          previewRealizer = graph.getRealizer(previewNode);
          previewOffset.x = previewRealizer.getCenterX();
          previewOffset.y = previewRealizer.getCenterY();
          if (NodeRealizer.flowMode != 0) {
            previewOffset.x = mouseWorldLocation.x;
            previewOffset.y = mouseWorldLocation.y;
          }
        } else {
          previewOffset.x = mouseWorldLocation.x;
          previewOffset.y = mouseWorldLocation.y;
        }
        if (previewEnabled) {
          view.addDrawable(previewDrawable);
        }
        if (isEdgeSplittingEnabled()) {
          splitAtMouseLocation = isSplitAtMouseLocation(view);
          // Test in advance whether an edge can be split.
          if (isSplitEdgeIndicated()) {
            edgeSplitSupport.updateSplitIndicator(view, mouseWorldLocation.x, mouseWorldLocation.y, splitEdgeIndicator);
            // Add indicator for an edge that can be split.
            view.removeDrawable(splitEdgeIndicator);
            view.addDrawable(splitEdgeIndicator);
          }
        }
        if (snappingEnabled) {
          // Relies on previewRealizer, which the block above creates whenever snapping is on.
          List l = new ArrayList(1);
          l.add(previewRealizer.getNode());
          snapContext.setView(view);
          snapContext.initializeMove(new YPoint(mouseWorldLocation.x,
                                  mouseWorldLocation.y),
                              l,
                              Collections.EMPTY_LIST,
                              Collections.EMPTY_SET,
                              DataProviders.createConstantDataProvider(new Rectangle2D.Double(
              previewRealizer.getX(),
              previewRealizer.getY(),
              previewRealizer.getWidth(),
              previewRealizer.getHeight())));
          repaintManager.update();
        }
      }
    }

    private void rejectIfNotAccepted(DropTargetDragEvent dtde) {
      if (!nodeEventHandler.accept(dtde)) {
        dtde.rejectDrag();
      }
    }

    public void drop(DropTargetDropEvent dtde) {
      boolean b = NodeRealizer.flowMode != 0;

      Point p = dtde.getLocation();
      double xDropPos = view.toWorldCoordX(p.x);
      double yDropPos = view.toWorldCoordY(p.y);
      YPoint dropPos;
      if (snappingEnabled) {
        dropPos = snapContext.adjustMouseCoordinates(new YPoint(xDropPos,
            yDropPos));
        if (b) {
          dropPos = new YPoint(xDropPos, yDropPos);
        }
      } else {
        dropPos = new YPoint(xDropPos, yDropPos);
      }
      // The preview is cleared before the accept check, so a rejected drop leaves no preview
      // behind.
      clearPreview();

      if (!nodeEventHandler.accept(dtde)) {
        dtde.rejectDrop();
        return;
      }
      try {
        // acceptDrop precedes reading the data. Every path ends in one dropComplete, including
        // exceptions, which are rethrown.
        dtde.acceptDrop(dtde.getDropAction());
        NodeRealizer droppedRealizer = (NodeRealizer) nodeEventHandler.getTransferData(dtde);
        if (droppedRealizer != null) {
          double xCreateNodePos;
          double yCreateNodePos;
          if (previewEnabled || snappingEnabled) {
            // Applies the same offset rule as dragOver, so the created node lands where the
            // preview was last drawn, including any snapping adjustment.
            xCreateNodePos =
                previewOffset.x + dropPos.x - mouseWorldLocation.x;
            yCreateNodePos =
                previewOffset.y + dropPos.y - mouseWorldLocation.y;
            if (b) {
              xCreateNodePos = xDropPos;
              yCreateNodePos = yDropPos;
            }
          } else {
            xCreateNodePos = xDropPos;
            yCreateNodePos = yDropPos;
          }

          // Set or cleared on every drop, so dropNodeRealizer never picks up a location from an
          // earlier drag. It holds the raw, unsnapped mouse position.
          DropSupport.setMouseLocation(view, splitAtMouseLocation ? new YPoint(xDropPos, yDropPos) : null);
          if (dropNodeRealizer(view, droppedRealizer, xCreateNodePos, yCreateNodePos)) {
            dtde.dropComplete(true);
            requestFocus(view);
            if (!b) {
              return;
            }
          }
          dtde.dropComplete(false);
          if (!b) {
            return;
          }
        }
        dtde.dropComplete(false);
      } catch (RuntimeException e) {
        dtde.dropComplete(false);
        throw e;
      }
    }

    private void clearPreview() {
      view.removeDrawable(splitEdgeIndicator);
      view.removeDrawable(previewDrawable);
      view.getGraph2D().updateViews();
      if (snappingEnabled) {
        snapContext.cleanUp();
        repaintManager.update();
      }
    }

    public void dragExit(DropTargetEvent dte) {
      clearPreview();
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
      rejectIfNotAccepted(dtde);
    }

    public void dragOver(DropTargetDragEvent dtde) {
      NodeRealizer nbr = previewRealizer;
      boolean showPreview = previewEnabled && nbr != null;
      boolean isSplitEdgeIndicated = isSplitEdgeIndicated();
      if (showPreview || isSplitEdgeIndicated) {
        Point p = dtde.getLocation();
        double xDropPos = view.toWorldCoordX(p.x);
        double yDropPos = view.toWorldCoordY(p.y);
        if (showPreview) {
          YPoint dropPos;
          if (snappingEnabled) {
            dropPos = snapContext.adjustMouseCoordinates(new YPoint(xDropPos,
                yDropPos));
            if (NodeRealizer.flowMode != 0) {
              dropPos = new YPoint(xDropPos, yDropPos);
            }
          } else {
            dropPos = new YPoint(xDropPos, yDropPos);
          }
          // When splitting at the mouse location, the indicator follows the raw mouse; otherwise
          // it follows the snapped position.
          if (!splitAtMouseLocation) {
            xDropPos = dropPos.x;
            yDropPos = dropPos.y;
          }
          nbr.setCenter(previewOffset.x + dropPos.x - mouseWorldLocation.x,
                        previewOffset.y + dropPos.y - mouseWorldLocation.y);
        }
        if (isSplitEdgeIndicated) {
          edgeSplitSupport.updateSplitIndicator(view, xDropPos, yDropPos, splitEdgeIndicator);
        }
        repaintManager.update();
      }
      // Acceptance is checked again on every move, after the feedback is repainted.
      rejectIfNotAccepted(dtde);
    }

    private boolean isSplitEdgeIndicated() {
      return edgeSplitSupport.isIndicatingSplitEdge();
    }

    class DragPreviewDrawable implements Drawable {
      /**
       * The preview lives in its own Graph2D so its node never enters the view's graph.
       */
      Graph2D graph = new Graph2D();
      Graph2DRenderer renderer = new DefaultGraph2DRenderer();

      public void paint(Graphics2D gfx) {
        renderer.paint(gfx, graph);
      }

      public Rectangle getBounds() {
        return graph.getBoundingBox();
      }
    }
  }

  private class EdgeDropListener implements DropTargetListener {
    private final Graph2DView view;
    private final Graph2DViewRepaintManager repaintManager ;
    private final SourceNodeIndicator indicator;
    private CreateEdgeMode createEdgeMode;

    public EdgeDropListener(Graph2DView view) {
      this.view = view;
      repaintManager = new Graph2DViewRepaintManager(view);
      indicator = new SourceNodeIndicator();
      repaintManager.add(indicator);
    }

    public void dragEnter(DropTargetDragEvent dtde) {
      if (isIndicatingSourceNode()) {
        view.removeDrawable(indicator);
        view.addDrawable(indicator);

        EditMode editMode = findEditMode(view);
        if (editMode != null) {
          ViewMode m = editMode.getCreateEdgeMode();
          if (m instanceof CreateEdgeMode) {
            createEdgeMode = (CreateEdgeMode) m;
          }
        }

        updateIndicator(dtde);
      }
      if (!edgeEventHandler.accept(dtde)) {
        dtde.rejectDrag();
      }
    }

    public void dragOver(DropTargetDragEvent dtde) {
      if (isIndicatingSourceNode()) {
        updateIndicator(dtde);
      }
      if (!edgeEventHandler.accept(dtde)) {
        dtde.rejectDrag();
      }
    }

    /**
     * Action changes are never rejected for edge drags.
     */
    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
      if (isIndicatingSourceNode()) {
        createEdgeMode = null;

        view.removeDrawable(indicator);
        view.updateView();
      }
    }

    public void drop(DropTargetDropEvent dtde) {
      // The indicator is removed before the accept check, so rejected drops also leave nothing
      // drawn.
      if (isIndicatingSourceNode()) {
        createEdgeMode = null;

        view.removeDrawable(indicator);
        view.updateView();
      }

      if (!edgeEventHandler.accept(dtde)) {
        dtde.rejectDrop();
        return;
      }
      dtde.acceptDrop(dtde.getDropAction());

      // er may be null. dropEdgeRealizer then keeps the graph's default edge realizer.
      EdgeRealizer er = (EdgeRealizer) edgeEventHandler.getTransferData(dtde);
      Point p = dtde.getLocation();
      double xDropPos = view.toWorldCoordX(p.x);
      double yDropPos = view.toWorldCoordY(p.y);

      if (dropEdgeRealizer(view, er, xDropPos, yDropPos)) {
        dtde.dropComplete(true);
        requestFocus(view);
        if (NodeRealizer.flowMode == 0) {
          return;
        }
      }
      dtde.dropComplete(false);
    }

    private void updateIndicator(DropTargetDragEvent dtde) {
      boolean b = NodeRealizer.flowMode != 0;
      Node node;
      Point p = dtde.getLocation();
      double x = view.toWorldCoordX(p.x);
      double y = view.toWorldCoordY(p.y);

      // Without a create edge mode, any hit node is indicated, with no acceptSourceNode check.
      if (createEdgeMode == null) {
        HitInfo hi = hitTest(view, x, y);
        if (hi.hasHitNodes()) {
          indicator.setRealizer(view.getGraph2D().getRealizer(hi.getHitNode()));
          if (!b) {
            repaintManager.update();
            return;
          }
        }
        indicator.setRealizer(null);
        if (!b) {
          repaintManager.update();
          return;
        }
      }

      if (createEdgeMode.view == null) {
        //temporarily bind the mode to this view for the hit test
        createEdgeMode.view = view;
        node = createEdgeMode.getHitInfo(x, y).getHitNode();
        createEdgeMode.view = null;

        if (b) {
          node = createEdgeMode.getHitInfo(x, y).getHitNode();
        }
      } else {
        node = createEdgeMode.getHitInfo(x, y).getHitNode();
      }

      if (node == null || !createEdgeMode.acceptSourceNode(node, x, y)) {
        indicator.setRealizer(null);
        if (b) {
          indicator.setRealizer(view.getGraph2D().getRealizer(node));
        }
      } else {
        indicator.setRealizer(view.getGraph2D().getRealizer(node));
      }

      repaintManager.update();
    }

    final class SourceNodeIndicator implements Drawable {
      private NodeRealizer realizer;

      public Rectangle getBounds() {
        if (realizer == null) {
          // A negative size marks empty bounds when no source node is indicated.
          return new Rectangle(0, 0, -1, -1);
        } else {
          return getSourceNodeIndicatorBounds(realizer);
        }
      }

      public void paint(Graphics2D gfx) {
        if (realizer != null) {
          drawSourceNodeIndicator(gfx, realizer);
        }
      }

      void setRealizer(NodeRealizer realizer) {
        this.realizer = realizer;
      }
    }

  }

}
