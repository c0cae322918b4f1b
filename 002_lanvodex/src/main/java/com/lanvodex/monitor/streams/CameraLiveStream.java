package com.lanvodex.monitor.streams;

import com.lanvodex.Config;
import com.lanvodex.monitor.CameraFeed;
import com.lanvodex.monitor.CameraStream;
import com.lanvodex.monitor.StreamType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Sends the feed as H.264 in FLV to the streaming server, at Config.streamingServer plus the token.
 */
public class CameraLiveStream extends CameraStream {
	private static final Logger logger = LogManager.getLogger(CameraLiveStream.class);
	private static final int FRAME_RATE = 30;
	private final FFmpegFrameRecorder recorder;
	private final String token;
	private long startTime = 0;

	/**
	 * Connects at once, so an unreachable server throws here.
	 */
	public CameraLiveStream(CameraFeed feed, String token) throws FrameRecorder.Exception {
		super(feed, StreamType.LIVE);
		this.token = token;
		recorder = new FFmpegFrameRecorder(Config.streamingServer + token, feed.getWidth(), feed.getHeight());
		recorder.setFormat("flv");
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
		recorder.setFrameRate(FRAME_RATE);
		recorder.setGopSize(FRAME_RATE * 2);
		recorder.start();
	}

	/**
	 * Frames are stamped with the time since the first one, so the stream keeps the camera's pace.
	 * A failed write ends this stream only.
	 */
	@Override
	public synchronized void recordFrame(Frame f) {
		if (isFinished())
			return;
		try {
			if (startTime == 0)
				startTime = System.currentTimeMillis();
			long t = 1000 * (System.currentTimeMillis() - startTime);
			if (t > recorder.getTimestamp())
				recorder.setTimestamp(t);
			recorder.record(f);
		} catch (Throwable e) {
			logger.error("Live stream " + token + " of camera " + cameraUUID + " failed - ", e);
			finishStream();
		}
	}

	@Override
	protected void closeStream() {
		try {
			recorder.close();
		} catch (Throwable e) {
			logger.warn("Live stream " + token + " of camera " + cameraUUID + " did not close - ", e);
		}
		logger.info("Live stream " + token + " of camera " + cameraUUID + " ended");
	}

	public String getToken() {
		return token;
	}
}
