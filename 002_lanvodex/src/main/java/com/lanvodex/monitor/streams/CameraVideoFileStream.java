/*
 * Base of the mp4 streams. The constructor opens an H.264 recorder on a local file sized from the
 * feed. Subclasses choose which frames reach writeFrame. finishStream then closes the recorder
 * under the stream lock; afterClose unlinks any print and uploads the file under the token.
 */
package com.lanvodex.monitor.streams;

import com.lanvodex.Config;
import com.lanvodex.monitor.CameraFeed;
import com.lanvodex.monitor.CameraStream;
import com.lanvodex.monitor.StreamType;
import com.lanvodex.printer.print.PrintingProgress;
import com.lanvodex.util.S3FileUtil;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Writes an H.264 mp4 under Config.streamFolderSavePath, named after the camera, the stream type
 * and the start time, and uploads it to s3FolderPath/cameraUUID/ when finished. A stream linked to
 * a print is unlinked when finished.
 */
abstract class CameraVideoFileStream extends CameraStream {
	private static final Logger logger = LogManager.getLogger(CameraVideoFileStream.class);
	protected final FFmpegFrameRecorder recorder;
	private final File file;
	private final String token;
	/**
	 * Set only by a subclass's linkToPrint; it stays null for streams without a print.
	 */
	protected PrintingProgress progress;

	protected CameraVideoFileStream(CameraFeed feed, StreamType type, String token, int frameRate) throws FrameRecorder.Exception {
		super(feed, type);
		this.token = token;
		// The start time in milliseconds keeps repeated recordings of one camera and type apart;
		// the upload key reuses this name.
		file = new File(Config.streamFolderSavePath,
				cameraUUID + "_" + type.name().toLowerCase() + "_" + System.currentTimeMillis() + ".mp4");
		// The feed's size is read here, so the stream has to be built after the feed's first frame
		// has set it.
		recorder = new FFmpegFrameRecorder(file, feed.getWidth(), feed.getHeight());
		recorder.setFormat("mp4");
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
		recorder.setFrameRate(frameRate);
		// A recorder that fails to start throws out of the constructor, so the stream is never
		// added to the feed.
		recorder.start();
	}

	/**
	 * A failed write ends this stream only.
	 */
	protected void writeFrame(Frame f) {
		try {
			recorder.record(f);
		} catch (Throwable e) {
			logger.error(type + " stream of camera " + cameraUUID + " failed - ", e);
			// This runs inside the subclass's synchronized recordFrame; the lock is reentrant, so
			// closeStream runs and the partial file is still uploaded.
			finishStream();
		}
	}

	protected abstract void unlinkFromPrint();

	@Override
	protected void closeStream() {
		try {
			recorder.close();
		} catch (Throwable e) {
			logger.warn(type + " stream of camera " + cameraUUID + " did not close - ", e);
		}
	}

	@Override
	protected void afterClose() {
		// Runs outside the stream lock, after the recorder has finished the file.
		if (progress != null)
			unlinkFromPrint();
		String key = Config.s3FolderPath + "/" + cameraUUID + "/" + file.getName();
		try {
			// Errors are only logged, because this can run on the feed thread while the feed ends.
			new S3FileUtil().uploadFile(Config.s3BucketName, key, token, file.getPath());
		} catch (Throwable e) {
			logger.error("Upload of " + file + " failed - ", e);
		}
	}
}
