package y.geom;

/**
 * A rectangle that may be rotated. The anchor is the lower left corner as seen in the box's own
 * frame; the up vector points from the anchor to the upper left corner, the width runs along
 * (-upY, upX). The default up vector (0, -1) gives an upright box.
 */
public class OrientedRectangle {
  private double anchorX;
  private double anchorY;
  private double width;
  private double height;
  private double upX;
  private double upY = -1;

  public OrientedRectangle() {
  }

  public OrientedRectangle(double anchorX, double anchorY, double width, double height) {
    this(anchorX, anchorY, width, height, 0, -1);
  }

  public OrientedRectangle(double anchorX, double anchorY, double width, double height, double upX, double upY) {
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    this.width = width;
    this.height = height;
    this.upX = upX;
    this.upY = upY;
  }

  public OrientedRectangle(YPoint anchor, YDimension size) {
    this(anchor.x, anchor.y, size.width, size.height);
  }

  /**
   * An upright box covering <code>r</code>.
   */
  public OrientedRectangle(YRectangle r) {
    this(r.x, r.y + r.height, r.width, r.height);
  }

  public OrientedRectangle(OrientedRectangle r) {
    adoptValues(r);
  }

  public void adoptValues(OrientedRectangle r) {
    anchorX = r.anchorX;
    anchorY = r.anchorY;
    width = r.width;
    height = r.height;
    upX = r.upX;
    upY = r.upY;
  }

  public YPoint getAnchor() {
    return new YPoint(anchorX, anchorY);
  }

  public double getAnchorX() {
    return anchorX;
  }

  public double getAnchorY() {
    return anchorY;
  }

  public void setAnchor(double x, double y) {
    anchorX = x;
    anchorY = y;
  }

  public void setAnchor(YPoint p) {
    setAnchor(p.x, p.y);
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public YDimension getSize() {
    return new YDimension(width, height);
  }

  public double getUpX() {
    return upX;
  }

  public double getUpY() {
    return upY;
  }

  public void setUpVector(double upX, double upY) {
    this.upX = upX;
    this.upY = upY;
  }

  /**
   * Turns the box about its anchor: angle 0 is upright, angle π/2 lets the text run upwards.
   */
  public void setAngle(double angle) {
    upX = -Math.sin(angle);
    upY = -Math.cos(angle);
  }

  public YPoint getCenter() {
    return new YPoint(anchorX + 0.5 * (height * upX - width * upY), anchorY + 0.5 * (height * upY + width * upX));
  }

  public void setCenter(double x, double y) {
    YPoint c = getCenter();
    moveBy(x - c.x, y - c.y);
  }

  public void setCenter(YPoint p) {
    setCenter(p.x, p.y);
  }

  public void moveBy(double dx, double dy) {
    anchorX += dx;
    anchorY += dy;
  }

  public YRectangle getBoundingBox() {
    YPoint[] p = calcPoints(this);
    double minX = p[0].x, minY = p[0].y, maxX = p[0].x, maxY = p[0].y;
    for (int i = 1; i < 4; i++) {
      minX = Math.min(minX, p[i].x);
      minY = Math.min(minY, p[i].y);
      maxX = Math.max(maxX, p[i].x);
      maxY = Math.max(maxY, p[i].y);
    }
    return new YRectangle(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * The four corners in cyclic order, starting at the anchor and going up first.
   */
  public static YPoint[] calcPoints(OrientedRectangle r) {
    double hx = r.height * r.upX, hy = r.height * r.upY;
    double wx = -r.width * r.upY, wy = r.width * r.upX;
    return new YPoint[]{
        new YPoint(r.anchorX, r.anchorY),
        new YPoint(r.anchorX + hx, r.anchorY + hy),
        new YPoint(r.anchorX + hx + wx, r.anchorY + hy + wy),
        new YPoint(r.anchorX + wx, r.anchorY + wy)};
  }

  public String toString() {
    return "Anchor: " + anchorX + "," + anchorY + " Size: " + width + "," + height + " Up: " + upX + "," + upY;
  }
}
