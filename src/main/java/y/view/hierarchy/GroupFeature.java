package y.view.hierarchy;

/**
 * A realizer that shows a group node either open (its children visible) or closed (as a folder).
 */
public interface GroupFeature {
  boolean isGroupClosed();

  void setGroupClosed(boolean closed);
}
