package com.lanvodex.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bytedeco.javacv.FrameGrabber;

/**
 * One grabber on one camera, run on its own thread, handing every frame to the streams listening
 * to it. Subclasses open the grabber in runFeed, read the first frame for the size, count down
 * dimensionLatch, then loop until sendStopSignal, a null grab or isTimedOut, and end with
 * finishFeed (or finishFeedError on any throwable).
 */
public abstract class CameraFeed {
	private static final Logger logger = LogManager.getLogger(CameraFeed.class);
	/**
	 * A feed without any stream for this long ends itself, so the camera is released.
	 */
	private static final long IDLE_TIMEOUT_MS = 10000;

	protected final String cameraUUID;
	protected final FeedType type;
	protected int height;
	protected int width;
	/**
	 * Counted down once height and width are known, or when the feed fails before that.
	 */
	protected final CountDownLatch dimensionLatch = new CountDownLatch(1);
	/**
	 * Streams keyed by CameraStream.getKey(): one per stream type, any number of snapshots.
	 */
	protected final Map<String, CameraStream> listeners = new ConcurrentHashMap<>();
	private volatile boolean failed = false;
	private boolean ended = false;
	private long idleSince = System.currentTimeMillis();

	public CameraFeed(String cameraUUID, FeedType type) {
		this.cameraUUID = cameraUUID;
		this.type = type;
	}

	protected abstract void runFeed();

	protected abstract void sendStopSignal();

	public void startFeed() {
		new Thread(this::runFeed, "CameraFeed-" + type + "-" + cameraUUID).start();
	}

	public void stopFeed() {
		sendStopSignal();
	}

	/**
	 * Waits until the size is known. Returns false on timeout; isFailed tells whether the feed
	 * failed instead of starting.
	 */
	public boolean awaitDimensions(long timeoutSeconds) throws InterruptedException {
		return dimensionLatch.await(timeoutSeconds, TimeUnit.SECONDS);
	}

	/**
	 * True once the feed has had no stream for IDLE_TIMEOUT_MS. From then on the feed counts as
	 * ended and takes no new stream.
	 */
	protected synchronized boolean isTimedOut() {
		if (!listeners.isEmpty()) {
			idleSince = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - idleSince > IDLE_TIMEOUT_MS) {
			ended = true;
		}
		return ended;
	}

	/**
	 * Throws IllegalStateException when the feed has ended or a stream with the same key is
	 * already listening.
	 */
	public synchronized void addListener(CameraStream stream) {
		if (ended)
			throw new IllegalStateException("The " + type + " feed of camera " + cameraUUID + " has ended");
		if (listeners.putIfAbsent(stream.getKey(), stream) != null)
			throw new IllegalStateException("A " + stream.getType() + " stream is already running on camera " + cameraUUID);
	}

	public synchronized void removeListener(CameraStream stream) {
		listeners.remove(stream.getKey(), stream);
		if (listeners.isEmpty())
			idleSince = System.currentTimeMillis();
	}

	public CameraStream getListener(String key) {
		return listeners.get(key);
	}

	public List<CameraStream> getListeners() {
		return new ArrayList<>(listeners.values());
	}

	protected void finishFeed(FrameGrabber g) {
		endFeed(g);
	}

	/**
	 * Also releases waiters on dimensionLatch; a feed that was already running is reported to the
	 * server as failed.
	 */
	protected void finishFeedError(FrameGrabber g) {
		boolean wasRunning = dimensionLatch.getCount() == 0;
		failed = true;
		dimensionLatch.countDown();
		endFeed(g);
		if (wasRunning)
			new CameraService().reportInfoCameraWithoutException(cameraUUID, true);
	}

	/**
	 * Leaves the feed registry, closes the grabber and finishes the streams still listening, so
	 * their files are complete.
	 */
	private void endFeed(FrameGrabber g) {
		synchronized (this) {
			ended = true;
		}
		CameraService.removeFeed(this);
		try {
			g.close();
		} catch (Throwable e) {
			logger.warn("Camera " + cameraUUID + " grabber did not close - ", e);
		}
		for (CameraStream stream : getListeners())
			stream.finishStream();
		logger.info("The " + type + " feed of camera " + cameraUUID + " has ended");
	}

	public String getCameraUUID() {return cameraUUID;}
	public FeedType getType() {return type;}
	public int getHeight() {return height;}
	public int getWidth() {return width;}
	public boolean isFailed() {return failed;}
}
