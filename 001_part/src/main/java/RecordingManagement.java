import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * Manages the FFmpeg camera grabber, the main polling loop,
 * writer pool, reconnect logic, rotation/crop filter, and
 * H.264 encoder negotiation.
 * <p>
 * Threading model:
 * • run() (this Runnable) — polls grabber, manages segments
 * • FrameWriter × 4 — independent encode threads
 * • EDT (SwingUtilities.invokeLater) — shows dialogs and updates the buttons
 */
public class RecordingManagement implements Runnable {

    // Used to signal each writer to exit.
    private static final  Frame               POISON_PILL  = new Frame();
    // Queued after a clip's last frame: the writer stops its recorder once the frames before it
    // are written.
    private static final  Frame               END_OF_CLIP  = new Frame();

    // =========================================================
    // Nested worker — one per recorder slot
    // =========================================================
    static class FrameWriter implements Runnable {

        // Each FrameWriter owns its own bounded queue; frames are deep-copied on the
        // grabber thread before push().
        final BlockingQueue<Frame> queue = new LinkedBlockingQueue<>(120);

        private FFmpegFrameRecorder recorder;
        /** Optional filter chain (rotation + crop) — null when no transform is needed. */
        private FFmpegFrameFilter   cropFilter;
        private volatile boolean    running = false;
        /** Set true if recorder.record() throws — prevents endless re-throw on every queued frame. */
        private volatile boolean    dead    = false;
        final           int         writerID;
        /** Frames dropped due to a full queue (encoder too slow). */
        final AtomicLong droppedFrames = new AtomicLong();

        /** Recorder fps; used to convert timestamps into frame ticks. */
        private int  recorderFps      = 30; // recorder.setFrameRate() at startRecorder, also drives the tick check below.
        /** Last output frame's integer tick (in recorderFps units) actually written — safety net against tick collisions. */
        private long lastWrittenTick  = Long.MIN_VALUE;

        FrameWriter(int id) { writerID = id; }

        /**
         * @param filterStr   null = no transform; otherwise the FFmpegFrameFilter filter string.
         * @param outW / outH output dimensions after any crop/rotation — passed to the
         * FFmpegFrameRecorder constructor.
         * @param pixFmt      grabber pixel format — needed by FFmpegFrameFilter.start().
         */
        synchronized void startRecorder(String path, int srcW, int srcH, int fps,
                                        String filterStr, int outW, int outH, int pixFmt,
                                        String h264EncoderName) throws Exception {
            // A writer marked dead by an earlier record failure is reset on a fresh start;
            // if it fails again, the catch in run() sets dead again.
            if (dead) {
                AppLogger.warn("FrameWriter[" + writerID + "]: attempted startRecorder on a dead writer — reviving");
                dead = false;
            }

            // Fps used by the tick check in run(). It must match the fps given to the recorder.
            recorderFps     = fps;
            // New recorder → timestamp sequence restarts at 0. lastWrittenTick guards against two
            // frames rounding to the same frame tick.
            lastWrittenTick = Long.MIN_VALUE;

            // Create the optional rotation/crop filter before the recorder.
            if (filterStr != null) {
                // The filter takes the source size, and the recorder below takes the filtered
                // output size.
                cropFilter = new FFmpegFrameFilter(filterStr, srcW, srcH);
                cropFilter.setPixelFormat(pixFmt);
                cropFilter.setFrameRate(fps);
                // Native FFmpeg init is serialised with the other FFmpeg calls.
                synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) { cropFilter.start(); }
                AppLogger.info("FrameWriter[" + writerID + "]: filter started — " + filterStr);
            }

            recorder = new FFmpegFrameRecorder(path, outW, outH);
            recorder.setFormat("mp4");
            recorder.setFrameRate(fps);

            String codec = GlobalSettings.videoCodec;
            // The codec is read at every clip start, so a settings change applies to the next
            // clip.
            if ("mjpeg".equals(codec)) {
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_MJPEG);
                // Bitrates above 500 kbit/s are replaced by a fixed 12 Mbit/s.
                recorder.setVideoBitrate(GlobalVar.bitRate <= 500_000
                        ? GlobalVar.bitRate
                        : 12_000_000);
            } else {
                // "h264" with the encoder chosen once by resolveH264Encoder().
                recorder.setVideoCodecName(h264EncoderName);
                applyH264EncoderOptions(recorder, h264EncoderName);
            }

            // Native encoder init is serialised with the other FFmpeg calls.
            synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) { recorder.start(); }

            // Set only after both native starts succeed. If one throws, run() keeps discarding
            // frames.
            running = true;
            AppLogger.info("FrameWriter[" + writerID + "]: recorder started → " + path);
        }

        /**
         * Fields are nulled in finally even when stop throws, so a second call does nothing. The
         * filter is torn down before the recorder.
         */
        synchronized void stopRecorder() {
            running = false;
            if (cropFilter != null) {
                try {
                    // Filter teardown is serialised with the other FFmpeg calls.
                    synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) {
                        cropFilter.stop();
                        cropFilter.release();
                    }
                } catch (Exception e) {
                    AppLogger.warn("FrameWriter[" + writerID + "]: exception stopping crop filter — " + e.getMessage());
                } finally {
                    cropFilter = null;
                }
            }
            if (recorder != null) {
                try {
                    synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) {
                        recorder.stop();
                        recorder.release();
                    }
                    AppLogger.info("FrameWriter[" + writerID + "]: recorder stopped");
                } catch (Exception e) {
                    AppLogger.warn("FrameWriter[" + writerID + "]: exception stopping recorder — " + e.getMessage());
                } finally {
                    recorder = null;
                }
            }
        }

        /**
         * Enqueue a frame. If the queue is full, the oldest frame is dropped (and counted)
         * so the newest one fits. The pixel data is deep-copied before enqueueing, so the
         * caller may reuse its frame afterwards.
         */
        void push(Frame frame) {
            // A dead writer does not consume frames.
            if (dead) return;
            Frame copy = deepCopy(frame);
            // offer() never blocks, so the grab loop never waits on the encoder. With a single
            // producer, the slot freed by poll() leaves room for the second offer.
            if (!queue.offer(copy)) {
                // Queue full — the encoder can't keep up with the camera's current fps.
                // Drop the oldest frame and enqueue the new one so we always have the freshest.
                queue.poll();           // evict oldest
                queue.offer(copy);      // enqueue newest
                droppedFrames.incrementAndGet();
            }
        }

        /**
         * Produces a frame whose pixel buffers are owned by the caller and will not
         * be rewritten by upstream reuses. Uses clone() for the metadata and copies
         * the pixel data into fresh direct ByteBuffers.
         */
        private static        Frame deepCopy(Frame frame) {
            // clone() covers metadata only. The pixel planes below are replaced, so the copy keeps
            // no reference to the grabber's reusable buffers.
            Frame copy = frame.clone();
            // The writer's tick check reads the copy's timestamp, so it must equal the timestamp
            // set by the grab loop.
            copy.timestamp = frame.timestamp;
            if (frame.image != null) {
                copy.image = new Buffer[frame.image.length];
                for (int i = 0; i < frame.image.length; i++) {
                    if (frame.image[i] instanceof ByteBuffer src) {
                        ByteBuffer dst = ByteBuffer.allocateDirect(src.capacity());
                        // The source position is saved and restored, so the caller's buffer state
                        // is left unchanged. The copy always runs from index 0 up to the limit.
                        int savedPos = src.position();
                        src.rewind();
                        dst.put(src);
                        src.position(savedPos);
                        // A position of 0 lets native code read the plane from its start.
                        dst.rewind();           // ready for native read
                        copy.image[i] = dst;
                    }
                }
            }
            return copy;
        }

        @Override
        public void run() {
            while (true) {
                Frame f;
                // Blocks until a frame or the poison pill arrives.
                try { f = queue.take(); }
                catch (InterruptedException e) {
                    // The interrupt flag is restored before the recorder is stopped and the thread
                    // exits.
                    Thread.currentThread().interrupt();
                    AppLogger.info("FrameWriter[" + writerID + "]: interrupted — exiting");
                    stopRecorder();
                    return;
                }

                // Identity comparison. push() always enqueues a deep copy, so no pushed frame can
                // be this instance.
                if (f == POISON_PILL) {
                    AppLogger.info("FrameWriter[" + writerID + "]: poison pill received — exiting");
                    stopRecorder();
                    return;
                }
                if (f == END_OF_CLIP) { stopRecorder(); continue; }

                // Shares the monitor with startRecorder and stopRecorder, so the recorder and
                // filter cannot be swapped or released while a frame is being encoded.
                synchronized (this) {
                    // Frames taken while no recorder is running are discarded. The continue leaves
                    // the synchronized block and releases the monitor.
                    if (!running || recorder == null || dead) continue;
                    try {
                        // Apply rotation + optional crop filter.
                        Frame toRecord = f;
                        // The filter may buffer and return null from pull(). Nothing is written
                        // for this frame then.
                        if (cropFilter != null) {
                            cropFilter.push(f);
                            toRecord = cropFilter.pull();
                            if (toRecord != null) toRecord.timestamp = f.timestamp; // preserve PTS
                        }
                        if (toRecord != null) {
                            // Safety net against tick collisions (see lastWrittenTick above).
                            long tick = Math.round(toRecord.timestamp * recorderFps / 1_000_000.0);
                            if (tick <= lastWrittenTick) {
                                AppLogger.warn("FrameWriter[" + writerID + "]: dropping frame — tick=" + tick
                                        + " collides with last written tick=" + lastWrittenTick
                                        + " (should be unreachable; RecordingManagement's grab loop already filters this)");
                            } else {
                                recorder.setTimestamp(toRecord.timestamp);
                                recorder.record(toRecord);
                                lastWrittenTick = tick;
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error("FrameWriter[" + writerID + "]: record failed — stopping recorder", e);
                        // Stop, discard the segment and mark this writer dead.
                        stopRecorder();
                        // Set after stopRecorder(), which has already cleared running. Later
                        // pushes return early until startRecorder() revives the writer.
                        dead = true;
                    }
                }
            }
        }
    }

    // =========================================================
    // Fields
    // =========================================================

    private static final int    NULL_FRAME_SECONDS          = 1;

    /** The software H.264 encoder, used when no hardware encoder is chosen or works. */
    private static final String SOFTWARE_H264_ENCODER = "libopenh264";

    // =========================================================
    // Main loop
    // =========================================================
    @Override
    public void run() {
        OtherManagement otherManagement = new OtherManagement();
        GlobalVar.cameraStatusID = 1;
        GlobalVar.cameraStatus.forceUpdate();

        CameraStruct cs = GlobalVar.cameraStruct;
        // A blank camera ID is treated the same as no camera.
        if (cs == null || cs.camID == null || cs.camID.isBlank()) {
            AppLogger.error("RecordingManagement: no camera configured — aborting");
            GlobalVar.cameraStatusID = 0;
            GlobalVar.cameraStatus.forceUpdate();
            showCameraErrorDialog("No camera is configured.\nPlease select a camera and try again.");
            return;
        }

        // ---- Start writer pool ----
        FrameWriter[] writers = new FrameWriter[4];
        // Four writer threads, one per slot. Daemon threads do not keep the JVM alive.
        for (int i = 0; i < 4; i++) {
            writers[i] = new FrameWriter(i);
            Thread t = new Thread(writers[i], "frame-writer-" + i);
            t.setDaemon(true);
            t.start();
        }

        avutil.av_log_set_level(avutil.AV_LOG_ERROR);

        // ---- Build and start grabber with retry ----
        FFmpegFrameGrabber grabber = buildGrabber(cs);
        // Delays (ms) before attempt 1, 2, 3, 4, 5, 6.
        int[] retryDelaysMs = {0, 2000, 3000, 4000, 5000, 8000};
        boolean started = false;
        Exception lastEx = null;
        // The delays add up to 22 s over six attempts. The loop stops early once threadLiveStatus
        // turns false.
        for (int attempt = 0; attempt < retryDelaysMs.length; attempt++) {
            if (!GlobalVar.threadLiveStatus) break;
            if (retryDelaysMs[attempt] > 0) {
                AppLogger.info("RecordingManagement: retrying grabber start in "
                        + retryDelaysMs[attempt] + " ms (attempt " + (attempt + 1) + ")");
                try { Thread.sleep(retryDelaysMs[attempt]); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                if (!GlobalVar.threadLiveStatus) break;
                // After a failed start a fresh grabber is built for the next attempt.
                grabber = buildGrabber(cs);
            }
            try {
                // Opening the capture device is serialised with the other FFmpeg calls.
                synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) { grabber.start(); }
                AppLogger.info("RecordingManagement: grabber started for camera \""
                        + cs.camID + "\" (attempt " + (attempt + 1) + ")");
                started = true;
                break;
            } catch (Exception ex) {
                lastEx = ex;
                AppLogger.warn("RecordingManagement: grabber start failed (attempt "
                        + (attempt + 1) + ") — " + ex.getMessage());
            }
        }
        if (!started) {
            AppLogger.error("RecordingManagement: all grabber start attempts failed for \""
                    + cs.camID + "\"", lastEx);
            GlobalVar.cameraStatusID = 0;
            GlobalVar.cameraStatus.forceUpdate();
            GlobalVar.threadLiveStatus = false;
            // The writer threads were already started, so they are sent poison pills before
            // returning.
            shutdownWriters(writers);
            showCameraErrorDialog("Could not open camera \"" + cs.camID
                    + "\".\nCheck that the camera is connected and not in use.");
            return;
        }

        // Camera is live — enable all buttons and refresh the status label.
        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.buttonUpdateOnCamera());
        GlobalVar.cameraStatusID = 2;
        GlobalVar.cameraStatus.forceUpdate();

        int   grabberPixFmt  = grabber.getPixelFormat(); // passed to FrameWriters for the matching FFmpegFrameFilter call
        // The H.264 encoder for this session — negotiated exactly once. Only consulted
        // when codec is h264; MJPEG keeps its codec set in startRecorder().
        String h264EncoderName = "mjpeg".equals(GlobalSettings.videoCodec)
                ? SOFTWARE_H264_ENCODER
                : resolveH264Encoder(cs.width, cs.height, cs.fps);
        // Example: cs.fps 60 gives a limit of 60/25-1 = 1, so every 2nd frame goes to the preview;
        // 30 fps gives 0, so every frame does.
        int    previewThrottle         = 0;
        // Show only every Nth frame on the preview so the EDT is not flooded.
        int    previewThrottleLimit    = Math.max(0, cs.fps / 25 - 1); // intentional integer division: cs.fps/25-1
        // The fps as configured; the loop below overwrites cs.fps with the live estimate.
        final int configuredFps        = cs.fps;

        // ---- Recording state ----
        int         currentWriterIndex     = -1;
        FrameWriter currentWriter          = null;
        boolean     previousRecordingStatus = false;
        int         videoFrameCounter      = 0;    // Current clip's frame counter.
        int         recordingCounter       = 0;
        int         lastHeatId             = 0;    // uniqueID of the heat the last clip belonged to

        long        fpsWindowStart         = System.currentTimeMillis(); // start of the current 0.5 s fps window
        int         actualCamFramesShort   = 0;
        List <Integer> actualCamFpsList    = new LinkedList<>();
        int         nullFrameCounter       = 0;    // Consecutive null frames from grab().

        // Start of the current clip in ms; frame timestamps are relative to it.
        long        currentClipStartTime   = 0L;
        // Fps of the current clip and the last frame tick pushed to its writer.
        int         currentClipFps         = 30;
        long        lastPushedTick         = Long.MIN_VALUE;

        // ---- Performance monitoring ----
        // Compare live fps / writer queue pressure / drop rate against thresholds
        // and warn the user via a dialog if settings look too high for the hardware.
        long    PERF_MONITOR_START_DELAY = 3000; // ms after recording starts before monitoring starts
        int     FPS_WARN_PERCENT         = 70;   // warn when liveFps < configuredFps * this%
        int     DROP_WARN_PERCENT        = 5;    // warn when drop rate > this%
        int     BUFFER_WARN_MAX          = 96;   // queue.size() >= 80% of 120-frame capacity
        int     BUFFER_WARN_STREAK       = 3;    // consecutive full-queue frames before warning
        long    perfRecordingActive      = 0;    // timestamp when recording last became active
        boolean perfWarningShown         = false; // show at most once per session
        int     perfBufferStreak         = 0;

        // ========================================================
        //   MAIN LOOP
        // ========================================================
        while (GlobalVar.threadLiveStatus) {
            Frame frame;
            try {
                frame = grabber.grab();
            } catch (Exception e) {
                // A grab exception ends the loop without a reconnect attempt. Only null frames
                // lead to reconnects.
                AppLogger.error("RecordingManagement: exception grabbing frame — " + e.getMessage(), e);
                GlobalVar.cameraStatusID = 0;
                GlobalVar.cameraStatus.forceUpdate();
                break;
            }

            // ---- Null frame handling / camera disconnect detection ----
            // After about one second of null frames we assume the camera has disconnected
            // or the grabber stalled. Try to reconnect before giving up; exit the loop only
            // if reconnect also fails.
            int nullFrameLimit = Math.max(10, cs.fps * NULL_FRAME_SECONDS);

            // The threshold is at least 10 frames, so at 5 fps it is still 10 consecutive nulls.
            // The continue below skips fps counting and preview for null frames.
            if (frame == null) {
                if (++nullFrameCounter == 1)
                    AppLogger.warn("RecordingManagement: first null frame — threshold=" + nullFrameLimit);
                if (nullFrameCounter < nullFrameLimit) continue;

                AppLogger.warn("RecordingManagement: null-frame threshold reached ("
                        + nullFrameLimit + " frames) — attempting reconnect");

                // Stop active recording segment so the file is cleanly finalised.
                if (currentWriter != null && previousRecordingStatus) {
                    currentWriter.stopRecorder();
                    currentWriter.queue.clear();
                    currentWriter     = null;
                    previousRecordingStatus = false;
                    videoFrameCounter = 0;
                }

                // The same grabber object is stopped, released and started again. Its reference in
                // this method does not change.
                boolean recovered = attemptReconnect(grabber, cs);
                if (recovered) {
                    AppLogger.info("RecordingManagement: reconnect succeeded");
                    GlobalVar.cameraStatusID = 2;
                    GlobalVar.cameraStatus.forceUpdate();
                    nullFrameCounter = 0;
                    SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.buttonUpdateOnCamera());
                    continue;
                }

                AppLogger.error("RecordingManagement: reconnect failed — exiting loop");
                GlobalVar.cameraStatusID = 0;
                GlobalVar.cameraStatus.forceUpdate();
                showCameraErrorDialog("Camera \"" + cs.camID + "\" appears to be disconnected"
                        + " and could not be recovered.\n"
                        + "Please reconnect the camera and restart.");
                break;
            }
            nullFrameCounter = 0;

            actualCamFramesShort++;
            
            // ---- Local fps estimate + dynamic preview throttle ----
            // every 0.5 seconds calculated by counting frames

            if (System.currentTimeMillis() >= fpsWindowStart + 500) {
                actualCamFpsList.addLast(actualCamFramesShort * 2 + 2);    // frames per 0.5 s doubled, plus a small correction
                fpsWindowStart = System.currentTimeMillis();
                actualCamFramesShort = 0;
                int fpsSum = 0;

				// Integer mean of up to 3 samples. Samples 30, 32 and 28 give liveFps 30; 31, 31
				// and 30 give 30, because the division truncates.
				if (actualCamFpsList.isEmpty()) { GlobalVar.liveFps = cs.fps; } else { for(int x: actualCamFpsList) {fpsSum+=x;} GlobalVar.liveFps=fpsSum/actualCamFpsList.size(); }
				// The rounded fps feeds the preview throttle, the null-frame threshold and the fps
				// of the next clip.
				cs.fps = otherManagement.nearestValidFps(GlobalVar.liveFps);         // Writes back "cs.fps" 

                // The throttle targets a ~25 fps preview.
                previewThrottleLimit = Math.max(0, cs.fps / 25 - 1);
                // Average over at most the last 3 samples.
                if (actualCamFpsList.size() > 3) { actualCamFpsList.removeFirst(); }
            }

            // Preview.
            if (previewThrottle++ >= previewThrottleLimit) {
                previewThrottle = 0;
                GlobalVar.previewImageTrans.updateFrame(frame);
            }

            // Read once per frame, so the whole iteration works with a single value even if
            // another thread changes it.
            boolean currentRecordingStatus = GlobalVar.recordingStatus;
            
            // ---- Performance watchdog ----
            // Monitors live fps, writer queue pressure, and drop rate during recording.
            // Once per session: if settings look too high for the hardware, alert the user.
            if (currentRecordingStatus && !perfWarningShown) {
                // On the first recorded frame the monitoring window starts, and sampling begins
                // PERF_MONITOR_START_DELAY later.
                if (!previousRecordingStatus) {
                    // Recording just started — wait before sampling
                    perfRecordingActive  = System.currentTimeMillis();
                    perfBufferStreak     = 0;
                } else if (System.currentTimeMillis() - perfRecordingActive >= PERF_MONITOR_START_DELAY
                        && currentWriter != null) {
                    // Configured fps from the camera settings, falling back to cs.fps.
                    int cfgFps = configuredFps > 0
                            ? configuredFps : cs.fps;
                    // Example: liveFps 20 with 30 configured gives 66, which is below 70 and
                    // triggers the warning.
                    int liveFpsPct = cfgFps > 0 ? (GlobalVar.liveFps * 100 / cfgFps) : 100;
                    long drops = currentWriter.droppedFrames.get();
                    // Expected frames since recording became active. At 30 fps after 4000 ms that
                    // is 120, so 7 drops give 5%, which does not exceed the 5% limit.
                    long expected = (long) cs.fps
                            * (System.currentTimeMillis() - perfRecordingActive) / 1000L;
                    int dropPct = expected > 0 ? (int)(drops * 100 / expected) : 0;
                    int qSize = currentWriter.queue.size();

                    // Sustained queue pressure: queue ≥ 80% full for BUFFER_WARN_STREAK frames.
                    if (qSize >= BUFFER_WARN_MAX) {
                        perfBufferStreak++;
                    } else {
                        perfBufferStreak = 0;
                    }

                    boolean slowFps    = liveFpsPct < FPS_WARN_PERCENT;
                    boolean highDrop   = dropPct    > DROP_WARN_PERCENT;
                    boolean highBuffer = perfBufferStreak >= BUFFER_WARN_STREAK;

                    if (slowFps || highDrop || highBuffer) {
                        // Set before the dialog, so at most one warning is shown per run() call.
                        perfWarningShown = true;
                        final String reason;
                        // Only one reason is reported, in the order slow fps, full buffer, then
                        // drops.
                        if (slowFps) {
                            reason = "The camera is only delivering " + GlobalVar.liveFps + " fps"
                                   + " (configured: " + cfgFps + " fps).";
                        } else if (highBuffer) {
                            reason = "The encoder write buffer is consistently full ("
                                   + qSize + "/120 frames). Disk I/O or encoding may be too slow for these settings.";
                        } else {
                            reason = dropPct + "% of frames are being dropped by the encoder.";
                        }
                        AppLogger.warn("RecordingManagement: performance warning — " + reason);
                        showPerformanceWarning(reason);
                    }
                }
            }
            // Not recording: the watchdog window and streak restart from zero on the next
            // recording.
            if (!currentRecordingStatus) {
                // Not recording — reset so stale values don't trigger a warning on the next recording.
                perfRecordingActive = 0;
                perfBufferStreak    = 0;
            }

            if (currentRecordingStatus) {
                long currentTime = System.currentTimeMillis();

                // A new clip starts when recording begins or after 500 pushed frames. At 30 fps
                // that is about 16.7 s of video per file.
                if (!previousRecordingStatus || videoFrameCounter >= 500) {
                    currentClipStartTime = currentTime;
                    currentClipFps       = cs.fps;
                    // Long.MIN_VALUE means the first frame of the new clip, with tick 0, is always
                    // pushed.
                    lastPushedTick       = Long.MIN_VALUE;
                    videoFrameCounter = 0;
                    // The previous FrameWriter writes the frames it still has queued, then stops
                    // (a full queue drops its oldest frame, as push() does).
                    if (currentWriter != null && !currentWriter.queue.offer(END_OF_CLIP)) {
                        currentWriter.queue.poll();
                        currentWriter.queue.offer(END_OF_CLIP);
                    }
                    // Writers are used round robin over slots 0 to 3. The previous writer drains
                    // while the next one starts.
                    currentWriterIndex = (currentWriterIndex + 1) % 4;
                    currentWriter      = writers[currentWriterIndex];

                    // Dead writer guard: if this slot's recorder died on an earlier error, skip it.
                    if (currentWriter.dead) {
                        AppLogger.error("RecordingManagement: writer[" + currentWriterIndex
                                + "] is dead — attempting to use next slot");
                        // Only one further slot is tried. A second dead slot cancels this segment
                        // start.
                        currentWriterIndex = (currentWriterIndex + 1) % 4;
                        currentWriter      = writers[currentWriterIndex];
                        if (currentWriter.dead) {
                            AppLogger.error("RecordingManagement: two consecutive dead writers "
                                    + "— stopping recording this segment");
                            // This continue skips the assignment at the end of the loop, so
                            // previousRecordingStatus stays false and the next recorded frame
                            // tries to start a segment again. The same holds for the other
                            // continue statements in this block.
                            currentRecordingStatus = false;
                            previousRecordingStatus = false;
                            videoFrameCounter = 0;
                            currentWriter = null;
                            continue;
                        }
                    }

                    HeatStruct hs    = GlobalVar.currentLiveHeat;
                    File   tmpPath   = GlobalSettings.tmpLocation;

                    if (hs == null) {
                        AppLogger.warn("RecordingManagement: currentLiveHeat is null — skipping segment start");
                        previousRecordingStatus = false;
                        videoFrameCounter       = 0;
                        currentWriter           = null;
                        continue;
                    }

                    // Same heat: next clip number; new heat: continue from the stored recording count.
                    if (hs.uniqueID == lastHeatId) {
                        recordingCounter ++;
                    } else {
                        // New heat start — read recording count from JSON array length.
                        int count = GlobalVar.store.arraySize(GlobalVar.heatJsonFile(hs.heatID, hs.uniqueID), "Recordings");
                        // A negative count means the heat JSON could not be read, and no segment
                        // is started.
                        if (count < 0) {
                            AppLogger.error("RecordingManagement: could not read recording count for "
                                    + hs.heatID + "_" + hs.uniqueID + " — skipping segment start");
                            previousRecordingStatus = false;
                            videoFrameCounter       = 0;
                            currentWriter           = null;
                            continue;
                        }
                        // The number of existing entries becomes this clip's number. With 3
                        // entries the clip is numbered 3, and its entry is appended at index 3,
                        // while every append succeeds.
                        recordingCounter = count;
                        lastHeatId = hs.uniqueID;
                        AppLogger.info("RecordingManagement: recordNum=" + recordingCounter
                                + " (from json array) for " + hs.heatID + "_" + hs.uniqueID);
                    }
                    // File name: "<heatID>_<uniqueID>/<N>-<namespace><heatID>_<uniqueID>.mp4" where N is the
                    // segment counter.
                    String clipPath = tmpPath.getPath()+"/"+hs.heatID+"_"+hs.uniqueID+"/"  + recordingCounter 
                    		          + "-" + hs.namespace + hs.heatID + "_"+hs.uniqueID+".mp4";

                    int rot = GlobalSettings.rotation;
                    // Camera dimensions after rotation.
                    int[] rotDims = FrameTransform.rotatedDims(cs.width, cs.height, rot);

                    // With crop disabled the rect is the full rotated canvas, so no crop
                    // filter is emitted.
                    int[] cr = GlobalSettings.isCropEnabled
                               ? GlobalVar.previewImagePanel.getCropRectPixels(rotDims[0], rotDims[1], true)
                               : new int[]{0, 0, rotDims[0], rotDims[1]};

                    // If the crop area covers the whole rotated canvas, pass null and skip
                    // the crop.
                    int[] crop = (cr[2] >= rotDims[0] && cr[3] >= rotDims[1]) ? null : cr;
                    // ---- Build FFmpegFrameFilter transform string (only when sizes differ) ----
                    String filterStr = FrameTransform.buildFFmpegFilter(cs.width, cs.height, rot, crop);
                    // Output size after rotation and crop. It matches the rotated camera size when
                    // crop is null.
                    int[]  outDims   = FrameTransform.computeOutputDims(cs.width, cs.height, rot, crop);
                    if (filterStr != null) {
                        AppLogger.info("RecordingManagement: filter — " + filterStr
                                + "  out=" + outDims[0] + "x" + outDims[1]);
                    }

                    // ---- Start new recorder ----
                    try {
                        // The source size is passed for the filter input and outDims for the
                        // encoded size. They differ when a rotation or crop filter is used.
                        currentWriter.startRecorder(clipPath, cs.width, cs.height, cs.fps,
                                filterStr, outDims[0], outDims[1], grabberPixFmt, h264EncoderName);
                    } catch (Exception e) {
                        AppLogger.error("RecordingManagement: failed to start recorder for " + clipPath, e);
                        // Releases what the failed start left behind: a started filter, a
                        // half-built recorder.
                        currentWriter.stopRecorder();
                        previousRecordingStatus = false;
                        videoFrameCounter       = 0;
                        currentWriter           = null;
                        continue;
                    }

                    // Persist this clip's metadata immediately into the heat-meta JSON
                    // "Recordings" array, in clip start order. The write is synchronous.
                    // Filter fields are only persisted when a filter was actually applied.
                    ObjectNode entry = GlobalVar.store.newNode();
                    entry.put("fps", cs.fps);
                    // The same wall-clock ms as currentClipStartTime, from which this clip's frame
                    // timestamps are measured.
                    entry.put("time", currentTime);
                    if (filterStr != null) {
                        entry.put("rotation", rot);
                        entry.put("srcW",     cs.width);
                        entry.put("srcH",     cs.height);
                        // Without a crop the offsets are 0. cropW and cropH store the output size
                        // after rotation and crop.
                        entry.put("cropX",    crop != null ? crop[0] : 0);
                        entry.put("cropY",    crop != null ? crop[1] : 0);
                        entry.put("cropW",    outDims[0]);
                        entry.put("cropH",    outDims[1]);
                    }
                    // A failed write is only logged. The recorder keeps running for this clip.
                    boolean wrote = GlobalVar.store.appendToArraySync(
                            GlobalVar.heatJsonFile(hs.heatID, hs.uniqueID),
                            "Recordings", entry);
                    if (!wrote) {
                        AppLogger.error("RecordingManagement: failed to persist Recordings entry for "
                                + hs.heatID + "_" + hs.uniqueID
                                + " — recorder is running but entry will be missing");
                    } else {
                        AppLogger.info("RecordingManagement: appended Recordings entry fps=" + cs.fps
                                + " time=" + currentTime
                                + " for " + hs.heatID + "_" + hs.uniqueID);
                    }
                }

                if (currentWriter != null) {
                    // Timestamps are wall-clock time since the clip start, so the PTS sequence
                    // begins at 0. Frames falling on an already-pushed tick are skipped.
                    long relativeTimeUs = (System.currentTimeMillis() - currentClipStartTime) * 1000L;
                    // Ticks are in frames of the clip's fps. At 30 fps one tick is about 33.3 ms:
                    // a frame 10 ms after the start rounds to tick 0 and is skipped after the
                    // frame at 0 ms, while one at 1,050 ms gives 31.5, which rounds to 32.
                    long tick = Math.round(relativeTimeUs * currentClipFps / 1_000_000.0);
                    if (tick > lastPushedTick) {
                        // The timestamp is set before push(), because the deep copy takes it from
                        // this frame.
                        frame.timestamp = relativeTimeUs;
                        currentWriter.push(frame);
                        lastPushedTick = tick;
                        // Counts pushed frames only, so skipped ticks do not move the 500-frame
                        // clip boundary.
                        videoFrameCounter++;
                    }
                }

            } else if (!currentRecordingStatus && previousRecordingStatus) {
                // User pressed stop mid-clip — discard and reset.
                if (currentWriter != null) {
                    currentWriter.stopRecorder();
                    currentWriter.queue.clear();
                    videoFrameCounter = 0;
                    currentWriter     = null;
                    AppLogger.info("RecordingManagement: recording stopped by user");
                }
            }

            // Kept for edge detection on the next frame. The continue paths above bypass it on
            // purpose.
            previousRecordingStatus = currentRecordingStatus;
        } // end while

        // ---- Cleanup ----
        AppLogger.info("RecordingManagement: main loop exited — cleaning up");

        // The active writer is stopped before the grabber is released. shutdownWriters below then
        // ends all threads.
        if (currentWriter != null) {
            currentWriter.stopRecorder();
        }

        try {
            // Lock the same way start() does.
            synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) {
                grabber.stop();
                grabber.release();
            }
            AppLogger.info("RecordingManagement: grabber released");
        } catch (Exception e) {
            AppLogger.warn("RecordingManagement: exception releasing grabber — " + e.getMessage());
        }

        shutdownWriters(writers);
        // Cleared on every exit path, including a grab exception or a failed reconnect.
        GlobalVar.threadLiveStatus = false;

        // Grabber is dead — update the buttons now that there is no camera.
        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.buttonUpdateOnCamera());
    }

    // =========================================================
    // H.264 encoder negotiation / hardware encoder support
    // =========================================================
    /** The preferred H.264 encoder(s) for a user preference, in order, ending at the software encoder. */
    private static String[] h264CandidatesFor(String preference) {
        // A null preference throws NullPointerException from the string switch.
        switch (preference) {
            case "h264_nvenc": return new String[] {"h264_nvenc", SOFTWARE_H264_ENCODER};
            case "h264_qsv":   return new String[] {"h264_qsv", SOFTWARE_H264_ENCODER};
            case "h264_mf":    return new String[] {"h264_mf", SOFTWARE_H264_ENCODER};
            case "software":   return new String[] {SOFTWARE_H264_ENCODER};
            // Any other preference tries all hardware encoders in this order before the software
            // one.
            default:           return new String[] {"h264_nvenc", "h264_qsv", "h264_mf", SOFTWARE_H264_ENCODER};
        }
    }

    /**
     * Negotiates the H.264 encoder for this recording session. Each hardware candidate is probed on a
     * THROWAWAY recorder that is created, started, stopped and released synchronously (under
     * {@link GlobalVar#FFMPEG_NATIVE_LOCK}); the first one that works is used. The
     * {@linkplain #SOFTWARE_H264_ENCODER software encoder} is used without a probe and is the final fallback.
     */
    private static String resolveH264Encoder(int w, int h, int fps) {
        for (String candidate : h264CandidatesFor(GlobalSettings.videoEncoderPreference)) {
            // The software encoder is returned without a probe. It also ends every candidate list.
            if (SOFTWARE_H264_ENCODER.equals(candidate)) {
                AppLogger.info("RecordingManagement: using software H.264 encoder (" + candidate + ")");
                return candidate;
            }
            // The probe writes a real file in tmpLocation, which is deleted in finally whether the
            // probe worked or not.
            File probeFile = new File(GlobalSettings.tmpLocation, "encoder_probe.mp4");
            try {
                FFmpegFrameRecorder probe = new FFmpegFrameRecorder(probeFile.getAbsolutePath(), w, h);
                probe.setFormat("mp4");
                probe.setFrameRate(fps);
                probe.setVideoCodecName(candidate);
                applyH264EncoderOptions(probe, candidate);
                // Start, stop and release run under one lock, so no other FFmpeg call interleaves
                // with the probe.
                synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) {
                    probe.start();
                    probe.stop();
                    probe.release();
                }
                AppLogger.info("RecordingManagement: encoder probe succeeded — using " + candidate);
                return candidate;
            } catch (Throwable t) {   // any failure means this encoder is not usable
                AppLogger.warn("RecordingManagement: encoder probe failed for " + candidate + " — " + t.getMessage());
            } finally {
                try { probeFile.delete(); } catch (Exception ignored) {}
            }
        }
        AppLogger.warn("RecordingManagement: all hardware encoder probes failed — falling back to software ("
                + SOFTWARE_H264_ENCODER + ")");
        return SOFTWARE_H264_ENCODER;
    }

    /**
     * Applies the rate-control options of a given H.264 encoder to a freshly constructed
     * (not yet started) {@link FFmpegFrameRecorder}. Used both by the startup probe and by
     * {@link FrameWriter#startRecorder}.
     * <p>
     * {@link GlobalSettings#h264Crf}, when set (≥ 0), maps to the encoder's constant-quality
     * option ({@code cq} for NVENC, {@code global_quality} for QSV); otherwise, and for the
     * other encoders, the bitrate derived from {@link GlobalVar#bitRate} is used.
     */
    private static void applyH264EncoderOptions(FFmpegFrameRecorder rec, String encoderName) {
        // Example: a bitRate of 400,000 is kept, and 2,000,000 becomes 12,000,000.
        int fallbackBitRate = GlobalVar.bitRate <= 500_000 ? GlobalVar.bitRate : 12_000_000;
        switch (encoderName) {
            case "h264_nvenc":
                rec.setVideoOption("preset", "p1"); // p1 = fastest
                rec.setVideoOption("rc", "vbr");
                // A negative h264Crf selects the bitrate path instead of constant quality.
                if (GlobalSettings.h264Crf >= 0) rec.setVideoOption("cq", String.valueOf(GlobalSettings.h264Crf));
                else rec.setVideoBitrate(fallbackBitRate);
                break;
            case "h264_qsv":
                rec.setVideoOption("preset", "veryfast");
                if (GlobalSettings.h264Crf >= 0) rec.setVideoOption("global_quality", String.valueOf(GlobalSettings.h264Crf));
                else rec.setVideoBitrate(fallbackBitRate);
                break;
            case "h264_mf":
                rec.setVideoOption("rate_control", "quality");
                // h264_mf ignores h264Crf and always uses the derived bitrate.
                rec.setVideoBitrate(fallbackBitRate);
                break;
            default: // SOFTWARE
                rec.setVideoBitrate(fallbackBitRate);
                break;
        }
    }

    // =========================================================
    // Helper — camera grabber management
    // =========================================================
    private static FFmpegFrameGrabber buildGrabber(CameraStruct cs) {
        // DirectShow addresses a camera as "video=<device name>"; other formats take the camera value as is.
        String format = GlobalSettings.cameraFormat;
        FFmpegFrameGrabber g = new FFmpegFrameGrabber("dshow".equals(format) ? "video=" + cs.camID : cs.camID);
        g.setOption("rtbufsize",  GlobalSettings.rtbufSize);
        // Input format from the cameraFormat setting (dshow = DirectShow camera input).
        g.setFormat(format);
        g.setImageWidth(cs.width);
        g.setImageHeight(cs.height);
        g.setFrameRate(cs.fps);
        return g;
    }

    // Pause between closing the grabber and reopening the device.
    private static final int RECONNECT_DELAY_MS      = 1500;

    /**
     * Stop and release the existing grabber, then configure and start it again.
     * Called when grab() returns null for too long, indicating the camera has disconnected.
     *
     * @return true if the grabber was restarted, false if the restart failed.
     */
    private static boolean attemptReconnect(FFmpegFrameGrabber grabber, CameraStruct cs) {
        // Signal the UI immediately so the user knows reconnect is in progress.
        GlobalVar.cameraStatusID = 1; // Yellow.
        GlobalVar.cameraStatus.forceUpdate();
        // Update buttons — camera is temporarily unavailable during reconnect.
        SwingUtilities.invokeLater(() -> GlobalVar.fineLineGui.buttonUpdateOnCamera());

        AppLogger.info("RecordingManagement: stopping grabber for reconnect");
        try {
            // Serialise with the other FFmpeg calls.
            synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) {
                grabber.stop();
                grabber.release();
            }
        } catch (Exception e) {
            AppLogger.warn("RecordingManagement: exception stopping grabber during reconnect — " + e.getMessage());
        }

        // An interrupt during the pause restores the flag, and the restart is still tried.
        try { Thread.sleep(RECONNECT_DELAY_MS); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Restart the grabber with the same device ID and the current dims/fps.
        AppLogger.info("RecordingManagement: restarting grabber for \"" + cs.camID + "\"");
        try {
            grabber.setOption("rtbufsize", GlobalSettings.rtbufSize);
            grabber.setFormat(GlobalSettings.cameraFormat);
            grabber.setOption("color_range", "pc");
            grabber.setImageWidth(cs.width);
            grabber.setImageHeight(cs.height);
            grabber.setFrameRate(cs.fps);
            // On success the caller resets the null-frame counter and keeps using this grabber.
            synchronized (GlobalVar.FFMPEG_NATIVE_LOCK) { grabber.start(); }
            return true;
        } catch (Exception e) {
            AppLogger.error("RecordingManagement: grabber restart failed — " + e.getMessage(), e);
            return false;
        }
    }

    // =========================================================
    // Helper — shutdown & dialogs
    // =========================================================
    private static void shutdownWriters(FrameWriter[] writers) {
        for (FrameWriter w : writers) {
            // Clearing first drops pending frames and leaves room in the bounded queue, so the
            // pill fits.
            w.queue.clear();
            w.queue.offer(POISON_PILL);
        }
        AppLogger.info("RecordingManagement: poison pills sent to all writers");
    }

    private static void showCameraErrorDialog(String message) {
        AppLogger.error("RecordingManagement: " + message);
		// The dialog is shown on the EDT. This thread continues without waiting for it.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog( GlobalVar.fineLineGui.getPanel(), message, "Camera Error", JOptionPane.ERROR_MESSAGE) );
    }

    /** Warning when recording falls behind or drops too many frames. */
    private static void showPerformanceWarning(String detail) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(GlobalVar.fineLineGui.getPanel(),
            "Performance warning — your camera settings may be too high for this hardware.\n\n"
            + detail
            + "\n\nThe recording will continue, but quality may be affected.\n"
            + "Consider reducing the resolution or frame rate in the camera settings.",
            "Camera Performance Warning", JOptionPane.WARNING_MESSAGE));
    }

}
