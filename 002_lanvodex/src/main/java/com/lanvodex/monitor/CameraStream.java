package com.lanvodex.monitor;

import java.util.UUID;

import org.bytedeco.javacv.Frame;

/**
 * A consumer of one feed's frames. recordFrame runs on the feed thread with a frame the grabber
 * reuses, so it encodes or copies the frame at once.
 */
public abstract class CameraStream {
	protected final CameraFeed feed;
	protected final String cameraUUID;
	protected final StreamType type;
	private final String key;
	private boolean finished = false;

	protected CameraStream(CameraFeed feed, StreamType type) {
		this.feed = feed;
		this.cameraUUID = feed.getCameraUUID();
		this.type = type;
		// Only snapshots may run side by side on one feed.
		this.key = type == StreamType.SNAPSHOT ? type.name() + "-" + UUID.randomUUID() : type.name();
	}

	public abstract void recordFrame(Frame f);

	/**
	 * Closes the output; runs once, under the stream's lock.
	 */
	protected abstract void closeStream();

	/**
	 * Runs once after closeStream, outside the lock (uploads).
	 */
	protected void afterClose() {}

	/**
	 * Detaches from the feed and closes the stream. Later calls do nothing.
	 */
	public void finishStream() {
		feed.removeListener(this);
		synchronized (this) {
			if (finished)
				return;
			finished = true;
			closeStream();
		}
		afterClose();
	}

	protected synchronized boolean isFinished() {
		return finished;
	}

	public String getCameraUUID() {return cameraUUID;}
	public StreamType getType() {return type;}
	public String getKey() {return key;}
}
