import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JPanel;

/**
 * Transparent panel over the result view: draws the finish line and lane markers stored with
 * the opened heat. Points arrive already in clip display space (rotation and crop applied), so
 * they are only mapped through the zoom of the result panel. Lanes whose boat has a result are
 * highlighted. GlobalSettings.isResultLineShown / isResultHelpersShown are read at paint time.
 */
public class OverlayResultPanel extends JPanel {

    private final ZoomableImagePanel zoomPanel;

    private volatile float cropZoom = 1f;
    private boolean show = false;
    private PointF lineA, lineB;
    private List<PointF> points = List.of();
    private int firstLane = 0;
    private List<Integer> highlighted = List.of();
    private boolean flipped = false;

    public OverlayResultPanel(ZoomableImagePanel p) {
        this.zoomPanel = p;
        setOpaque(false);
    }

    /** Zoom of the stored clip crop; markers and lane lines are scaled by it. */
    public void setCropZoom(float z) {
        this.cropZoom = z > 0 ? z : 1f;
        repaint();
    }

    /** Removes everything drawn (result closed). */
    public void clearOverlay() {
        show = false;
        lineA = null;
        lineB = null;
        points = List.of();
        highlighted = List.of();
        repaint();
    }

    /** Stores what to draw and repaints; called on the EDT. */
    public void repaintOverlay(boolean show, PointF a, PointF b, List<PointF> pts, int firstLane,
                               List<Integer> highlighted, boolean flipped) {
        this.show        = show;
        this.lineA       = a;
        this.lineB       = b;
        this.points      = pts != null ? pts : List.of();
        this.firstLane   = firstLane;
        this.highlighted = highlighted != null ? highlighted : List.of();
        this.flipped     = flipped;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (zoomPanel == null || zoomPanel.getCurrentImage() == null) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int size = Math.round(GlobalSettings.helperSize * cropZoom);

        if (show && GlobalSettings.isResultLineShown && lineA != null && lineB != null) {
            OverlayPanel.drawFinishLine(g2, OverlayPanel.toPanel(zoomPanel, lineA),
                    OverlayPanel.toPanel(zoomPanel, lineB), size);
        }
        if (GlobalSettings.isResultHelpersShown) {
            int lineLength = Math.round(GlobalSettings.laneLineLength * cropZoom);
            for (int i = 0; i < points.size(); i++) {
                int lane = OverlayPanel.laneNumber(i, points.size(), firstLane, flipped);
                OverlayPanel.drawLaneMarker(g2, OverlayPanel.toPanel(zoomPanel, points.get(i)),
                        lane, size, lineLength, highlighted.contains(lane));
            }
        }
        g2.dispose();
    }
}
