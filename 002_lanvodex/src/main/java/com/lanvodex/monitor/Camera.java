package com.lanvodex.monitor;

import com.lanvodex.database.DatabaseInit;
import com.google.gson.Gson;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * The camera row as the server pushes it; same table as Monitor.
 */
@DatabaseTable(tableName = Monitor.CAMERA_TABLE_NAME)
public class Camera extends Monitor {

	public Camera() {}

	public Camera(String cameraUUID, String uniqueId, String address, String cameraType, String printerUUID,
			String cameraName, String cameraStatus) {
		super(cameraUUID, uniqueId, address, cameraType, printerUUID, cameraName, cameraStatus);
	}

	/**
	 * One entry of the server's camera list.
	 */
	private static class ServerCamera {
		String uniqueId;
		String name;
		String type;
		String address;
		String printerUUID;
	}

	/**
	 * Stores the server's camera list, a JSON array of {uniqueId, name, type, address, printerUUID}.
	 * A camera whose uniqueId is known is updated (absent keys keep their value), any other is
	 * added with a new UUID. A new IP camera counts as connected; a new webcam stays disconnected
	 * until the scan finds it.
	 */
	public static void pullFromServer(String cameraJSON) throws IOException, SQLException {
		ServerCamera[] cameras = new Gson().fromJson(cameraJSON, ServerCamera[].class);
		if (cameras == null)
			throw new IOException("No camera list in: " + cameraJSON);
		for (ServerCamera cam : cameras) {
			List<Camera> rows = DatabaseInit.cameraDao.queryBuilder().where()
					.eq(COL_UNIQUE_ID, new SelectArg(cam.uniqueId)).query();
			if (rows.isEmpty()) {
				String status = TYPE_IP.equals(cam.type) ? STATUS_CONNECTED : STATUS_DISCONNECTED;
				DatabaseInit.cameraDao.create(new Camera(UUID.randomUUID().toString(), cam.uniqueId, cam.address,
						cam.type, cam.printerUUID == null ? "" : cam.printerUUID, cam.name, status));
			} else {
				Camera row = rows.get(0);
				if (cam.name != null) row.cameraName = cam.name;
				if (cam.type != null) row.cameraType = cam.type;
				if (cam.address != null) row.address = cam.address;
				if (cam.printerUUID != null) row.printerUUID = cam.printerUUID;
				DatabaseInit.cameraDao.update(row);
			}
		}
	}
}
