/*
 * Manages print job rows through one ORMLite DAO shared by all instances and drives jobs through
 * PrintJobExecutor. init must run once before any instance method, since it creates the DAO and
 * the table and resets jobs left printing or paused to stopped. startPrintJob downloads the gcode,
 * saves a new row and hands the job to the executor. Stop, pause and resume act on the job the
 * executor holds for a printer, and the save methods write that object's state back to its row.
 * The report methods turn rows into INFO_PRINT_JOB messages for the outbound client.
 */
package com.lanvodex.printer;

import com.lanvodex.Config;
import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.Information.InfoPrintJob;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.exceptions.PrinterBusyException;
import com.lanvodex.printer.communications.PrintJobExecutor;
import com.lanvodex.printer.communications.PrintStatus;
import com.lanvodex.tcp.commands.Device;
import com.lanvodex.util.S3FileUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PrintJobService
{
	private static Logger logger = LogManager.getLogger(PrintJobService.class);
	/**
	 * Static so that every instance uses the DAO set up by init; it is null until init runs.
	 */
	private static Dao<PrintJob, String> printJobsDao;

	public static void init(ConnectionSource connSrc) throws SQLException
	{
		printJobsDao = DaoManager.createDao(connSrc, PrintJob.class);
		TableUtils.createTableIfNotExists(connSrc, PrintJob.class);

		UpdateBuilder<PrintJob, String> updateBuilderPrintJob = printJobsDao.updateBuilder();
		// jobs left printing or paused from an earlier run are marked stopped
		updateBuilderPrintJob.where().eq(PrintJob.COL_PRINT_STATUS, PrintStatus.printing).or().eq(PrintJob.COL_PRINT_STATUS, PrintStatus.paused);
		updateBuilderPrintJob.updateColumnValue(PrintJob.COL_PRINT_STATUS, PrintStatus.stopped);
		updateBuilderPrintJob.update();
	}

	public PrintJob getPrintJob(String printUUID) throws SQLException
	{
		QueryBuilder<PrintJob, String> queryBuilder = printJobsDao.queryBuilder();
		queryBuilder.where().eq(PrintJob.COL_PRINT_UUID, printUUID);
		List<PrintJob> queryRes = queryBuilder.query();

		// Returns null rather than throwing when no row has this UUID.
		if(queryRes.isEmpty())
			return null;
		else
			return queryRes.get(0);
	}
	
	/**
	 * Finds a job for the printer whose stored status is printing; if several match, the first one
	 * returned by the query is used, and null means none.
	 */
	public PrintJob getActivePrintJobFromPrinterUUID(String printerUUID) throws SQLException
	{
		QueryBuilder<PrintJob, String> queryBuilder = printJobsDao.queryBuilder();
		queryBuilder.where().eq(PrintJob.COL_PRINTER_UUID, printerUUID).and().eq(PrintJob.COL_PRINT_STATUS, PrintStatus.printing);
		List<PrintJob> queryRes = queryBuilder.query();

		if(queryRes.isEmpty())
			return null;
		else
			return queryRes.get(0);
	}

	/**
	 * If a row with the same print UUID already exists, ORMLite returns that stored row and the
	 * given job is not written.
	 */
	public PrintJob createNewEntry(PrintJob job) throws SQLException
	{
		return printJobsDao.createIfNotExists(job);
	}

	public void reportInfoPrintJob(String printUUID) throws SQLException
	{
		String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();
		InfoPrintJob infoPrintJob = getInfoPrintJob(printUUID, deviceUUID);
		String msg = MessageBuilder.buildTCPMessage(deviceUUID, "INFO_PRINT_JOB", 
				MessageBuilder.buildInfoPrintJobMessage(infoPrintJob));

		ClientOutboundMessageService.sendProtobufString(msg);
	}

	public void reportAllInfoPrintJob() throws SQLException
	{
		String deviceUUID = Device.getDevicesInfoFromDB().getDeviceUUID();
		List<InfoPrintJob> infos = getAllInfoPrintJob(deviceUUID);
		// Sends one message per job row, covering every printer and every status.
		for(InfoPrintJob info:infos) {
			String msg = MessageBuilder.buildTCPMessage(deviceUUID, "INFO_PRINT_JOB", 
					MessageBuilder.buildInfoPrintJobMessage(info));

			ClientOutboundMessageService.sendProtobufString(msg);
		}

	}

	private InfoPrintJob getInfoPrintJob(String printUUID, String deviceUUID) throws SQLException
	{
		PrintJob job = getPrintJob(printUUID);
		return generateInfoPrintJob(job, deviceUUID);
	}

	private List<InfoPrintJob> getAllInfoPrintJob(String deviceUUID) throws SQLException
	{
		QueryBuilder<PrintJob, String> queryBuilder = printJobsDao.queryBuilder();
		List<PrintJob> jobs = queryBuilder.query();
		List<InfoPrintJob> infos = new ArrayList<InfoPrintJob> ();

		for(PrintJob job:jobs) {
			infos.add(generateInfoPrintJob(job, deviceUUID));
		}
		return infos;
	}

	/**
	 * The gcode file key field is filled with the job's local gcode path, and the status is sent
	 * as the enum constant name.
	 */
	private InfoPrintJob generateInfoPrintJob(PrintJob job, String deviceUUID) 
	{
		InfoPrintJob infoPrintJob = new InfoPrintJob();
		infoPrintJob.setPrintUUID(job.getPrintUUID());
		infoPrintJob.setDeviceUUID(deviceUUID);
		infoPrintJob.setPrinterUUID(job.getPrinterUUID());
		infoPrintJob.setGcodeFileKey(job.getGcodePath());
		infoPrintJob.setPrintStatus(job.getPrintStatus().name());

		return infoPrintJob;
	}

	public void startPrintJob(String printerUUID, String gcodeFileKey, String printUUID, String gcodeLink) throws IOException, SQLException
	{
		Printer printer = new PrinterService().getPrinter(printerUUID);
		// Only a stored printing status blocks a new job; any other status lets the download and
		// start go ahead.
		if(printer.getPrinterStatus() == PrinterStatus.printing)
			throw new PrinterBusyException("Printer is already printing a file");

		S3FileUtil fileManager = new S3FileUtil();
		String localGcodePath = Paths.get(Config.downloadedGcodePath, gcodeFileKey+".gcode").toString();
		// The key is joined to the gcode folder with a separator, whether or not the setting ends
		// with one, and checked before downloading, so nothing is written when the path leaves the
		// gcode folder.
		if(!isInsideFolder(Config.downloadedGcodePath, localGcodePath))
			throw new IOException("Invalid gcode file key: " + gcodeFileKey);
		fileManager.downloadFromS3Url(gcodeLink, localGcodePath);

		// The row is saved before the executor starts, so a job that fails to start still has a
		// record.
		PrintJob job = new PrintJob(localGcodePath, printUUID, printer.getPrinterUUID());
		createNewEntry(job);

		PrintJobExecutor.startPrintJob(printer, job);
	}

	private static boolean isInsideFolder(String baseFolder, String filePath)
	{
		// Both paths are made absolute and normalized so '..' segments are resolved before
		// comparing. For example, base /data/gcode with key ../x gives /data/gcode/../x.gcode,
		// which normalizes to /data/x.gcode and is rejected. Path.startsWith compares whole name
		// elements, so /data/gcode2 does not count as inside /data/gcode.
		Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
		Path target = Paths.get(filePath).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	public void stopPrintJob(String printerUUID) throws SQLException
	{
		PrintJobExecutor executor = PrintJobExecutor.getPrintJobExecutor(printerUUID);
		// The stopped status is set only on the executor's in-memory job; it reaches the database
		// when a save method writes that job.
		PrintJob job = executor.getPrintJob();
		job.setPrintStatus(PrintStatus.stopped);

		executor.tryStopJob();
	}

	public void pausePrintJob(String printerUUID)
	{
		PrintJobExecutor executor = PrintJobExecutor.getPrintJobExecutor(printerUUID);
		PrintJob job = executor.getPrintJob();
		// A stopped job stays stopped, and otherwise only the in-memory status changes here.
		if(!job.getPrintStatus().equals(PrintStatus.stopped))
			job.setPrintStatus(PrintStatus.paused);
	}

	public void resumePrintJob(String printerUUID) throws SQLException
	{
		PrintJobExecutor executor = PrintJobExecutor.getPrintJobExecutor(printerUUID);
		PrintJob job = executor.getPrintJob();
		// Stopped jobs are not resumed, and the status is not changed here.
		if(!job.getPrintStatus().equals(PrintStatus.stopped))
			executor.continueJob();
	}

	public void savePrintJobData(PrintJob job) throws SQLException
	{
		// Writes status, lines processed, layer, Z value and positioning mode for the row with
		// this print UUID; the gcode path and analysis columns are left unchanged.
		UpdateBuilder<PrintJob, String> updateBuilder = printJobsDao.updateBuilder();
		updateBuilder.where().eq(PrintJob.COL_PRINT_UUID, job.getPrintUUID());
		updateBuilder.updateColumnValue(PrintJob.COL_PRINT_STATUS, job.getPrintStatus());
		updateBuilder.updateColumnValue(PrintJob.COL_LINES_PROCESSED, job.getLinesProcessed());
		updateBuilder.updateColumnValue(PrintJob.COL_CURRENT_LAYER, job.getCurrentLayer());
		updateBuilder.updateColumnValue(PrintJob.COL_CURRENT_ZVAL, job.getCurrentZVal());
		updateBuilder.updateColumnValue(PrintJob.COL_ABSOLUTE_POSITION, job.isAbsPos());

		updateBuilder.update();
	}
	
	public void savePrintJobStatus(PrintJob job) throws SQLException
	{
		// Updates only the status column, leaving the stored progress fields as they are.
		UpdateBuilder<PrintJob, String> updateBuilder = printJobsDao.updateBuilder();
		updateBuilder.where().eq(PrintJob.COL_PRINT_UUID, job.getPrintUUID());
		updateBuilder.updateColumnValue(PrintJob.COL_PRINT_STATUS, job.getPrintStatus());
		updateBuilder.update();
	}
}
