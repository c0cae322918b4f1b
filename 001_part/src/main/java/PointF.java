import java.awt.geom.Point2D;

/**
 * Mutable point with float coordinates. Values are 0–1 fractions of the raw camera image;
 * x and y are written in place (dragging moves the very object held in GlobalSettings).
 */
public class PointF extends Point2D.Float {

    public PointF(float x, float y) {
        super(x, y);
    }
}
