import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Turns camera frames into preview images on its own thread (GlobalVar.previewThread).
 * The grab loop hands frames in with updateFrame; only the newest frame is kept, older ones
 * that were not converted yet are dropped. The image keeps the full (rotated) camera size.
 */
public class PreviewImageTrans implements Runnable {

    private final Object lock = new Object();
    /** Newest frame not yet converted; guarded by lock. */
    private Frame pending = null;
    /** Newest image not yet shown; the EDT task is queued only when this was empty. */
    private final AtomicReference<BufferedImage> toShow = new AtomicReference<>();

    /**
     * Called from the grab loop. Copies the frame at once, because the grabber reuses it, and
     * returns without waiting for the conversion.
     */
    public void updateFrame(Frame f) {
        if (f == null || f.image == null) return;
        Frame copy = f.clone();
        Frame stale;
        synchronized (lock) {
            stale = pending;
            pending = copy;
            lock.notifyAll();
        }
        if (stale != null) stale.close();
    }

    @Override
    public void run() {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        while (!Thread.currentThread().isInterrupted()) {
            Frame f;
            synchronized (lock) {
                while (pending == null) {
                    try { lock.wait(); } catch (InterruptedException e) { return; }
                }
                f = pending;
                pending = null;
            }
            try {
                // The converter reuses its image between calls, so the EDT gets a copy.
                BufferedImage img = Java2DFrameConverter.cloneBufferedImage(converter.convert(f));
                if (img == null) continue;
                img = FrameTransform.transformForPreview(img);
                if (toShow.getAndSet(img) == null) {
                    SwingUtilities.invokeLater(() ->
                            GlobalVar.fineLineGui.setPreviewImage(toShow.getAndSet(null)));
                }
            } catch (Exception e) {
                AppLogger.warn("PreviewImageTrans: frame conversion failed — " + e.getMessage());
            } finally {
                f.close();
            }
        }
    }
}
