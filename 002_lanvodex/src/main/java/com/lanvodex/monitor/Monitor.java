package com.lanvodex.monitor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table of the cameras. A row comes from the webcam scan (type "pi" or "usb", address
 * "videoN") or from the server (type "ip", address a URL). The no-arg constructor is used when
 * reading rows.
 */
@DatabaseTable(tableName = Monitor.CAMERA_TABLE_NAME)
public class Monitor {
	public static final String CAMERA_TABLE_NAME = "CAMERA";
	public static final String COL_CAMERA_UUID = "cameraUUID";
	public static final String COL_UNIQUE_ID = "uniqueId";
	public static final String COL_ADDRESS = "address";
	public static final String COL_CAMERA_TYPE = "cameraType";
	public static final String COL_PRINTER_UUID = "printerUUID";
	public static final String COL_CAMERA_NAME = "cameraName";
	public static final String COL_CAMERA_STATUS = "cameraStatus";
	public static final String STATUS_CONNECTED = "connected";
	public static final String STATUS_DISCONNECTED = "disconnected";
	public static final String TYPE_IP = "ip";

	@DatabaseField(columnName = COL_CAMERA_UUID, id = true)
	String cameraUUID;

	/**
	 * "pi", the vendor and product id of a webcam (with "_n" for repeats), or the server's id of
	 * an IP camera.
	 */
	@DatabaseField(columnName = COL_UNIQUE_ID)
	String uniqueId;

	@DatabaseField(columnName = COL_ADDRESS)
	String address;

	@DatabaseField(columnName = COL_CAMERA_TYPE)
	String cameraType;

	/**
	 * The printer this camera watches, empty when none.
	 */
	@DatabaseField(columnName = COL_PRINTER_UUID)
	String printerUUID;

	@DatabaseField(columnName = COL_CAMERA_NAME)
	String cameraName;

	@DatabaseField(columnName = COL_CAMERA_STATUS)
	String cameraStatus;

	public Monitor() {}

	public Monitor(String cameraUUID, String uniqueId, String address, String cameraType, String printerUUID,
			String cameraName, String cameraStatus) {
		this.cameraUUID = cameraUUID;
		this.uniqueId = uniqueId;
		this.address = address;
		this.cameraType = cameraType;
		this.printerUUID = printerUUID;
		this.cameraName = cameraName;
		this.cameraStatus = cameraStatus;
	}

	public String getCameraUUID() {return cameraUUID;}
	public String getAddress() {return address;}
	public String getCameraType() {return cameraType;}
	public String getPrinterUUID() {return printerUUID;}
	public String getCameraName() {return cameraName;}
	public String getCameraStatus() {return cameraStatus;}
}
