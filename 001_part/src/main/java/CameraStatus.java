import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

/**
 * Camera Status Thread
 *
 * Summary:
 * Monitors camera connectivity and updates the UI status indicator.
 * Handles three states: Online (with FPS), Initializing, and Offline.
 * Polls once per second and wakes immediately when forceUpdate() is called.
 *
 * Features:
 * - UI is only updated when the status or the online FPS changes, or on a forced update
 * - Lock condition for immediate response to force updates
 * - FPS display with an offset of -2
 * - Three visual states with color-coded icons/text
 */
public class CameraStatus implements Runnable {

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition trigger  = lock.newCondition();
    /**
     * volatile, because forceUpdate() sets the flag without holding the lock and the polling
     * thread must still see it.
     */
    private volatile boolean forceUpdatePending = false;

    /**
     * Force an immediate status update check.
     * Thread-safe: can be called from any thread.
     * Awakens the thread if it's waiting between updates.
     */
    public void forceUpdate() {
        // Set before signalling. The poller checks it under the lock before waiting, so a signal
        // sent while it isn't waiting is still acted on.
        forceUpdatePending = true;
        lock.lock();
        try {
            trigger.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        // -1 never equals a real status, so the first pass always updates the UI.
        int  lastStatusID = -1;
        int  lastFps      = -1;

        while (!Thread.currentThread().isInterrupted()) {
            int  statusID   = GlobalVar.cameraStatusID;
            int  currentFps = GlobalVar.liveFps;

            // Detect meaningful state changes:
            // - Status ID changed (1=Init, 2=Online, other=Offline)
            // - FPS changed while online (update the displayed frame rate)
            boolean statusChanged = statusID != lastStatusID;
            // FPS changes are ignored unless online, so frame-rate jitter in the other states
            // causes no repaint.
            boolean fpsChanged    = statusID == 2 && currentFps != lastFps;

            if (statusChanged || fpsChanged || forceUpdatePending) {
                forceUpdatePending = false;
                lastStatusID = statusID;
                lastFps      = currentFps;

                switch (statusID) {
                    case 1: // Initializing - yellow waiting indicator
                        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.updateCameraStatus(
                                "main/resources/video.png",
                                "Camera Initializing",
                                "Actions.Yellow"));
                        break;

                    // currentFps is a local copy, so the lambda shows the value read in this pass.
                    // For example, liveFps 32 is displayed as 30.
                    case 2: // Online - show FPS
                        // Displayed FPS is offset by -2
                        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.updateCameraStatus(
                                currentFps - 2,
                                "Camera Online",
                                "Actions.Green"));
                        break;

                    default: // Offline - red disabled indicator
                        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.updateCameraStatus(
                                "main/resources/video-off.png",
                                "Camera Offline",
                                "Actions.Red"));
                        break;
                }
            }

            // Wait up to 1 s for a forceUpdate() signal before polling again.
            lock.lock();
            try {
                if (!forceUpdatePending) {
                    // A spurious wakeup only causes one extra poll. The flag check above keeps a
                    // pending force from waiting the full second.
                    trigger.awaitNanos(1_000_000_000L); // 1 second
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the loop condition and callers can still see it.
                Thread.currentThread().interrupt();
                AppLogger.info("CameraStatus: interrupted — exiting");
                return;
            } finally {
                lock.unlock();
            }
        }
    }
}
