package y.layout.router.polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.PortCandidate;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;
import y.util.Maps;

/**
 * A PathSearchExtension that handles edges grouped at their source or target ports.
 * Edges grouped at their target are temporarily reversed so that every group is handled at its source side.
 */
class GroupedEdgeRoutingExtension extends PathSearchExtension {

  /**
   * Maps temporary entrances back to the edge grouping entrances
   */
  private final HashMap entranceOriginals = new HashMap();

  /**
   * Maps paths of the current path search result to edge grouping entrances
   */
  private final HashMap pathGroupEntrances = new HashMap();

  /**
   * Keys: Edges, Values: Booleans indicating reversed (backwards) edges
   *
   * know which edges were reversed during post processing
   */
  private EdgeMap reversedEdges = null;

  /**
   * The current edge group for the edge to search a path for
   */
  private EdgeGroup currentGroup;

  /**
   * The edge group for the last edge that was processed.
   */
  private EdgeGroup previousGroup;

  /**
   * Indicates whether valid edges grouping information is present
   */
  private boolean groupingEnabled = false;

  private DataProvider savedSourceGroupProvider;
  private DataProvider savedTargetGroupProvider;
  private DataProvider savedSourcePortConstraintProvider;
  private DataProvider savedTargetPortConstraintProvider;
  private DataProvider savedSourcePclistProvider;
  private DataProvider savedTargetPclistProvider;
  private DataProvider savedEdgeLayoutDescriptorProvider;

  protected void initialize(PathSearchConfiguration config) {
    super.initialize(config);
    LayoutGraph graph = config.getGraph();
    groupingEnabled = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY) != null ||
      graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY) != null;
    if (groupingEnabled) {
      installGroupProviders();
    }
  }

  /**
   * Providers and edge directions are restored before super.cleanup(). The group caches and the
   * current and previous groups are reset so that nothing carries over into a later run.
   */
  protected void cleanup() {
    if (groupingEnabled) {
      restoreProviders();
      clearGroupCaches();
      currentGroup = previousGroup = null;
    }
    super.cleanup();
  }

  /**
   * Installs a copy of all providers relevant for
   * the actual handling of the edge grouping.
   */
  private void installGroupProviders() {
    LayoutGraph graph = getConfiguration().getGraph();
    DataProvider sgdp = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    DataProvider tgdp = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

    EdgeMap edgeGroups = Maps.createHashedEdgeMap();
    HashMap groupMap = new HashMap();
    // The group map is registered under EdgeRouter.EDGE_GROUP_DPKEY before the loop fills it.
    // GroupAwareEdgeLayoutDescriptor, created further down, reads its group through this provider.
    graph.addDataProvider(EdgeRouter.EDGE_GROUP_DPKEY, edgeGroups);
    reversedEdges = Maps.createHashedEdgeMap();
    EdgeCursor cursor = graph.edges();
    while (cursor.ok()) {
      Edge ce = cursor.edge();

      EdgeGroup group = null;
      // A source group id takes precedence. An edge that has both a source and a target id joins
      // only its source group and is never reversed.
      if (sgdp != null && sgdp.get(ce) != null) {
        Object gid = sgdp.get(ce);
        group = new EdgeGroup(ce.source(), gid, false);
      } else if (tgdp != null && tgdp.get(ce) != null) {
        Object gid = tgdp.get(ce);
        group = new EdgeGroup(ce.target(), gid, true);
        // the edge is handled as reversed edge
        graph.reverseEdge(ce);
        // The group is built from ce.target() before the edge is reversed. After the reversal the
        // grouped node is the edge's source, so every group ends up anchored at a source. Swapping
        // these two steps would anchor the group at the opposite node.
        LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(ce));
        reversedEdges.setBool(ce, true);
      }

      if (group != null) {
        // groupMap maps each group to its first equal instance, so all edges with the same node,
        // id and reversed flag share one EdgeGroup object. A source group and a target group with
        // the same id at the same node stay separate because their reversed flags differ.
        if (groupMap.containsKey(group)) {
          group = (EdgeGroup) groupMap.get(group);
        } else {
          groupMap.put(group, group);
        }
        group.edges.add(ce);
        edgeGroups.set(ce, group);
      }

      cursor.next();
    }

    // The original providers are captured only after the reversal loop. The wrappers below swap
    // the source and target lookups for reversed edges. For example, after a->b is reversed to
    // b->a, a SOURCE_PORT_CONSTRAINT lookup returns the original target constraint at b.
    savedSourcePortConstraintProvider = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    savedTargetPortConstraintProvider = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    savedSourcePclistProvider = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
    savedTargetPclistProvider = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
    savedSourceGroupProvider = sgdp;
    savedTargetGroupProvider = tgdp;

    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        // Each wrapper reads reversedEdges on every call. For that reason restoreProviders
        // replaces or removes all wrappers before it sets reversedEdges to null.
        if (reversedEdges.getBool(dataHolder)) {
          return savedTargetPortConstraintProvider != null ? savedTargetPortConstraintProvider.get(dataHolder) : null;
        } else {
          return savedSourcePortConstraintProvider != null ? savedSourcePortConstraintProvider.get(dataHolder) : null;
        }
      }
    });

    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        if (reversedEdges.getBool(dataHolder)) {
          return savedSourcePortConstraintProvider != null ? savedSourcePortConstraintProvider.get(dataHolder) : null;
        } else {
          return savedTargetPortConstraintProvider != null ? savedTargetPortConstraintProvider.get(dataHolder) : null;
        }
      }
    });

    graph.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        if (reversedEdges.getBool(dataHolder)) {
          return savedTargetPclistProvider != null ? savedTargetPclistProvider.get(dataHolder) : null;
        } else {
          return savedSourcePclistProvider != null ? savedSourcePclistProvider.get(dataHolder) : null;
        }
      }
    });

    graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        if (reversedEdges.getBool(dataHolder)) {
          return savedSourcePclistProvider != null ? savedSourcePclistProvider.get(dataHolder) : null;
        } else {
          return savedTargetPclistProvider != null ? savedTargetPclistProvider.get(dataHolder) : null;
        }
      }
    });

    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        if (reversedEdges.getBool(dataHolder)) {
          return savedTargetGroupProvider != null ? savedTargetGroupProvider.get(dataHolder) : null;
        } else {
          return savedSourceGroupProvider != null ? savedSourceGroupProvider.get(dataHolder) : null;
        }
      }
    });

    graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, new DataProviderAdapter() {
      public Object get(Object dataHolder) {
        if (reversedEdges.getBool(dataHolder)) {
          return savedSourceGroupProvider != null ? savedSourceGroupProvider.get(dataHolder) : null;
        } else {
          return savedTargetGroupProvider != null ? savedTargetGroupProvider.get(dataHolder) : null;
        }
      }
    });

    // update the edge layout data provider to contain the edge grouping information
    EdgeMap edgeLayouts = Maps.createHashedEdgeMap();
    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      // The original descriptor is fetched before the new edge layout descriptor provider is
      // installed at the end of this method, so it never resolves to a wrapper.
      EdgeLayoutDescriptor originalDescriptor = getConfiguration().getEdgeRouter().getEdgeLayoutDescriptor(edge);
      // Only grouped edges get a GroupAwareEdgeLayoutDescriptor, and it is told whether the edge
      // was reversed. Ungrouped edges keep their original descriptor.
      if (edgeGroups.get(edge) != null) {
        edgeLayouts.set(edge, new GroupAwareEdgeLayoutDescriptor(originalDescriptor, edge, reversedEdges.getBool(edge)));
      } else {
        edgeLayouts.set(edge, originalDescriptor);
      }
      ec.next();
    }
    savedEdgeLayoutDescriptorProvider = graph.getDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    graph.addDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, edgeLayouts);
  }

  private void restoreProviders() {
    LayoutGraph graph = getConfiguration().getGraph();
    
    // A provider that was absent before installation is removed instead of being left in place as
    // a wrapper.
    if (savedSourcePortConstraintProvider != null) {
      graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, savedSourcePortConstraintProvider);
      savedSourcePortConstraintProvider = null;
    } else {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    }
    if (savedTargetPortConstraintProvider != null) {
      graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, savedTargetPortConstraintProvider);
      savedTargetPortConstraintProvider = null;
    } else {
      graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    }
    if (savedSourcePclistProvider != null) {
      graph.addDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY, savedSourcePclistProvider);
      savedSourcePclistProvider = null;
    } else {
      graph.removeDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
    }
    if (savedTargetPclistProvider != null) {
      graph.addDataProvider(PortCandidate.TARGET_PCLIST_DPKEY, savedTargetPclistProvider);
      savedTargetPclistProvider = null;
    } else {
      graph.removeDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
    }
    if (savedSourceGroupProvider != null) {
      graph.addDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY, savedSourceGroupProvider);
      savedSourceGroupProvider = null;
    } else {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
    }
    if (savedTargetGroupProvider != null) {
      graph.addDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY, savedTargetGroupProvider);
      savedTargetGroupProvider = null;
    } else {
      graph.removeDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);
    }

    if (savedEdgeLayoutDescriptorProvider != null) {
      graph.addDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY, savedEdgeLayoutDescriptorProvider);
      savedEdgeLayoutDescriptorProvider = null;
    } else {
      graph.removeDataProvider(EdgeRouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY);
    }

    // restore and cleanup the graph
    EdgeCursor ce = graph.edges();
    while (ce.ok()) {
      Edge edge = ce.edge();

      // This undoes the reversal of both the edge and its layout, mirroring installGroupProviders.
      // It relies on reversedEdges still being set, so it must run before the field is cleared.
      if (reversedEdges.getBool(edge)) {
        graph.reverseEdge(edge);
        LayoutTool.reverseEdgeLayout(graph.getEdgeLayout(edge));
      }

      ce.next();
    }
    graph.removeDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);

    // release edge map
    reversedEdges = null;
  }

  protected void initializeEdges(PathSearchContext context) {
    super.initializeEdges(context);
    if (!groupingEnabled) {
      return;
    }

    PathSearchConfiguration config = getConfiguration();
    LayoutGraph graph = config.getGraph();

    // initialize edge grouping information
    DataProvider groupProvider = graph.getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
    if (groupProvider != null) {
      // The HashSet removes duplicates, and the list keeps groups in the order in which their
      // first edge appears in the context.
      Set processedGroups = new HashSet();
      List edgeGroups = new ArrayList(2);
      EdgeCursor cur = context.getEdges();
      while (cur.ok()) {
        EdgeGroup eg = (EdgeGroup) groupProvider.get(cur.edge());
        if (eg != null) {
          if (processedGroups.add(eg)) {
            edgeGroups.add(eg);
          }
        }
        cur.next();
      }

      EdgeLayoutDescriptor defaultELD = config.getEdgeRouter().getDefaultEdgeLayoutDescriptor();
      for (Iterator iegs = edgeGroups.iterator(); iegs.hasNext();) {
        EdgeGroup group = (EdgeGroup) iegs.next();

        // processed ensures that the minimal segment length and the entrance set of a group are
        // computed only once, even if several contexts contain edges of the same group.
        if (!group.processed) {

          double maxSegmentLength = 0;
          for (int i = 0; i < group.edges.size(); i++) {
            Edge edge = (Edge) group.edges.get(i);
            boolean reversed = reversedEdges.getBool(edge);

            // get the edge's required minimal segment length
            EdgeLayoutDescriptor edgeDescriptor;
            if (savedEdgeLayoutDescriptorProvider != null) {
              edgeDescriptor = (EdgeLayoutDescriptor) savedEdgeLayoutDescriptorProvider.get(edge);
              if (edgeDescriptor == null) {
                edgeDescriptor = defaultELD;
              }
            } else {
              edgeDescriptor = defaultELD;
            }
            // A reversed edge was grouped at its original target, which is now its last segment,
            // so that edge's minimal last segment length applies. For example, a source-grouped
            // edge needing 10, another needing 25, and a reversed edge with last segment length 15
            // give the group 25.
            double minimalSegmentLength = reversed ?
            edgeDescriptor.getMinimalLastSegmentLength() :
                                  edgeDescriptor.getMinimalFirstSegmentLength();
            // save the maximum required segment length
            maxSegmentLength = Math.max(maxSegmentLength, minimalSegmentLength);
          }
          group.minimalSegmentLength = maxSegmentLength;

          // we try to determine important entrances for all edges
          // in the same group in just one pass.
          for (int i = 0; i < group.edges.size(); i++) {
            Edge currentEdge = (Edge) group.edges.get(i);
            // Entrances are taken only from the existing paths of edges that are not routed in
            // this run. These paths seed the start candidates for the group.
            if (config.getEdgeRouter().isSelected(currentEdge, graph)) {
              // only initialize the edge's set of important entrances
              // if the edge won't be routed
              continue;
            }

            EdgeInfo info = context.getPathSearchResult().getEdgeInfo(currentEdge);
            if (info != null && info.path != null) {
              ArrayList pa = info.path.getEntrances();
              for (int j = 0; j < pa.size(); j++) {
                CellEntrance e = (CellEntrance) pa.get(j);

                // skip cells that contain the current edge's target node
                if (!containsNode(e.getCell(), currentEdge.target())) {
                  group.addEntrance(e);
                }
              }
            }
          }
          group.processed = true;

        }
      }

    }
  }

  protected void initializeCurrentEdge(PathSearchContext context) {
    super.initializeCurrentEdge(context);
    if (!groupingEnabled) {
      return;
    }

    LayoutGraph g = getConfiguration().getGraph();
    DataProvider gidp = g.getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
    currentGroup = (EdgeGroup) gidp.get(context.getCurrentEdge());

    // The temporary entrance caches survive only across consecutive edges of the same group. An
    // ungrouped edge or a change of group clears them.
    if (currentGroup == null || previousGroup == null || !previousGroup.equals(currentGroup)) {
      clearGroupCaches();
    }
    previousGroup = currentGroup;
  }

  private void clearGroupCaches() {
    entranceOriginals.clear();
    pathGroupEntrances.clear();
  }

  protected void finalizeCurrentEdge(PathSearchContext context) {
    if (!groupingEnabled) {
      return;
    }

    // handle the edge grouping info for the current edge
    if (currentGroup != null) {
      // register the entrances of the current edge's path with its edge group,
      // replacing entrances whose enter interval differs by modified copies
      replaceCurrentEdgeEntrances(context);
    }
  }

  protected void finalizeEdges(PathSearchContext context) {
    if (!groupingEnabled) {
      return;
    }

    // we now have to restore all individual edge paths after they were
    // used for constructing the grouped entries.
    List edgeGroups = collectEdgeGroups(context);
    // The three steps run in this order. Paths must get their original entrances back while
    // entranceOriginals still maps copies to originals. The intervals are then copied to those
    // originals, and only after that are the shared starts bundled.
    restoreEntrances(edgeGroups);

    // copy the enter intervals of the grouped entrances
    // back to the original entrances
    syncEntranceIntervals(edgeGroups);

    // as a last step, grouped edges that start with a common entrance
    // are split into bundles
    mergeSharedPathEntrances(context, edgeGroups);
  }

  private List collectEdgeGroups(PathSearchContext context) {
    Set processedGroups = new HashSet();
    List edgeGroups = new ArrayList(2);
    DataProvider groupProvider = getConfiguration().getGraph().getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY);
    EdgeCursor cur = context.getEdges();
    while (cur.ok()) {
      Edge edge = cur.edge();
      if (groupProvider != null) {
        if (groupProvider.get(edge) != null) {
          if (processedGroups.add(groupProvider.get(edge))) {
            edgeGroups.add(groupProvider.get(edge));
          }
        }
      }
      cur.next();
    }
    return edgeGroups;
  }

  private void restoreEntrances(List edgeGroups) {
    for (Iterator iegs = edgeGroups.iterator(); iegs.hasNext();) {
      EdgeGroup group = (EdgeGroup) iegs.next();

      for (int i = 0; i < group.edges.size(); i++) {
        Edge currentEdge = (Edge) group.edges.get(i);
        Path basePath = getContext().getPathSearch().getFinalizedPath(currentEdge);

        // we replace all temporary CellEntrance instances of the path
        // with the originating entrances
        if ((basePath != null) && pathGroupEntrances.containsKey(basePath)) {
          List list = (List) pathGroupEntrances.get(basePath);
          for (Iterator it = list.iterator(); it.hasNext();) {
            CellEntrance e = (CellEntrance) it.next();
            CellEntrance replacement = (CellEntrance) entranceOriginals.get(e);
            // The temporary copy is swapped for its original in place. The next entrance's
            // previous link is then repointed so that the chain no longer references the copy.
            final int replacementPos = basePath.positionOf(e);
            basePath.setEntrance(replacementPos, replacement);
            if (basePath.length() > replacementPos + 1) {
              // link the following entrance to the replacement
              basePath.getEntrance(replacementPos + 1).setPreviousEntrance(replacement);
            }
          }
        }
      }
    }
  }

  private void syncEntranceIntervals(List edgeGroups) {
    for (Iterator iegs = edgeGroups.iterator(); iegs.hasNext();) {
      EdgeGroup group = (EdgeGroup) iegs.next();
      List entrances = group.entrances;

      if (!entrances.isEmpty()) {
        for (Iterator ieglr = entrances.iterator(); ieglr.hasNext();) {
          CellEntrance cursor = (CellEntrance) ieglr.next();
          // Only temporary copies are present in entranceOriginals. Entrances that were never
          // copied keep their own interval.
          if (entranceOriginals.containsKey(cursor)) {
            // update the original entrance with the enter intervals
            // that may have been computed during grouped routing for this entrance
            CellEntrance origEntrance = (CellEntrance) entranceOriginals.get(cursor);
            origEntrance.setEnterInterval(cursor.getEnterInterval());
          }
        }
      }
    }
  }

  private void mergeSharedPathEntrances(PathSearchContext context, List edgeGroups) {
    Grid grd = getConfiguration().getEdgeRouter().getGrid();
    for (Iterator iegs = edgeGroups.iterator(); iegs.hasNext();) {
      EdgeGroup group = (EdgeGroup) iegs.next();

      List paths = new ArrayList(group.edges.size());
      for (int i = 0; i < group.edges.size(); i++) {
        Edge currentEdge = (Edge) group.edges.get(i);
        Path basePath = context.getPathSearch().getFinalizedPath(currentEdge);
        // This falls back to the search result path. Edges that have neither a finalized nor a
        // result path are left out of bundling.
        if (basePath == null) {
          // no finalized path, so use the path of the search result
          basePath = context.getPathSearchResult().getPath(currentEdge);
        }
        if (basePath != null) {
          paths.add(basePath);
        }
      }

      // test all collected paths for shared entrances that have to be merged
      while (!paths.isEmpty()) {
        // The common CellEntrance instance shared by a set of paths
        CellEntrance commonEntrance = null;
        // The list of EdgeInfo objects for the collected paths with the same CellEntrance
        List edgeInfos = new ArrayList(paths.size());
        // The list of Path objects with the same CellEntrance
        List pathsWithCommonEntrance = new ArrayList(paths.size());

        // collect all paths with the same enter CellEntrance;
        // this runs O(n^2) in the number of paths of the group
        for (int ii = 0; ii < paths.size(); ii++) {
          // check if the paths share a common first entrance
          // with the current one that has to be merged!
          Path p2 = (Path) paths.get(ii);
          CellEntrance enterEntrance = p2.getEntrance(0);
          // The first remaining path defines the common entrance. Another path joins it if its
          // first entrance is equal, or if it is in the same cell with the same enter direction
          // and, when a direction is set, an enter interval of the same range. Every pass removes
          // at least that first path, so the outer loop ends.
          if (commonEntrance == null) {
            commonEntrance = enterEntrance;
            edgeInfos.add(context.getPathSearchResult().getEdgeInfo(p2));
            pathsWithCommonEntrance.add(p2);
          } else if (!commonEntrance.equals(enterEntrance) &&
                    (!commonEntrance.getCell().equals(enterEntrance.getCell()) ||
                      commonEntrance.getEnterDirection() != enterEntrance.getEnterDirection() ||
                     ( commonEntrance.getEnterDirection() != null &&
                       !commonEntrance.getEnterInterval().hasSameRange(enterEntrance.getEnterInterval())))) {
            continue;
          } else {
            edgeInfos.add(context.getPathSearchResult().getEdgeInfo(p2));
            pathsWithCommonEntrance.add(p2);
          }
        }

        // merge the final entrances of all paths with the same common entrance
        // if there are at least two paths
        if (edgeInfos.size() > 1) {
          // This queue is used to implement an iterative split method
          YList queue = new YList();

          // start with a bundle that contains all collected EdgeInfo objects
          queue.add(new SegmentBundle(edgeInfos, 0, grd));

          // do the work...
          while (!queue.isEmpty()) {
            // ...by using an iterative approach...
            SegmentBundle sb = (SegmentBundle) queue.remove(0);
            // ...to split each bundle
            YList list = sb.split();
            // splice the resulting bundles to the queue for further processing
            if (list.size() > 0) {
              // The queue drains once no bundle returns further bundles.
              queue.splice(list);
            }
          }
        }

        // reduce the collected path list
        if (paths.size() == pathsWithCommonEntrance.size()) {
          // Clearing the list directly avoids removeAll when every path shared the entrance.
          paths.clear();
        } else {
          // Removes all paths with the same common entrance
          // from the paths list. these paths were already handled.
          paths.removeAll(pathsWithCommonEntrance);
        }
      }

    }
  }

  protected double calculateStartEntranceCost(CellEntrance entrance) {
    // return a penalty value for all entrances that obviously do not fulfill
    // the current edge group grouping constraints
    if ((currentGroup != null) && !currentGroup.entrances.isEmpty()) {
      // The penalty applies only when the group already has recorded entrances. An empty group, or
      // an edge without a group, costs 0 here.
      if (!currentGroup.entranceSet.contains(entrance)) {
        EdgeLayoutDescriptor ld = getContext().getCurrentEdgeLayoutDescriptor();
        return ld.getPenaltySettings().getInvalidEdgeGroupingPenalty();
      }
    }
    return 0;
  }

  /**
   * The group's recorded entrances are offered as additional start candidates, which lets edges of
   * one group start alike.
   */
  protected void appendStartEntrances(List entrances) {
    // add all start entrances recorded for the current edge group
    if (!groupingEnabled) {
      return;
    }

    if (currentGroup != null) {
      entrances.addAll(currentGroup.entrances);
    }
  }

  private void replaceCurrentEdgeEntrances(PathSearchContext context) {
    Path basePath = context.getPathSearch().getFinalizedPath(context.getCurrentEdge());
    if (basePath == null) {
      return;
    }

    // the original entrances of the path
    ArrayList entrances = new ArrayList(basePath.length());

    // maps the original entrance instances to the entrances of the path
    HashMap originalMap = new HashMap();
    // entrances holds the originals in path order, and originalMap maps each original to the
    // instance actually stored in the path. Entrances in source and target cells are left out.
    collectCurrentEdgeEntrances(context, entrances, originalMap);

    // now replace the entrance objects whose enter interval changed
    // with modified ones
    for (int i = 0; i < entrances.size(); i++) {
      // the original entrance instance
      CellEntrance modified = (CellEntrance) entrances.get(i);
      // the entrance instance of the path
      CellEntrance mappedEnter = (CellEntrance) originalMap.get(modified);

      // now try to find a valid interval
      EdgeCellInfo eci = findEdgeCellInfo(basePath, mappedEnter);
      OrthogonalInterval enterInterval = eci.getEnterInterval();

      // A copy of the original is created only when the computed enter interval differs in range.
      // The copy is mapped back to its original so that finalizeEdges can restore the path and
      // copy the interval over.
      if (!enterInterval.hasSameRange(mappedEnter.getEnterInterval())) {
        // create a modified CellEntrance instance having the "roomy" enter interval
        CellEntrance replacement = new CellEntrance(modified);
        replacement.setEnterInterval(enterInterval);
        entranceOriginals.put(replacement, modified);

        // ...and replace
        currentGroup.removeEntrance(mappedEnter);
        currentGroup.addEntrance(replacement);
      } else {
        // The path entrance is added unchanged. Adding is a no-op if the group already holds an
        // equal entrance.
        currentGroup.addEntrance(mappedEnter);
        continue;
      }
    }
  }

  /**
   * Finds the EdgeCellInfo instance that is associated with the
   * given touchedEnterEntrance via the EdgeInfo instance associated with the
   * given path. If there is none, the temporary entrances recorded for the path
   * are searched for one that maps to the given entrance.
   */
  private EdgeCellInfo findEdgeCellInfo(Path path, CellEntrance touchedEnterEntrance) {
    EdgeInfo eInfo = getContext().getPathSearchResult().getEdgeInfo(path);
    EdgeCellInfo eci = eInfo.getEdgeCellInfo(touchedEnterEntrance);

    if (eci != null) {
      return eci;
    }

    // This is the fallback for entrances that were replaced by temporary copies. The copy whose
    // original equals the given entrance is looked up instead.
    List entrances = (List) pathGroupEntrances.get(path);
    for (Iterator ivtit = entrances.iterator(); ivtit.hasNext();) {
      CellEntrance currentEntrance = (CellEntrance) ivtit.next();
      CellEntrance init = (CellEntrance) entranceOriginals.get(currentEntrance);
      if (init.equals(touchedEnterEntrance)) {
        return eInfo.getEdgeCellInfo(currentEntrance);
      }
    }
    return null;
  }

  private void collectCurrentEdgeEntrances(PathSearchContext context, List entrances, HashMap originalMap) {
    Path basePath = context.getPathSearch().getFinalizedPath(context.getCurrentEdge());
    if (basePath == null) {
      return;
    }
    for (int i = 0, n = basePath.length(); i < n; ++i) {
      CellEntrance entrance = basePath.getEntrance(i);
      // Costs are reset on every path entrance, including entrances in source and target cells,
      // before those cells are skipped.
      entrance.setCosts(0);

      PartitionCell targetCell = entrance.getCell();
      // source and target cells are ignored by edge grouping
      if (context.isSourceCell(targetCell) || context.isTargetCell(targetCell)) {
        continue;
      }

      CellEntrance origEntrance;
      if (entranceOriginals.containsKey(entrance)) {
        // the entrance is not the original
        origEntrance = (CellEntrance) entranceOriginals.get(entrance);
      } else {
        // the path entrance is already the original
        origEntrance = entrance;
      }

      // Temporary entrances are recorded per path so that restoreEntrances and findEdgeCellInfo
      // can find them later.
      if (entrance != origEntrance) {
        // record all TEMPORARY entrances of the path
        List tempEntries = (List) pathGroupEntrances.get(basePath);
        if (tempEntries == null) {
          tempEntries = new ArrayList(3);
          pathGroupEntrances.put(basePath, tempEntries);
        }
        tempEntries.add(entrance);
      }

      // originalMap maps the original entrance instances to the path's entrances
      originalMap.put(origEntrance, entrance);
      entrances.add(origEntrance);
    }
  }

  /** Returns true if the given node is contained in the given partition cell */
  private boolean containsNode(PartitionCell cell, Node node) {
    // A cell counts as containing the node if the node lies in the cell, or within node-to-edge
    // distance of it.
    List content = getNodes(cell);
    if (content != null && content.contains(node)) {
      return true;
    } else {
      content = getNodesInNodeToEdgeDistance(cell);
      return content != null && content.contains(node);
    }
  }

  private List getNodesInNodeToEdgeDistance(PartitionCell cell) {
    return (List) cell.getData(PartitionCellKeys.NODES_IN_NODE_TO_EDGE_DISTANCE_KEY);
  }

  private List getNodes(PartitionCell cell) {
    return (List) cell.getData(PartitionCellKeys.NODES_KEY);
  }

  /**
   * An edge layout descriptor implementation that retrieves basic information
   * from an original edge layout descriptor but uses the first segment length
   * required by the respective edge group.
   */
  private class GroupAwareEdgeLayoutDescriptor extends EdgeLayoutDescriptor {
    /**
     * Setters forward to the delegate, so changes made through this descriptor reach the original
     * descriptor.
     */
    private final EdgeLayoutDescriptor delegate;
    private final boolean reversed;
    private final EdgeGroup group;

    GroupAwareEdgeLayoutDescriptor(EdgeLayoutDescriptor delegate, Edge edge, boolean reversed) {
      this.delegate = delegate;
      this.reversed = reversed;
      // The group is read from the EdgeRouter.EDGE_GROUP_DPKEY provider when the descriptor is constructed, so
      // that provider must already be installed and filled.
      this.group = (EdgeGroup) GroupedEdgeRoutingExtension.this.getConfiguration().getGraph().getDataProvider(EdgeRouter.EDGE_GROUP_DPKEY).get(edge);
    }

    /**
     * The group's maximum is always used here, so every edge of a group keeps the same minimal
     * length at the shared end.
     */
    public double getMinimalFirstSegmentLength() {
      return group.minimalSegmentLength;
    }

    /**
     * The ends of a reversed edge are swapped, so its last segment is the original first segment.
     */
    public double getMinimalLastSegmentLength() {
      return reversed ? delegate.getMinimalFirstSegmentLength() : delegate.getMinimalLastSegmentLength();
    }

    public double getMinimalEdgeToEdgeDistance() {
      return delegate.getMinimalEdgeToEdgeDistance();
    }

    public double getMinimalNodeCornerDistance() {
      return delegate.getMinimalNodeCornerDistance();
    }

    public byte getMonotonicPathRestriction() {
      return delegate.getMonotonicPathRestriction();
    }

    public PenaltySettings getPenaltySettings() {
      return delegate.getPenaltySettings();
    }

    public void setMinimalEdgeToEdgeDistance(double _minimalEdgeToEdgeDistance) {
      delegate.setMinimalEdgeToEdgeDistance(_minimalEdgeToEdgeDistance);
    }

    public void setMinimalNodeCornerDistance(double _minimalNodeCornerDistance) {
      delegate.setMinimalNodeCornerDistance(_minimalNodeCornerDistance);
    }

    public void setMonotonicPathRestriction(byte _monotonicPathRestriction) {
      delegate.setMonotonicPathRestriction(_monotonicPathRestriction);
    }

    public void setPenaltySettings(PenaltySettings penaltySettings) {
      delegate.setPenaltySettings(penaltySettings);
    }
  }

  /**
   * A class that stores edge grouping related information required in the various stages
   * of the path finding algorithm.
   */
  final static class EdgeGroup {
    /**
     * The node at which the edges of the group share their port
     */
    private final Node sourceNode;
    private final Object groupId;
    /**
     * Indicates whether the edges of the group are reversed or not.
     */
    private final boolean reversed;
    /** Contains the edges participating in this edge group */
    private final ArrayList edges;
    /** Contains the entrances of the group for fast lookup */
    private final HashSet entranceSet;
    /** Contains the set of CellEntrance objects that are required by the edges belonging to this group */
    private final List entrances;
    /** A flag that is set to true if the entrances of the group were already processed */
    private boolean processed;
    /** The minimal segment length necessary for any edge belonging to this group */
    private double minimalSegmentLength;

    EdgeGroup(Node sourceNode, Object groupId, boolean reversed) {
      this.sourceNode = sourceNode;
      this.groupId = groupId;
      this.reversed = reversed;
      this.edges = new ArrayList(5);
      this.entranceSet = new HashSet();
      // The entrance list is a YList. Removal by value scans the list.
      this.entrances = new YList();
    }

    /**
     * @return true if the given entrance was not already contained in the set of entrances
     */
    public boolean addEntrance(CellEntrance entrance) {
      // The set blocks duplicates, and the list keeps insertion order for appendStartEntrances.
      // Both must always change together.
      final boolean added = entranceSet.add(entrance);
      if (added) {
        entrances.add(entrance);
      }
      return added;
    }

    /**
     * @return true if the given entrance was in the set of entrances
     */
    public boolean removeEntrance(CellEntrance entrance) {
      final boolean removed = entranceSet.remove(entrance);
      if (removed) {
        entrances.remove(entrance);
      }
      return removed;
    }

    /**
     * @return the edges
     */
    public ArrayList getEdges() {
      return edges;
    }

    /**
     * Equality uses only the node, the group id and the reversed flag. Edges, entrances and
     * processed can change without affecting the HashMap and HashSet lookups that hold groups.
     */
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }

      final EdgeGroup eg = (EdgeGroup) obj;

      if (reversed != eg.reversed) {
        return false;
      }
      if (groupId != null ? !groupId.equals(eg.groupId) : eg.groupId != null) {
        return false;
      }
      if (sourceNode != null ? !sourceNode.equals(eg.sourceNode) : eg.sourceNode != null) {
        return false;
      }
      return true;
    }

    public int hashCode() {
      int result;
      // For example, a node hash of 2, an id hash of 3 and reversed set to true give 31 * (31 * 2
      // + 3) + 1 = 2016.
      result = sourceNode != null ? sourceNode.hashCode() : 0;
      result = 31 * result +  (groupId != null ? groupId.hashCode() : 0);
      result = 31 * result + (reversed ? 1 : 0);
      return result;
    }
  }
}
