/**
 * Immutable recording metadata. The three-argument constructor leaves rotation and every crop
 * field at 0, so needsTransform() is false and points pass through unchanged.
 */
class RecordingStruct {

    final long time;
    final int fps;
    final int frames;
    final int rotation;   // 0 / 90 / 180 / 270
    final int srcW, srcH; // container dimensions before rotation and crop
    final int cropX, cropY, cropW, cropH; // crop region in rotated (display) space

    RecordingStruct(long time, int fps, int frames) {
        this(time, fps, frames, 0, 0, 0, 0, 0, 0, 0);
    }

    RecordingStruct(long time, int fps, int frames,
                    int rotation, int srcW, int srcH,
                    int cropX, int cropY, int cropW, int cropH) {
        this.time     = time;
        this.fps      = fps;
        this.frames   = frames;
        this.rotation = rotation;
        this.srcW     = srcW;
        this.srcH     = srcH;
        this.cropX    = cropX;
        this.cropY    = cropY;
        this.cropW    = cropW;
        this.cropH    = cropH;
    }

    /** Minimum zoom so the crop region fills the display canvas. Returns 1 if no crop data. */
    float getCropZoom() {
        if (srcW <= 0 || srcH <= 0 || cropW <= 0 || cropH <= 0) return 1f;
        // At 90 or 270 the displayed frame swaps width and height. For example, a 1920x1080 source
        // rotated 90 gives 1080x1920.
        int rotW = (rotation == 90 || rotation == 270) ? srcH : srcW;
        int rotH = (rotation == 90 || rotation == 270) ? srcW : srcH;
        // The smaller ratio keeps the whole crop visible. For example, a 1080x1920 rotated frame
        // with a 540x960 crop gives min(2.0, 2.0) = 2.0.
        return Math.min((float) rotW / cropW, (float) rotH / cropH);
    }

    boolean needsTransform() {
        return rotation != 0
                || (srcW > 0 && srcH > 0 && cropW > 0 && cropH > 0
                    && (cropW < (rotation == 90 || rotation == 270 ? srcH : srcW)
                    || cropH < (rotation == 90 || rotation == 270 ? srcW : srcH)));
    }

    /** Transforms a (0–1) video-space point to display space by applying rotation then crop. */
    PointF transformPoint(PointF p) {
        // When nothing applies, the same instance is returned, not a new point.
        if (!needsTransform()) return p;
        float fx = p.x, fy = p.y;

        // Apply rotation (frame → display)
        switch (rotation) {
            case 90 -> {
                // 90 maps (x, y) to (1 - y, x), so (0, 0) becomes (1, 0).
                float ox = fx; fx = 1f - fy; fy = ox;
            }
            case 180 -> {
                fx = 1f - fx; fy = 1f - fy;
            }
            case 270 -> {
                float ox = fy; fy = 1f - fx; fx = ox;
            }
        }

        // Apply crop (frame → display)
        if (srcW > 0 && srcH > 0 && cropW > 0 && cropH > 0) {
            int rotW = (rotation == 90 || rotation == 270) ? srcH : srcW;
            int rotH = (rotation == 90 || rotation == 270) ? srcW : srcH;
            // Points outside the crop map outside 0–1, for example below 0 when left of cropX.
            fx = (fx * rotW - cropX) / cropW;
            fy = (fy * rotH - cropY) / cropH;
        }

        return new PointF(fx, fy);
    }
}
