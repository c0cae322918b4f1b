/*
 * Shows an image stretched to fill the panel, drawing only a source rectangle set by a zoom factor
 * (1 to 16 in quarter steps), two pan fractions and an optional aspect-ratio crop. The mouse wheel
 * zooms around the cursor, dragging pans, and a double-click resets; each change clamps the pan,
 * repaints and runs the onZoomChange callback. getEffectiveCropRect holds the shared geometry used
 * by painting, coordinate mapping and getCropRectPixels, while imageFracToPanCenter and clampPan
 * repeat its aspect-ratio trimming. Pan is kept as the crop origin's offset from the centred
 * position, as a fraction of image width and height.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class ZoomableImagePanel extends ImagePanel {

    /**
     * Centred by the GridBagLayout and visible only while no image is set.
     */
    private final JLabel emptyIconLabel;

    private volatile double zoom     = 1.0;
    private static final double ZOOM_MIN  = 1.0;
    private static final double ZOOM_MAX  = 16.0;
    private static final double ZOOM_STEP = 0.25;

    /**
     * Pan offsets as fractions of image width and height; clampPan keeps them within plus or minus
     * half the unseen share of the image.
     */
    private volatile double panFracX = 0.0;
    private volatile double panFracY = 0.0;

    /**
     * Target width/height ratio of the visible area; zero or less means no aspect-ratio trimming.
     */
    private volatile float arCropRatio = 0f;

    /**
     * Non-null only between a press on an image and the release; drag deltas are measured from
     * this point, not step by step.
     */
    private Point  dragStart      = null;
    private double panFracXAtDrag = 0;
    private double panFracYAtDrag = 0;

    public ZoomableImagePanel(BufferedImage img) {
        super(img);
        emptyIconLabel = new JLabel();
        setLayout(new GridBagLayout());
        emptyIconLabel.setVisible(img == null);
        add(emptyIconLabel, new GridBagConstraints());
        setupInteraction();
    }

    public void setEmptyIcon(String resourcePath, Color tint) {
        // Delegates the icon loading and tinting to OtherManagement for the placeholder label.
        new OtherManagement().applyIcon(emptyIconLabel, resourcePath, tint);
    }

    @Override
    public void setImage(BufferedImage img) {
        super.setImage(img);
        emptyIconLabel.setVisible(img == null);
    }

    // ── AR crop ratio  ────────────────────────────────────────

    /**
     * Sets the active aspect-ratio crop region (width/height).
     * Called with 0 or &le;0 to reset to full zoom/pan crop.
     */
    public void setArCropRatio(float ratio) {
        this.arCropRatio = ratio;
        // A narrower aspect window allows more pan and a wider one less, so the pan must be
        // re-clamped before painting.
        clampPan();
        repaint();
        fireZoomChange();
    }

    // ── Interaction setup ─────────────────────────────────────────────────────

    private void setupInteraction() {

        addMouseWheelListener(e -> {
            if (getCurrentImage() == null) return;
            Point mouse   = e.getPoint();
            double oldZoom = zoom;
            if (e.getWheelRotation() < 0)
                zoom = Math.min(ZOOM_MAX, zoom + ZOOM_STEP);
            else
                zoom = Math.max(ZOOM_MIN, zoom - ZOOM_STEP);
            if (zoom != oldZoom) {
                // The image point under the cursor is found at the old zoom, then the pan is
                // solved so that this point stays under the cursor at the new zoom; clampPan may
                // shift it afterwards near the image edges.
                double[] imgFrac = panelToImageFrac(mouse.x, mouse.y, oldZoom);
                double[] newCenter = imageFracToPanCenter(imgFrac, mouse, zoom);
                panFracX = newCenter[0];
                panFracY = newCenter[1];
                clampPan();
                repaint();
                fireZoomChange();
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (getCurrentImage() != null) {
                    dragStart = e.getPoint();
                    panFracXAtDrag = panFracX;
                    panFracYAtDrag = panFracY;
                    // The move cursor appears only when zoomed in or an aspect crop is active,
                    // though panning itself is not blocked otherwise.
                    if (zoom > 1.0 || arCropRatio > 0f)
                        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
            }
            public void mouseReleased(MouseEvent e) {
                dragStart = null;
                setCursor(Cursor.getDefaultCursor());
            }
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) resetZoom();
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (dragStart == null || getCurrentImage() == null) return;
                // While GlobalVar.draggedPoint is set, this drag is dropped and stays dropped
                // until the next press.
                if (GlobalVar.draggedPoint != null) {
                    dragStart = null;
                    return;
                }
                int dx = e.getX() - dragStart.x;
                int dy = e.getY() - dragStart.y;

                // Convert panel pixel delta → fraction delta.
                // One panel pixel = (cropW / imgW) / panelW of the image width.
                double[] eff = getEffectiveCropRect(zoom);
                double imgW  = getCurrentImage().getWidth();
                double imgH  = getCurrentImage().getHeight();
                // Example: panel 800 wide, visible source width 250 of a 1000-pixel image, dx 80
                // gives 80/800 x 0.25 = 0.025 subtracted from the pan, so the image follows the
                // cursor.
                panFracX = panFracXAtDrag - (double) dx / getWidth()  * (eff[2] / imgW);
                panFracY = panFracYAtDrag - (double) dy / getHeight() * (eff[3] / imgH);

                clampPan();
                repaint();
                fireZoomChange();
            }
        });
    }

    // ── Crop rect result ──────────────────────────────────────────────────────

    public int[] getCropRectPixels(int imgW, int imgH, boolean includeZoom) {
        // With includeZoom false the zoom and pan are ignored, but the aspect crop still applies
        // to the whole image.
        double z    = includeZoom ? zoom     : 1.0;
        double panX = includeZoom ? panFracX : 0.0;
        double panY = includeZoom ? panFracY : 0.0;

        double[] eff = getEffectiveCropRect(z, panX, panY);

        int x = (int) Math.max(0,    eff[0]);
        int y = (int) Math.max(0,    eff[1]);
        // The mask rounds each size down to an even number, e.g. 333 becomes 332, and the checks
        // below keep at least 2.
        int w = (int) Math.min(eff[2], imgW - x) & ~1;
        int h = (int) Math.min(eff[3], imgH - y) & ~1;

        if (w < 2) w = 2;
        if (h < 2) h = 2;

        return new int[]{ x, y, w, h };
    }

    public int[] getCropRectPixels(int imgW, int imgH) {
        return getCropRectPixels(imgW, imgH, true);
    }

    // ── GUI-thread callbacks ─────────────────────────────────────────────────
    private Runnable   onZoomChange       = null;
    private Consumer<MouseEvent> externalDragHandler = null;
    /**
     * Runs on every zoom, pan or aspect change, including those made by the public zoom methods.
     */
    public void setOnZoomChange(Runnable cb)  { this.onZoomChange = cb; }
    public void setExternalDragHandler(Consumer<MouseEvent> h) {
        this.externalDragHandler = h;
    }
    private void fireZoomChange() {
        if (onZoomChange != null) onZoomChange.run();
    }

    // ── Public API ────────────────────────────────────────────────────────────
    public void zoomIn()        { adjustZoom(+ZOOM_STEP); }
    public void zoomOut()       { adjustZoom(-ZOOM_STEP); }
    public void resetZoom()     {
        // Pan zero is always inside the clamped range, so no clampPan call is needed here.
        zoom = 1.0; panFracX = 0; panFracY = 0;
        repaint();
        fireZoomChange();
    }
    public double getZoom()     { return zoom; }
    public void cancelPanDrag() { dragStart = null; }

    private void adjustZoom(double delta) {
        // Button zoom keeps the pan fraction, so zooming out must re-clamp it to the smaller
        // allowed range.
        zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom + delta));
        clampPan();
        repaint();
        fireZoomChange();
    }

    // ── Core geometry helper ──────────────────────────────────────────────────

    private double[] getEffectiveCropRect(double z, double panX, double panY) {
        BufferedImage img = getCurrentImage();
        // Without an image a unit rectangle is returned so callers never divide by zero.
        if (img == null) return new double[]{0, 0, 1, 1};

        double cropW = img.getWidth()  / z;
        double cropH = img.getHeight() / z;

        double ox = (img.getWidth()  - cropW) / 2.0 + panX * img.getWidth();
        double oy = (img.getHeight() - cropH) / 2.0 + panY * img.getHeight();

        if (arCropRatio <= 0) return new double[]{ ox, oy, cropW, cropH };

        double nativeRatio = (double) img.getWidth() / img.getHeight();
        double arW = cropW, arH = cropH, offX = 0, offY = 0;

        // Ratios within 1e-4 of the native ratio are treated as native and leave the rectangle
        // untouched.
        if (arCropRatio < nativeRatio - 1e-4) {
            arW  = cropH * arCropRatio;
            offX = (cropW - arW) / 2.0;
        } else if (arCropRatio > nativeRatio + 1e-4) {
            arH  = cropW / arCropRatio;
            offY = (cropH - arH) / 2.0;
        }

        return new double[]{ ox + offX, oy + offY, arW, arH };
    }

    // Convenience overload using current panFracX/Y.
    private double[] getEffectiveCropRect(double z) {
        return getEffectiveCropRect(z, panFracX, panFracY);
    }

    // ── Coordinate mapping ────────────────────────────────────────────────────

    public double[] panelToImageFrac(int px, int py) {
        return panelToImageFrac(px, py, zoom);
    }

    private double[] panelToImageFrac(int px, int py, double z) {
        BufferedImage img = getCurrentImage();
        if (img == null) {
            // Math.max(1, ...) guards against a zero-size panel before layout.
            return new double[]{ (double) px / Math.max(1, getWidth()),
                    (double) py / Math.max(1, getHeight()) };
        }
        double[] eff = getEffectiveCropRect(z);
        double imgX  = eff[0] + (double) px / getWidth()  * eff[2];
        double imgY  = eff[1] + (double) py / getHeight() * eff[3];
        // Result is a fraction of the full image, so 0..1 means inside the image whatever the
        // zoom.
        return new double[]{ imgX / img.getWidth(), imgY / img.getHeight() };
    }

    /**
     * Inverse of panelToImageFrac at the current zoom and pan; points outside the visible
     * rectangle map outside the panel bounds.
     */
    public int[] imageFracToPanel(double fx, double fy) {
        BufferedImage img = getCurrentImage();
        if (img == null) return new int[]{ (int)(fx * getWidth()), (int)(fy * getHeight()) };
        double[] eff   = getEffectiveCropRect(zoom);
        double imgPx   = fx * img.getWidth();
        double imgPy   = fy * img.getHeight();
        double cropFracX = (imgPx - eff[0]) / eff[2];
        double cropFracY = (imgPy - eff[1]) / eff[3];
        return new int[]{ (int)(cropFracX * getWidth()), (int)(cropFracY * getHeight()) };
    }

    private double[] imageFracToPanCenter(double[] imgFrac, Point anchor, double z) {
        BufferedImage img = getCurrentImage();
        if (img == null) return new double[]{0, 0};

        // Recompute geometry for the new zoom level (mirrors getEffectiveCropRect)
        double cropW   = img.getWidth()  / z;
        double cropH   = img.getHeight() / z;
        double offX    = 0, offY = 0;
        double arEffW  = cropW, arEffH = cropH;

        if (arCropRatio > 0) {
            double nativeRatio = (double) img.getWidth() / img.getHeight();
            if (arCropRatio < nativeRatio - 1e-4) {
                arEffW = cropH * arCropRatio;
                offX   = (cropW - arEffW) / 2.0;
            } else if (arCropRatio > nativeRatio + 1e-4) {
                arEffH = cropW / arCropRatio;
                offY   = (cropH - arEffH) / 2.0;
            }
        }

        // Image pixel under the cursor
        double imgPxX  = imgFrac[0] * img.getWidth();
        double imgPxY  = imgFrac[1] * img.getHeight();

        // Effective rect origin so that imgPx lands at anchor position
        double effOriginX = imgPxX - (double) anchor.x / getWidth()  * arEffW;
        // Solves imgPx = origin + anchor / panelSize x visibleSize for the origin, the same
        // mapping panelToImageFrac uses.
        double effOriginY = imgPxY - (double) anchor.y / getHeight() * arEffH;

        // Strip AR offset → zoom rect origin
        double zoomOriginX = effOriginX - offX;
        double zoomOriginY = effOriginY - offY;

        // Default position (no pan) of zoom rect
        double centerX = (img.getWidth()  - cropW) / 2.0;
        double centerY = (img.getHeight() - cropH) / 2.0;

        // Pan = delta from default, as fraction of image dimension
        return new double[]{
                (zoomOriginX - centerX) / img.getWidth(),
                (zoomOriginY - centerY) / img.getHeight()
        };
    }

    private void clampPan() {
        if (getCurrentImage() == null) { panFracX = 0; panFracY = 0; return; }
        BufferedImage img = getCurrentImage();

        double cropW = img.getWidth()  / zoom;
        double cropH = img.getHeight() / zoom;
        double visW  = cropW, visH = cropH;

        if (arCropRatio > 0) {
            double nativeRatio = (double) img.getWidth() / img.getHeight();
            if (arCropRatio < nativeRatio - 1e-4)
                visW = cropH * arCropRatio;
            else if (arCropRatio > nativeRatio + 1e-4)
                visH = cropW / arCropRatio;
        }

        // Example: width 1000 at zoom 2 leaves 500 visible, so the pan may range over plus or
        // minus 0.25, letting the crop origin run from 0 to 500.
        double maxFracX = (img.getWidth()  - visW) / (2.0 * img.getWidth());
        double maxFracY = (img.getHeight() - visH) / (2.0 * img.getHeight());

        // At zoom 1 with no aspect trimming nothing is hidden, so the pan is forced to zero.
        if (maxFracX <= 0) panFracX = 0;
        else panFracX = Math.max(-maxFracX, Math.min(maxFracX, panFracX));

        if (maxFracY <= 0) panFracY = 0;
        else panFracY = Math.max(-maxFracY, Math.min(maxFracY, panFracY));
    }

    // ── Paint ─────────────────────────────────────────────────────────────────

    @Override
    protected void paintComponent(Graphics g) {
        BufferedImage img = getCurrentImage();
        if (img == null) {
            g.setColor(UIManager.getColor("Panel.foreground")); g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }

        // The whole panel is cleared first because the image is drawn over it without any
        // letterboxing.
        g.setColor(UIManager.getColor("Panel.foreground")); g.fillRect(0, 0, getWidth(), getHeight());

        double[] eff = getEffectiveCropRect(zoom);
        // Start is clamped to zero and size to the image edge so drawImage never reads past the
        // source.
        int sx = (int) Math.max(0,             eff[0]);
        int sy = (int) Math.max(0,             eff[1]);
        int sw = (int) Math.min(eff[2], img.getWidth()  - sx);
        int sh = (int) Math.min(eff[3], img.getHeight() - sy);

        Graphics2D g2 = (Graphics2D) g;
        // Nearest-neighbour keeps individual pixels sharp when zoomed far in.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_SPEED);

        g2.drawImage(img, 0, 0, getWidth(), getHeight(),
                sx, sy, sx + sw, sy + sh, this);

        if (zoom > 1.0) {
            // Screen pixels per source pixel across the width; the label turns green once each
            // source pixel covers at least one screen pixel.
            double pixelRatio = (double) getWidth() / sw;
            String label = String.format("%.2fx  (%.1f:1 px)", zoom, pixelRatio);
            g2.setColor(new Color(0, 0, 0, 150));
            g2.fillRoundRect(6, 6, 170, 22, 8, 8);
            g2.setColor(pixelRatio >= 1.0 ? Color.GREEN : Color.YELLOW);
            g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
            g2.drawString(label, 12, 21);
        }
    }
}
