/*
 * Builds an INFO_DEVICE message from the stored device record plus Config.version and sends it
 * through the outbound client. It also holds a JWT string shared by every instance.
 */
package com.lanvodex.device;

import com.lanvodex.Config;
import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.tcp.commands.Device;

import java.sql.SQLException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DeviceService {

	private static Logger logger = LogManager.getLogger(DeviceService.class);
	/**
	 * Static and volatile: a token set through any instance on one thread is seen by getJWT on
	 * every instance and thread. It is empty until setJWT is first called.
	 */
	private static volatile String JWT = "";

	public void reportInfoDevice() throws SQLException {
		InfoDevice infoDevice = new DeviceService().getInfoDevice();
		// The message is keyed by the device UUID, carries the type INFO_DEVICE and has the
		// encoded device info as its payload.
		String msg = MessageBuilder.buildTCPMessage(infoDevice.getDeviceUUID(),"INFO_DEVICE",
				MessageBuilder.buildInfoDeviceMessage(infoDevice));
		ClientOutboundMessageService.sendProtobufString(msg);
	}

	private InfoDevice getInfoDevice() throws SQLException {
		Device device = Device.getDevicesInfoFromDB();
		InfoDevice infoDevice = new InfoDevice();
		infoDevice.setDeviceUUID(device.getDeviceUUID());
		infoDevice.setDeviceNickName(device.getDeviceNickName());
		// The reported device status is the record's TCP status.
		infoDevice.setDeviceStatus(device.getTCPStatus());
		infoDevice.setDeviceSoftwareVersion(Config.version);
		return infoDevice;
	}

	public void setJWT(String token) {
		JWT = token;
		logger.info("JWT token updated");
	}

	public String getJWT() {
		return JWT;
	}
}
