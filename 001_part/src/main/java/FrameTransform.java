import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public final class FrameTransform {
    private FrameTransform() {}

    /**
     * Swaps width and height only for 90 and 270; any other value keeps the source order. Example:
     * 1920×1080 at 90 gives {1080, 1920}.
     */
    public static int[] rotatedDims(int srcW, int srcH, int degrees) {
        if (degrees == 90 || degrees == 270) return new int[]{ srcH, srcW };
        return new int[]{ srcW, srcH };
    }

    /**
     * transpose=1 turns clockwise and transpose=2 counter-clockwise, matching applyRotation. Other
     * angles yield "" so callers can skip the filter.
     */
    public static String rotationFilter(int degrees) {
        return switch (degrees) {
            case 90  -> "transpose=1";
            case 180 -> "hflip,vflip";
            case 270 -> "transpose=2";
            default  -> "";
        };
    }

    /**
     * zoomCrop is {x, y, w, h} and is applied after rotation, so its coordinates are in rotated
     * space. Example: rotation 90 with {100, 50, 640, 360} gives
     * "transpose=1,crop=640:360:100:50". Returns null, not "", when there is nothing to apply.
     */
    public static String buildFFmpegFilter(int srcW, int srcH, int rotation, int[] zoomCrop) {
        List<String> parts = new ArrayList<>();
        String rot = rotationFilter(rotation);
        if (!rot.isEmpty()) parts.add(rot);
        if (zoomCrop != null) {
            parts.add("crop=" + zoomCrop[2] + ":" + zoomCrop[3] + ":" + zoomCrop[0] + ":" + zoomCrop[1]);
        }
        return parts.isEmpty() ? null : String.join(",", parts);
    }

    /**
     * Final W×H of a frame: the crop size when a crop is given, otherwise the
     * source size (srcW, srcH) after rotation.
     */
    public static int[] computeOutputDims(int srcW, int srcH, int rotation, int[] zoomCrop) {
        // A crop wins over rotation because its size is already given in rotated space.
        if (zoomCrop != null) return new int[]{ zoomCrop[2], zoomCrop[3] };
        return rotatedDims(srcW, srcH, rotation);
    }

    /**
     * Rotate a BufferedImage by the given degrees (0, 90, 180, 270). Returns the same
     * instance for 0° to avoid a pointless copy.
     */
    public static BufferedImage applyRotation(BufferedImage src, int degrees) {
        if (degrees == 0) return src;

        int w = src.getWidth(), h = src.getHeight();
        int newW = (degrees == 90 || degrees == 270) ? h : w;
        int newH = (degrees == 90 || degrees == 270) ? w : h;
        // The BufferedImage constructor rejects TYPE_CUSTOM, so such sources are drawn into a
        // 3-byte BGR image instead.
        int type = src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_3BYTE_BGR : src.getType();

        BufferedImage out = new BufferedImage(newW, newH, type);
        Graphics2D g2 = out.createGraphics();

        // Each translate shifts the rotated image back into positive coordinates; for 90, source
        // pixel (x, y) lands at (h - y, x). Any other angle applies no transform and returns an
        // unrotated copy.
        switch (degrees) {
            case 90 -> {
                g2.translate(h, 0);
                g2.rotate(Math.PI / 2);
            }
            case 180 -> {
                g2.translate(w, h);
                g2.rotate(Math.PI);
            }
            case 270 -> {
                g2.translate(0, w);
                g2.rotate(-Math.PI / 2);
            }
        }
        g2.drawImage(src, 0, 0, null);
        g2.dispose();
        return out;
    }

    /**
     * Convenience method: rotates a preview frame by GlobalSettings.rotation.
     * Returns the same instance when rotation == 0.
     */
    public static BufferedImage transformForPreview(BufferedImage src) {
        return applyRotation(src, GlobalSettings.rotation);
    }

    /**
     * Map a point from raw camera space (0–1) to display (post-rotation) space (0–1).
     *
     *   rotation=0:    no-op
     *   rotation=90:   CW 90°        raw(nx,ny) → display(1-ny, nx)
     *   rotation=180:  180°          raw(nx,ny) → display(1-nx, 1-ny)
     *   rotation=270:  CCW 90°       raw(nx,ny) → display(ny, 1-nx)
     */
    public static PointF transformPoint(PointF p, int rotation) {
        float fx = p.x, fy = p.y;
        switch (rotation) {
            case 90  -> { float t = fx; fx = 1f - fy; fy = t; }
            case 180 -> { fx = 1f - fx; fy = 1f - fy; }
            case 270 -> { float t = fy; fy = 1f - fx; fx = t; }
            default  -> {} // 0 or unknown — no-op
        }
        return new PointF(fx, fy);
    }

    /**
     * Inverse of transformPoint: map display (post-rotation) space (0–1) back to raw camera
     * space (0–1), clamped to 0–1.
     */
    public static PointF inverseTransformPoint(PointF p, int rotation) {
        float dx = p.x, dy = p.y;
        float fx, fy;
        switch (rotation) {
            case 90  -> { fx = dy;        fy = 1f - dx; }
            case 180 -> { fx = 1f - dx;   fy = 1f - dy; }
            case 270 -> { fx = 1f - dy;   fy = dx;       }
            default  -> { fx = dx;        fy = dy;        }
        }
        // Points outside 0–1 in display space end up on the raw frame's edge.
        return new PointF(Math.max(0, Math.min(1, fx)), Math.max(0, Math.min(1, fy)));
    }
}
