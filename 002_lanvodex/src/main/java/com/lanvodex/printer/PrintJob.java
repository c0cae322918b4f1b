/*
 * Persisted record of one print job in the PRINT_JOB table, mapped by ORMLite annotations. A new
 * job is built from a local gcode path and the print and printer UUIDs. It starts in the printing
 * state at layer 0 and Z 0.0 with absolute positioning, and its setters carry the progress that
 * PrintJobService writes back.
 */
package com.lanvodex.printer;

import com.lanvodex.printer.communications.PrintStatus;
import com.lanvodex.printer.print.GcodeAnalyzer;
import com.google.gson.Gson;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=PrintJob.PRINT_JOB_TABLE_NAME)
public class PrintJob
{
	public static final String PRINT_JOB_TABLE_NAME = "PRINT_JOB";
	public static final String COL_PRINT_UUID = "PRINT_UUID";
	public static final String COL_LINES_PROCESSED = "LINES_PROCESSED";
	public static final String COL_GCODE_PATH = "GCODE_PATH";
	public static final String COL_GCODE_DATA = "GCODE_DATA";
	public static final String COL_PRINT_STATUS = "PRINT_STATUS";
	public static final String COL_PRINTER_UUID = "PRINTER_UUID";
	public static final String COL_CURRENT_LAYER = "CURRENT_LAYER";
	public static final String COL_CURRENT_ZVAL = "CURRENT_ZVAL";
	public static final String COL_ABSOLUTE_POSITION = "ABSOLUTE_POSITION";

	/**
	 * The print UUID is the primary key, so createIfNotExists and the update builders match rows
	 * by it.
	 */
	@DatabaseField(columnName=COL_PRINT_UUID, id=true)
	private String printUUID;

	@DatabaseField(columnName=COL_LINES_PROCESSED, dataType=DataType.LONG, defaultValue="0")
	private long linesProcessed;

	@DatabaseField(columnName=COL_GCODE_PATH, dataType=DataType.STRING)
	private String gcodePath;

	/**
	 * Holds the GcodeAnalyzer result serialized as JSON, stored in a TEXT column so it is not
	 * limited to the width of a default string column.
	 */
	@DatabaseField(columnName=COL_GCODE_DATA, columnDefinition="TEXT")
	private String analyzeGcodeString;

	@DatabaseField(columnName=COL_PRINT_STATUS)
	private PrintStatus printStatus;

	@DatabaseField(columnName=COL_PRINTER_UUID)
	private String printerUUID;

	@DatabaseField(columnName=COL_CURRENT_LAYER)
	private int currentLayer;

	@DatabaseField(columnName=COL_CURRENT_ZVAL)
	private double currentZVal;

	@DatabaseField(columnName=COL_ABSOLUTE_POSITION)
	private boolean absPos;

	public PrintJob(String gcodeFilePath, String printUUID, String printerUUID)
	{
		this.printUUID = printUUID;
		this.linesProcessed = 0L;
		this.gcodePath = gcodeFilePath;
		// The gcode file is analyzed here, when the job is built, and only the JSON form of the
		// analysis is kept.
		this.analyzeGcodeString = new Gson().toJson(new GcodeAnalyzer(gcodeFilePath, true));
		this.printStatus = PrintStatus.printing;
		this.printerUUID = printerUUID;
		currentLayer = 0;
		currentZVal = 0.0;
		absPos = true;
	}

	/**
	 * ORMLite uses this no-argument constructor to build instances from query rows; every field
	 * keeps its Java default until the row values are set.
	 */
	public PrintJob()
	{
	}

	public String getPrintUUID(){return printUUID;}
	public long getLinesProcessed(){return linesProcessed;}
	public String getGcodePath(){return gcodePath;}
	public PrintStatus getPrintStatus(){return printStatus;}
	/**
	 * Returns the same field as getGcodePath.
	 */
	public String getGcodeFilePath() {return gcodePath;}
	public String getPrinterUUID() {return printerUUID;}
	public int getCurrentLayer(){return currentLayer;}
	public double getCurrentZVal(){return currentZVal;}
	public boolean isAbsPos(){return absPos;}

	public void setLinesProcessed(long linesProcessed){this.linesProcessed = linesProcessed;}
	public void setPrintStatus(PrintStatus printStatus){this.printStatus = printStatus;}
	public void setCurrentLayer(int currentLayer){this.currentLayer = currentLayer;}
	public void setCurrentZVal(double currentZVal){this.currentZVal = currentZVal;}
	public void setAbsPos(boolean absPos){this.absPos = absPos;}
}
