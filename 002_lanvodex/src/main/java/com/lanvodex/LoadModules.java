package com.lanvodex;

import com.lanvodex.Netty.Client.NettyClient;
import com.lanvodex.tcp.TCPMain;
import com.lanvodex.tcp.commands.Device;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.OpenCVFrameGrabber;

public class LoadModules {
    private static final Logger logger = LogManager.getLogger(LoadModules.class);
    /**
     * Copies the device identity stored in the database into TCPMain.device before the client
     * thread starts, so the client has it when connecting.
     */
    public static void runTCPModule() throws SQLException, IOException {
        //Getting info from db for connection to server
        Device storedDevice = Device.getDevicesInfoFromDB();
        System.out.println("before pushing to TCP, device = " + storedDevice.toString());
        TCPMain.device.setDeviceUUID(storedDevice.getDeviceUUID());
        TCPMain.device.setDeviceNickName(storedDevice.getDeviceNickName());
        TCPMain.device.setDeviceSoftwareVersion(storedDevice.getDeviceSoftwareVersion());

        // Runs the client on its own thread, so this method returns without waiting for a
        // connection.
        new Thread(NettyClient.getNettyClient()).start();
        logger.info("TCP module is running now!");
    }

    /**
     * Loads the FFmpeg and OpenCV native libraries up front. A load failure is printed and
     * swallowed, so startup continues without them.
     */
    public static void runMonitorModule(Boolean runMe) {
        if (runMe) {
            try {
                FFmpegFrameGrabber.tryLoad();
                FFmpegFrameRecorder.tryLoad();
                OpenCVFrameGrabber.tryLoad();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
