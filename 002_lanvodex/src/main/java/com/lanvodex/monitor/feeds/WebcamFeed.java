/*
 * Reads frames from a Video4Linux webcam device and passes each one to every registered
 * CameraStream. runFeed starts the grabber and uses the first frame to set height and width. It
 * releases dimensionLatch only once that frame passes validation. It then grabs and forwards
 * frames until sendStopSignal is called, the grabber returns null or isTimedOut reports true. Any
 * throwable ends the feed through finishFeedError instead of finishFeed.
 */
package com.lanvodex.monitor.feeds;

import com.lanvodex.exceptions.InvalidCameraFrameException;
import com.lanvodex.monitor.CameraFeed;
import com.lanvodex.monitor.CameraStream;
import com.lanvodex.monitor.FeedType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameGrabber;

public class WebcamFeed extends CameraFeed
{
	private static final Logger logger = LogManager.getLogger(WebcamFeed.class);
	private final FrameGrabber grabber;
	/**
	 * Volatile so that a stop requested from another thread is seen by the grab loop in runFeed.
	 */
	private volatile boolean exit = false;
	
	public WebcamFeed(String cameraUUID, String address)
	{
		super(cameraUUID, FeedType.WEBCAM);
		grabber = new OpenCVFrameGrabber("/dev/" + address);
		grabber.setFormat("video4linux2");
		grabber.setFrameRate(60);
	}
	
	@Override
	protected void runFeed()
	{
		try {
			grabber.start();
			Frame frame = grabber.grab();
			height = frame.imageHeight;
			width = frame.imageWidth;
			validateFrame(frame);

			dimensionLatch.countDown();
			grabber.flush();
			
			while(!exit && (frame = grabber.grab()) != null && !isTimedOut())
			{
				validateFrame(frame);
				for(CameraStream stream : listeners.values())
					stream.recordFrame(frame);
			}
			finishFeed(grabber);
		} catch (Throwable e) {
			logger.error("Webcam " + cameraUUID + " feed error - ", e);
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
			throw new InvalidCameraFrameException("Webcam " + cameraUUID + " image width or height is 0");
	}
}
