package com.lanvodex.monitor.feeds;

import com.lanvodex.exceptions.InvalidCameraFrameException;
import com.lanvodex.monitor.CameraFeed;
import com.lanvodex.monitor.CameraStream;
import com.lanvodex.monitor.FeedType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * Reads an IP camera (any address FFmpeg opens: rtsp, http, a file) for the IPLIVE or IPMEDIA feed.
 */
public class IpCameraFeed extends CameraFeed
{
	private static final Logger logger = LogManager.getLogger(IpCameraFeed.class);
	// Read timeout of network addresses, in microseconds.
	private static final String READ_TIMEOUT_US = "10000000";
	private final FFmpegFrameGrabber grabber;
	private volatile boolean exit = false;

	public IpCameraFeed(String cameraUUID, String address, FeedType type)
	{
		super(cameraUUID, type);
		grabber = new FFmpegFrameGrabber(address);
		grabber.setOption("rw_timeout", READ_TIMEOUT_US);
	}

	@Override
	protected void runFeed()
	{
		try {
			grabber.start();
			// The first frame only supplies the size, as in WebcamFeed.
			Frame frame = grabber.grabImage();
			if (frame == null)
				throw new InvalidCameraFrameException("IP camera " + cameraUUID + " gave no image");
			height = frame.imageHeight;
			width = frame.imageWidth;
			validateFrame(frame);

			dimensionLatch.countDown();

			// Frames are handed on no faster than their timestamps, so a recorded source plays at
			// camera pace; a live source is never ahead and is not held back.
			long startNanos = System.nanoTime();
			long firstTimestamp = grabber.getTimestamp();
			while(!exit && (frame = grabber.grabImage()) != null && !isTimedOut())
			{
				validateFrame(frame);
				long aheadMicros = (grabber.getTimestamp() - firstTimestamp) - (System.nanoTime() - startNanos) / 1000;
				if (aheadMicros > 0)
					Thread.sleep(aheadMicros / 1000);
				for(CameraStream stream : listeners.values())
					stream.recordFrame(frame);
			}
			finishFeed(grabber);
		} catch (Throwable e) {
			logger.error("IP camera " + cameraUUID + " feed error - ", e);
			finishFeedError(grabber);
		}
	}

	@Override
	protected void sendStopSignal()
	{
		exit = true;
	}

	private void validateFrame(Frame frame)
	{
		if(frame.imageWidth <= 0 || frame.imageHeight <= 0)
			throw new InvalidCameraFrameException("IP camera " + cameraUUID + " image width or height is 0");
	}
}
