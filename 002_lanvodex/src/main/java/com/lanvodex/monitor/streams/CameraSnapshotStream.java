/*
 * Takes one frame as a JPEG and uploads it. The feed thread calls recordFrame, which converts and
 * writes the frame, keeps any error, then opens the latch. The caller's uploadWhenTaken waits on
 * that latch, rethrows a write failure and uploads with the token. On every path it then detaches
 * the stream and deletes the local file.
 */
package com.lanvodex.monitor.streams;

import com.lanvodex.Config;
import com.lanvodex.monitor.CameraFeed;
import com.lanvodex.monitor.CameraStream;
import com.lanvodex.monitor.StreamType;
import com.lanvodex.util.S3FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Saves the next frame of the feed as a JPEG and uploads it to s3FolderPath/cameraUUID/time.jpg.
 */
public class CameraSnapshotStream extends CameraStream {
	private static final long FRAME_TIMEOUT_SECONDS = 10;
	private final CountDownLatch taken = new CountDownLatch(1);
	private final String token;
	/**
	 * Fixed at construction, so the local file name and the upload key share one timestamp.
	 */
	private final long time = System.currentTimeMillis();
	private final File file;
	/**
	 * Written on the feed thread before countDown and read only after await returns, so the latch
	 * makes the value visible to the uploader.
	 */
	private Throwable error;

	public CameraSnapshotStream(CameraFeed feed, String token) {
		super(feed, StreamType.SNAPSHOT);
		this.token = token;
		file = new File(Config.streamFolderSavePath, cameraUUID + "_snapshot_" + time + ".jpg");
	}

	/**
	 * Encodes the first frame it gets, then detaches from the feed.
	 */
	@Override
	public synchronized void recordFrame(Frame f) {
		// Frames that arrive while the stream is being finished are dropped.
		if (isFinished())
			return;
		try {
			BufferedImage image = new Java2DFrameConverter().convert(f);
			if (!ImageIO.write(image, "jpg", file))
				throw new IOException("No JPEG writer for the frame of camera " + cameraUUID);
		} catch (Throwable e) {
			error = e;
		}
		// Counted down even when writing failed, so the waiter wakes and reports the error instead
		// of timing out.
		taken.countDown();
		finishStream();
	}

	/**
	 * Waits for the frame (bounded), uploads the JPEG and deletes the local file.
	 */
	public void uploadWhenTaken() throws InterruptedException, TimeoutException, IOException {
		try {
			if (!taken.await(FRAME_TIMEOUT_SECONDS, TimeUnit.SECONDS))
				throw new TimeoutException("No frame from camera " + cameraUUID + " for the snapshot");
			if (error != null)
				throw new IOException("Snapshot of camera " + cameraUUID + " failed", error);
			String key = Config.s3FolderPath + "/" + cameraUUID + "/" + time + ".jpg";
			if (!new S3FileUtil().uploadFile(Config.s3BucketName, key, token, file.getPath()))
				throw new IOException("Snapshot upload of camera " + cameraUUID + " was refused");
		} finally {
			// Runs on timeout too, so a stream that never got a frame still leaves the feed; a
			// second finishStream does nothing.
			finishStream();
			file.delete();
		}
	}

	/**
	 * Nothing stays open, because the JPEG is written in full inside recordFrame.
	 */
	@Override
	protected void closeStream() {}
}
