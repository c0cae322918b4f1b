package com.lanvodex.tcp.commands;

import com.lanvodex.Config;
import com.lanvodex.database.DatabaseInit;
import com.lanvodex.device.DeviceService;
import com.lanvodex.processexecutor.ProcessExecutor;
import com.lanvodex.processexecutor.ProcessExecutorListener;
import com.lanvodex.processexecutor.ProcessManagement;
import com.lanvodex.tcp.TCPMain;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores and retrieves the information associated with the installed device:
 * its nickname, model name, UUID, software version and password.
 */
@DatabaseTable(tableName = "DEVICES")
public class Device {

	@DatabaseField(columnName = "DEVICE_NICK_NAME", dataType = DataType.STRING)
	String deviceNickName;

	@DatabaseField(columnName = "DEVICE_MODEL_NAME", dataType = DataType.STRING)
	String modelName;

	@DatabaseField(id = true, columnName = "DEVICE_UUID", dataType = DataType.STRING)
	String deviceUUID;

	@DatabaseField(columnName = "DEVICE_SOFTWARE_VERSION", dataType = DataType.STRING)
	String deviceSoftwareVersion;
	
	@DatabaseField(columnName = "PASSWORD", dataType = DataType.STRING)
	String password;
	

	public Device() {

	}

	public Device(String deviceNickName, String modelName, String deviceUUID, String deviceSoftwareVersion,
			String password) {

		this.deviceNickName = deviceNickName;
		this.modelName = modelName;
		this.deviceUUID = deviceUUID;
		this.deviceSoftwareVersion = deviceSoftwareVersion;
		this.password = password;
		
	}

	/**
	 * The nickname of the device that the user wishes to give for identification
	 * purposes.
	 * 
	 * @return
	 */
	public String getDeviceNickName() {
		return deviceNickName;
	}

	/**
	 * Setting or Updating the nickname of the device.
	 * 
	 * @param deviceNickName
	 */
	public void setDeviceNickName(String deviceNickName) {
		this.deviceNickName = deviceNickName;
	}

	/**
	 * The RPI Model used in the device.
	 * 
	 * @return
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * Sets the RPI Model used in the device.
	 * 
	 * @param modelName
	 */
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * Returns the deviceUUID that identifies the device
	 * 
	 * @return
	 */
	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	/**
	 * This is the device software version installed in the device.
	 * 
	 * @return
	 */
	public String getDeviceSoftwareVersion() {
		return deviceSoftwareVersion;
	}

	/**
	 * Sets the version number of the software running on the device.
	 * 
	 * @param deviceSoftwareVersion
	 */
	public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
		this.deviceSoftwareVersion = deviceSoftwareVersion;
	}

	


	public String getPassword() {
		return password;
	}

	/***
	 * Returns the status when device info is fetched
	 * 
	 * @return
	 */
	public String getTCPStatus() {
		return "online";
	}

	public static Device getDevicesInfoFromDB() throws SQLException {
		QueryBuilder<Device, String> queryBuilder = DatabaseInit.devicesDao.queryBuilder();
		List<Device> rpiDevice = queryBuilder.query();
		if (rpiDevice.size() == 0)
			return null;
		return rpiDevice.get(0);
	}

	public static boolean updateDeviceNickName(String nickname) throws SQLException {

		if (!nickname.isEmpty() && StringUtils.isAlphanumeric(nickname)) {
			UpdateBuilder<Device, String> updateBuilder = DatabaseInit.devicesDao.updateBuilder();
			updateBuilder.where().eq("DEVICE_UUID", TCPMain.device.getDeviceUUID());
			updateBuilder.updateColumnValue("DEVICE_NICK_NAME", nickname);
			updateBuilder.update();

			new DeviceService().reportInfoDevice();

			return true;

		}

		return false;

	}

	public static String getDevicePassword() throws SQLException {
		QueryBuilder<Device, String> queryBuilder = DatabaseInit.devicesDao.queryBuilder();
		queryBuilder.where().eq("DEVICE_UUID", TCPMain.device.getDeviceUUID());

		List<Device> devices = queryBuilder.query();

		if (devices.size() != 1) {
			throw new IllegalStateException("There are " + devices.size() + " devices with uuid: " + TCPMain.device.getDeviceUUID());
		}
		
		return devices.get(0).getPassword();
	}

	public static boolean updateDevicePassword(String newPassword) throws SQLException {
		if (!newPassword.isEmpty() && StringUtils.isAlphanumeric(newPassword)) {
			UpdateBuilder<Device, String> updateBuilder = DatabaseInit.devicesDao.updateBuilder();
			updateBuilder.where().eq("DEVICE_UUID", TCPMain.device.getDeviceUUID());
			updateBuilder.updateColumnValue("PASSWORD", newPassword);
			updateBuilder.update();

			return true;

		}

		return false;
	}

	/**
	 * Creates a new device and saves it to the DB for continued use. The nickname
	 * is currently hardcoded to "c3pdevice".
	 */
	public static void newDeviceCreate() {

		try {
			CatCPUInfoListener listener = captureCPUInfo();

			Device newDevice = new Device("c3pdevice", listener.getPiModelName(),
					listener.getPiSerial() + "_" + UUID.randomUUID(), "1.2", Config.defaultDevicePassword);
			DatabaseInit.devicesDao.create(newDevice);

		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method scans the cpuinfo to provide information regarding the serial of
	 * the Raspberry Pi and the model name/number.
	 * 
	 * @return The listener class {@link CatCPUInfoListener}
	 */
	private static CatCPUInfoListener captureCPUInfo() {

		CatCPUInfoListener listener = new CatCPUInfoListener();
		ProcessExecutor catCpuInfo = new ProcessExecutor("cat /proc/cpuinfo", listener);
		ProcessManagement.startProcess(catCpuInfo);
		catCpuInfo.waitTillComplete();

		return listener;
	}

	/**
	 * Listener for capturing the information from the cat cpuinfo command.
	 */
	private static class CatCPUInfoListener implements ProcessExecutorListener {

		private String piSerial;
		private String piModelName;

		@Override
		public void processOutputLines(String line) {

			// This gets the serial of the Raspberry Pi
			if (line.toLowerCase().contains("serial")) {
				String[] tokens = line.split("\\s+");
				piSerial = tokens[tokens.length - 1];

			}

			// This gets the name of the Raspberry Pi
			if (line.contains("Model")) {
				String[] tokens = line.split(":\\s+");
				piModelName = tokens[1];
			}

		}

		@Override
		public void processOutputString(String line) {
		}

		@Override
		public void processErrorLines(String line) {
		}

		@Override
		public void processErrorString(String line) {
		}

		@Override
		public void processRunning(AtomicBoolean processStatus) {
		}

		/**
		 * @return the Raspberry Pi serial
		 */
		public String getPiSerial() {
			return piSerial;
		}

		/**
		 * @return the Pi Model Name
		 */
		public String getPiModelName() {
			return piModelName;
		}

	}

}
