package y.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

import y.algo.Bfs;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.geom.YPoint;
import y.layout.ComponentLayouter;
import y.layout.Layouter;
import y.layout.MinNodeSizeStage;
import y.layout.PortConstraintKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.util.Cursors;
import y.util.GraphCopier;
import y.util.GraphCopier.CopyFactory;
import y.util.Maps;
import y.view.hierarchy.GroupFeature;
import y.view.hierarchy.GroupNodeRealizer;
import y.view.hierarchy.HierarchyManager;

/**
 * Base class for creators of a contextual view graph that shows a local part of a model graph.
 * <p>
 * The view graph is laid out with the {@link y.layout.Layouter} returned by {@link #getLayouter()}.
 * The default layouter is created by {@link #createDefaultLayouter()}, which subclasses may override
 * to provide a more specific layout algorithm. By default, the configured layouter is wrapped into a
 * {@link MinNodeSizeStage}.
 * </p>
 */
public abstract class LocalViewCreator {
  /**
   * The layout algorithm to use for the view graph.
   * @see #getLayouter()
   * @see #setLayouter(y.layout.Layouter)
   */
  private Layouter layouter;

  /**
   * Creates a new instance of <code>LocalViewCreator</code> with a default layout algorithm.
   */
  protected LocalViewCreator() {
    // This calls the overridable createDefaultLayouter before subclass constructors and field
    // initializers have run, so overrides must not rely on their own instance fields. An override
    // may return null, as CommonParentGroup does, and then no layout is run.
    layouter = createDefaultLayouter();
  }

  /**
   * Returns the layout algorithm that is used to lay out the view graph.
   * @return the layout algorithm that is used to lay out the view graph.
   */
  public Layouter getLayouter() {
    return layouter;
  }

  /**
   * Sets the layout algorithm that is used to lay out the view graph.
   * <p>
   * By default, this is an {@link y.layout.hierarchic.IncrementalHierarchicLayouter} instance
   * with orthogonal edge routing, a node to node distance of <code>5.0</code>,
   * node labels considered and integrated edge labeling enabled.
   * </p>
   *
   * @param layouter the new layout algorithm that is used to lay out the view graph.
   */
  public void setLayouter(final Layouter layouter) {
    this.layouter = layouter;
  }

  /**
   * Factory method that creates and configures a layouter to use as default layout of the view graph and which will
   * be returned by the call to {@link #getLayouter()} unless it has been explicitly overridden by a call to
   * {@link #setLayouter(y.layout.Layouter)}.
   *
   * <p>The default implementation creates an {@link y.layout.hierarchic.IncrementalHierarchicLayouter}. Subclasses may
   * override this method to bring in alternative layout algorithms as default.</p>
   * @return a configured {@link y.layout.Layouter} instance meant to apply as default layout of the produced context
   * view graph.
   */
  protected Layouter createDefaultLayouter() {
    IncrementalHierarchicLayouter ihl = new IncrementalHierarchicLayouter();
    ihl.setOrthogonallyRouted(true);
    ihl.setNodeToNodeDistance(5.0d);
    ihl.setConsiderNodeLabelsEnabled(true);
    ihl.setIntegratedEdgeLabelingEnabled(true);
    return ihl;
  }

  /**
   * Reflects the current state of the model graph in the view graph.
   * <p>
   * The view graph is cleared, rebuilt and laid out, and afterwards all views
   * of the view graph are updated.
   * </p>
   */
  public void updateViewGraph() {
    final Graph2D viewGraph = getViewGraph();
    // Pre and post events bracket clearing, building and layout so that listeners see the rebuild
    // as one change. The finally block fires the post event even when one of the three steps
    // throws.
    viewGraph.firePreEvent();
    try {
      clearViewGraph(viewGraph);
      buildViewGraph();
      layoutViewGraph();
    } finally {
      viewGraph.firePostEvent();
    }
    // Views are fitted and repainted only after the post event and only if the rebuild succeeded.
    // An exception from building or layout propagates past this call, so nothing is published.
    publishViewGraph();
  }

  /**
   * Lays out the view graph.
   */
  protected void layoutViewGraph() {
    // A null layouter, whether set explicitly or returned by createDefaultLayouter, leaves the
    // nodes where copying placed them. An empty view graph is never laid out.
    Layouter layouter = getLayouter();
    if (layouter != null) {
      Graph2D viewGraph = getViewGraph();
      if (!viewGraph.isEmpty()) {
        runLayout(viewGraph, layouter);
      }
    }
  }

  /**
   * Runs the supplied layouter on the view graph.
   */
  void runLayout(Graph2D viewGraph, Layouter layouter) {
    // The MinNodeSizeStage is created per call around the configured layouter, so getLayouter
    // keeps returning the unwrapped instance.
    Graph2DLayoutExecutor layoutExecutor = new Graph2DLayoutExecutor();
    layoutExecutor.setPortIntersectionCalculatorEnabled(true);
    final MinNodeSizeStage r = new MinNodeSizeStage(layouter);
    layoutExecutor.doLayout(viewGraph, r);
  }

  /**
   * Fits the content of all {@link y.view.Graph2DView}s of the view graph and updates
   * <i>all</i> views that are attached to the view graph.
   */
  protected void publishViewGraph() {
    // Only Graph2DView instances have their content fitted; every attached view is updated.
    for (YCursor views = getViewGraph().getViews(); views.ok(); views.next()) {
      View view = (View) views.current();
      if (view instanceof Graph2DView) {
        ((Graph2DView) view).fitContent();
      }
      view.updateView();
    }
  }

  /**
   * Returns the model graph instance.
   * @return the model graph
   */
  public abstract Graph2D getModel();

  /**
   * Returns the contextual view graph instance.
   * <p>
   * The returned instance is what is often assigned as backing graph to a
   * {@link y.view.Graph2DView} instance to reflect contextual information in general.
   * </p>
   * @return the contextual view graph instance
   */
  public abstract Graph2D getViewGraph();

  /**
   * Rebuilds the contents of the view graph according to current focus settings.
   */
  protected abstract void buildViewGraph();

  /**
   * Returns the node in the model graph that corresponds to a given node in the
   * contextual view graph.
   * @param viewNode the node in the view graph to retrieve the corresponding model graph
   * node for
   * @return the node in the model graph or <code>null</code> if the viewNode is not a
   * valid node in the view graph
   * @see #getViewNode(Node)
   */
  public abstract Node getModelNode(Node viewNode);

  /**
   * Returns the node in the contextual view graph that corresponds to a given node in
   * the model graph.
   * @param modelNode the node in the model graph to retrieve the corresponding view graph
   * node for
   * @return the node in the view graph or <code>null</code> if the modelNode is not a
   * valid node in the model graph
   * @see #getModelNode(Node)
   */
  public abstract Node getViewNode(Node modelNode);

  /**
   * Returns the edge in the model graph that corresponds to a given edge in the
   * contextual view graph.
   * @param viewEdge the edge in the view graph to retrieve the corresponding model graph
   * edge for
   * @return the edge in the model graph or <code>null</code> if the viewEdge is not a
   * valid edge in the view graph
   * @see #getViewEdge(Edge)
   */
  public abstract Edge getModelEdge(Edge viewEdge);

  /**
   * Returns the edge in the contextual view graph that corresponds to a given edge in
   * the model graph.
   * @param modelEdge the edge in the model graph to retrieve the corresponding view graph
   * edge for
   * @return the edge in the view graph or <code>null</code> if the modelEdge is not a
   * valid edge in the model graph
   * @see #getModelEdge(Edge)
   */
  public abstract Edge getViewEdge(Edge modelEdge);

  /**
   * Clears the view graph's contents so it may be rebuilt.
   * @param viewGraph the graph to clear
   */
  void clearViewGraph(Graph2D viewGraph) {
    viewGraph.clear();
  }

  /**
   * Abstract superclass for all elementary view creator implementations.
   * <p>
   * Implementors are expected to override a number of method stubs for implementation.<br>
   * <ul>
   *   <li>{@link #buildViewGraph()} is used to update the content of the context view
   *   graph returned by {@link #getViewGraph()}.</li>
   *   <li>{@link #createDefaultLayouter()} is used to instantiate the initial layouter
   *   returned by {@link #getLayouter()}.</li>
   *   <li><b>Optionally</b>, subclasses can override {@link #layoutViewGraph()} in case
   *   custom layout is desired.</li>
   * </ul>
   * </p>
   */
  public static abstract class AbstractLocalViewCreator extends LocalViewCreator {
    /**
     * Node-based type of creators.
     */
    public static final byte ELEMENT_TYPE_NODE = 1;
    /**
     * Edge-based type of creators.
     */
    public static final byte ELEMENT_TYPE_EDGE = 2;
    /**
     * Specifies whether this creator is based on focus edges or nodes.
     */
    final byte elementType;
    /**
     * A live set of element based focus settings.
     */
    final Set focusElements;
    /**
     * Flag whether this creator has at most one focus element.
     */
    boolean singleFocus;
    /**
     * Time in milliseconds to elapse before a selection or hover trigger
     * updates the view graph.
     */
    int triggerDelay = 100;
    /**
     * The automatic trigger attached to this creator for selection changes.
     */
    Graph2DSelectionListener selectionListener;

    /**
     * Creates a new instance of <code>AbstractLocalViewCreator</code>.
     * @param elementType specifies whether this creator is based on focus edges or nodes.
     * @see #ELEMENT_TYPE_EDGE
     * @see #ELEMENT_TYPE_NODE
     */
    protected AbstractLocalViewCreator(final byte elementType) {
      // The element type is fixed for the creator's lifetime; any value other than the two
      // constants is rejected before a focus set exists.
      switch (elementType) {
        case ELEMENT_TYPE_NODE:
        case ELEMENT_TYPE_EDGE:
          this.elementType = elementType;
          focusElements = new HashSet();
          break;
        default:
          throw new IllegalArgumentException("Unsupported type: " + elementType);
      }
    }

    /**
     * Gets the specified element type of this view creator.
     * @return the specified element type of this view creator.
     * @see #ELEMENT_TYPE_EDGE
     * @see #ELEMENT_TYPE_NODE
     */
    public byte getElementType() {
      return elementType;
    }

    /**
     * Returns whether the focus element is a singular value or a set.
     * <p>
     * If this is set to <code>true</code>, then any new focus elements
     * (edges or nodes depending on {@link #getElementType()}) replace the
     * previous value, meaning exactly one focus element is possible.<br>
     * Otherwise, any addition to the focus element set will add these
     * elements to the collection of previous elements.
     * </p>
     * @return <code>true</code> if there is at most one element in this
     * context; <code>false</code> for all other requests.
     */
    public boolean isSingleFocus() {
      return singleFocus;
    }

    /**
     * Sets whether the focus element is a singular value or a set.
     * <p>
     * If this is set to <code>true</code>, then any new focus elements
     * (edges or nodes depending on {@link #getElementType()}) replace the
     * previous value, meaning exactly one focus element is possible.<br>
     * Otherwise, any addition to the focus element set will add these
     * elements to the collection of previous elements.
     * </p>
     * @param singleFocus whether this creator has at most one focus element.
     */
    public void setSingleFocus(final boolean singleFocus) {
      this.singleFocus = singleFocus;
    }

    /**
     * Gets the time in milliseconds that has to elapse before
     * a trigger event updates the view graph.
     * @return the time in milliseconds that has to elapse before
     * a trigger event updates the view graph.
     */
    public int getTriggerDelay() {
      return triggerDelay;
    }

    /**
     * Sets the number of milliseconds that is expected to elapse before
     * a trigger event updates the view graph.
     * <p>
     * The default is 100ms.
     * </p>
     * @param triggerDelay the number of milliseconds that is expected to elapse before
     * a trigger event updates the view graph.
     */
    public void setTriggerDelay(final int triggerDelay) {
      // Affects only triggers created after this call; existing timers keep the delay they were
      // built with.
      this.triggerDelay = triggerDelay;
    }

    //
    // focus edges
    //

    public void addFocusEdge(final Edge e) {
      // On a node-based creator this call is silently ignored instead of rejected; the same holds
      // for the node methods on an edge-based creator.
      if (ELEMENT_TYPE_EDGE == elementType) {
        if (e == null || e.getGraph() != getModel()) {
          if (e == null) {
            throw new IllegalArgumentException("null");
          } else {
            throw new IllegalArgumentException("edge not in model graph");
          }
        }
        // Validation runs before the clear, so a rejected edge leaves the focus unchanged. In
        // single-focus mode the set holds at most one edge afterwards; otherwise adding an edge
        // that is already present is a no-op.
        if (singleFocus) {
          focusElements.clear();
        }
        focusElements.add(e);
      }
    }

    public void removeFocusEdge(final Edge e) {
      if (ELEMENT_TYPE_EDGE == elementType) {
        focusElements.remove(e);
      }
    }

    public boolean isFocusEdge(final Edge e) {
      return ELEMENT_TYPE_EDGE == elementType && focusElements.contains(e);
    }

    public void clearFocusEdges() {
      if (ELEMENT_TYPE_EDGE == elementType) {
        focusElements.clear();
      }
    }

    public Iterator focusEdges() {
      if (ELEMENT_TYPE_EDGE == elementType) {
        // Read-only view of the live set. It reflects later changes, and changing the focus while
        // iterating makes the HashSet iterator throw ConcurrentModificationException.
        return Collections.unmodifiableCollection(focusElements).iterator();
      } else {
        return Collections.emptyList().iterator();
      }
    }

    //
    // focus nodes
    //

    public void addFocusNode(final Node n) {
      if (ELEMENT_TYPE_NODE == elementType) {
        if (n == null || n.getGraph() != getModel()) {
          if (n == null) {
            throw new IllegalArgumentException("null");
          } else {
            throw new IllegalArgumentException("node not in model graph");
          }
        }
        // Same ordering as for edges: a null or foreign node is rejected before the previous focus
        // is discarded.
        if (singleFocus) {
          focusElements.clear();
        }
        focusElements.add(n);
      }
    }

    public void removeFocusNode(final Node n) {
      if (ELEMENT_TYPE_NODE == elementType) {
        focusElements.remove(n);
      }
    }

    public boolean isFocusNode(final Node n) {
      return ELEMENT_TYPE_NODE == elementType && focusElements.contains(n);
    }

    public void clearFocusNodes() {
      if (ELEMENT_TYPE_NODE == elementType) {
        focusElements.clear();
      }
    }

    public Iterator focusNodes() {
      if (ELEMENT_TYPE_NODE == elementType) {
        return Collections.unmodifiableCollection(focusElements).iterator();
      } else {
        return Collections.emptyList().iterator();
      }
    }

    //
    // various hover and event triggers
    //

    /**
     * Registers an automatic trigger for selection events in the model graph.
     * <p>
     * This creator will start to collect appropriate selected model elements and will
     * refresh the {@link y.view.LocalViewCreator#getViewGraph()} for the contextual
     * view.
     * </p>
     * <p>
     * The added listener can be removed by calling {@link #removeSelectionTrigger()}
     * in case it is no longer needed.
     * </p>
     * @see #removeSelectionTrigger()
     */
    public void addSelectionTrigger() {
      // The listener is created only once and reused; each call registers that same instance with
      // the current model.
      if (selectionListener == null) {
        selectionListener = createSelectionTrigger();
      }
      getModel().addGraph2DSelectionListener(selectionListener);
    }

    /**
     * De-registers an automatic trigger for selection events in the model graph.
     * <p>
     * This removes a possible Graph2DSelectionListener from {@link #addSelectionTrigger()}.
     * </p>
     * @see #addSelectionTrigger()
     */
    public void removeSelectionTrigger() {
      // The listener instance is kept after deregistration, so a later addSelectionTrigger
      // registers the same object again.
      if (selectionListener != null) {
        getModel().removeGraph2DSelectionListener(selectionListener);
      }
    }

    /**
     * Creates a view mode that triggers a view graph update for mouse hovers.
     * @return a view mode that triggers a view graph update for mouse hovers
     */
    public ViewMode createHoverTrigger() {
      return new ViewMode() {
        // Read for the trigger delay only once, here, so later setTriggerDelay calls do not affect
        // this mode.
        private final Timer hoverTimer;
        // Last mouse position not yet processed; reset to null after each firing.
        private YPoint pendingPoint;

        {
          //create a timer that will be restarted on any mouse move event
          //and will process the hovered element after the trigger delay
          hoverTimer = new Timer(getTriggerDelay(), new ActionListener() {
            /**
             * Triggers the hover callback.
             */
            public void actionPerformed(final ActionEvent ae) {
              if (pendingPoint == null) {
                return;
              }
              switch (elementType) {
                case ELEMENT_TYPE_NODE:
                  triggerNodeHover(getHitInfo(pendingPoint.x, pendingPoint.y));
                  break;
                case ELEMENT_TYPE_EDGE:
                  triggerEdgeHover(getHitInfo(pendingPoint.x, pendingPoint.y));
                  break;
                default:
                  //never mind
                  break;
              }
              //we're done with this cycle; reset the pending point
              pendingPoint = null;
            }

            // Hovering over empty space or over a node keeps the current focus and view graph;
            // only a hit edge replaces the focus.
            private void triggerEdgeHover(final HitInfo hitInfo) {
              if (hitInfo.hasHitEdges()) {
                clearFocusEdges();
                addFocusEdge(hitInfo.getHitEdge());
                updateViewGraph();
              }
            }

            // Hovering over empty space or over an edge keeps the current focus and view graph;
            // only a hit node replaces the focus.
            private void triggerNodeHover(final HitInfo hitInfo) {
              if (hitInfo.hasHitNodes()) {
                clearFocusNodes();
                addFocusNode(hitInfo.getHitNode());
                updateViewGraph();
              }
            }
          });
          // One-shot timer: every mouse move restarts it, so the hit test runs only after the
          // pointer has rested for the trigger delay.
          hoverTimer.setRepeats(false);
        }

        public void mouseMoved(final double x, final double y) {
          super.mouseMoved(x, y);
          //remember the new event for processing
          pendingPoint = new YPoint(x, y);
          //and restart the timer
          hoverTimer.restart();
        }
      };
    }

    /**
     * Factory method to create the selection trigger that updates the
     * focus elements and the view graph when the selection in the model
     * graph changes.
     * @return the selection change triggering listener
     */
    protected Graph2DSelectionListener createSelectionTrigger() {
      return new Graph2DSelectionListener() {
        /**
         * The timer that delays the processing of selection events.
         */
        private final Timer timer;
        /**
         * The event instance to work with
         */
        private Graph2DSelectionEvent pendingEvent;

        {
          // The delay is read once, when the listener is created. Because addSelectionTrigger
          // reuses the first listener, later setTriggerDelay calls never reach it. Swing timers
          // call actionPerformed on the event dispatch thread, so the view graph is rebuilt there.
          timer = new Timer(getTriggerDelay(), new ActionListener() {
            /**
             * Triggers the selection callback.
             */
            public void actionPerformed(final ActionEvent ae) {
              // No event arrived since the last firing; nothing to process.
              if (pendingEvent == null) {
                return;
              }
              switch (getElementType()) {
                case ELEMENT_TYPE_NODE:
                  triggerNodeSelection(pendingEvent);
                  break;
                case ELEMENT_TYPE_EDGE:
                  triggerEdgeSelection(pendingEvent);
                  break;
                default:
                  //never mind
                  break;
              }
              //we're done with this cycle; reset pending events
              pendingEvent = null;
            }

            private void triggerEdgeSelection(final Graph2DSelectionEvent gse) {
              if (gse.isEdgeSelection()) {
                Graph2D model = gse.getGraph2D();
                // In single-focus mode only the event's subject is used. addFocusEdge discards the
                // previous focus itself, so no explicit clear is needed. The subject is checked
                // again because the event may stem from a deselection, or the element may have
                // been deselected during the delay.
                if (isSingleFocus()) {
                  final Edge selectedEdge = (Edge) gse.getSubject();
                  //only use the element if it is still selected
                  if (!model.isSelected(selectedEdge)) {
                    return;
                  }
                  addFocusEdge(selectedEdge);
                  updateViewGraph();
                } else {
                  //any previously added element is no longer valid
                  clearFocusEdges();
                  // In multi-focus mode the focus is rebuilt from the whole current selection, so
                  // any edge selection event resynchronises all focus edges. With nothing selected
                  // the focus ends empty and the rebuilt view graph is empty.
                  for (EdgeCursor ec = model.selectedEdges(); ec.ok(); ec.next()) {
                    addFocusEdge(ec.edge());
                  }
                  updateViewGraph();
                }
              }
            }

            private void triggerNodeSelection(final Graph2DSelectionEvent gse) {
              if (gse.isNodeSelection()) {
                Graph2D model = gse.getGraph2D();
                // Same rules as for edges: the subject is re-checked in single-focus mode, and the
                // whole selection is used otherwise.
                if (isSingleFocus()) {
                  final Node selectedNode = (Node) gse.getSubject();
                  //only use the element if it is still selected
                  if (!model.isSelected(selectedNode)) {
                    return;
                  }
                  addFocusNode(selectedNode);
                  updateViewGraph();
                } else {
                  //any previously added element is no longer valid
                  clearFocusNodes();
                  for (NodeCursor ec = model.selectedNodes(); ec.ok(); ec.next()) {
                    addFocusNode(ec.node());
                  }
                  updateViewGraph();
                }
              }
            }
          });
          // One-shot timer: it fires once per restart instead of periodically.
          timer.setRepeats(false);
        }

        /**
         * Implements the <code>Graph2DSelectionListener</code> interface.
         * Schedules processing of selection changes of the model's elements
         * that match this creator's element type.
         */
        public void onGraph2DSelectionEvent(final Graph2DSelectionEvent e) {
          // Events from other graphs, or for the other element type, are dropped and do not
          // restart the timer.
          if (e.getGraph2D() == getModel() &&
                  (e.isNodeSelection() && getElementType() == ELEMENT_TYPE_NODE ||
                   e.isEdgeSelection() && getElementType() == ELEMENT_TYPE_EDGE)) {
            //a pending event is replaced by the new one
            pendingEvent = e;
            // Each event restarts the delay, so a burst of selection changes leads to one update
            // once the selection has been quiet for the trigger delay.
            timer.restart();
          }
        }
      };
    }
  }

  /**
   * Abstract superclass for all view creator implementations that calculate their view graph contents
   * based on a set of nodes.
   * <p>
   * This super class establishes an internal relationship between the model graph on which a view graph
   * is built and the view graph itself, maintained by the {@link GraphCopier.CopyFactory} used for copying.
   * </p>
   */
  static abstract class NodeBasedViewCreator extends AbstractLocalViewCreator {

    final CopyContext context;

    /**
     * Creates a new instance of <code>NodeBasedViewCreator</code> with
     * a copy factory and a target view graph.
     * @param model the model graph to copy into the view graph
     * @param factory the factory to use to actually copy data
     * @param viewGraph the view graph to update with the focus of the corresponding model
     * graph based on the deployed focus settings
     */
    NodeBasedViewCreator(final Graph2D model, final CopyFactory factory, final Graph2D viewGraph) {
      super(ELEMENT_TYPE_NODE);
      context = new CopyContext(model, factory, viewGraph);
    }

    /**
     * {@inheritDoc}
     */
    public Graph2D getModel() {
      return context.model;
    }

    @Override
    public Graph2D getViewGraph() {
      return context.viewGraph;
    }

    /**
     * {@inheritDoc}
     */
    public Node getModelNode(final Node viewNode) {
      return context.modelNode(viewNode);
    }

    /**
     * {@inheritDoc}
     */
    public Node getViewNode(final Node modelNode) {
      return context.viewNode(modelNode);
    }

    /**
     * {@inheritDoc}
     */
    public Edge getModelEdge(final Edge viewEdge) {
      return context.modelEdge(viewEdge);
    }

    /**
     * {@inheritDoc}
     */
    public Edge getViewEdge(final Edge modelEdge) {
      return context.viewEdge(modelEdge);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clearViewGraph(final Graph2D viewGraph) {
      super.clearViewGraph(viewGraph);
      context.clearMappings();
    }
  }

  /**
   * Abstract superclass for all view creator implementations that calculate their view graph contents
   * based on a set of edges.
   * <p>
   * This super class establishes an internal relationship between the model graph on which a view graph
   * is built and the view graph itself, maintained by the {@link GraphCopier.CopyFactory} used for copying.
   * </p>
   */
  static abstract class EdgeBasedViewCreator extends AbstractLocalViewCreator {

    final CopyContext context;

    /**
     * Creates a new instance of <code>EdgeBasedViewCreator</code> with
     * a copy factory and a target view graph.
     * @param model the model graph to copy into the view graph
     * @param factory the factory to use to actually copy data
     * @param viewGraph the view graph to update with the focus of the corresponding model
     * graph based on the deployed focus settings
     */
    EdgeBasedViewCreator(final Graph2D model, final CopyFactory factory, final Graph2D viewGraph) {
      super(ELEMENT_TYPE_EDGE);
      context = new CopyContext(model, factory, viewGraph);
    }

    /**
     * {@inheritDoc}
     */
    public Graph2D getModel() {
      return context.model;
    }

    /**
     * {@inheritDoc}
     */
    public Graph2D getViewGraph() {
      return context.viewGraph;
    }

    /**
     * {@inheritDoc}
     */
    public Node getModelNode(final Node viewNode) {
      return context.modelNode(viewNode);
    }

    /**
     * {@inheritDoc}
     */
    public Node getViewNode(final Node modelNode) {
      return context.viewNode(modelNode);
    }

    /**
     * {@inheritDoc}
     */
    public Edge getModelEdge(final Edge viewEdge) {
      return context.modelEdge(viewEdge);
    }

    /**
     * {@inheritDoc}
     */
    public Edge getViewEdge(final Edge modelEdge) {
      return context.viewEdge(modelEdge);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clearViewGraph(final Graph2D viewGraph) {
      super.clearViewGraph(viewGraph);
      context.clearMappings();
    }
  }

  /**
   * Holds the model, the optional copy factory, the view graph and the two-way element mappings
   * filled while copying. The mappings are weak in keys and values, so an entry vanishes once
   * either element is no longer referenced. clearMappings empties them on every rebuild.
   */
  private static final class CopyContext {
    /**
     * Mappings from view to model elements and vice versa.
     * <p>
     * These structures hold their values through weak references.
     * </p>
     */
    private final WeakReferenceMap modelToViewNodes;
    private final WeakReferenceMap modelToViewEdges;
    private final WeakReferenceMap viewToModelNodes;
    private final WeakReferenceMap viewToModelEdges;

    /**
     * Creates and initializes all members.
     * @param model the model graph instance to copy from
     * @param factory the factory supplied by the client; if <code>null</code>, a hierarchic
     * default factory is used for copying
     * @param viewGraph the view graph to copy into
     */
    CopyContext(final Graph2D model, final CopyFactory factory, final Graph2D viewGraph) {
      this.model = model;
      this.factory = factory;
      this.viewGraph = viewGraph;
      this.modelToViewEdges = new WeakReferenceMap();
      this.modelToViewNodes = new WeakReferenceMap();
      this.viewToModelEdges = new WeakReferenceMap();
      this.viewToModelNodes = new WeakReferenceMap();
    }

    //
    // properties section
    //

    final Graph2D model;
    final CopyFactory factory;
    final Graph2D viewGraph;

    //
    // mapping getters
    //

    Node modelNode(final Node n) {
      // Returns null for elements that were never copied, were copied before the last clear, or
      // have been garbage collected.
      return (Node) viewToModelNodes.get(n);
    }

    Node viewNode(final Node n) {
      return (Node) modelToViewNodes.get(n);
    }

    Edge modelEdge(final Edge e) {
      return (Edge) viewToModelEdges.get(e);
    }

    Edge viewEdge(final Edge e) {
      return (Edge) modelToViewEdges.get(e);
    }

    //
    // graph operations
    //

    /**
     * Copies the subgraph described by the supplied elements into the
     * target view graph.
     * @param nodes the node set to copy from the model graph
     * @param edges the edge set to copy from the model graph
     */
    void copySubgraph(final Collection nodes, final Collection edges) {
      //create a copier that records the element mappings
      GraphCopier c = new GraphCopier(createCopyFactory());
      // A fresh MappingCopyFactory is used per copy, and every copied node and edge is recorded in
      // both directions. Mappings from earlier copies in the same build remain, because only
      // clearViewGraph clears them.
      c.copy(model, Cursors.createNodeCursor(nodes), Cursors.createEdgeCursor(edges), viewGraph);
    }

    /**
     * Triggers a clear() operation on all mappings held by this context.
     */
    void clearMappings() {
      modelToViewEdges.clear();
      modelToViewNodes.clear();
      viewToModelEdges.clear();
      viewToModelNodes.clear();
    }

    //
    // fill methods
    //

    /**
     * Fill in a node mapping from the input node to the supplied view node.
     * @param modelNode the node from the model graph to provide the mapping data for
     * @param viewNode the corresponding node in the view graph for <code>modelNode</code>
     */
    void mapNodes(final Node modelNode, final Node viewNode) {
      // Both directions are written together, so modelNode(viewNode(n)) == n for a copied n.
      // Copying the same model node twice points the model-to-view entry at the newer copy, while
      // the older view node still maps back to n.
      modelToViewNodes.put(modelNode, viewNode);
      viewToModelNodes.put(viewNode, modelNode);
    }

    /**
     * Fill in an edge mapping from the input edge to the supplied view edge.
     * @param modelEdge the edge from the model graph to provide the mapping data for
     * @param viewEdge the corresponding edge in the view graph for <code>modelEdge</code>
     */
    void mapEdges(final Edge modelEdge, final Edge viewEdge) {
      modelToViewEdges.put(modelEdge, viewEdge);
      viewToModelEdges.put(viewEdge, modelEdge);
    }

    /**
     * Creates a copy factory that fills in mapping data for any copied elements.
     * @return a copy factory instance that is intended for any copy operations from
     * the underlying model graph instance.
     */
    CopyFactory createCopyFactory() {
      return new MappingCopyFactory(this);
    }
  }

  /**
   * Map with weakly held keys and values.
   */
  private static final class WeakReferenceMap {
    private final WeakHashMap map = new WeakHashMap();

    WeakReferenceMap() {
    }

    void put(final Object key, final Object value) {
      // The value is wrapped because WeakHashMap holds values strongly. A stored element would
      // otherwise stay reachable for as long as its key does.
      map.put(key, new WeakReference(value));
    }

    Object get(final Object key) {
      WeakReference reference = (WeakReference) map.get(key);
      if (reference == null) {
        return null;
      }
      // Null once the value has been collected, even if the key is still present.
      return reference.get();
    }

    void clear() {
      map.clear();
    }
  }

  /**
   * Copy factory that delegates the actual copying and records the mappings between
   * the copied elements in a {@link CopyContext}.
   */
  private static final class MappingCopyFactory implements CopyFactory {
    /**
     * The context that receives the mapping data.
     * <p>
     * This instance is provided at construction.
     * </p>
     */
    private final CopyContext context;
    /**
     * The factory to use as a delegate to do the actual copying of data.
     * <p>
     * This is the context's factory or, if that is <code>null</code>, a
     * hierarchic default factory.
     * </p>
     */
    private final CopyFactory delegate;

    MappingCopyFactory(final CopyContext context) {
      this.context = context;
      CopyFactory copyFactory = context.factory;
      // A null context factory falls back to a hierarchic Graph2D copy factory.
      this.delegate = copyFactory == null ? defaultCopyFactory() : copyFactory;
    }

    /**
     * Copies the node and records the mapping.
     */
    public Node copyNode(final Graph graph, final Node node) {
      // The mapping is recorded only after the delegate returns, so a copy that throws leaves no
      // mapping behind.
      Node newNode = delegate.copyNode(graph, node);
      //make sure to fill in the mapping
      context.mapNodes(node, newNode);
      //done
      return newNode;
    }

    /**
     * Copies the edge and records the mapping.
     */
    public Edge copyEdge(final Graph graph, final Node sn, final Node tn, final Edge edge) {
      Edge newEdge = delegate.copyEdge(graph, sn, tn, edge);
      //make sure to fill in the mapping
      context.mapEdges(edge, newEdge);
      //done
      return newEdge;
    }

    public Graph createGraph() {
      return delegate.createGraph();
    }

    public void preCopyGraphData(final Graph fromGraph, final Graph toGraph) {
      delegate.preCopyGraphData(fromGraph, toGraph);
    }

    public void postCopyGraphData(final Graph fromGraph, final Graph toGraph,
                                  final Map fromNodeToNewNode, final Map fromEdgeToNewEdge) {
      delegate.postCopyGraphData(fromGraph, toGraph, fromNodeToNewNode, fromEdgeToNewEdge);
    }

    private static CopyFactory defaultCopyFactory() {
      return new Graph2DCopyFactory.HierarchicGraph2DCopyFactory();
    }

  }

  /**
   * Hierarchy preserving copy factory implementation bound to an owning
   * AbstractLocalViewCreator.
   * <p>
   * After copying, this implementation adjusts the copied graph's hierarchy to match
   * the structure given by the source model graph's {@link Graph2D#getHierarchyManager()}
   * and reconnects copied inter-edges to the nearest copied ancestors of their real end nodes.
   * </p>
   */
  private static final class HierarchyCopyFactory implements CopyFactory {
    /**
     * The AbstractLocalViewCreator to consult when creating view node realizers.
     * <p>
     * This AbstractLocalViewCreator instance is provided at construction.
     * </p>
     */
    private final AbstractLocalViewCreator owner;
    /**
     * The factory to use as a delegate instance to do the actual copying of data.
     * <p>
     * This is the mapping copy factory of the owner's copy context.
     * </p>
     */
    private final CopyFactory delegate;

    HierarchyCopyFactory(final Neighborhood neighborhoodCreator) {
      // The delegate is the owner's mapping factory, so hierarchy-aware copies record their
      // mappings in the same context as plain copies.
      this(neighborhoodCreator, neighborhoodCreator.context.createCopyFactory());
    }

    HierarchyCopyFactory(final SourceAndTarget sourceAndTargetCreator) {
      this(sourceAndTargetCreator, sourceAndTargetCreator.context.createCopyFactory());
    }

    private HierarchyCopyFactory(final AbstractLocalViewCreator creator, final CopyFactory delegate) {
      this.owner = creator;
      this.delegate = delegate;
    }

    public Node copyNode(final Graph graph, final Node node) {
      return delegate.copyNode(graph, node);
    }

    public Edge copyEdge(final Graph graph, final Node sn, final Node tn, final Edge edge) {
      return delegate.copyEdge(graph, sn, tn, edge);
    }

    public Graph createGraph() {
      return delegate.createGraph();
    }

    /**
     * Creates a view node realizer instance to use for the supplied model graph node.
     */
    private NodeRealizer viewRealizerFor(final Node modelNode, final Node viewNode) {
      // The constructors accept only Neighborhood and SourceAndTarget owners. So type 1
      // (ELEMENT_TYPE_NODE) means a Neighborhood, and any other value means a SourceAndTarget.
      if (1 == owner.getElementType()) {
        return ((Neighborhood) owner).createViewRealizer(modelNode, viewNode);
      } else {
        return ((SourceAndTarget) owner).createViewRealizer(modelNode, viewNode);
      }
    }

    public void preCopyGraphData(final Graph fromGraph, final Graph toGraph) {
      delegate.preCopyGraphData(fromGraph, toGraph);
    }

    /**
     * Implements the {@link y.util.GraphCopier.CopyFactory} interface.
     * <p>
     * This implementation will also adjust the new graph's hierarchy <i>after</i> the
     * elements have been copied so that it matches the one of the source graph.
     * </p>
     */
    public void postCopyGraphData(final Graph fromGraph, final Graph toGraph,
                                  final Map fromNodeToNewNode, final Map fromEdgeToNewEdge) {
      //first copy the delegate's data
      delegate.postCopyGraphData(fromGraph, toGraph, fromNodeToNewNode, fromEdgeToNewEdge);

      // Both graphs must be Graph2D instances with a HierarchyManager. The two buildViewGraph
      // methods that use this factory check the model's manager and install one on the view graph
      // before copying.
      HierarchyManager fromHierarchy = ((Graph2D) fromGraph).getHierarchyManager();
      HierarchyManager toHierarchy = ((Graph2D) toGraph).getHierarchyManager();
      Graph2D viewGraph = (Graph2D) toGraph;
      //set up the parent relations of the copied nodes
      for (Iterator it = fromNodeToNewNode.entrySet().iterator(); it.hasNext();) {
        Map.Entry ne = (Map.Entry) it.next();
        Node origNode = (Node) ne.getKey();
        Node newChild = (Node) ne.getValue();
        Node origParent = fromHierarchy.getParentNode(origNode);
        if (origParent == null) {
          //nothing to do, we're on the highest level in the original graph
          continue;
        }
        Node newParent = (Node) fromNodeToNewNode.get(origParent);
        // Only the direct parent is looked up. If it was not copied, the child's copy stays at the
        // top level of the view graph rather than going under a higher copied ancestor. Both
        // creators using this factory copy every ancestor of the collected nodes, so the parent is
        // normally present.
        if (newParent != null) {
          //the new parent node has to become an open group node
          boolean converted = false;
          if (toHierarchy.isNormalNode(newParent)) {
            toHierarchy.convertToGroupNode(newParent);
            converted = true;
          } else if (toHierarchy.isFolderNode(newParent)) {
            toHierarchy.openFolder(newParent);
            converted = true;
          }
          // A parent that was already an open group node keeps its realizer. Only a converted or
          // opened parent asks the owner for a realizer. That realizer replaces the current one
          // only if it is non-null and a different instance. prepareViewRealizer returns the
          // node's current realizer, so usually the realizer is adjusted in place and setRealizer
          // is skipped.
          if (converted) {
            //perform a realizer swap to account for adjustments
            NodeRealizer swappedRealizer = viewRealizerFor(origParent, newParent);
            if (swappedRealizer != null) {
              if (swappedRealizer != viewGraph.getRealizer(newParent)) {
                viewGraph.setRealizer(newParent, swappedRealizer);
              }
            }
          }
          toHierarchy.setParentNode(newChild, newParent);
        }
      }
      //reconnect inter-edges to the nearest copied ancestors of their real end nodes
      for (Iterator it = fromEdgeToNewEdge.entrySet().iterator(); it.hasNext();) {
        Map.Entry ne = (Map.Entry) it.next();
        Edge origEdge = (Edge) ne.getKey();
        Edge newEdge = (Edge) ne.getValue();
        // Only an inter-edge can end somewhere other than its real end node, so ordinary edges
        // keep the ends GraphCopier gave them.
        if (!fromHierarchy.isInterEdge(origEdge)) {
          continue;
        }
        boolean edgeModified = false;
        Node newSource = newEdge.source();
        // Walks up from the real source through its ancestors and stops at the first one that was
        // copied. Ancestors without a copy are skipped with continue. If none was copied,
        // newSource keeps the end GraphCopier gave the copy. Example: real source C lies in group
        // B inside group A, and only A was copied, so the copied edge now starts at A's copy.
        for (Node origSource = fromHierarchy.getRealSource(origEdge); origSource != null; origSource = fromHierarchy.getParentNode(origSource)) {
          Node newNode = (Node) fromNodeToNewNode.get(origSource);
          if (newNode == null) {
            continue;
          }
          if (newSource != newNode) {
            newSource = newNode;
            edgeModified = true;
          }
          //else nothing to do for newSource
          break;
        }
        Node newTarget = newEdge.target();
        // Same search for the target end, starting at the real target of the inter-edge.
        for (Node origTarget = fromHierarchy.getRealTarget(origEdge); origTarget != null; origTarget = fromHierarchy.getParentNode(origTarget)) {
          Node newNode = (Node) fromNodeToNewNode.get(origTarget);
          if (newNode == null) {
            continue;
          }
          if (newTarget != newNode) {
            newTarget = newNode;
            edgeModified = true;
          }
          //else nothing to do for newTarget
          break;
        }
        // changeEdge runs at most once per edge, even when both ends move. It is skipped when both
        // ends already sit at the nearest copied ancestors.
        if (edgeModified) {
          //now re-wire
          toGraph.changeEdge(newEdge, newSource, newTarget);
        }
      }
    }

    /**
     * Prepares the realizer of the supplied view node for display in the view context.
     * @param originalNode the original node which is usually being looked up.
     * @param viewNode the node which has initially been marked as representative for <code>node</code>
     * @return a NodeRealizer instance to use for display of the node in the view context.
     */
    static NodeRealizer prepareViewRealizer(final Node originalNode, final Node viewNode) {
      Graph2D viewGraph = (Graph2D) viewNode.getGraph();
      NodeRealizer realizer = viewGraph.getRealizer(viewNode);
      // For a proxy realizer, the first contained realizer becomes the active delegate and takes
      // over the proxy's selection state. The proxy itself is returned, so it stays installed on
      // the view node.
      if (realizer instanceof ProxyShapeNodeRealizer) {
        //delegate to the first realizer; if it is a group realizer, make it open
        ProxyShapeNodeRealizer psnr = (ProxyShapeNodeRealizer) realizer;
        NodeRealizer innerRealizer = psnr.getRealizer(0);
        innerRealizer.setSelected(psnr.isSelected());
        psnr.setRealizerDelegate(innerRealizer);
        if (innerRealizer instanceof GroupFeature) {
          ((GroupFeature) innerRealizer).setGroupClosed(false);
        }
        return realizer;
      }
      // Any group realizer is set to open, so the view shows the group expanded rather than
      // closed.
      if (realizer instanceof GroupFeature) {
        //open the group node
        ((GroupFeature) realizer).setGroupClosed(false);
      }
      return realizer;
    }
  }

  /**
   * Node-based creator that copies the inner graphs of the focused folder nodes into the view graph.
   */
  public static class FolderContents extends NodeBasedViewCreator {
    /**
     * Folder policy that always encloses each inner graph in a group node.
     */
    public static final byte FOLDER_POLICY_ALWAYS = 1;
    /**
     * Folder policy that encloses the inner graphs in group nodes only if there is more than one
     * focused folder.
     */
    public static final byte FOLDER_POLICY_AS_NEEDED = 2;
    /**
     * Folder policy that never encloses the inner graphs in group nodes.
     */
    public static final byte FOLDER_POLICY_NEVER = 3;

    /**
     * Component ids of the view nodes, one id per copied inner graph.
     */
    private final WeakHashMap componentIds = new WeakHashMap();
    private byte folderPolicy = FOLDER_POLICY_AS_NEEDED;
    private boolean innerGraphBindingAllowed;

    public FolderContents(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    public FolderContents(final Graph2D model, final CopyFactory factory) {
      // The factory must not be null here, since it creates the view graph. The fallback to a
      // default copy factory only applies with the three-argument constructor.
      this(model, factory, (Graph2D) factory.createGraph());
    }

    public FolderContents(final Graph2D model, final CopyFactory factory, final Graph2D viewGraph) {
      super(model, factory, viewGraph);
    }

    public byte getFolderPolicy() {
      return folderPolicy;
    }

    public void setFolderPolicy(final byte policy) {
      switch (policy) {
        case FOLDER_POLICY_ALWAYS:
        case FOLDER_POLICY_AS_NEEDED:
        case FOLDER_POLICY_NEVER:
          this.folderPolicy = policy;
          break;
        default:
          throw new IllegalArgumentException("Unsupported folder policy: " + policy);
      }
    }

    protected Layouter createDefaultLayouter() {
      // ComponentLayouter is the default so that each copied inner graph is arranged as one
      // component; runLayout supplies the component ids.
      return new ComponentLayouter();
    }

    protected void layoutViewGraph() {
      super.layoutViewGraph();
    }

    /**
     * Unlike the base implementation, no MinNodeSizeStage is wrapped around the layouter and no
     * port intersection calculation is enabled.
     */
    void runLayout(Graph2D viewGraph, Layouter layouter) {
      if (layouter instanceof ComponentLayouter) {
        //let each copied inner graph be laid out as one component
        Object key = ComponentLayouter.GIVEN_COMPONENT_ID_DPKEY;
        // A provider already registered under the component id key is removed for the duration of
        // the layout and restored afterwards, also when the layout throws.
        DataProvider oldProvider = viewGraph.getDataProvider(key);
        // Nodes of one inner graph share an id: with two focused folders, the first folder's
        // copies get 0 and the second's get 1.
        viewGraph.addDataProvider(key, Maps.createNodeMap(componentIds));
        try {
          new Graph2DLayoutExecutor().doLayout(viewGraph, layouter);
        } finally {
          viewGraph.removeDataProvider(key);
          if (oldProvider != null) {
            viewGraph.addDataProvider(key, oldProvider);
          }
        }
      } else {
        new Graph2DLayoutExecutor().doLayout(viewGraph, layouter);
      }
    }

    protected void buildViewGraph() {
      // An empty focus leaves the view graph empty, since it was cleared before building.
      if (focusElements.isEmpty()) {
        return;
      }
      HierarchyManager fromHierarchy = getModel().getHierarchyManager();
      // Without a model hierarchy there are no folders, so the view graph stays empty.
      if (fromHierarchy == null) {
        return;
      }
      //collect the focused folder nodes
      Set seen = new HashSet();
      ArrayList folders = new ArrayList(focusElements.size());
      for (Iterator it = focusElements.iterator(); it.hasNext();) {
        Node node = (Node) it.next();
        // Only folder nodes count. Focused normal or group nodes contribute nothing, and seen
        // drops duplicates.
        if (fromHierarchy.isFolderNode(node) && seen.add(node)) {
          folders.add(node);
        }
      }
      byte policy = getFolderPolicy();
      // NEVER always copies without enclosing groups. AS_NEEDED does so only for exactly one
      // folder. ALWAYS wraps even a single folder. With no focused folder, neither loop does
      // anything and the view graph stays empty. Example: AS_NEEDED with two folders puts each
      // inner graph into its own group node.
      if (policy == FOLDER_POLICY_NEVER || policy == FOLDER_POLICY_AS_NEEDED && folders.size() == 1) {
        //copy the inner graphs without enclosing group nodes
        int componentId = 0;
        for (Iterator it = folders.iterator(); it.hasNext();) {
          Node folder = (Node) it.next();
          // Each inner graph is copied with its own GraphCopier, and its copies are tagged with
          // that folder's component id.
          NodeList copies = new GraphCopier(context.createCopyFactory())
              .copy(fromHierarchy.getInnerGraph(folder), getViewGraph());
          Integer id = new Integer(componentId);
          for (NodeCursor nc = copies.nodes(); nc.ok(); nc.next()) {
            componentIds.put(nc.node(), id);
          }
          componentId++;
        }
        return;
      }
      //copy each inner graph into a group node that represents its folder
      int componentId = 0;
      for (Iterator it = folders.iterator(); it.hasNext();) {
        Node folder = (Node) it.next();
        NodeList copies = new GraphCopier(context.createCopyFactory())
            .copy(fromHierarchy.getInnerGraph(folder), getViewGraph());
        Integer id = new Integer(componentId);
        for (NodeCursor nc = copies.nodes(); nc.ok(); nc.next()) {
          componentIds.put(nc.node(), id);
        }
        HierarchyManager toHierarchy = getViewGraph().getHierarchyManager();
        // Without a hierarchy manager on the view graph no group node is created; the inner graphs
        // are still copied and tagged.
        if (toHierarchy != null) {
          Node groupNode = toHierarchy.createGroupNode(getViewGraph());
          for (NodeCursor nc = copies.nodes(); nc.ok(); nc.next()) {
            // Only copies at the top level move into the group node; nested copies keep the
            // parents the copy gave them.
            if (toHierarchy.getParentNode(nc.node()) == null) {
              toHierarchy.setParentNode(nc.node(), groupNode);
            }
          }
          NodeRealizer realizer = createViewRealizer(folder, groupNode);
          if (realizer != null && realizer != getViewGraph().getRealizer(groupNode)) {
            getViewGraph().setRealizer(groupNode, realizer);
          }
          // The group node is not created through the copy factory, so its mapping to the folder
          // is added here. getViewNode(folder) then returns the group node, and getModelNode
          // returns the folder.
          context.mapNodes(folder, groupNode);
          // The group node shares its children's component id, so ComponentLayouter keeps it in
          // their component.
          componentIds.put(groupNode, id);
          //let the group realizer compute its bounds
          getViewGraph().getRealizer(groupNode).calcUnionRect(new Rectangle2D.Double(0.0, 0.0, -1.0, -1.0));
        }
        componentId++;
      }
    }

    /**
     * Creates the realizer for the group node that represents a focused folder in the view graph.
     * @param modelNode the folder node in the model graph
     * @param viewNode the group node in the view graph
     * @return the realizer to use for the group node
     */
    protected NodeRealizer createViewRealizer(final Node modelNode, final Node viewNode) {
      NodeRealizer modelRealizer = getModel().getRealizer(modelNode);
      NodeRealizer viewRealizer = getViewGraph().getRealizer(viewNode);
      viewRealizer.setSelected(modelRealizer.isSelected());
      // With model labels, the view realizer takes the model label text, and a GroupNodeRealizer
      // reserves space for that label. Without any model label, all view labels are removed, so
      // the group shows none.
      if (modelRealizer.labelCount() > 0) {
        viewRealizer.setLabelText(modelRealizer.getLabelText());
        if (viewRealizer instanceof GroupNodeRealizer) {
          ((GroupNodeRealizer) viewRealizer).setConsiderNodeLabelSize(true);
        }
        return viewRealizer;
      }
      while (viewRealizer.labelCount() > 0) {
        viewRealizer.removeLabel(viewRealizer.getLabel());
      }
      return viewRealizer;
    }

    public boolean isInnerGraphBindingAllowed() {
      return innerGraphBindingAllowed;
    }

    public void setInnerGraphBindingAllowed(final boolean innerGraphBindingAllowed) {
      this.innerGraphBindingAllowed = innerGraphBindingAllowed;
    }

    @Override
    void clearViewGraph(final Graph2D viewGraph) {
      super.clearViewGraph(viewGraph);
      // Component ids are dropped with the view nodes, so ids from the previous build never reach
      // the next layout.
      componentIds.clear();
    }
  }

  /**
   * Node-based creator that copies the ancestor group nodes of the focused nodes into the view graph.
   */
  public static class AncestorGroups extends NodeBasedViewCreator {
    private boolean includeFocusNodes = true;

    public AncestorGroups(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    public AncestorGroups(final Graph2D model, final CopyFactory factory) {
      this(model, factory, (Graph2D) factory.createGraph());
    }

    public AncestorGroups(final Graph2D model, final CopyFactory factory, final Graph2D viewGraph) {
      super(model, factory, viewGraph);
    }

    public boolean isIncludeFocusNodes() {
      return includeFocusNodes;
    }

    public void setIncludeFocusNodes(final boolean includeFocusNodes) {
      this.includeFocusNodes = includeFocusNodes;
    }

    protected void buildViewGraph() {
      if (focusElements.isEmpty()) {
        return;
      }
      HierarchyManager hierarchy = getModel().getHierarchyManager();
      if (hierarchy == null) {
        return;
      }
      Set nodes = new HashSet();
      Set edges = new HashSet();
      // When false, focus nodes only seed the upward walk; one appears in the view only if it is
      // an ancestor of another focus node.
      if (isIncludeFocusNodes()) {
        nodes.addAll(focusElements);
      }
      //walk up the hierarchy level by level
      Set currentLevel = new HashSet();
      Set parentLevel = new HashSet();
      currentLevel.addAll(focusElements);
      // Each round replaces the level by the set of its parents. A top-level node contributes
      // null, which is removed, so the loop ends once every chain reaches the top. Example: focus
      // C inside B inside A gives levels {C}, {B}, {A}, then an empty set, and collects C, B and
      // A.
      while (!currentLevel.isEmpty()) {
        for (Iterator it = currentLevel.iterator(); it.hasNext();) {
          parentLevel.add(hierarchy.getParentNode((Node) it.next()));
        }
        parentLevel.remove(null);
        nodes.addAll(parentLevel);
        // currentLevel is cleared before the swap, so the next round fills an empty parentLevel.
        currentLevel.clear();
        Set tmp = currentLevel;
        currentLevel = parentLevel;
        parentLevel = tmp;
      }
      //collect the edges among the collected nodes
      for (Iterator it = nodes.iterator(); it.hasNext();) {
        Node node = (Node) it.next();
        // edges() visits each edge from both ends; the set drops the duplicate. Self-loops qualify
        // because their opposite is the node itself.
        for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          if (nodes.contains(edge.opposite(node))) {
            edges.add(edge);
          }
        }
      }
      context.copySubgraph(nodes, edges);
    }
  }

  /**
   * Node-based creator that copies all nodes that share a parent with a focused node into the view graph.
   */
  public static class CommonParentGroup extends NodeBasedViewCreator {
    private boolean includeDescendants;

    public CommonParentGroup(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    public CommonParentGroup(final Graph2D model, final CopyFactory factory) {
      this(model, factory, (Graph2D) factory.createGraph());
    }

    public CommonParentGroup(final Graph2D model, final CopyFactory factory, final Graph2D viewGraph) {
      super(model, factory, viewGraph);
    }

    public boolean isIncludeDescendants() {
      return includeDescendants;
    }

    public void setIncludeDescendants(final boolean includeDescendants) {
      this.includeDescendants = includeDescendants;
    }

    /**
     * No default layouter: layoutViewGraph skips layout, and the copies keep the positions the
     * copy gave them.
     */
    protected Layouter createDefaultLayouter() {
      return null;
    }

    protected void buildViewGraph() {
      if (focusElements.isEmpty()) {
        return;
      }
      HierarchyManager hierarchy = getModel().getHierarchyManager();
      if (hierarchy == null) {
        return;
      }
      Set nodes = new HashSet();
      Set edges = new HashSet();
      if (includeDescendants) {
        for (Iterator it = focusElements.iterator(); it.hasNext();) {
          // The siblings include the focus node itself.
          Node parent = hierarchy.getParentNode((Node) it.next());
          for (NodeCursor siblings = hierarchy.getChildren(parent); siblings.ok(); siblings.next()) {
            //collect the sibling and all of its descendants
            ArrayList stack = new ArrayList();
            stack.add(siblings.node());
            while (!stack.isEmpty()) {
              Node node = (Node) stack.remove(stack.size() - 1);
              // A node that is already collected is not expanded again, so overlapping subtrees
              // are traversed once. Only group nodes are descended into.
              if (nodes.add(node) && hierarchy.isGroupNode(node)) {
                for (NodeCursor children = hierarchy.getChildren(node); children.ok(); children.next()) {
                  stack.add(children.node());
                }
              }
            }
          }
        }
      } else {
        for (Iterator it = focusElements.iterator(); it.hasNext();) {
          Node parent = hierarchy.getParentNode((Node) it.next());
          for (NodeCursor siblings = hierarchy.getChildren(parent); siblings.ok(); siblings.next()) {
            nodes.add(siblings.node());
          }
        }
      }
      // Drops a null entry should one have been collected.
      nodes.remove(null);
      //collect the edges among the collected nodes
      for (Iterator it = nodes.iterator(); it.hasNext();) {
        Node node = (Node) it.next();
        for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
          Edge edge = ec.edge();
          if (nodes.contains(edge.opposite(node))) {
            edges.add(edge);
          }
        }
      }
      context.copySubgraph(nodes, edges);
    }
  }

  public static class Neighborhood extends NodeBasedViewCreator {
    /**
     * Creator type value which yields all predecessors up the specified graph
     * distance.
     */
    public static final byte NEIGHBORHOOD_TYPE_PREDECESSORS = 1;
    /**
     * Creator type value which yields all successors up the specified graph
     * distance.
     */
    public static final byte NEIGHBORHOOD_TYPE_SUCCESSORS = 2;
    /**
     * Creator type value which yields all predecessors and successors up the
     * specified graph distance.
     */
    public static final byte NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS = NEIGHBORHOOD_TYPE_PREDECESSORS | NEIGHBORHOOD_TYPE_SUCCESSORS;
    /**
     * Creator type value which yields all adjacent nodes up the specified graph
     * distance.
     */
    public static final byte NEIGHBORHOOD_TYPE_NEIGHBORS = 4;
    /**
     * Edge policy that does not attempt to calculate any edges.
     */
    public static final byte EDGE_POLICY_NONE = 0;
    /**
     * Edge policy that will calculate the induced subgraph among all traversed nodes.
     */
    public static final byte EDGE_POLICY_INDUCED_SUBGRAPH = 1;
    /**
     * Edge policy that is based on all shortest paths in unweighted directed graphs.
     */
    public static final byte EDGE_POLICY_SHORTEST_PATHS = 2;

    /**
     * Default handling of focused folder nodes.
     */
    public static final int FOCUSED_FOLDERS_DEFAULT = 0;
    /**
     * Focused folder handling that keeps inter-edges.
     */
    public static final int FOCUSED_FOLDERS_KEEP_INTEREDGES = 1;

    /**
     * The traversal steps in the underlying model graph.
     */
    private int maximumGraphDistance = 1;
    /**
     * The direction to follow starting from the set of nodes in focus.
     */
    private byte neighborhoodType = NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS;
    /**
     * The policy that determines which edges are included in the view graph.
     */
    private byte edgePolicy = EDGE_POLICY_SHORTEST_PATHS;
    /**
     * Whether traversal and/or the result graph should be hierarchy-aware.
     */
    private boolean hierarchyAware;
    /**
     * Controls how focused folders are handled.
     */
    private int focusedFolderPolicy = FOCUSED_FOLDERS_DEFAULT;

    /**
     * Creates a new instance of <code>Neighborhood</code> that derives
     * a default copying strategy from the model graph instance.
     * @param model the model graph to copy into the view graph
     */
    public Neighborhood(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Creates a new instance of <code>Neighborhood</code>.
     * @param model the model graph to copy into the view graph
     * @param factory the factory to use to actually copy data
     */
    public Neighborhood(final Graph2D model, final CopyFactory factory) {
      this(model, factory, (Graph2D) factory.createGraph());
    }

    /**
     * Creates a new instance of <code>Neighborhood</code>.
     * @param model the model graph to copy into the view graph
     * @param factory the factory to use to actually copy data
     * @param viewGraph the view graph to build
     */
    public Neighborhood(final Graph2D model, final CopyFactory factory, final Graph2D viewGraph) {
      super(model, factory, viewGraph);
    }

    /**
     * Gets the maximum graph distance used to calculate direct neighbors or predecessors
     * and successors.
     * @return the maximum graph distance used to calculate direct neighbors or predecessors
     * and successors.
     */
    public int getMaximumGraphDistance() {
      return maximumGraphDistance;
    }

    /**
     * Sets the maximum graph distance used to calculate direct neighbors or predecessors
     * and successors.
     * @param distance the maximum graph distance to use. Any negative value
     * is treated as a distance of 0.
     */
    public void setMaximumGraphDistance(final int distance) {
      // Negative input is clamped: -3 becomes 0, which keeps only the focus nodes, because
      // layersFor then requests a single BFS layer.
      maximumGraphDistance = Math.max(0, distance);
    }

    /**
     * Gets the type of this creator.
     * <p>
     * The type determines the direction to follow when calculating the neighborhood of a specific
     * node or set of nodes.
     * </p>
     * @return the type of this creator.
     * @see #NEIGHBORHOOD_TYPE_NEIGHBORS
     * @see #NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS
     * @see #NEIGHBORHOOD_TYPE_PREDECESSORS
     * @see #NEIGHBORHOOD_TYPE_SUCCESSORS
     */
    public byte getNeighborhoodType() {
      return neighborhoodType;
    }

    /**
     * Sets the type of this creator.
     * @param neighborhoodType the type of this creator.
     * @see #NEIGHBORHOOD_TYPE_PREDECESSORS
     * @see #NEIGHBORHOOD_TYPE_SUCCESSORS
     * @see #NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS
     * @see #NEIGHBORHOOD_TYPE_NEIGHBORS
     */
    public void setNeighborhoodType(final byte neighborhoodType) {
      switch (neighborhoodType) {
        case NEIGHBORHOOD_TYPE_PREDECESSORS:
        case NEIGHBORHOOD_TYPE_SUCCESSORS:
        case NEIGHBORHOOD_TYPE_PREDECESSORS_AND_SUCCESSORS:
        case NEIGHBORHOOD_TYPE_NEIGHBORS:
          this.neighborhoodType = neighborhoodType;
          break;
        default:
          throw new IllegalArgumentException("Unsupported neighborhood type: " + neighborhoodType);
      }
    }

    /**
     * Gets the policy that determines the subset of the model graph's edges
     * to include in the result graph.
     * <p>
     * The supported edge policies are:
     * <ul>
     *   <li>{@link #EDGE_POLICY_NONE} - no edges are added.</li>
     *   <li>{@link #EDGE_POLICY_INDUCED_SUBGRAPH} - the edges of the subgraph induced by the
     *   visited nodes are added.</li>
     *   <li>{@link #EDGE_POLICY_SHORTEST_PATHS} - the edges between consecutive traversal layers
     *   are added.</li>
     * </ul>
     * </p>
     * @return the policy that determines the subset of the model graph's edges
     * to include in the result context graph.
     * @see #EDGE_POLICY_NONE
     * @see #EDGE_POLICY_INDUCED_SUBGRAPH
     * @see #EDGE_POLICY_SHORTEST_PATHS
     */
    public byte getEdgePolicy() {
      return edgePolicy;
    }

    /**
     * Sets the policy that determines the subset of the model graph's edges
     * to include in the result graph.
     * @param edgePolicy the policy to use.
     * @see #EDGE_POLICY_NONE
     * @see #EDGE_POLICY_INDUCED_SUBGRAPH
     * @see #EDGE_POLICY_SHORTEST_PATHS
     */
    public void setEdgePolicy(final byte edgePolicy) {
      switch (edgePolicy) {
        case EDGE_POLICY_NONE:
        case EDGE_POLICY_INDUCED_SUBGRAPH:
        case EDGE_POLICY_SHORTEST_PATHS:
          this.edgePolicy = edgePolicy;
          break;
        default:
          throw new IllegalArgumentException("Unsupported edge policy: " + edgePolicy);
      }
    }

    /**
     * Returns whether this creator copies the hierarchy structure of the model graph,
     * i.e. the ancestor group nodes of the collected nodes, into the result graph.
     * @return whether the result graph will be hierarchical
     */
    public boolean isHierarchyAware() {
      return hierarchyAware;
    }

    /**
     * Sets whether this creator copies the hierarchy structure of the model graph,
     * i.e. the ancestor group nodes of the collected nodes, into the result graph.
     * @param hierarchyAware whether the result graph will be hierarchical
     */
    public void setHierarchyAware(final boolean hierarchyAware) {
      this.hierarchyAware = hierarchyAware;
    }

    /**
     * Gets the focused folders policy for this creator instance.
     * @return the focused folders policy for this creator instance.
     * @see #setFocusedFolderPolicy(int)
     */
    public int getFocusedFolderPolicy() {
      return focusedFolderPolicy;
    }

    /**
     * Sets a focused folders policy for this creator instance.
     * @param policy a valid policy instance.
     * @see #getFocusedFolderPolicy()
     * @see #FOCUSED_FOLDERS_DEFAULT
     * @see #FOCUSED_FOLDERS_KEEP_INTEREDGES
     */
    public void setFocusedFolderPolicy(final int policy) {
      switch (policy) {
        case FOCUSED_FOLDERS_DEFAULT:
        case FOCUSED_FOLDERS_KEEP_INTEREDGES:
          this.focusedFolderPolicy = policy;
          break;
        default:
          throw new IllegalArgumentException("Unsupported focused folder policy: " + policy);
      }
    }

    /**
     * Implements the actual creation of the contextual view graph.
     * <p>
     * This implementation uses an HierarchyCopyFactory instance to
     * achieve hierarchy awareness in combination with {@link y.util.GraphCopier} instances.
     * </p>
     */
    protected void buildViewGraph() {
      if (focusElements.isEmpty()) {
        return;
      }
      Graph2D model = getModel();
      HierarchyManager fromHierarchy = model.getHierarchyManager();
      // The focus nodes are the start layer of every traversal below.
      NodeList nl = new NodeList(focusElements.iterator());
      if (isHierarchyAware() && fromHierarchy != null) {
        //hierarchy-aware version; copies the ancestors of the collected nodes as well
        Graph2D viewGraph = getViewGraph();
        // The new manager is not kept in a variable; HierarchyCopyFactory reaches it through
        // viewGraph.getHierarchyManager().
        if (viewGraph.getHierarchyManager() == null) {
          //install a hierarchy manager in case we need it to build the new node hierarchy
          new HierarchyManager(viewGraph);
        }
        //do the traversal for the neighborhood defined by the current settings
        Set layerNodes = new LinkedHashSet();
        // Linked sets keep the traversal order, so the copy order follows it.
        Set layerEdges = new LinkedHashSet();
        // PREDECESSORS_AND_SUCCESSORS (3) has both bits set and runs two directed traversals.
        // NEIGHBORS (4) runs one undirected traversal: type 3 is not a case in layersFor, so that
        // call falls through to its default.
        if ((neighborhoodType & NEIGHBORHOOD_TYPE_PREDECESSORS) == NEIGHBORHOOD_TYPE_PREDECESSORS) {
          collectLayerMembers(NEIGHBORHOOD_TYPE_PREDECESSORS, model, nl, layerNodes, layerEdges);
        }
        if ((neighborhoodType & NEIGHBORHOOD_TYPE_SUCCESSORS) == NEIGHBORHOOD_TYPE_SUCCESSORS) {
          collectLayerMembers(NEIGHBORHOOD_TYPE_SUCCESSORS, model, nl, layerNodes, layerEdges);
        }
        if ((neighborhoodType & NEIGHBORHOOD_TYPE_NEIGHBORS) == NEIGHBORHOOD_TYPE_NEIGHBORS) {
          //undirected traversal
          collectLayerMembers((byte) 3, model, nl, layerNodes, layerEdges);
        }
        //collect all ancestors, starting with 'null' as root item
        Set currentNodes = new LinkedHashSet();
        // null marks the root level. For a top-level node the first add fails at once, and the
        // walk stops.
        currentNodes.add(null);
        for (Iterator nit = layerNodes.iterator(); nit.hasNext();) {
          //start a traversal for every node
          Node curParent = fromHierarchy.getParentNode((Node) nit.next());
          do {
            // A walk stops at the first ancestor already collected, so shared ancestors are walked
            // once. Example: X and Y both in G inside H; X adds G and H, and Y stops at G.
            if (!currentNodes.add(curParent)) {
              //already seen that node, so stop here
              break;
            }
            //go up in the hierarchy
            curParent = fromHierarchy.getParentNode(curParent);
          } while (curParent != null);
        }
        // The ancestors are added as nodes only; no edges to them are added, and their nesting is
        // rebuilt by HierarchyCopyFactory.
        currentNodes.remove(null);
        layerNodes.addAll(currentNodes);
        // HierarchyCopyFactory nests the copies under their copied ancestors and moves copied
        // inter-edges to the nearest copied ancestors of their real ends.
        GraphCopier gc = new GraphCopier(new HierarchyCopyFactory(this));
        gc.copy(model, Cursors.createNodeCursor(layerNodes), Cursors.createEdgeCursor(layerEdges), viewGraph);
      } else {
        //plain graph version which copies all relevant nodes and edges into the view graph
        Set nl2 = new HashSet();
        Set el = new HashSet();
        if ((neighborhoodType & NEIGHBORHOOD_TYPE_PREDECESSORS) == NEIGHBORHOOD_TYPE_PREDECESSORS) {
          collectLayerMembers(NEIGHBORHOOD_TYPE_PREDECESSORS, model, nl, nl2, el);
        }
        if ((neighborhoodType & NEIGHBORHOOD_TYPE_SUCCESSORS) == NEIGHBORHOOD_TYPE_SUCCESSORS) {
          collectLayerMembers(NEIGHBORHOOD_TYPE_SUCCESSORS, model, nl, nl2, el);
        }
        if ((neighborhoodType & NEIGHBORHOOD_TYPE_NEIGHBORS) == NEIGHBORHOOD_TYPE_NEIGHBORS) {
          //undirected traversal
          collectLayerMembers((byte) 3, model, nl, nl2, el);
        }
        // The plain branch copies no ancestors and sets up no hierarchy.
        context.copySubgraph(nl2, el);
      }
    }

    /**
     * Creates a view realizer for the supplied model graph node for a newly created node in the local
     * neighborhood.
     * @param viewNode the node which has initially been marked as representative for <code>node</code>
     * @param modelNode the original node affiliated with <code>node</code>
     * @return a feasible NodeRealizer instance to use for display of the node in the view context.
     */
    protected NodeRealizer createViewRealizer(final Node modelNode, final Node viewNode) {
      return HierarchyCopyFactory.prepareViewRealizer(modelNode, viewNode);
    }

    /**
     * Collects the nodes of the neighborhood of the focus nodes and, depending on the edge policy,
     * the corresponding edges.
     * @param type the type of traversal to perform across the node's neighborhood.
     * @param model the model graph to traverse
     * @param focusNodes the start nodes of the traversal
     * @param nodesOut the collection for the neighborhood nodes
     * @param edgesOut the collection for the neighborhood edges
     */
    private void collectLayerMembers(final byte type, final Graph2D model, final NodeList focusNodes,
                                     final Collection nodesOut, final Collection edgesOut) {
      // Each call starts from the focus nodes again, so with both directions the focus nodes
      // appear in both results; the output sets drop the duplicates.
      NodeList[] yNodeLayers = layersFor(type, model, focusNodes);
      for (int layerIndex = 0; layerIndex < yNodeLayers.length; layerIndex++) {
        nodesOut.addAll(yNodeLayers[layerIndex]);
      }
      //additionally collect edges if required
      switch (getEdgePolicy()) {
        // The induced edges are taken over all nodes collected so far, including those from an
        // earlier traversal in the same build.
        case EDGE_POLICY_INDUCED_SUBGRAPH:
          //add induced subgraph edges
          addInducedEdges(model, nodesOut, edgesOut);
          break;
        // EDGE_POLICY_NONE has no case here, so only nodes are collected.
        case EDGE_POLICY_SHORTEST_PATHS:
          //add layer edges
          addLayerEdges(yNodeLayers, type, edgesOut);
          break;
      }
    }

    /**
     * Calculates the BFS layers for the supplied graph.
     * <p>
     * The first layer contains the supplied start nodes. The direction of the traversal
     * depends on the supplied <code>type</code>.
     * </p>
     * @param type the type of traversal to perform.
     * @param model the underlying model graph.
     * @return the computed layers.
     */
    private NodeList[] layersFor(final byte type, final Graph2D model, final NodeList focusNodes) {
      switch (type) {
        case NEIGHBORHOOD_TYPE_PREDECESSORS:
          //Calculate the predecessor yNodeLayers
          return Bfs.getLayers(model, focusNodes, Bfs.DIRECTION_PREDECESSOR, Maps.createHashedNodeMap(), getMaximumGraphDistance()+1);
        case NEIGHBORHOOD_TYPE_SUCCESSORS:
          //Calculate the successor yNodeLayers
          return Bfs.getLayers(model, focusNodes, true, Maps.createHashedNodeMap(), getMaximumGraphDistance()+1);
        case NEIGHBORHOOD_TYPE_NEIGHBORS:
        default:
          //Calculate the neighborhood yNodeLayers
          return Bfs.getLayers(model, focusNodes, false, Maps.createHashedNodeMap(), getMaximumGraphDistance()+1);
      }
    }

    private static void addInducedEdges(final Graph2D model, final Collection nodes,
                                        final Collection edgesOut) {
      // Scans every model edge, once per traversal.
      EdgeCursor edges = model.edges();
      for (; edges.ok(); edges.next()) {
        Edge e = edges.edge();
        if (nodes.contains(e.source()) && nodes.contains(e.target())) {
          edgesOut.add(e);
        }
      }
    }

    private static void addLayerEdges(final NodeList[] layers, final byte type, final Collection edgesOut) {
      Set lowerLayer = new HashSet();
      // Layer 0 has no previous layer, so it contributes no edges. From then on only edges between
      // neighbouring layers are added; edges within a layer are left out.
      for (int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
        for (NodeCursor lowerY = layers[layerIndex].nodes(); lowerY.ok(); lowerY.next()) {
          Node theLower = lowerY.node();
          for (EdgeCursor inEdges = edgesInDirection(theLower, type); inEdges.ok(); inEdges.next()) {
            Edge inEdge = inEdges.edge();
            // Example: predecessor B with edge B->A to focus A. Layer 0 is {A} and layer 1 is {B};
            // at B the out-edge B->A leads into the previous layer and is added.
            if (lowerLayer.contains(inEdge.opposite(theLower))) {
              //only edges to the previous layer are added
              edgesOut.add(inEdge);
            }
          }
        }
        //yLayer members are the candidates for the next yLayer
        lowerLayer.clear();
        lowerLayer.addAll(layers[layerIndex]);
      }
    }

    private static EdgeCursor edgesInDirection(final Node n, final byte type) {
      switch (type) {
        case NEIGHBORHOOD_TYPE_PREDECESSORS:
          // A predecessor in layer k+1 reaches layer k through its out-edges, a successor through
          // its in-edges; any other type uses all edges.
          return n.outEdges();
        case NEIGHBORHOOD_TYPE_SUCCESSORS:
          return n.inEdges();
        default:
          return n.edges();
      }
    }

    /**
     * Collects the hierarchy-aware neighborhood of the supplied focus elements respecting the
     * edge policy and the focused folder policy.
     * @param type the type of traversal to perform.
     * @param model the underlying model graph to use for the neighborhood calculation.
     * @param focusElements the current focus set.
     * @param nodesOut the collection for the (local) neighborhood nodes (output parameter).
     * @param edgesOut the collection for the (local) neighborhood edges (output parameter).
     */
    private void collectFocusedNeighborhood(final byte type, final Graph2D model, final Collection focusElements,
                                            final Collection nodesOut, final Collection edgesOut) {
      HierarchyManager hierarchyManager = model.getHierarchyManager();
      int distance = getMaximumGraphDistance();
      boolean keepInterEdges = getFocusedFolderPolicy() == FOCUSED_FOLDERS_KEEP_INTEREDGES;
      switch (getEdgePolicy()) {
        case EDGE_POLICY_NONE:
          NeighborhoodSearch.search(hierarchyManager, focusElements, type, distance, keepInterEdges,
              NeighborhoodSearch.collector(nodesOut));
          break;
        case EDGE_POLICY_INDUCED_SUBGRAPH:
          //search one step beyond the maximum distance
          int searchDepth = 0 < distance && distance < Integer.MAX_VALUE ? distance + 1 : distance;
          NeighborhoodSearch.search(hierarchyManager, focusElements, type, searchDepth, keepInterEdges,
              NeighborhoodSearch.collector(nodesOut, edgesOut, searchDepth));
          break;
        case EDGE_POLICY_SHORTEST_PATHS:
          NeighborhoodSearch.search(hierarchyManager, focusElements, type, distance, keepInterEdges,
              NeighborhoodSearch.collector(nodesOut, edgesOut));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Edge-based creator that copies the focused edges together with related edges
   * into the view graph.
   * <p>
   * Related edges are determined either by shared end nodes or, if
   * {@link #isGroupByIdEnabled()} is set, by shared group ids.
   * </p>
   * @see #addFocusEdge(Edge)
   */
  public static class EdgeGroup extends EdgeBasedViewCreator {

    /**
     * Group by source policy. Group edges by their common source node.
     */
    public static final byte GROUP_BY_SOURCE = 1;

    /**
     * Group by target policy. Group edges by their common target node.
     */
    public static final byte GROUP_BY_TARGET = 2;

    /**
     * Group by source or target policy. Group edges sharing the same source or
     * the same target node.
     */
    public static final byte GROUP_BY_SOURCE_OR_TARGET = GROUP_BY_SOURCE | GROUP_BY_TARGET;

    /**
     * Group by source and target policy. Group edges sharing both their source and target node.
     */
    public static final byte GROUP_BY_SOURCE_AND_TARGET = 4;

    /**
     * The policy to group edges by source or target node.
     */
    private byte groupByPolicy = GROUP_BY_SOURCE_OR_TARGET;

    /**
     * Flag whether edges are grouped by the ids provided for the source and target group id keys.
     */
    private boolean groupByIdEnabled;

    /**
     * The data key used in {@link #isGroupByIdEnabled() group by ID} mode
     * to access the source group id.
     */
    private Object sourceGroupidKey;

    /**
     * The data key used in {@link #isGroupByIdEnabled() group by ID} mode
     * to access the target group id.
     */
    private Object targetGroupidKey;

    /**
     * Creates a new instance of <code>EdgeGroup</code> that derives
     * a default copying strategy from the model graph instance.
     * @param model the model graph to copy into the view graph
     */
    public EdgeGroup(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Creates a new instance of <code>EdgeGroup</code>.
     * @param model the model graph to copy into the view graph
     * @param factory the factory to use to actually copy data
     */
    public EdgeGroup(final Graph2D model, final CopyFactory factory) {
      this(model, factory, (Graph2D) factory.createGraph());
    }

    /**
     * Creates a new instance of <code>EdgeGroup</code>.
     * @param model the model graph to copy into the view graph
     * @param factory the factory to use to actually copy data
     * @param viewGraph the view graph to build
     */
    public EdgeGroup(final Graph2D model, final CopyFactory factory, final Graph2D viewGraph) {
      super(model, factory, viewGraph);
      // Group ids default to the port constraint group id keys.
      this.sourceGroupidKey = PortConstraintKeys.SOURCE_GROUPID_KEY;
      this.targetGroupidKey = PortConstraintKeys.TARGET_GROUPID_KEY;
    }

    /**
     * Returns whether edges are grouped by the data provided for
     * {@link #getSourceGroupidKey()} and {@link #getTargetGroupidKey()} instead of
     * their end nodes.
     * @return whether edges are grouped by their group ids.
     * @see #setGroupByIdEnabled(boolean)
     * @see #getSourceGroupidKey()
     * @see #setSourceGroupidKey(Object)
     * @see #getTargetGroupidKey()
     * @see #setTargetGroupidKey(Object)
     * @see #getGroupByPolicy()
     * @see #setGroupByPolicy(byte)
     */
    public boolean isGroupByIdEnabled() {
      return groupByIdEnabled;
    }

    /**
     * Sets whether edges are grouped by the data provided for
     * {@link #getSourceGroupidKey()} and {@link #getTargetGroupidKey()} instead of
     * their end nodes.
     * @param groupByIdEnabled whether edges are grouped by their group ids.
     * @see #isGroupByIdEnabled()
     * @see #getSourceGroupidKey()
     * @see #setSourceGroupidKey(Object)
     * @see #getTargetGroupidKey()
     * @see #setTargetGroupidKey(Object)
     * @see #getGroupByPolicy()
     * @see #setGroupByPolicy(byte)
     */
    public void setGroupByIdEnabled(final boolean groupByIdEnabled) {
      this.groupByIdEnabled = groupByIdEnabled;
    }

    /**
     * Gets the policy to use for grouping edges.
     * @return the policy to use for grouping edges.
     * @see #GROUP_BY_SOURCE
     * @see #GROUP_BY_TARGET
     * @see #GROUP_BY_SOURCE_OR_TARGET
     * @see #GROUP_BY_SOURCE_AND_TARGET
     */
    public byte getGroupByPolicy() {
      return groupByPolicy;
    }

    /**
     * Sets the policy to use for grouping edges.
     * @param policy the policy to use.
     * @see #GROUP_BY_SOURCE
     * @see #GROUP_BY_TARGET
     * @see #GROUP_BY_SOURCE_OR_TARGET
     * @see #GROUP_BY_SOURCE_AND_TARGET
     * @see #getGroupByPolicy()
     */
    public void setGroupByPolicy(final byte policy) {
      switch (policy) {
        case GROUP_BY_SOURCE:
        case GROUP_BY_TARGET:
        case GROUP_BY_SOURCE_OR_TARGET:
        case GROUP_BY_SOURCE_AND_TARGET:
          this.groupByPolicy = policy;
          break;
        default:
          throw new IllegalArgumentException("Unsupported policy: " + policy);
      }
    }

    /**
     * Gets the data provider key for the source group ids.
     * <p>
     * This key is only used if {@link #isGroupByIdEnabled()} is <code>true</code>.<br>
     * The default value is {@link y.layout.PortConstraintKeys#SOURCE_GROUPID_KEY}.
     * </p>
     * @return the data provider key for the source group ids.
     * @see #setSourceGroupidKey(Object)
     * @see #getTargetGroupidKey()
     * @see #setTargetGroupidKey(Object)
     */
    public Object getSourceGroupidKey() {
      return sourceGroupidKey;
    }

    /**
     * Sets the data provider key for the source group ids.
     * <p>
     * This key is only used if {@link #isGroupByIdEnabled()} is <code>true</code>.
     * </p>
     * @param sourceGroupidKey the data provider key to set.
     * @see #getSourceGroupidKey()
     * @see #getTargetGroupidKey()
     * @see #setTargetGroupidKey(Object)
     */
    public void setSourceGroupidKey(final Object sourceGroupidKey) {
      this.sourceGroupidKey = sourceGroupidKey;
    }

    /**
     * Gets the data provider key for the target group ids.
     * <p>
     * This key is only used if {@link #isGroupByIdEnabled()} is <code>true</code>.<br>
     * The default value is {@link y.layout.PortConstraintKeys#TARGET_GROUPID_KEY}.
     * </p>
     * @return the data provider key for the target group ids.
     * @see #getSourceGroupidKey()
     * @see #setSourceGroupidKey(Object)
     * @see #setTargetGroupidKey(Object)
     */
    public Object getTargetGroupidKey() {
      return targetGroupidKey;
    }

    /**
     * Sets the data provider key for the target group ids.
     * <p>
     * This key is only used if {@link #isGroupByIdEnabled()} is <code>true</code>.
     * </p>
     * @param targetGroupidKey the data provider key to set.
     * @see #getSourceGroupidKey()
     * @see #setSourceGroupidKey(Object)
     * @see #getTargetGroupidKey()
     */
    public void setTargetGroupidKey(final Object targetGroupidKey) {
      this.targetGroupidKey = targetGroupidKey;
    }

    /**
     * Implements the creation of the contextual view graph.
     * <p>
     * This implementation will copy all affected edges and their adjacent nodes into
     * the contextual view graph.
     * </p>
     */
    protected void buildViewGraph() {
      // With id grouping, relatedness comes from the id data providers only; otherwise it comes
      // from the end nodes.
      if (isGroupByIdEnabled()) {
        buildIdGroups();
      } else {
        groupEdgesByEndpoints();
      }
    }

    /**
     * Calculates the edge groups based on the group ids of the edges.
     */
    void buildIdGroups() {
      if (focusElements.isEmpty()) {
        return;
      }
      Set nl = new HashSet();
      Set el = new HashSet();
      for (Iterator edges = focusElements.iterator(); edges.hasNext();) {
        Edge e = (Edge) edges.next();
        //always add the focus edges and their end nodes
        el.add(e);
        nl.add(e.source());
        nl.add(e.target());
      }
      Graph2D model = getModel();
      if (groupByPolicy == GROUP_BY_SOURCE_AND_TARGET) {
        DataProvider sourceIdDP = model.getDataProvider(getSourceGroupidKey());
        DataProvider targetIdDP = model.getDataProvider(getTargetGroupidKey());
        // Without both providers, only the focus edges and their end nodes are copied.
        if (sourceIdDP == null || targetIdDP == null) {
          //only the focus is available
          context.copySubgraph(nl, el);
          return;
        }
        //index all edges by their ids
        Map sourceMap = new HashMap();
        indexEdgesByValue(sourceIdDP, sourceMap);
        Map targetMap = new HashMap();
        indexEdgesByValue(targetIdDP, targetMap);
        // An empty map means no model edge has an id for that key, so only the focus is copied.
        if (sourceMap.isEmpty() || targetMap.isEmpty()) {
          //only the focus is available
          context.copySubgraph(nl, el);
          return;
        }
        //add the edges that share both source and target id
        for (Iterator e = focusEdges(); e.hasNext();) {
          Edge cur = (Edge) e.next();
          Set possible = new HashSet();
          Object sID = sourceIdDP.get(cur);
          if (sID != null) {
            Collection c = (Collection) sourceMap.get(sID);
            // The list exists whenever the focus edge is still in the model, because that edge was
            // indexed under sID itself.
            possible.addAll(c);
          }
          Object tID = targetIdDP.get(cur);
          if (tID != null) {
            Collection c = (Collection) targetMap.get(tID);
            // Keeps only edges whose source and target ids both match; a null source id leaves the
            // set empty, so the intersection stays empty.
            possible.retainAll(c);
          } else {
            // A null target id admits no related edges; the focus edge itself was already added.
            possible.clear();
          }
          for (Iterator pe = possible.iterator(); pe.hasNext();) {
            Edge curPossible = (Edge) pe.next();
            el.add(curPossible);
            nl.add(curPossible.source());
            nl.add(curPossible.target());
          }
        }
        context.copySubgraph(nl, el);
        return;
      }
      // For SOURCE_OR_TARGET (3) both bit tests pass, and the edges found by either id are merged
      // into the same sets. A side without a provider is skipped.
      if ((groupByPolicy & GROUP_BY_SOURCE) == GROUP_BY_SOURCE) {
        DataProvider sourceIdDP = model.getDataProvider(getSourceGroupidKey());
        if (sourceIdDP != null) {
          Map sourceMap = new HashMap();
          indexEdgesByValue(sourceIdDP, sourceMap);
          addGroupedEdges(sourceIdDP, sourceMap, el, nl);
        }
      }
      if ((groupByPolicy & GROUP_BY_TARGET) == GROUP_BY_TARGET) {
        DataProvider targetIdDP = model.getDataProvider(getTargetGroupidKey());
        if (targetIdDP != null) {
          Map targetMap = new HashMap();
          indexEdgesByValue(targetIdDP, targetMap);
          addGroupedEdges(targetIdDP, targetMap, el, nl);
        }
      }
      context.copySubgraph(nl, el);
    }

    /**
     * Edges with a null id are not indexed. Each list holds the edges sharing one id, in model
     * edge order.
     */
    void indexEdgesByValue(final DataProvider idDP, final Map out) {
      for (EdgeCursor ec = getModel().edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Object id = idDP.get(e);
        if (id != null) {
          Collection c = (Collection) out.get(id);
          if (c == null) {
            c = new ArrayList();
            out.put(id, c);
          }
          c.add(e);
        }
      }
    }

    void addGroupedEdges(final DataProvider idDP, final Map idMap, final Collection edgesOut, final Collection nodesOut) {
      if (idMap.isEmpty()) {
        return;
      }
      //fill in related edges and nodes
      for (Iterator e = focusEdges(); e.hasNext();) {
        Object id = idDP.get((Edge) e.next());
        if (id != null) {
          // Non-null for a focus edge that is still in the model, since that edge was indexed
          // under this id.
          for (Iterator pe = ((Collection) idMap.get(id)).iterator(); pe.hasNext();) {
            Edge curPossible = (Edge) pe.next();
            edgesOut.add(curPossible);
            nodesOut.add(curPossible.source());
            nodesOut.add(curPossible.target());
          }
        }
      }
    }

    /**
     * Calculates the edge groups based on the end nodes of the focus edges.
     */
    void groupEdgesByEndpoints() {
      if (focusElements.isEmpty()) {
        return;
      }
      Set nl = new HashSet();
      Set el = new HashSet();
      // Only edges from s to t count, including the focus edge itself; edges from t back to s are
      // not included.
      if (groupByPolicy == GROUP_BY_SOURCE_AND_TARGET) {
        //add all edges between the source and the target of each focus edge
        for (Iterator e = focusElements.iterator(); e.hasNext();) {
          Edge cur = (Edge) e.next();
          Node s = cur.source();
          Node t = cur.target();
          nl.add(s);
          nl.add(t);
          //iterate over the shorter edge list
          if (s.outDegree() < t.inDegree()) {
            for (EdgeCursor ec = s.outEdges(); ec.ok(); ec.next()) {
              Edge candidate = ec.edge();
              if (candidate.target() == t) {
                el.add(candidate);
              }
            }
          } else {
            for (EdgeCursor ec = t.inEdges(); ec.ok(); ec.next()) {
              Edge candidate = ec.edge();
              if (candidate.source() == s) {
                el.add(candidate);
              }
            }
          }
        }
      } else {
        //add the edges sharing the source or the target
        for (Iterator e = focusElements.iterator(); e.hasNext();) {
          Edge cur = (Edge) e.next();
          Node s = cur.source();
          Node t = cur.target();
          nl.add(s);
          nl.add(t);
          //always add the focus edges
          el.add(cur);
          EdgeCursor ec;
          Edge candidate;
          // Adds every out-edge of the focus edge's source with its target; in-edges of that
          // source are not included.
          if ((groupByPolicy & GROUP_BY_SOURCE) == GROUP_BY_SOURCE) {
            //iterate over out-edges
            for (ec = s.outEdges(); ec.ok(); ec.next()) {
              candidate = ec.edge();
              Node target = candidate.target();
              el.add(candidate);
              nl.add(target);
            }
          }
          // Adds every in-edge of the focus edge's target with its source.
          if ((groupByPolicy & GROUP_BY_TARGET) == GROUP_BY_TARGET) {
            //iterate over in-edges
            for (ec = t.inEdges(); ec.ok(); ec.next()) {
              candidate = ec.edge();
              el.add(candidate);
              nl.add(candidate.source());
            }
          }
        }
      }
      context.copySubgraph(nl, el);
    }

  }

  /**
   * Edge-based creator that copies the focused edges together with their source and
   * target nodes into the view graph.
   * @see #addFocusEdge(Edge)
   */
  public static class SourceAndTarget extends EdgeBasedViewCreator {
    /**
     * Specifies whether any hierarchy information should be taken into account for new nodes.
     */
    private boolean hierarchyAware;

    /**
     * Creates a new instance of <code>SourceAndTarget</code> that derives
     * a default copying strategy from the model graph instance.
     * @param model the model graph to copy into the view graph
     */
    public SourceAndTarget(final Graph2D model) {
      this(model, model.getGraphCopyFactory());
    }

    /**
     * Creates a new instance of <code>SourceAndTarget</code>.
     * @param model the model graph to copy into the view graph
     * @param factory the factory to use to actually copy data
     */
    public SourceAndTarget(final Graph2D model, final CopyFactory factory) {
      this(model, factory, (Graph2D) factory.createGraph());
    }

    /**
     * Creates a new instance of <code>SourceAndTarget</code>.
     * @param pModel the model graph to copy into the view graph
     * @param factory the factory to use to actually copy data
     * @param viewGraph the view graph to build
     */
    public SourceAndTarget(final Graph2D pModel, final CopyFactory factory, final Graph2D viewGraph) {
      super(pModel, factory, viewGraph);
    }

    /**
     * Returns whether the hierarchy structure of the model graph is taken into account.
     * @return whether the hierarchy structure of the model graph is taken into account.
     */
    public boolean isHierarchyAware() {
      return hierarchyAware;
    }

    /**
     * Sets whether the hierarchy structure of the model graph is taken into account.
     * @param hierarchyAware whether the hierarchy structure of the model graph is taken into account.
     */
    public void setHierarchyAware(final boolean hierarchyAware) {
      this.hierarchyAware = hierarchyAware;
    }

    /**
     * Implements the actual creation of the contextual view graph.
     * <p>
     * This implementation uses an HierarchyCopyFactory instance to
     * achieve hierarchy awareness in combination with {@link y.util.GraphCopier} instances.
     * </p>
     */
    protected void buildViewGraph() {
      if (focusElements.isEmpty()) {
        return;
      }
      final Graph2D model = getModel();
      HierarchyManager fromHierarchy = model.getHierarchyManager();
      if (isHierarchyAware() && fromHierarchy != null) {
        //hierarchy-aware version; the node hierarchy is set up by the HierarchyCopyFactory
        Graph2D viewGraph = getViewGraph();
        if (viewGraph.getHierarchyManager() == null) {
          //install a hierarchy manager in case we need it to build the new node hierarchy
          new HierarchyManager(viewGraph);
        }
        Set nl = new LinkedHashSet();
        for (Iterator e = focusElements.iterator(); e.hasNext();) {
          Edge cur = (Edge) e.next();
          // The real end nodes are used so that nodes inside folders are copied;
          // HierarchyCopyFactory later attaches the copied edge to the nearest copied ancestors.
          if (fromHierarchy.isInterEdge(cur)) {
            //use the real end nodes of inter-edges
            nl.add(fromHierarchy.getRealSource(cur));
            nl.add(fromHierarchy.getRealTarget(cur));
          } else {
            nl.add(cur.source());
            nl.add(cur.target());
          }
        }
        //collect the ancestors of these nodes
        Set currentNodes = new LinkedHashSet();
        // null marks the root level, and a walk stops at the first ancestor already collected.
        currentNodes.add(null);
        for (Iterator nit = nl.iterator(); nit.hasNext();) {
          //start a traversal for every node
          Node curParent = fromHierarchy.getParentNode((Node) nit.next());
          do {
            if (!currentNodes.add(curParent)) {
              //already seen that node, so we can safely stop at this entry
              break;
            }
            curParent = fromHierarchy.getParentNode(curParent);
          } while (curParent != null);
        }
        currentNodes.remove(null);
        nl.addAll(currentNodes);
        //now copy the relevant parts of the original graph
        GraphCopier c = new GraphCopier(new HierarchyCopyFactory(this));
        // Only the focus edges are copied as edges; ancestors enter as nodes.
        c.copy(model, Cursors.createNodeCursor(nl), Cursors.createEdgeCursor(focusElements), viewGraph);
      } else {
        Set nl = new LinkedHashSet();
        for (Iterator e = focusElements.iterator(); e.hasNext();) {
          Edge cur = (Edge) e.next();
          nl.add(cur.source());
          nl.add(cur.target());
        }
        // The plain branch copies the focus edges with their direct end nodes and no hierarchy.
        context.copySubgraph(nl, focusElements);
      }
    }

    /**
     * Creates a view realizer for the supplied model graph node for a newly created node in the local
     * neighborhood.
     * @param viewNode the node which has initially been marked as representative for <code>node</code>
     * @param modelNode the original node affiliated with <code>node</code>
     * @return a feasible NodeRealizer instance to use for display of the node in the view context.
     */
    protected NodeRealizer createViewRealizer(final Node modelNode, final Node viewNode) {
      return HierarchyCopyFactory.prepareViewRealizer(modelNode, viewNode);
    }
  }
}
