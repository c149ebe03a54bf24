package y.layout.router.polyline;

import java.util.HashMap;
import java.util.HashSet;

import y.base.Edge;

/**
 * The edge infos and paths of the fixed and routed edges of a routing run.
 */
public class PathSearchResult {
  private final HashMap edgeInfos = new HashMap();
  private final HashMap pathInfos = new HashMap();
  /** fixed edges whose info was replaced, so their route is written back */
  final HashSet replaced = new HashSet();

  public EdgeInfo getEdgeInfo(Edge edge) {
    return (EdgeInfo) edgeInfos.get(edge);
  }

  public EdgeInfo getEdgeInfo(Path path) {
    return (EdgeInfo) pathInfos.get(path);
  }

  public Path getPath(Edge edge) {
    EdgeInfo info = getEdgeInfo(edge);
    return info != null ? info.path : null;
  }

  void put(Edge edge, EdgeInfo info) {
    edgeInfos.put(edge, info);
    if (info.path != null) {
      pathInfos.put(info.path, info);
    }
  }

  /** Sets or replaces the info of an edge. */
  void replaceEdgeInfo(Edge edge, EdgeInfo info) {
    EdgeInfo old = getEdgeInfo(edge);
    if (old != null && old.path != null) {
      pathInfos.remove(old.path);
    }
    put(edge, info);
    replaced.add(edge);
  }
}
