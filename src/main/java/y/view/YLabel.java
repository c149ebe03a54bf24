package y.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YRectangle;

/**
 * A text label. Its box comes from its label model; its size from the text (plus insets), or from
 * the content size that was set when the auto size policy is 4.
 */
public abstract class YLabel {
  static final FontRenderContext FRC = new FontRenderContext(null, true, true);
  static final Font FONT = new Font("Dialog", Font.PLAIN, 12);

  String text = "";
  boolean selected;
  byte autoSizePolicy;
  Insets insets = new Insets(2, 2, 2, 2);
  double contentWidth, contentHeight;
  /** Cached box; null when it must be recomputed. */
  OrientedRectangle box;

  YLabel() {
    measure();
  }

  void copyFrom(YLabel l) {
    text = l.text;
    selected = l.selected;
    autoSizePolicy = l.autoSizePolicy;
    insets = (Insets) l.insets.clone();
    contentWidth = l.contentWidth;
    contentHeight = l.contentHeight;
  }

  /**
   * The box computed from model, parameter, size and the owner's geometry.
   */
  abstract OrientedRectangle calcBox(YDimension size);

  abstract Graph2D getGraph2D();

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
    if (autoSizePolicy != 4) {
      measure();
    }
    setOffsetDirty();
  }

  private void measure() {
    Rectangle2D b = FONT.getStringBounds(text, FRC);
    contentWidth = b.getWidth();
    contentHeight = b.getHeight();
  }

  public byte getAutoSizePolicy() {
    return autoSizePolicy;
  }

  public void setAutoSizePolicy(byte policy) {
    autoSizePolicy = policy;
    if (policy != 4) {
      measure();
    }
    setOffsetDirty();
  }

  public Insets getInsets() {
    return insets;
  }

  public void setInsets(Insets insets) {
    this.insets = insets;
    setOffsetDirty();
  }

  public void setContentSize(double w, double h) {
    contentWidth = w;
    contentHeight = h;
    setOffsetDirty();
  }

  public double getWidth() {
    return contentWidth + insets.left + insets.right;
  }

  public double getHeight() {
    return contentHeight + insets.top + insets.bottom;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * On a change, fires a selection event for this label with the owner's graph.
   */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D g = getGraph2D();
      if (g != null) {
        g.fireGraph2DSelectionEvent(this);
      }
    }
  }

  /**
   * Marks the box for recomputation.
   */
  public void setOffsetDirty() {
    box = null;
  }

  public OrientedRectangle getOrientedBox() {
    if (box == null) {
      box = calcBox(new YDimension(getWidth(), getHeight()));
    }
    return box;
  }

  public YRectangle getBox() {
    return getOrientedBox().getBoundingBox();
  }

  Rectangle2D getBounds2D() {
    YRectangle r = getBox();
    return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /**
   * Whether the point lies in the (possibly rotated) box.
   */
  public boolean contains(double x, double y) {
    OrientedRectangle b = getOrientedBox();
    double vx = x - b.getAnchorX(), vy = y - b.getAnchorY();
    double s = -vx * b.getUpY() + vy * b.getUpX();
    double t = vx * b.getUpX() + vy * b.getUpY();
    return s >= 0 && s <= b.getWidth() && t >= 0 && t <= b.getHeight();
  }

  /**
   * Paints the text inside the box, turned by the box's up vector.
   */
  public void paint(Graphics2D g) {
    OrientedRectangle b = getOrientedBox();
    AffineTransform old = g.getTransform();
    g.translate(b.getAnchorX(), b.getAnchorY());
    g.rotate(Math.atan2(b.getUpX(), -b.getUpY()));
    double h = b.getHeight();
    if (selected && YRenderingHints.isSelectionPaintingEnabled(g)) {
      g.setColor(Color.blue);
      g.draw(new Rectangle2D.Double(0, -h, b.getWidth(), h));
    }
    g.setColor(Color.black);
    g.setFont(FONT);
    float ascent = FONT.getLineMetrics(text, FRC).getAscent();
    g.drawString(text, (float) insets.left, (float) (insets.top - h + ascent));
    g.setTransform(old);
  }
}
