/*
 * ORMLite entity for one row of the Printer table, holding the printer's identity, model, status
 * and serial port. The two-argument constructor makes a new printer with a random UUID, the
 * current date, status disconnected and no port.
 */
package com.lanvodex.printer;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName=Printer.PRINTER_TABLE_NAME)
public class Printer
{
	/**
	 * Port value stored when no port is assigned; the constructor sets it for every new printer.
	 */
	public static final String NO_COMPORT = "0";
	public static final String PRINTER_TABLE_NAME = "Printer";
	public static final String COL_PRINTER_UUID = "printerUUID";
	public static final String COL_CREATE_DATE = "createDate";
	public static final String COL_NICKNAME = "printerNickName";
	public static final String COL_MODEL_NAME = "printerModelName";
	public static final String COL_PRINTER_STATUS = "printerStatus";
	public static final String COL_COMPORT = "comPort";
	
	@DatabaseField(columnName=COL_PRINTER_UUID, id=true)
	String printerUUID;
	
	/**
	 * Stored as a date string rather than a numeric timestamp.
	 */
	@DatabaseField(columnName=COL_CREATE_DATE, dataType=DataType.DATE_STRING)
	Date createDate;
	
	/**
	 * Unique in the table, so inserting a second printer with the same nickname fails.
	 */
	@DatabaseField(columnName=COL_NICKNAME, unique=true)
	String printerNickName;
	
	@DatabaseField(columnName=COL_MODEL_NAME)
	String printerModelName;
	
	@DatabaseField(columnName=COL_PRINTER_STATUS)
	PrinterStatus printerStatus;
	
	@DatabaseField(columnName=COL_COMPORT)
	String comPort;
	
	/**
	 * ORMLite needs this no-argument constructor to create instances from rows.
	 */
	public Printer() {}

	public Printer(String printerNickName, String printerModelName)
	{
		this.printerNickName = printerNickName;
		this.printerModelName = printerModelName;
		this.printerStatus = PrinterStatus.disconnected;
		this.printerUUID = UUID.randomUUID().toString();
		this.comPort = NO_COMPORT;
		this.createDate = new Date();
	}

	public String getPrinterNickName(){return printerNickName;}
	public String getPrinterModelName(){return printerModelName;}
	public String getPrinterUUID() {return printerUUID;}
	public void setPrinterStatus(PrinterStatus printerStatus){this.printerStatus = printerStatus;}
	public String getComPort() {return comPort;}
	public PrinterStatus getPrinterStatus() {return printerStatus;}

}
