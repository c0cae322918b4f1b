package com.lanvodex.monitor.streams;

import com.lanvodex.monitor.CameraFeed;
import com.lanvodex.monitor.StreamType;
import com.lanvodex.printer.print.PrintingProgress;

import java.util.TooManyListenersException;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Records every frame of the feed in real time.
 */
public class CameraRecordingStream extends CameraVideoFileStream {
	private static final int FRAME_RATE = 30;
	private long startTime = 0;

	public CameraRecordingStream(CameraFeed feed, String token) throws FrameRecorder.Exception {
		super(feed, StreamType.RECORDING, token, FRAME_RATE);
	}

	/**
	 * Frames are stamped with the time since the first one, so the video keeps the camera's pace.
	 */
	@Override
	public synchronized void recordFrame(Frame f) {
		if (isFinished())
			return;
		if (startTime == 0)
			startTime = System.currentTimeMillis();
		long t = 1000 * (System.currentTimeMillis() - startTime);
		if (t > recorder.getTimestamp())
			recorder.setTimestamp(t);
		writeFrame(f);
	}

	/**
	 * Ties the recording to a running print, which finishes it when the print ends.
	 */
	public void linkToPrint(PrintingProgress printProgress) throws TooManyListenersException {
		printProgress.linkRecordingStream(this);
		progress = printProgress;
	}

	@Override
	protected void unlinkFromPrint() {
		progress.unlinkRecordingStream(this);
	}
}
