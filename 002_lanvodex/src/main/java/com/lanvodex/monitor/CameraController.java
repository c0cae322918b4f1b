package com.lanvodex.monitor;

import com.lanvodex.monitor.streams.CameraLiveStream;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The legacy COMMAND startStream/stopStream: a LIVE stream through CameraService, named by a new
 * stream UUID that is also its token on the streaming server.
 */
public class CameraController {
	private static final Map<String, CameraFeed> liveStreams = new ConcurrentHashMap<>();

	/**
	 * Takes the camera UUID and returns the stream UUID. IP cameras use the IPLIVE feed, all others
	 * the WEBCAM feed.
	 */
	public static String startStream(String cameraInput) throws IOException, SQLException {
		CameraService cameraService = new CameraService();
		Monitor camera = cameraService.getCameraByUUID(cameraInput);
		if (camera == null)
			throw new IOException("No camera with UUID: " + cameraInput);
		FeedType feedType = Monitor.TYPE_IP.equals(camera.getCameraType()) ? FeedType.IPLIVE : FeedType.WEBCAM;
		try {
			CameraFeed feed = cameraService.startOrRetrieveFeed(cameraInput, feedType);
			if (feed == null) {
				cameraService.reportInfoCameraWithoutException(cameraInput, true);
				throw new IOException("No feed could be started for camera " + cameraInput);
			}
			String streamUUID = UUID.randomUUID().toString();
			cameraService.startStream(feed, StreamType.LIVE, streamUUID);
			liveStreams.put(streamUUID, feed);
			return streamUUID;
		} catch (IOException | SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Live stream of camera " + cameraInput + " could not start", e);
		}
	}

	/**
	 * Returns the reply text; a stream that is unknown or already ended is only reported as such.
	 */
	public static String stopStream(String streamUUID) throws InterruptedException {
		CameraFeed feed = liveStreams.remove(streamUUID);
		CameraStream stream = feed == null ? null : feed.getListener(StreamType.LIVE.name());
		if (!(stream instanceof CameraLiveStream) || !((CameraLiveStream) stream).getToken().equals(streamUUID))
			return "No live stream " + streamUUID;
		new CameraService().stopStream(feed, StreamType.LIVE);
		return "Stream " + streamUUID + " stopped";
	}
}
