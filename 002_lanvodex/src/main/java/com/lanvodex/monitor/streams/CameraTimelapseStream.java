package com.lanvodex.monitor.streams;

import com.lanvodex.monitor.CameraFeed;
import com.lanvodex.monitor.StreamType;
import com.lanvodex.printer.print.PrintingProgress;

import java.util.TooManyListenersException;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Records the first frame, then one frame after each signalRecordFrame (one per layer of a linked
 * print), played back at FRAME_RATE.
 */
public class CameraTimelapseStream extends CameraVideoFileStream {
	private static final int FRAME_RATE = 10;
	private volatile boolean recordNext = true;

	public CameraTimelapseStream(CameraFeed feed, String token) throws FrameRecorder.Exception {
		super(feed, StreamType.TIMELAPSE, token, FRAME_RATE);
	}

	/**
	 * Called from the print thread; the feed's next frame is recorded.
	 */
	public void signalRecordFrame() {
		recordNext = true;
	}

	@Override
	public synchronized void recordFrame(Frame f) {
		if (isFinished() || !recordNext)
			return;
		recordNext = false;
		writeFrame(f);
	}

	/**
	 * Ties the timelapse to a running print, whose layers signal it and whose end finishes it.
	 */
	public void linkToPrint(PrintingProgress printProgress) throws TooManyListenersException {
		printProgress.linkTimelapseStream(this);
		progress = printProgress;
	}

	@Override
	protected void unlinkFromPrint() {
		progress.unlinkTimelapseStream(this);
	}
}
