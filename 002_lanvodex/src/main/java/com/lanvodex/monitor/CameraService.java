package com.lanvodex.monitor;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.Information.InfoCamera;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.exceptions.PrintJobNotActiveException;
import com.lanvodex.monitor.feeds.IpCameraFeed;
import com.lanvodex.monitor.feeds.WebcamFeed;
import com.lanvodex.monitor.streams.CameraLiveStream;
import com.lanvodex.monitor.streams.CameraRecordingStream;
import com.lanvodex.monitor.streams.CameraSnapshotStream;
import com.lanvodex.monitor.streams.CameraTimelapseStream;
import com.lanvodex.printer.communications.PrintJobExecutor;
import com.lanvodex.printer.print.PrintingProgress;
import com.lanvodex.tcp.commands.Device;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Keeps the camera rows through a static DAO (init must run first) and the running feeds, at most
 * one per camera and feed type, in a static registry. Reports cameras to the server as INFO_CAMERA.
 */
public class CameraService {
	private static final Logger logger = LogManager.getLogger(CameraService.class);
	/**
	 * How long a new feed may take to deliver its first frame.
	 */
	private static final long FEED_START_TIMEOUT_SECONDS = 20;
	private static Dao<Monitor, String> cameraDao;
	private static final Map<String, CameraFeed> feeds = new ConcurrentHashMap<>();

	public static void init(ConnectionSource connSrc) throws SQLException {
		cameraDao = DaoManager.createDao(connSrc, Monitor.class);
		TableUtils.createTableIfNotExists(connSrc, Monitor.class);
	}

	/**
	 * Marks every scanned camera (all but "ip" ones) disconnected before a rescan.
	 */
	public void resetCameraStatus() throws SQLException {
		UpdateBuilder<Monitor, String> updateBuilder = cameraDao.updateBuilder();
		updateBuilder.where().ne(Monitor.COL_CAMERA_TYPE, new SelectArg(Monitor.TYPE_IP));
		updateBuilder.updateColumnValue(Monitor.COL_CAMERA_STATUS, new SelectArg(Monitor.STATUS_DISCONNECTED));
		updateBuilder.update();
	}

	public Monitor checkIfExist(String uniqueId) throws SQLException {
		List<Monitor> rows = cameraDao.queryBuilder().where().eq(Monitor.COL_UNIQUE_ID, new SelectArg(uniqueId)).query();
		return rows.isEmpty() ? null : rows.get(0);
	}

	public void create(Monitor m) throws SQLException {
		cameraDao.create(m);
	}

	/**
	 * A scanned camera that is already known gets its current address and counts as connected.
	 */
	public void updateScannedCamera(String uniqueId, String address) throws SQLException {
		UpdateBuilder<Monitor, String> updateBuilder = cameraDao.updateBuilder();
		updateBuilder.where().eq(Monitor.COL_UNIQUE_ID, new SelectArg(uniqueId));
		updateBuilder.updateColumnValue(Monitor.COL_ADDRESS, new SelectArg(address))
				.updateColumnValue(Monitor.COL_CAMERA_STATUS, new SelectArg(Monitor.STATUS_CONNECTED));
		updateBuilder.update();
	}

	public List<Monitor> getConnectedCameras() throws SQLException {
		return cameraDao.queryBuilder().where().eq(Monitor.COL_CAMERA_STATUS, new SelectArg(Monitor.STATUS_CONNECTED)).query();
	}

	public Monitor getCameraByUUID(String cameraUUID) throws SQLException {
		return cameraDao.queryForId(cameraUUID);
	}

	public void reportInfoCamera(String cameraUUID) throws SQLException {
		sendInfoCamera(cameraUUID, false);
	}

	public void reportAllInfoCamera() throws SQLException {
		for (Monitor camera : cameraDao.queryForAll())
			sendInfoCamera(camera.getCameraUUID(), false);
	}

	public void reportConnectedCameras() throws SQLException {
		for (Monitor camera : getConnectedCameras())
			sendInfoCamera(camera.getCameraUUID(), false);
	}

	/**
	 * feedFailed tells the server that no feed could run on the camera. Errors are only logged.
	 */
	public void reportInfoCameraWithoutException(String cameraUUID, boolean feedFailed) {
		try {
			sendInfoCamera(cameraUUID, feedFailed);
		} catch (Throwable e) {
			logger.error("Error reporting camera " + cameraUUID + " - ", e);
		}
	}

	private void sendInfoCamera(String cameraUUID, boolean feedFailed) throws SQLException {
		Monitor camera = getCameraByUUID(cameraUUID);
		if (camera == null)
			throw new IllegalArgumentException("No camera with UUID: " + cameraUUID);
		String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();
		InfoCamera infoCamera = new InfoCamera();
		infoCamera.setCameraUUID(camera.getCameraUUID());
		infoCamera.setDeviceUUID(deviceUUID);
		infoCamera.setCameraName(camera.getCameraName());
		infoCamera.setCameraType(camera.getCameraType());
		infoCamera.setCameraStatus(camera.getCameraStatus());
		infoCamera.setPrinterUUID(camera.getPrinterUUID());
		infoCamera.setActiveStreams(getActiveStreams(cameraUUID));
		infoCamera.setFeedFailed(feedFailed);
		String msg = MessageBuilder.buildTCPMessage(deviceUUID, "INFO_CAMERA",
				MessageBuilder.buildInfoCameraMessage(infoCamera));
		ClientOutboundMessageService.sendProtobufString(msg);
	}

	/**
	 * The types of the streams running on the camera, comma separated, e.g. "LIVE,RECORDING".
	 */
	private String getActiveStreams(String cameraUUID) {
		Set<String> types = new LinkedHashSet<>();
		for (CameraFeed feed : feeds.values())
			if (feed.getCameraUUID().equals(cameraUUID))
				for (CameraStream stream : feed.getListeners())
					types.add(stream.getType().name());
		return String.join(",", types);
	}

	private static String feedKey(String cameraUUID, FeedType t) {
		return cameraUUID + "_" + t;
	}

	/**
	 * Returns the running feed of this type, or starts one on the camera's address: WebcamFeed for
	 * WEBCAM, IpCameraFeed otherwise. Returns null when the camera is unknown or its feed fails
	 * before the first frame; a feed that gives no frame in time is dropped with a TimeoutException.
	 */
	public CameraFeed startOrRetrieveFeed(String cameraUUID, FeedType t) throws SQLException, InterruptedException, TimeoutException {
		CameraFeed feed;
		synchronized (feeds) {
			feed = feeds.get(feedKey(cameraUUID, t));
			if (feed == null) {
				Monitor camera = getCameraByUUID(cameraUUID);
				if (camera == null)
					return null;
				if (t == FeedType.WEBCAM)
					feed = new WebcamFeed(cameraUUID, camera.getAddress());
				else
					feed = new IpCameraFeed(cameraUUID, camera.getAddress(), t);
				feeds.put(feedKey(cameraUUID, t), feed);
				feed.startFeed();
			}
		}
		if (!feed.awaitDimensions(FEED_START_TIMEOUT_SECONDS)) {
			feed.stopFeed();
			removeFeed(feed);
			throw new TimeoutException("The " + t + " feed of camera " + cameraUUID + " gave no frame in time");
		}
		return feed.isFailed() ? null : feed;
	}

	public CameraFeed retrieveFeed(String cameraUUID, FeedType t) throws SQLException {
		return feeds.get(feedKey(cameraUUID, t));
	}

	static void removeFeed(CameraFeed feed) {
		feeds.remove(feedKey(feed.getCameraUUID(), feed.getType()), feed);
	}

	/**
	 * SNAPSHOT returns once the JPEG is uploaded. LIVE goes to the streaming server under the token.
	 * RECORDING and TIMELAPSE write an mp4; when the camera's printer has a running print they are
	 * also linked to it, so its layers drive the timelapse and its end finishes them.
	 */
	public void startStream(CameraFeed f, StreamType t, String token) throws Exception {
		if (t == StreamType.SNAPSHOT) {
			CameraSnapshotStream snapshot = new CameraSnapshotStream(f, token);
			f.addListener(snapshot);
			snapshot.uploadWhenTaken();
			return;
		}
		if (f.getListener(t.name()) != null)
			throw new IllegalStateException("A " + t + " stream is already running on camera " + f.getCameraUUID());
		CameraStream stream;
		if (t == StreamType.LIVE) {
			stream = new CameraLiveStream(f, token);
		} else {
			PrintingProgress progress = getActivePrintProgress(f.getCameraUUID());
			if (t == StreamType.RECORDING) {
				CameraRecordingStream recording = new CameraRecordingStream(f, token);
				stream = recording;
				if (progress != null)
					recording.linkToPrint(progress);
			} else {
				CameraTimelapseStream timelapse = new CameraTimelapseStream(f, token);
				stream = timelapse;
				if (progress != null)
					timelapse.linkToPrint(progress);
			}
		}
		f.addListener(stream);
		reportInfoCameraWithoutException(f.getCameraUUID(), false);
	}

	/**
	 * The running print of the camera's printer, or null.
	 */
	private PrintingProgress getActivePrintProgress(String cameraUUID) throws SQLException {
		Monitor camera = getCameraByUUID(cameraUUID);
		if (camera == null || camera.getPrinterUUID() == null || camera.getPrinterUUID().isEmpty())
			return null;
		try {
			return PrintJobExecutor.getPrintJobExecutor(camera.getPrinterUUID()).getPrintProgress();
		} catch (PrintJobNotActiveException e) {
			return null;
		}
	}

	/**
	 * Finishes the feed's stream of this type (recordings are uploaded, and unlinked from their
	 * print). Throws IllegalArgumentException when none runs.
	 */
	public void stopStream(CameraFeed f, StreamType t) {
		CameraStream stream = f.getListener(t.name());
		if (stream == null)
			throw new IllegalArgumentException("No " + t + " stream running on camera " + f.getCameraUUID());
		stream.finishStream();
		reportInfoCameraWithoutException(f.getCameraUUID(), false);
	}
}
