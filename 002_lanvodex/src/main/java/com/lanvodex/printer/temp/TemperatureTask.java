package com.lanvodex.printer.temp;

import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.Status.StatusTemperature;
import com.lanvodex.Netty.Message.Status.Temperature.TemperatureElement;
import com.lanvodex.Netty.Message.Status.Temperature.TemperatureMsg;
import com.lanvodex.Netty.NettyUtil.ToolUtil;
import com.lanvodex.printer.PrintJob;
import com.lanvodex.printer.PrintJobService;
import com.lanvodex.printer.SerialConnection;
import com.lanvodex.printer.commandHandlers.specific.MarlinGetTempHandler;
import com.lanvodex.printer.communications.PrintJobExecutor;
import com.lanvodex.printer.communications.PrintStatus;
import com.lanvodex.tcp.commands.Device;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * @TemperatureTask This class is responsible for enabling the
 *                  TemperatureTracker to periodically request temperature
 *                  information from the printer. Additionally, it is
 *                  responsible for reporting the temperature to the Cloud.
 * 
 */
public class TemperatureTask {

	private static final Logger logger = LogManager.getLogger(TemperatureTask.class);

	private static final ScheduledExecutorService scheduledExecutorService = Executors
			.newSingleThreadScheduledExecutor();

	public static final int TEMP_TASK_INTERVAL = 60; // seconds

	public static void scheduleTemperatureTask() {
		scheduledExecutorService.scheduleWithFixedDelay(() -> new TemperatureTask().runTask(), 1, TEMP_TASK_INTERVAL,
				TimeUnit.SECONDS);

	}

	private void runTask() {

		// TEMPERATURE TASK
		for (String printerUUID : SerialConnection.getConnectedPrinterUUIDs()) {
			try {

				// Fetching the Device UUID
				String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();

				// Get the MARLIN - SerialConnection associated with the PrinterUUID
				SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);

				// Request a temperature report from the printer
				conn.tryToSendCommand(new MarlinGetTempHandler());

				// Build the temperature status from the tracked values.
				StatusTemperature statTemp = generateStatusTemperature(printerUUID);

				// Preparing the message to send to the cloud.
				String msg = MessageBuilder.buildTCPMessage(deviceUUID, "STATUS_TEMPERATURE",
						MessageBuilder.buildStatusTemperature(statTemp));
				ClientOutboundMessageService.sendProtobufString(msg);

			} catch (Throwable e) {
				logger.warn("Temperature task: ", e);
			}

		}

		// PRINT TIME TASK
		// Reports the progress of every print job that is not paused
		for (PrintJobExecutor executor : PrintJobExecutor.getAllExecutors()) {

			try {
				if (executor.getPrintJob().getPrintStatus().equals(PrintStatus.paused)) {
					continue;
				} else {
					executor.getPrintProgress().reportPrintingProgress();
				}
			} catch (Throwable e) {
				logger.warn("Printing progress task: ", e);
			}

		}

	}

	/**
	 * The code is GENERATING STATUS-TEMPERATURE Variables from CONNECTED PRINTERS
	 * And BUILDING information for Netty to process back to Cloud.
	 * 
	 * @throws SQLException
	 */
	public static StatusTemperature generateStatusTemperature(String printerUUID) throws SQLException {
		StatusTemperature statTemp = new StatusTemperature();
		statTemp.setPrinterUUID(printerUUID);
		SerialConnection conn = SerialConnection.getSerialConnection(printerUUID);
		PrintJob job = new PrintJobService().getActivePrintJobFromPrinterUUID(printerUUID);
		List<TemperatureElement> elements = conn.getTemperatureTracker().getTemperatureElements();
		TemperatureMsg tempMsg;
		if (job != null) {
			tempMsg = new TemperatureMsg(printerUUID, job.getPrintUUID(), ToolUtil.getCurrentUTCTimeStampString(),
					elements);
		} else {
			tempMsg = new TemperatureMsg(printerUUID, null, ToolUtil.getCurrentUTCTimeStampString(), elements);
		}

		statTemp.setJsonMessage(TemperatureMsg.toJson(tempMsg));

		return statTemp;
	}

}
