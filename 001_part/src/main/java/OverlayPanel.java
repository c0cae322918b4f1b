import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JPanel;

/**
 * Transparent panel over the preview: draws the finish line (lineA–lineB) with its drag handles
 * and one numbered marker per lane point, all taken from GlobalSettings. Mouse events are left
 * to the image panel underneath.
 */
public class OverlayPanel extends JPanel {

    static final Color LINE_COLOR      = new Color(255, 60, 60);
    static final Color MARKER_COLOR    = new Color(255, 210, 0);
    static final Color HIGHLIGHT_COLOR = new Color(40, 220, 90);

    private ZoomableImagePanel zoomPanel;

    public OverlayPanel() {
        setOpaque(false);
    }

    public void setZoomPanel(ZoomableImagePanel p) {
        this.zoomPanel = p;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        ZoomableImagePanel zp = zoomPanel;
        if (zp == null) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int rot = GlobalSettings.rotation;
        int size = GlobalSettings.helperSize;

        if (GlobalSettings.isLineShown) {
            int[] a = toPanel(zp, FrameTransform.transformPoint(GlobalSettings.lineA, rot));
            int[] b = toPanel(zp, FrameTransform.transformPoint(GlobalSettings.lineB, rot));
            drawFinishLine(g2, a, b, size);
        }
        List<PointF> pts = GlobalSettings.labelPoints;
        for (int i = 0; i < pts.size(); i++) {
            int[] p = toPanel(zp, FrameTransform.transformPoint(pts.get(i), rot));
            int lane = laneNumber(i, pts.size(), GlobalSettings.firstLane, GlobalSettings.areLanesFlipped);
            drawLaneMarker(g2, p, lane, size, GlobalSettings.laneLineLength, false);
        }
        g2.dispose();
    }

    static int[] toPanel(ZoomableImagePanel zp, PointF p) {
        return zp.imageFracToPanel(p.x, p.y);
    }

    /** Lanes count up from firstLane in list order, or down to it when flipped. */
    static int laneNumber(int index, int count, int firstLane, boolean flipped) {
        return firstLane + (flipped ? count - 1 - index : index);
    }

    /** Line between a and b, with a round handle of diameter size at each end. */
    static void drawFinishLine(Graphics2D g2, int[] a, int[] b, int size) {
        g2.setColor(LINE_COLOR);
        g2.setStroke(new BasicStroke(2f));
        g2.drawLine(a[0], a[1], b[0], b[1]);
        g2.drawOval(a[0] - size / 2, a[1] - size / 2, size, size);
        g2.drawOval(b[0] - size / 2, b[1] - size / 2, size, size);
    }

    /**
     * Marker of diameter size at p, a horizontal lane line of lineLength pixels to its left,
     * and the lane number above it. Highlighted markers are filled.
     */
    static void drawLaneMarker(Graphics2D g2, int[] p, int lane, int size, int lineLength,
                               boolean highlighted) {
        g2.setColor(highlighted ? HIGHLIGHT_COLOR : MARKER_COLOR);
        g2.setStroke(new BasicStroke(2f));
        if (highlighted) g2.fillOval(p[0] - size / 2, p[1] - size / 2, size, size);
        else             g2.drawOval(p[0] - size / 2, p[1] - size / 2, size, size);
        if (lineLength > 0) g2.drawLine(p[0] - size / 2 - lineLength, p[1], p[0] - size / 2, p[1]);
        g2.setFont(g2.getFont().deriveFont(Font.BOLD, Math.max(10f, size)));
        String text = String.valueOf(lane);
        int tx = p[0] - g2.getFontMetrics().stringWidth(text) / 2;
        int ty = p[1] - size / 2 - 3;
        g2.setColor(Color.BLACK);
        g2.drawString(text, tx + 1, ty + 1);
        g2.setColor(highlighted ? HIGHLIGHT_COLOR : MARKER_COLOR);
        g2.drawString(text, tx, ty);
    }
}
