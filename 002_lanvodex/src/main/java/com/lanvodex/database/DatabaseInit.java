/*
 * Starts an H2 TCP server rooted at Config.dbFolderPath, loads the configured JDBC driver and
 * opens one ORMLite connection source from the configured URL and credentials. That source goes to
 * four service classes and builds the public static DAOs and their tables. Those static DAOs stay
 * null until a DatabaseInit has been constructed, so construction must come before any code reads
 * them.
 */
package com.lanvodex.database;

import com.lanvodex.Config;
import com.lanvodex.monitor.Camera;
import com.lanvodex.monitor.CameraService;
import com.lanvodex.printer.PrintJobService;
import com.lanvodex.printer.PrinterCustom;
import com.lanvodex.printer.PrinterInfo;
import com.lanvodex.printer.PrinterInfoService;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.tcp.commands.Device;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.h2.tools.Server;

public class DatabaseInit {
	private static final String databaseURL = Config.databaseURL;
	private final ConnectionSource connectionSource;
	public static Dao<PrinterCustom, String> printerCustomDao;
	public static Dao<Camera, String> cameraDao;
	public static Dao<Device, String> devicesDao;


	public DatabaseInit() throws SQLException, ClassNotFoundException {
		// With -ifNotExists, H2 lets a client create a database that does not yet exist under the
		// base directory, so a first run can start from an empty folder.
		Server.createTcpServer("-ifNotExists", "-baseDir", Config.dbFolderPath).start();
		// Loading the driver class before the connection source is built registers the driver with
		// JDBC.
		Class.forName(Config.databaseClass);
		connectionSource = new JdbcConnectionSource(databaseURL, Config.databaseUsername,
				Config.databasePassword);
		initDaoObjects();
	}

	/**
	 * The services are set up first, then the DAOs and tables; the device lookup comes last
	 * because it needs the Device table to exist.
	 */
	private void initDaoObjects() throws SQLException {
		try {
			PrintJobService.init(connectionSource);
			PrinterService.init(connectionSource);
			CameraService.init(connectionSource);
			PrinterInfoService.init(connectionSource);
			printerCustomDao = DaoManager.createDao(connectionSource, PrinterCustom.class);
			// PrinterInfo gets a table here but no static DAO field.
			TableUtils.createTableIfNotExists(connectionSource, PrinterInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, PrinterCustom.class);
			cameraDao = DaoManager.createDao(connectionSource, Camera.class);
			TableUtils.createTableIfNotExists(connectionSource, Camera.class);
			devicesDao = DaoManager.createDao(connectionSource, Device.class);
			TableUtils.createTableIfNotExists(connectionSource, Device.class);
			// Calls newDeviceCreate only when the lookup returns null, so a stored record is kept
			// across restarts.
			if(Device.getDevicesInfoFromDB()==null) {Device.newDeviceCreate();}
		} catch (SQLException e) {
			// The error is printed and passed on, so the constructor fails instead of returning
			// with every DAO after the failing step null.
			e.printStackTrace();
			throw e;
		}
	}
}
